/*
 * Tests the binder interface between the app and the audio service by calling a MelteviaService
 * through IMeltevia.Stub.asInterface, so that each call goes through the proxy rather than
 * straight to the object. setUp starts a fresh host with one unpaired speaker and one unpaired
 * earphone. The tests cover several areas: the proxy's answers across enable, discovery, pairing,
 * device settings and calibration; MelteviaDevice's failure values when it has no service;
 * equality by address and parcelling; and listener callbacks across the binder.
 */
package com.motorola.motosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.RemoteException;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.IMelteviaListener;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The shared binder library: IMeltevia's Proxy and Stub, MelteviaDevice and IMelteviaListener. */
@RunWith(RobolectricTestRunner.class)
public class BinderLibraryTest {
    private static final String SPEAKER = "00:11:22:33:44:55";
    private static final String HEADSET = "00:11:22:33:44:66";

    private MelteviaService service;
    private IMeltevia proxy;
    /**
     * These handles are built only from an address; the service resolves them by address, so they
     * are not the objects that addDevice returns.
     */
    private final MelteviaDevice speaker = new MelteviaDevice(SPEAKER);
    private final MelteviaDevice headset = new MelteviaDevice(HEADSET);

    @Before
    public void setUp() {
        service = AppHost.start(RuntimeEnvironment.getApplication(), true);
        service.addDevice(SPEAKER, "Speaker", MelteviaDevice.CATEGORY_SPEAKER, false);
        // Besides its category, the headset differs from the speaker only in this true flag, and
        // later getDeviceHfpSupport reports the headset as supported and the speaker as not.
        service.addDevice(HEADSET, "Headset", MelteviaDevice.CATEGORY_EARPHONE, true);
        // asInterface on the service's remote binder yields an IMeltevia that parcels each call;
        // assertNotSame later confirms it is a separate object from the service.
        proxy = IMeltevia.Stub.asInterface(service.remoteBinder());
    }

    /**
     * enable returns at once, but the test expects STATE_ON only after the main looper has run for
     * a second.
     */
    private void on() throws RemoteException {
        assertTrue(proxy.enable());
        AppHost.idle(1000);
    }

    @Test
    public void everyCallThroughTheProxyReachesTheServiceAndReturnsItsAnswer() throws Exception {
        assertNotSame(service, proxy);
        assertFalse(proxy.isEnabled());
        assertFalse(proxy.isBusy());
        assertEquals(MelteviaStaticValue.STATE_OFF, proxy.getState());
        // Discovery is refused while the service is off.
        assertFalse(proxy.startDiscovery());
        on();
        assertTrue(proxy.isEnabled());
        assertEquals(MelteviaStaticValue.STATE_ON, proxy.getState());
        assertTrue(proxy.startDiscovery());
        assertTrue(proxy.isDiscovering());
        assertTrue(proxy.cancelDiscovery());
        assertFalse(proxy.isDiscovering());

        // Nothing is bonded at first. Connecting the speaker, which has no PIN, leaves it bonded
        // and connected once the looper has run.
        assertEquals(new ArrayList<MelteviaDevice>(), proxy.getBondedDevices());
        assertTrue(proxy.connect(speaker));
        AppHost.idle(1000);
        assertEquals(Arrays.asList(speaker), proxy.getBondedDevices());
        assertEquals(Arrays.asList(speaker), proxy.getConnectedDevices());
        // A null device returns false.
        assertFalse(proxy.connect(null));

        // With a PIN set on the service side, connect stops at BOND_BONDING until setDevicePin
        // sends the matching bytes; the chars '0', '0', '4', '2' are the ASCII bytes of the string
        // 0042.
        service.device(HEADSET).pin = "0042";
        assertTrue(proxy.connect(headset));
        assertEquals(MelteviaDevice.BOND_BONDING, proxy.getDeviceBondState(headset));
        assertTrue(proxy.setDevicePin(headset, new byte[] {'0', '0', '4', '2'}));
        AppHost.idle(1000);
        assertEquals(MelteviaDevice.BOND_BONDED, proxy.getDeviceBondState(headset));
        // A null PIN is refused.
        assertFalse(proxy.setDevicePin(headset, null));
        assertTrue(proxy.disconnect(headset));
        AppHost.idle(1000);
        assertEquals(MelteviaStaticValue.STATE_DISCONNECTED, proxy.getDeviceConnectionState(headset));
        assertTrue(proxy.removeBond(headset));
        service.device(HEADSET).pin = null;
        // Passkey-entry pairing: with no PIN and a passkey of 777, an sspReplyDevice that accepts
        // with 777 leaves the device bonded with no idling in between.
        service.device(HEADSET).sspVariant = MelteviaDevice.BT_SSP_VARIANT_PASSKEY_ENTRY;
        service.device(HEADSET).passkey = 777;
        proxy.connect(headset);
        assertTrue(proxy.sspReplyDevice(headset, MelteviaDevice.BT_SSP_VARIANT_PASSKEY_ENTRY, true, 777));
        assertEquals(MelteviaDevice.BOND_BONDED, proxy.getDeviceBondState(headset));

        assertEquals("Speaker", proxy.getDeviceName(speaker));
        // No alias exists until setDeviceAlias is called; getDeviceAlias returns null then, not
        // the name.
        assertNull(proxy.getDeviceAlias(speaker));
        assertTrue(proxy.setDeviceAlias(speaker, "Den"));
        assertEquals("Den", proxy.getDeviceAlias(speaker));
        assertEquals(MelteviaDevice.PROFILE_NOT_SUPPORTED, proxy.getDeviceHfpSupport(speaker));
        assertEquals(MelteviaDevice.PROFILE_SUPPORTED, proxy.getDeviceHfpSupport(headset));
        assertEquals(MelteviaDevice.CATEGORY_SPEAKER, proxy.getDeviceCategory(speaker));
        assertTrue(proxy.setDeviceCategory(speaker, MelteviaDevice.CATEGORY_EARPHONE));
        assertEquals(MelteviaDevice.CATEGORY_EARPHONE, proxy.getDeviceCategory(speaker));
        assertTrue(proxy.setDeviceChannels(speaker, MelteviaDevice.CHANNEL_RIGHT));
        assertEquals(MelteviaDevice.CHANNEL_RIGHT, proxy.getDeviceChannels(speaker));
        assertTrue(proxy.setDeviceVolume(speaker, 33));
        assertEquals(33, proxy.getDeviceVolume(speaker));
        assertTrue(proxy.muteDevice(speaker));
        assertEquals(MelteviaDevice.MUTE_MUTED, proxy.getDeviceMuteState(speaker));
        assertEquals(Arrays.asList(speaker), proxy.getMutedDevices());
        assertTrue(proxy.unmuteDevice(speaker));
        assertEquals(new ArrayList<MelteviaDevice>(), proxy.getMutedDevices());
        assertTrue(proxy.setAutoConnect(true));
        assertTrue(service.autoConnect);

        List<MelteviaDevice> both = Arrays.asList(speaker, headset);
        // One calibration of both devices can be cancelled; a second cancel, with nothing running,
        // returns false, and a null device list is refused.
        assertTrue(proxy.startCalibration(both));
        assertTrue(proxy.cancelCalibration());
        assertFalse(proxy.cancelCalibration());
        assertFalse(proxy.startCalibration(null));
        service.device(SPEAKER).calibrated = true;
        // resetCalibration clears the flag set just above, so the service's field is checked
        // directly.
        assertTrue(proxy.resetCalibration(speaker));
        assertFalse(service.device(SPEAKER).calibrated);
        assertFalse(proxy.resetCalibration(null));

        // Each of these calls returns a failure value from the service; the assertions check that
        // the proxy carries null, false and MELTEVIA_ERROR back unchanged.
        assertNull(proxy.getRemoteDevice(SPEAKER));
        assertNull(proxy.getDevicesMatchingConnectionStates(new int[] {2}));
        assertNull(proxy.getHfpConnectedDevice());
        assertNull(proxy.getHfpSupportedDevices());
        assertNull(proxy.getDevicesToCalibrate());
        assertFalse(proxy.connectHfp(speaker));
        assertFalse(proxy.disconnectHfp(speaker));
        assertFalse(proxy.isTapPlaying(speaker));
        assertFalse(proxy.setDiscoverable(true));
        assertFalse(proxy.setMaximumDevices(4));
        assertFalse(proxy.signalStrengthRefreshDevice(speaker));
        assertEquals(MelteviaDevice.MELTEVIA_ERROR, proxy.getDeviceA2dpSupport(speaker));
        proxy.handleBluetoothStateChanged(MelteviaStaticValue.STATE_OFF);
        // After disable and a second of looper time, the state is off and no devices are left
        // connected.
        assertTrue(proxy.disable());
        AppHost.idle(1000);
        assertEquals(MelteviaStaticValue.STATE_OFF, proxy.getState());
        assertEquals(new ArrayList<MelteviaDevice>(), proxy.getConnectedDevices());
    }

    @Test
    public void aDeviceAnswersItsFailureValuesWithNoService() {
        // With the shared service cleared, every MelteviaDevice method called here returns null,
        // false or MELTEVIA_ERROR.
        MelteviaDevice.setService(null);
        assertNull(speaker.getName());
        assertNull(speaker.getAlias());
        assertFalse(speaker.setAlias("Den"));
        assertFalse(speaker.sspReply(0, true, 1));
        assertFalse(speaker.pinReply(new byte[] {1}));
        assertEquals(MelteviaDevice.MELTEVIA_ERROR, speaker.getBondState());
        assertEquals(MelteviaDevice.MELTEVIA_ERROR, speaker.getConnectionState());
        assertEquals(MelteviaDevice.MELTEVIA_ERROR, speaker.getVolume());
        assertFalse(speaker.mute());
    }

    @Test
    public void aDeviceCallsTheServiceThroughTheProxy() {
        // Installing the proxy as MelteviaDevice's shared service routes the device's own getters
        // and setters over the binder.
        MelteviaDevice.setService(proxy);
        assertEquals("Speaker", speaker.getName());
        assertTrue(speaker.setVolume(70));
        assertEquals(70, speaker.getVolume());
        assertTrue(speaker.setChannels(MelteviaDevice.CHANNEL_LEFT));
        assertEquals(MelteviaDevice.CHANNEL_LEFT, speaker.getChannels());
    }

    @Test
    public void devicesCompareByAddressWithoutCaseAndSurviveAParcel() {
        // Equality and hashing ignore letter case in the address, so a lower-case device is found
        // in a HashSet that holds the upper-case one. A device never equals the bare address
        // string.
        assertEquals(new MelteviaDevice("aa:bb:cc:dd:ee:ff"), new MelteviaDevice("AA:BB:CC:DD:EE:FF"));
        assertTrue(new HashSet<>(Arrays.asList(new MelteviaDevice("aa:bb:cc:dd:ee:ff")))
                .contains(new MelteviaDevice("AA:BB:CC:DD:EE:FF")));
        assertFalse(speaker.equals(headset));
        assertFalse(speaker.equals(SPEAKER));
        Parcel parcel = Parcel.obtain();
        speaker.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading, or createFromParcel would start from
        // the end of the written data.
        parcel.setDataPosition(0);
        MelteviaDevice copy = MelteviaDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(SPEAKER, copy.getAddress());
        // newArray returns an array of the requested length filled with nulls.
        assertArrayEquals(new MelteviaDevice[3], MelteviaDevice.CREATOR.newArray(3));
    }

    @Test
    public void aListenerRegisteredThroughTheProxyHearsStateChanges() throws Exception {
        final List<Integer> states = new ArrayList<>();
        IMelteviaListener listener = new IMelteviaListener.Stub() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        };
        // The listener is a Stub, so its callbacks come back over the binder; enabling is expected
        // to deliver exactly STATE_TURNING_ON and then STATE_ON.
        proxy.registerListener(listener);
        on();
        assertEquals(Arrays.asList(MelteviaStaticValue.STATE_TURNING_ON, MelteviaStaticValue.STATE_ON),
                states);
        // After unregistering, the disable adds no callbacks, so the list still holds two states.
        proxy.unregisterListener(listener);
        proxy.disable();
        AppHost.idle(1000);
        assertEquals(2, states.size());
    }
}

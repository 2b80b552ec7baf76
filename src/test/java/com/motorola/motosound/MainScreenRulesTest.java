/*
 * Checks the rules that the main screen rests on. These are Util's PIN conversion, audio-device
 * filter, Wi-Fi band limit, connect allowance and name fallback; how the paired and available
 * adapters show a row's status; and which controls the device settings dialog enables. Each test
 * starts a fresh host with the intro marked as viewed, and installs the service object directly as
 * MelteviaDevice's shared service, so device calls skip the binder.
 */
package com.motorola.motosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;
import com.motorola.motosound.adapter.AvailableAdapter;
import com.motorola.motosound.adapter.PairedAdapter;
import com.motorola.motosound.external.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules that the main screen's jobs rest on: Util's, the adapters' and the dialog's. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MelteviaService service;

    @Before
    public void setUp() {
        service = AppHost.start(app, true);
        MelteviaDevice.setService(service);
    }

    @Test
    public void pinsAreOneToSixteenUtf8Bytes() {
        // Null and empty PINs, and PINs over 16 bytes, give null. The last string has 9
        // characters, but each takes two UTF-8 bytes, 18 in all, so the byte count decides rather
        // than the character count.
        assertNull(Util.convertPinToBytes(null));
        assertNull(Util.convertPinToBytes(""));
        assertArrayEquals("0012".getBytes(), Util.convertPinToBytes("0012"));
        assertEquals(16, Util.convertPinToBytes("1234567890123456").length);
        assertNull(Util.convertPinToBytes("12345678901234567"));
        assertNull(Util.convertPinToBytes("ééééééééé"));
    }

    @Test
    public void carKitsAreNoAudioDevices() {
        // Expected results: false for an address starting F0:27:65; false for a name containing
        // car in any letter case; true for another prefix with a null name; and false with a null
        // context.
        assertFalse(Util.isBTAudioDevice(app, "F0:27:65:12:34:56", "Speaker"));
        assertFalse(Util.isBTAudioDevice(app, "00:11:22:33:44:55", "My CAR Multi-Media 2"));
        assertTrue(Util.isBTAudioDevice(app, "F0:27:66:12:34:56", null));
        assertFalse(Util.isBTAudioDevice(null, "00:11:22:33:44:55", "Speaker"));
    }

    @Test
    public void onlyWifiBetween2400And5000MegahertzIsALimit() {
        // The limit holds strictly inside the range: 2400 itself and 5180 are no limit, while 2462
        // is one.
        AppHost.wifiAt(app, 2400);
        assertFalse(Util.isWifiLimitation(app));
        AppHost.wifiAt(app, 5180);
        assertFalse(Util.isWifiLimitation(app));
        AppHost.wifiAt(app, 2462);
        assertTrue(Util.isWifiLimitation(app));
    }

    @Test
    public void availableToConnectFollowsTheWifiLimitAndTheFourCap() {
        // Expected values: 0 with a null service; 0 with three connected and no Wi-Fi limit; 1 on
        // 2412 MHz Wi-Fi; and 4 on 5 GHz after connectedSpeakers is called for four.
        assertEquals(0, Util.getAvailableToConnectState(app, null));
        AppHost.connectedSpeakers(service, 3);
        assertEquals(0, Util.getAvailableToConnectState(app, service));
        AppHost.wifiAt(app, 2412);
        assertEquals(1, Util.getAvailableToConnectState(app, service));
        AppHost.wifiAt(app, 5180);
        AppHost.connectedSpeakers(service, 4);
        assertEquals(4, Util.getAvailableToConnectState(app, service));
    }

    @Test
    public void theAliasWinsOverTheNameAndUnknownIsTheLastResort() {
        service.addDevice("00:00:00:00:00:01", "Speaker", MelteviaDevice.CATEGORY_SPEAKER, false);
        MelteviaDevice device = new MelteviaDevice("00:00:00:00:00:01");
        // The name is used first, the alias once one is set, and the unknown string for an address
        // the service does not know.
        assertEquals("Speaker", Util.getDeviceName(app, device));
        device.setAlias("Den");
        assertEquals("Den", Util.getDeviceName(app, device));
        assertEquals(app.getString(R.string.unknown),
                Util.getDeviceName(app, new MelteviaDevice("00:00:00:00:00:09")));
    }

    @Test
    public void pairedRowsGreyOutWhileConnectingAndHideUnknownStates() {
        service.addDevice("00:00:00:00:00:01", "Speaker", MelteviaDevice.CATEGORY_SPEAKER, false)
                .bond = MelteviaDevice.BOND_BONDED;
        service.enable();
        AppHost.idle(1000);
        MotoSound activity = Robolectric.buildActivity(MotoSound.class,
                new Intent(app, MotoSound.class)).setup().get();
        AppHost.idle(3000);
        RecyclerView paired = (RecyclerView) activity.findViewById(R.id.list_paired);
        PairedAdapter adapter = (PairedAdapter) paired.getAdapter();
        View row = paired.getChildAt(0);
        TextView status = (TextView) row.findViewById(R.id.item_device_status);
        MelteviaDevice device = new MelteviaDevice("00:00:00:00:00:01");

        // While disconnecting, the row shows the disconnecting text and is disabled. A state with
        // no text of its own, such as 7, hides the status line and enables the row again.
        adapter.updateDeviceStatus(device, MelteviaStaticValue.STATE_DISCONNECTING);
        assertEquals(app.getString(R.string.disconnecting), status.getText().toString());
        assertFalse(row.isEnabled());
        adapter.updateDeviceStatus(device, 7);
        assertEquals(View.GONE, status.getVisibility());
        assertTrue(row.isEnabled());
    }

    /**
     * A row bound first at one position, as a list restored scrolled down binds it, then recycled
     * for another; returns its status line.
     */
    @SuppressWarnings("unchecked")
    private TextView reboundStatus(RecyclerView.Adapter adapter, int first, int then) {
        // Creating the holder under a throwaway RecyclerView and binding it twice reproduces
        // recycling without a layout pass.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new RecyclerView(app), 0);
        adapter.bindViewHolder(row, first);
        adapter.bindViewHolder(row, then);
        return (TextView) row.itemView.findViewById(R.id.item_device_status);
    }

    @Test
    public void aRecycledRowTakesOnlyTheStatusOfItsNewDevice() {
        MotoSound activity = Robolectric.buildActivity(MotoSound.class,
                new Intent(app, MotoSound.class)).setup().get();
        List<MelteviaDevice> devices = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            service.addDevice("00:00:00:00:00:0" + i, "Speaker", MelteviaDevice.CATEGORY_SPEAKER,
                    false);
            devices.add(new MelteviaDevice("00:00:00:00:00:0" + i));
        }
        PairedAdapter paired = new PairedAdapter(activity, devices);
        TextView status = reboundStatus(paired, 2, 1);
        // The row now belongs to device 1, so a status sent for device 2, its first binding, must
        // leave the text empty.
        paired.updateDeviceStatus(devices.get(2), MelteviaStaticValue.STATE_CONNECTING);
        assertEquals("", status.getText().toString());
        paired.updateDeviceStatus(devices.get(1), MelteviaStaticValue.STATE_CONNECTING);
        assertEquals(app.getString(R.string.connecting), status.getText().toString());

        AvailableAdapter available = new AvailableAdapter(activity, devices);
        status = reboundStatus(available, 2, 0);
        // The available list follows the same rule: an update for the old device keeps the line
        // hidden, and one for the bound device shows it.
        available.updateAvailableDeviceStatus(devices.get(2), true);
        assertEquals(View.GONE, status.getVisibility());
        available.updateAvailableDeviceStatus(devices.get(0), true);
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void theMuteButtonIsDisabledForADeviceThatCannotMute() {
        // A connected device whose mute state is MUTE_OUT_OF_RANGE: the dialog disables the mute
        // button but leaves the volume bar and the category setting usable.
        AppHost.paired(service, "00:00:00:00:00:01", "Speaker", MelteviaDevice.CATEGORY_SPEAKER, true)
                .mute = MelteviaDevice.MUTE_OUT_OF_RANGE;
        MotoSound activity = Robolectric.buildActivity(MotoSound.class,
                new Intent(app, MotoSound.class)).setup().get();
        AudioDeviceDialogFragment fragment = new AudioDeviceDialogFragment();
        fragment.setmDevice(new MelteviaDevice("00:00:00:00:00:01"));
        fragment.show(activity.getFragmentManager(), "settings");
        AppHost.idle(100);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertFalse(dialog.findViewById(R.id.volumeIB).isEnabled());
        assertTrue(dialog.findViewById(R.id.volumeSB).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.category_setting).getVisibility());
    }
}

/*
 * Exercises the quick-settings tile and the app's receivers by sending the intents and callbacks
 * the platform would. Results are read back from the service returned by AppHost, preferences,
 * scheduled alarms, posted notifications and the shadowed Bluetooth adapter and audio manager.
 * JUnit builds a new instance per test, so the fields and the service from setUp are fresh each
 * time. Each helper idles AppHost after its stimulus, so queued and delayed work has run before
 * the asserts. Event counters are read from the "checkin.local_events" preferences.
 */
package com.motorola.motosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;
import com.motorola.motosound.external.Util;
import com.motorola.motosound.introscreen.IntroActivity;
import com.motorola.motosound.receiver.DisableMBAReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The quick-settings tile and the receivers, reached as Android reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private MelteviaService service;

    @Before
    public void setUp() {
        // True starts as though the intro was viewed, matching -Dintro=viewed in MotoSoundStart.
        // One test flips the preference back to reach the intro path.
        service = AppHost.start(app, true);
    }

    /**
     * The name is taken from index 15 on, which for a 17-character address is its last two
     * characters, so an address ending in 02 gives "Speaker 02". The mute and Wi-Fi tests match
     * these names in notification text.
     */
    private MelteviaService.Device paired(String address, boolean connected) {
        return AppHost.paired(service, address, "Speaker " + address.substring(15),
                MelteviaDevice.CATEGORY_SPEAKER, connected);
    }

    private void turnOn() {
        service.enable();
        AppHost.idle(1000);
    }

    private void connect(String address) {
        service.connect(new MelteviaDevice(address));
        AppHost.idle(1000);
    }

    /**
     * Stands in for the adapter announcing its new state. The tile tap waits for this report, as
     * the service is only enabled after STATE_OFF arrives.
     */
    private void bluetoothReports(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppHost.idle(1000);
    }

    private int tileIcon(MotoSoundTileService tile) {
        return tile.getQsTile().getIcon().getResId();
    }

    @Test
    public void theTileFollowsTheStateAndATapTogglesTheService() {
        MotoSoundTileService tile = Robolectric.setupService(MotoSoundTileService.class);
        tile.onStartListening();
        assertEquals(R.mipmap.q_set_off, tileIcon(tile));

        // The adapter must start on: the tap first turns classic Bluetooth off and leaves the
        // service off until the adapter reports STATE_OFF.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        tile.onClick();
        AppHost.idle(1000);
        assertFalse(service.isEnabled());
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        bluetoothReports(BluetoothAdapter.STATE_OFF);
        assertTrue(service.isEnabled());
        assertEquals(R.mipmap.q_set_on, tileIcon(tile));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(12, Util.getMBAEnabledState(app));
        assertEquals(app.getString(R.string.summary_status_enabled), Util.getSummary(app));

        // The second tap reverses both steps: the service goes off and the adapter is back on.
        tile.onClick();
        AppHost.idle(1000);
        assertFalse(service.isEnabled());
        assertEquals(R.mipmap.q_set_off, tileIcon(tile));
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }

    @Test
    public void aTileTapDuringATransitionDoesNothingAndBeforeTheIntroOpensIt() {
        MotoSoundTileService tile = Robolectric.setupService(MotoSoundTileService.class);
        tile.onStartListening();
        // Recording a transition makes the next tap a no-op, so the service stays off.
        Util.onMelteviaStateChanged(app, MelteviaStaticValue.STATE_TURNING_ON);
        tile.onClick();
        AppHost.idle(1000);
        assertFalse(service.isEnabled());

        // commit writes synchronously, so the very next tap reads false and launches the intro
        // instead of toggling.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("is_intro_screen_viewed", false).commit();
        tile.onClick();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // NEW_TASK is needed because the intro is started from a service context rather than an
        // activity.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutTheDeviceFeatureAReceiverDoesNothing() {
        // With the system feature reported absent, even the tile-switch broadcast leaves the
        // service off.
        shadowOf(app.getPackageManager()).setSystemFeature("com.motorola.software.motosound", false);
        app.sendBroadcast(new Intent("com.motorola.motosound.ACTION_QUICK_SETTINGS_SWITCH"));
        AppHost.idle(1000);
        assertFalse(service.isEnabled());
    }

    /**
     * Null when no alarm targets DisableMBAReceiver, which is how a cleared timer is seen.
     */
    private ShadowAlarmManager.ScheduledAlarm autoDisableAlarm() {
        return AppHost.alarmFor(app, DisableMBAReceiver.class);
    }

    @Test
    public void anAutoDisableTimerRunsWhileClassicBluetoothWaitsAndAtMostOneIsConnected()
            throws Exception {
        Util.onResumeClassicBTChanged(app, true);
        paired("00:00:00:00:00:01", false);
        paired("00:00:00:00:00:02", false);
        long now = SystemClock.elapsedRealtime();
        turnOn();
        // The alarm is due 180 s after turning on with nothing connected; the 2000 ms delta
        // absorbs the idle time.
        assertEquals(180000, autoDisableAlarm().triggerAtTime - now, 2000);
        connect("00:00:00:00:00:01");
        // One connected device reschedules it to 600 s from the connect, so the delta is measured
        // from the current clock. A second connection clears the timer, and dropping back to one
        // starts it again.
        assertEquals(600000, autoDisableAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 2000);
        connect("00:00:00:00:00:02");
        assertNull(autoDisableAlarm());
        service.disconnect(new MelteviaDevice("00:00:00:00:00:02"));
        AppHost.idle(1000);

        // Sends the alarm's PendingIntent as AlarmManager would at its trigger time.
        autoDisableAlarm().operation.send();
        AppHost.idle(1000);
        assertFalse(service.isEnabled());
        assertEquals(1, app.getSharedPreferences("checkin.local_events", 0).getInt("auto_off", 0));
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        // The timeout switches the service off, counts one auto_off and consumes the resume flag,
        // leaving classic Bluetooth on.
        assertFalse(Util.isResumeClassicBT(app));
    }

    @Test
    public void aDisconnectReportedWithoutItsDeviceStillStartsTheTimer() {
        Util.onResumeClassicBTChanged(app, true);
        paired("00:00:00:00:00:01", true);
        paired("00:00:00:00:00:02", true);
        turnOn();
        assertNull(autoDisableAlarm());
        // Marks the device disconnected directly, because the broadcast carries only state 0 and
        // no device. The timer must then come from the service's own device list.
        service.device("00:00:00:00:00:02").connection = MelteviaStaticValue.STATE_DISCONNECTED;
        app.sendBroadcast(new Intent(MelteviaStaticValue.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(MelteviaStaticValue.EXTRA_CONNECTION_STATE, 0));
        AppHost.idle(1000);
        assertNotNull(autoDisableAlarm());
    }

    @Test
    public void musicPlaysAtTheAppsLevelWhileADeviceIsConnected() {
        // Worked levels: maximum 15, user at 5. Connecting raises music to 15. The user then sets
        // 9, and the disconnect restores 5 and saves 9 as the app's level.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        paired("00:00:00:00:00:01", false);
        turnOn();
        assertTrue(Util.getChangeMusicStreamlevel(app));
        connect("00:00:00:00:00:01");
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        service.disconnect(new MelteviaDevice("00:00:00:00:00:01"));
        AppHost.idle(1000);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(9, Util.getMotoSoundMusicStreamLevel(app));
    }

    @Test
    public void aDeviceMutedOutOfRangeSoonAfterAConnectPostsTheMuteNotification() {
        paired("00:00:00:00:00:01", true);
        paired("00:00:00:00:00:02", true);
        paired("00:00:00:00:00:03", false);
        turnOn();
        connect("00:00:00:00:00:03");
        // Muting a device for being out of range just after the connect posts notification 1
        // naming it and counts one drop.
        service.setMute(service.device("00:00:00:00:00:02"), MelteviaDevice.MUTE_OUT_OF_RANGE);
        AppHost.idle(100);
        Notification mute = shadowOf(notifications).getNotification(1);
        assertEquals("Muted: Speaker 02",
                mute.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, app.getSharedPreferences("checkin.local_events", 0).getInt("drop", 0));

        notifications.cancelAll();
        // The last connect was 6 s ago.
        Util.onLastConnectedTimeChanged(app, System.currentTimeMillis() - 6000);
        service.setMute(service.device("00:00:00:00:00:03"), MelteviaDevice.MUTE_OUT_OF_RANGE);
        AppHost.idle(100);
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void autoConnectIsOnBelowTheCapAndACarKitIsDisconnected() {
        turnOn();
        assertTrue(service.autoConnect);
        // autoConnect holds through the lower counts and is off once the fourth device is
        // connected.
        for (int i = 1; i <= 4; i++) {
            paired("00:00:00:00:00:0" + i, false);
            connect("00:00:00:00:00:0" + i);
        }
        assertFalse(service.autoConnect);

        // Dropping to three first means the car kit's rejection below is not explained by the
        // device count alone.
        service.disconnect(new MelteviaDevice("00:00:00:00:00:04"));
        AppHost.idle(1000);
        MelteviaService.Device car = AppHost.paired(service, "F0:27:65:00:00:09", "Car",
                MelteviaDevice.CATEGORY_SPEAKER, false);
        connect("F0:27:65:00:00:09");
        assertEquals(MelteviaStaticValue.STATE_DISCONNECTED, car.connection);
    }

    @Test
    public void turningOffClearsVolumesAndResumesClassicBluetoothAfterAnIntendedDisable() {
        Util.saveVolumeByAddress(app, "00:00:00:00:00:01", 30);
        Util.onResumeClassicBTChanged(app, true);
        Util.onMBADisableIntended(app, true);
        turnOn();
        service.disable();
        AppHost.idle(1000);
        // Disabling clears the saved per-address volume to -1. After an intended disable with
        // resume set, classic Bluetooth is on and the summary reads disabled.
        assertEquals(-1, Util.getVolumeByAddress(app, "00:00:00:00:00:01"));
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        assertEquals(app.getString(R.string.summary_status_disabled), Util.getSummary(app));
    }

    private void airplane(boolean on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        // Android answers Settings.System readers of this key from Global.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        // The receiver gets the new mode in the "state" extra as well as in the settings written
        // above.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        AppHost.idle(1000);
    }

    @Test
    public void airplaneModeTurnsTheServiceOffAndBackOn() {
        turnOn();
        airplane(true);
        assertFalse(service.isEnabled());
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        airplane(false);
        assertTrue(service.isEnabled());

        // After a user disable, leaving airplane mode does not bring the service back; only an
        // airplane-forced off is undone.
        service.disable();
        AppHost.idle(1000);
        airplane(true);
        airplane(false);
        assertFalse(service.isEnabled());
    }

    private void boot(String action) {
        app.sendBroadcast(new Intent(action));
        AppHost.idle(1000);
    }

    @Test
    public void bootRestoresTheServiceThatWasOnAndShutdownIsRecorded() {
        // A boot with no earlier shutdown record leaves the service off.
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(service.isEnabled());

        // Shutdown is recorded and STATE_ON is stored, yet the tile still shows off, since the
        // service itself is not on yet. The next boot restores it and clears the booting flag.
        boot(Intent.ACTION_SHUTDOWN);
        MotoSoundTileService tile = Robolectric.setupService(MotoSoundTileService.class);
        Util.onMelteviaStateChanged(app, MelteviaStaticValue.STATE_ON);
        tile.onStartListening();
        assertEquals(R.mipmap.q_set_off, tileIcon(tile));

        boot(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(service.isEnabled());
        assertFalse(Util.isSystemBooting(app));
        assertEquals(MelteviaStaticValue.STATE_ON, Util.getMBAEnabledState(app));
        assertEquals(app.getString(R.string.summary_status_enabled), Util.getSummary(app));
    }

    /**
     * The headphones class makes it an audio device; a device built without a class, like the one
     * at AA:04, draws no notification.
     */
    private BluetoothDevice audioDevice(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
        return device;
    }

    /**
     * This proxy is registered for A2DP on each ACL event, so the app's A2DP query sees the device
     * added to it.
     */
    private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);

    private void aclConnected(BluetoothDevice device) {
        // Android hands each profile proxy request a proxy, which the app closes after use.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppHost.idle(1000);
    }

    @Test
    public void aSecondAudioDeviceIsNotifiedAndItsButtonsClearIt() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice first = audioDevice("00:00:00:00:AA:01");
        shadowOf(a2dp).addDevice(first, BluetoothProfile.STATE_CONNECTED);

        // The first device already counts as connected on A2DP, so its own ACL event notifies
        // nothing. A second audio device posts notification 0.
        aclConnected(first);
        assertNull(shadowOf(notifications).getNotification(0));
        aclConnected(ShadowBluetoothDevice.newInstance("00:00:00:00:AA:04"));
        assertNull(shadowOf(notifications).getNotification(0));
        aclConnected(audioDevice("00:00:00:00:AA:02"));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertNotNull(notification);

        // actions[0] dismisses the notice without opening anything.
        notification.actions[0].actionIntent.send();
        AppHost.idle(100);
        assertNull(shadowOf(notifications).getNotification(0));

        aclConnected(audioDevice("00:00:00:00:AA:02"));
        // actions[1] starts MotoSound, and setting that activity up clears the notice. Once the
        // service has ever been enabled, new audio devices are no longer announced.
        shadowOf(notifications).getNotification(0).actions[1].actionIntent.send();
        AppHost.idle(100);
        Intent setNow = shadowOf(app).getNextStartedActivity();
        assertEquals(MotoSound.class.getName(), setNow.getComponent().getClassName());
        Robolectric.buildActivity(MotoSound.class, setNow).setup();
        assertNull(shadowOf(notifications).getNotification(0));

        Util.setEverEnabled(app, true);
        aclConnected(audioDevice("00:00:00:00:AA:03"));
        assertNull(shadowOf(notifications).getNotification(0));
    }

    /**
     * AppHost.wifiAt sets the frequency the app will read, and the NetworkInfo carries the
     * connected or disconnected state.
     */
    private void wifi(NetworkInfo.State state, int frequency) {
        AppHost.wifiAt(app, frequency);
        NetworkInfo network = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        AppHost.idle(1000);
    }

    @Test
    public void twoPointFourGigahertzWifiKeepsOneDeviceAndNamesTheOthers() {
        paired("00:00:00:00:00:01", true);
        paired("00:00:00:00:00:02", true);
        paired("00:00:00:00:00:03", true);
        turnOn();
        service.setAutoConnect(true);
        // At 2412, in the 2.4 GHz band as the test name says, only the first device is kept and
        // autoConnect is turned off. The others are named in notification 25678, and one wifi_chg
        // is counted.
        wifi(NetworkInfo.State.CONNECTED, 2412);
        List<MelteviaDevice> left = service.getConnectedDevices();
        assertEquals(1, left.size());
        assertEquals("00:00:00:00:00:01", left.get(0).getAddress());
        assertFalse(service.autoConnect);
        Notification notice = shadowOf(notifications).getNotification(25678);
        assertEquals("Disconnected: Speaker 02, Speaker 03",
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, app.getSharedPreferences("checkin.local_events", 0).getInt("wifi_chg", 0));

        // The same connection reported again counts nothing. A disconnect restores autoConnect and
        // counts the second change.
        wifi(NetworkInfo.State.CONNECTED, 2412);
        assertEquals(1, app.getSharedPreferences("checkin.local_events", 0).getInt("wifi_chg", 0));
        wifi(NetworkInfo.State.DISCONNECTED, -1);
        assertTrue(service.autoConnect);
        assertEquals(2, app.getSharedPreferences("checkin.local_events", 0).getInt("wifi_chg", 0));
    }

    @Test
    public void aHotspotChangeReevaluatesAutoConnect() {
        paired("00:00:00:00:00:01", true);
        paired("00:00:00:00:00:02", true);
        turnOn();
        // This platform never reports a 2.4 GHz hotspot, so turning one on disconnects nothing.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                .putExtra("wifi_state", 13));
        AppHost.idle(1000);
        assertEquals(2, service.getConnectedDevices().size());
        // Forcing autoConnect off shows that the next hotspot broadcast turns it back on.
        service.setAutoConnect(false);
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                .putExtra("wifi_state", 11));
        AppHost.idle(1000);
        assertTrue(service.autoConnect);
    }

    /**
     * The receivers act only when the extra is present, as the first GOT_IT press without it
     * shows. setPackage confines the broadcast to this app.
     */
    private void press(String action, boolean withExtra) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (withExtra) {
            intent.putExtra("ACTION_MOTOSOUND_EXTRA", "com.motorola.motosound");
        }
        app.sendBroadcast(intent);
        AppHost.idle(100);
    }

    /**
     * Posts a bare notification under the given id so that its removal can be observed.
     */
    private void post(int id) {
        notifications.notify(id, new Notification.Builder(app)
                .setSmallIcon(R.drawable.notification_small_icon).build());
    }

    @Test
    public void notificationButtonsDismissAndRememberDontShowAgain() {
        post(25678);
        press("com.motorola.motosound.NOTIFICATION_ACTION_GOTIT", false);
        assertNotNull(shadowOf(notifications).getNotification(25678));
        press("com.motorola.motosound.NOTIFICATION_ACTION_GOTIT", true);
        assertNull(shadowOf(notifications).getNotification(25678));
        // Besides cancelling, GOT_IT sends ACTION_CLOSE_SYSTEM_DIALOGS as its last broadcast.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1)
                        .getAction());

        post(1);
        press("com.motorola.motosound.ACTION_CLEAR_NOTIFICATION_MUTE_GOT_IT", true);
        assertNull(shadowOf(notifications).getNotification(1));
        // GOT_IT clears the mute notice without writing false, whereas NOT_SHOW_AGAIN stores
        // false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notification_mute", true));
        press("com.motorola.motosound.ACTION_CLEAR_NOTIFICATION_MUTE_NOT_SHOW_AGAIN", true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notification_mute", true));

        post(25678);
        // NOT_SHOW suppresses later Wi-Fi notices, while the 2.4 GHz disconnect itself still
        // happens.
        press("com.motorola.motosound.NOTIFICATION_ACTION_NOT_SHOW", true);
        assertNull(shadowOf(notifications).getNotification(25678));
        paired("00:00:00:00:00:01", true);
        paired("00:00:00:00:00:02", true);
        turnOn();
        wifi(NetworkInfo.State.CONNECTED, 2412);
        assertEquals(1, service.getConnectedDevices().size());
        assertNull(shadowOf(notifications).getNotification(25678));
    }
}

package com.motorola.motosound;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;
import com.motorola.motosound.checkin.CheckinDatastore;
import com.motorola.motosound.receiver.WifiBroadcastReceiver;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Does the host's part for the tests and the start: declares the device feature as the device
 * declares it and binds the stand-in audio service for its component.
 */
final class AppHost {
    static final ComponentName MELTEVIA =
            new ComponentName("com.meltevia.service", "com.meltevia.service.MelteviaService");

    private AppHost() {
    }

    static MelteviaService start(Application app, boolean introViewed) {
        // Each test is a new app process: its static state starts empty.
        ReflectionHelpers.setStaticField(CheckinDatastore.class, "_instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(),
                "com.motorola.motosound.checkin.CheckinAlarm"), "mInstance", null);
        ReflectionHelpers.setStaticField(WifiBroadcastReceiver.class, "currentWifiState", null);
        MelteviaDevice.setService(null);
        shadowOf(app.getPackageManager()).setSystemFeature("com.motorola.software.motosound", true);
        // Classic Bluetooth starts off, with no background LE scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("is_intro_screen_viewed", introViewed).commit();
        MelteviaService service = new MelteviaService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(MELTEVIA, service.remoteBinder());
        return service;
    }

    /** Puts a device in range that is already paired, and connected when asked. */
    static MelteviaService.Device paired(MelteviaService service, String address, String name,
            int category, boolean connected) {
        MelteviaService.Device device = service.addDevice(address, name, category, false);
        device.bond = MelteviaDevice.BOND_BONDED;
        if (connected) {
            device.connection = MelteviaStaticValue.STATE_CONNECTED;
        }
        return device;
    }

    /** Puts the given number of paired speakers in range, all connected. */
    static void connectedSpeakers(MelteviaService service, int count) {
        for (int i = 0; i < count; i++) {
            paired(service, "00:00:00:00:01:0" + i, "Speaker " + i, MelteviaDevice.CATEGORY_SPEAKER,
                    true);
        }
    }

    /** The phone's Wi-Fi link runs at the given frequency in MHz. */
    static void wifiAt(Application app, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setFrequency(frequency);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The alarm set for the given receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Application app, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the main looper on for the given time, as the phone would. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

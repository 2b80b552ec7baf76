/*
 * Gathers static helpers that other components call with a Context; most of them read or write one
 * flag or level in the default SharedPreferences, while per-device volumes are kept in a separate
 * private preferences file keyed by address. Other helpers query Wi-Fi and Bluetooth through
 * WifiManager and BluetoothAdapter, in places with reflection on methods looked up by name, and
 * getAvailableToConnectState combines those results with the IMeltevia connected-device count. The
 * class keeps no instance state: any value shared between calls passes through preferences, the
 * alarm service or the system music stream. Some helpers depend on call order:
 * setMotoSoundMusicVolume and setSystemMusicVolume each save the current STREAM_MUSIC level before
 * restoring the other one, so they are meant to alternate.
 */
package com.motorola.motosound.external;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.motorola.motosound.MatrixSummaryProvider;
import com.motorola.motosound.R;
import com.motorola.motosound.receiver.DisableMBAReceiver;
import com.motorola.motosound.receiver.SummaryQueryReceiver;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds only static methods and the log tag, so it is never instantiated for its state; every
 * method takes what it needs as arguments.
 */
public class Util {
    static final String TAG = "Util";

    /**
     * Encodes the PIN as UTF-8 and returns null for a null PIN, an empty PIN, or an encoding
     * longer than 16 bytes, so callers get either null or an array of 1 to 16 bytes.
     */
    public static byte[] convertPinToBytes(String pin) {
        if (pin == null) {
            return null;
        }
        byte[] pinBytes;
        try {
            pinBytes = pin.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "UTF-8 not supported?!?");
            return null;
        }
        // The limit counts bytes, not characters: "1234" gives 4 bytes and passes, while six
        // characters that take 3 bytes each give 18 bytes and are rejected.
        if (pinBytes.length <= 0 || pinBytes.length > 16) {
            return null;
        }
        return pinBytes;
    }

    /**
     * Prefers the device alias, then the device name, and falls back to the localized unknown
     * string only when both are null; device itself must not be null.
     */
    public static String getDeviceName(Context context, MelteviaDevice device) {

        String name = context.getString(R.string.unknown);

        if (device.getAlias() != null) {
            name = device.getAlias();
        } else if (device.getName() != null) {
            name = device.getName();
        }

        return name;
    }

    /** start flicker animation.
     * @param view The view to animate
     */
    public static void startFlick(View view) {
        if (view != null) {
            // Fades from fully opaque to transparent in 300 ms and then back in reverse, so one
            // visible blink takes 600 ms; with INFINITE repeats it runs until stopFlick clears it.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(300);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            view.startAnimation(animation);
        }
    }

    /** stop view's flicker animation.
     * @param view stop the view's animation
     */
    public static void stopFlick(View view) {

        if (view == null) {
            Log.d(TAG, "stopFlick: null");
            return;
        }

        // Clearing removes any animation on the view, not only one started by startFlick.
        view.clearAnimation();

    }

    public static void showHotSpotSettings(Context context) {
        // Targets an explicit package and class from Consts, so startActivity fails with
        // ActivityNotFoundException when that component is not installed.
        final Intent intent = new Intent();
        intent.setClassName(Consts.HOTSPOT_SETTING_PACKAGE,
        Consts.HOTSPOT_SETTING_CLASS);
        intent.putExtra(Consts.KEY_SHOW_DRAWER_MENU, true);
        context.startActivity(intent);
    }

    /**
     * Returns true only when the Wi-Fi hotspot is reported enabled and its configuration's apBand
     * field reads 0; every reflection failure is printed and ends in false.
     */
    public static boolean isAp24GHZ(Context context) {
        Log.d(TAG, "isAp24GHZ: enter");
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Method isEnabled;
        Object ret;
        boolean enable = false;
        try {
            // Looked up by name at runtime, so a WifiManager without this method raises
            // NoSuchMethodException, which is caught below and gives false.
            isEnabled = manager.getClass().getMethod("isWifiApEnabled", (Class<?>[]) null);
            if (isEnabled != null) {
                ret = isEnabled.invoke(manager);
                if (ret instanceof Boolean) {
                    enable = ((Boolean) ret).booleanValue();
                    Log.d(TAG, "isAp24GHZ: enable " + enable);
                }
            }
            // The hotspot configuration is read only while the hotspot is on; a disabled hotspot
            // skips to the final false.
            if (enable) {
                Method getConf = manager.getClass().getMethod("getWifiApConfiguration",
                        (Class<?>[]) null);
                if (getConf != null) {
                    ret = getConf.invoke(manager);
                    if (ret instanceof WifiConfiguration) {
                        WifiConfiguration conf = (WifiConfiguration) ret;
                        // apBand is read as a public field of WifiConfiguration by reflection; a
                        // missing field raises NoSuchFieldException and the method returns false.
                        Field band = conf.getClass().getField("apBand");
                        int bandValue = band.getInt(conf);
                        Log.d(TAG, "isAp24GHZ: apBand" + bandValue);
                        return bandValue == 0;
                    }
                }
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Treats the current station connection as 2.4 GHz when its frequency in MHz lies strictly
     * between 2400 and 5000; for example 2437 returns true and 5180 returns false.
     */
    public static boolean isWifi24GHZ(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        int frenquency;
        // A null connection info, or a frequency outside the range such as the value reported
        // while not connected, returns false.
        if (info != null) {
            frenquency = info.getFrequency();
            Log.d(TAG, "isWifi24GHZ: " + frenquency);
            if (frenquency > 2400 && frenquency < 5000) {
                return true;
            }
        }
       return false;
    }

    public static boolean isWifiLimitation(Context context) {

        // The || short-circuits, so the connection frequency is queried only when the hotspot
        // check returns false.
        return isAp24GHZ(context) || isWifi24GHZ(context);
    }

    /**
     * Returns one of the Consts connect states: AVAILABLE_TO_CONNECT when more devices may join,
     * otherwise MAX_1_DEVICES_CONNECTED under the 2.4 GHz Wi-Fi limit or MAX_4_DEVICES_CONNECTED
     * without it.
     */
    public static int getAvailableToConnectState(Context context, IMeltevia melteviaService) {

        // This initial value is what the Wi-Fi-limited branch returns when size has reached
        // MAX_WIFI_DEVICES, because that branch only ever overwrites it with AVAILABLE_TO_CONNECT.
        int ret = Consts.MAX_1_DEVICES_CONNECTED;

        int size = 0;

        // Without a service the device count cannot be read, so the method reports that connecting
        // is possible rather than blocking it.
        if (melteviaService == null) {
            Log.w(TAG, "getAvailableToConnectState(): null meltevia service");
            return Consts.AVAILABLE_TO_CONNECT;
        }

        try {

            List<MelteviaDevice> devices = melteviaService.getConnectedDevices();

            if (devices != null) {
                size = devices.size();
            }


        } catch (RemoteException e) {
            // A failed remote call leaves size at 0, so the result is then AVAILABLE_TO_CONNECT in
            // both branches.
            e.printStackTrace();
        }
        // The cap depends on the radio: with a 2.4 GHz hotspot or station link the limit is
        // MAX_WIFI_DEVICES, otherwise MAX_CONNECTED_DEVICES.
        if (isWifiLimitation(context)) {

            if (size < Consts.MAX_WIFI_DEVICES) {
                ret = Consts.AVAILABLE_TO_CONNECT;

            }

        } else {

            if (size >= Consts.MAX_CONNECTED_DEVICES) {
                ret = Consts.MAX_4_DEVICES_CONNECTED;
            } else {
                ret = Consts.AVAILABLE_TO_CONNECT;
            }
        }

        return ret;
    }

    /**
     * Returns false when the package manager lacks the MOTOSOUND_FEATURE_TAG system feature and,
     * if showMSG is true, also shows a long toast; true otherwise with no side effects.
     */
    public static boolean checkFeatureFlag(Context context, boolean showMSG) {

        boolean result = true;
        PackageManager pm =context.getPackageManager();
        if(pm.hasSystemFeature(Consts.MOTOSOUND_FEATURE_TAG)
                == false) {
            Log.e(TAG, "Motorola MotoSound is NOT available in the device");
            result = false;
            if (showMSG == true) {
                Toast toast = Toast.makeText(context,
                        context.getResources().getString(R.string.install_error_msg),
                        Toast.LENGTH_LONG);
                // The vertical offset is 78 dp converted to pixels with the display density, so a
                // density of 2.0 puts the toast 156 px above the bottom edge.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        (int)(78*context.getResources().getDisplayMetrics().density));
                toast.show();
            }
        }

        return result;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Any nonzero stored value counts as on, and a missing setting reads as 0, which counts as
        // off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
    public static int getMBAEnabledState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns MelteviaStaticValue.STATE_OFF until onMelteviaStateChanged has stored a state.
        return sp.getInt(Consts.PREF_KEY_ENABLE_STATE, MelteviaStaticValue.STATE_OFF);
    }

    /**
     * Writes the same key that getMBAEnabledState reads; apply updates the in-memory preferences
     * at once and writes to disk asynchronously.
     */
    public static void onMelteviaStateChanged(Context context, int state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(Consts.PREF_KEY_ENABLE_STATE, state);

        editor.apply();
    }

    /**
     * Stored under its own key, read back by wasMBAEnabledBeforeAirplane, which returns false
     * until this has been called.
     */
    public static void saveMBAEnableStateOnAirplane(Context context, boolean isEnable) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_MBA_ENABLE_ON_AIRPLANE, isEnable);

        editor.apply();
    }
    public static boolean wasMBAEnabledBeforeAirplane(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_MBA_ENABLE_ON_AIRPLANE, false);
    }
    /**
     * Counterpart flag read by isAirplaneStateOnMBAEnabled, which also returns false until it is
     * set.
     */
    public static void setAirplaneStateOnMBAEnabled(Context context, boolean isEnable) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_AIRPLANE_ON_MBA_ENABLE, isEnable);

        editor.apply();
    }

    public static boolean isAirplaneStateOnMBAEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_AIRPLANE_ON_MBA_ENABLE, false);
    }

    /**
     * The device address itself is the key in the VOLUME_SHARED_PREFERENCE file, so saving again
     * for the same address overwrites the earlier volume.
     */
    public static void saveVolumeByAddress(Context context, String address, int volume) {
        SharedPreferences sp
            = context.getSharedPreferences(Consts.VOLUME_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(address, volume);

        editor.apply();
    }

    public static int getVolumeByAddress(Context context, String address) {

        SharedPreferences sp
            = context.getSharedPreferences(Consts.VOLUME_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // -1 means no volume is saved for this address; a saved volume of -1 cannot be told apart
        // from that.
        return sp.getInt(address, -1);

    }

    public static void removeVolumeByAddress(Context context, String address) {
        SharedPreferences sp
        = context.getSharedPreferences(Consts.VOLUME_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.remove(address);

        editor.apply();
    }

    /**
     * Clears only the per-address volume file; keys in the default preferences are untouched.
     */
    public static void clearVolumePrf(Context context) {

        SharedPreferences sp
            = context.getSharedPreferences(Consts.VOLUME_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.clear();

        editor.apply();
    }

    /**
     * Schedules a one-shot broadcast to DisableMBAReceiver delayMillis from now, carrying the
     * automatic-disable extra.
     */
    public static void startAutoDisableMBA(Context context, int delayMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent disableMBAIntent = new Intent(context, DisableMBAReceiver.class);

        disableMBAIntent.putExtra(Consts.EXTRA_KEY_STATE_DISABLE_MBA, Consts.EXTRA_VALUE_STATE_DISABLE_MBA_AUTO);

        // Request code 0 with flags 0 means a later call with an equal intent gets this same
        // PendingIntent, so setting again replaces the pending alarm instead of adding a second
        // one.
        final PendingIntent senderDisable = PendingIntent.getBroadcast(context, 0,
                disableMBAIntent, 0);

        // ELAPSED_REALTIME does not wake the device; if it is asleep when the time passes, the
        // broadcast is delivered once it wakes.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime()
                 + delayMillis,
                senderDisable);

        // Integer division truncates, so a delay of 1500 ms is logged as 1s.
        Log.d(TAG, "auto disable MBA timer started: " + delayMillis / 1000
                + "s");
    }

    /**
     * Builds an intent to the same receiver with the same request code; extras do not count when
     * PendingIntents are matched, so this finds and cancels the alarm set by startAutoDisableMBA.
     */
    public static void cancelAutoDisableMBA(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent disableMBAIntent = new Intent(context, DisableMBAReceiver.class);

        final PendingIntent senderDisable = PendingIntent.getBroadcast(context, 0,
                disableMBAIntent, 0);

        am.cancel(senderDisable);

        Log.d(TAG, "auto disable MBA timer canceled");
    }

    /**
     * Returns false until onMBADisableIntended stores a value.
     */
    public static boolean isMBADisableIntended(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_MBA_DISABLE_INTENDED, false);
    }

    public static void onMBADisableIntended(Context context, boolean intended) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_MBA_DISABLE_INTENDED, intended);

        editor.apply();
    }

    /**
     * Returns true only when the last connect time is recent, at least three devices are in the
     * list, and the mute notification preference is on.
     */
    public static boolean isMuteShouldShow(Context context, List<MelteviaDevice> devices) {

        long origin = getLastConnectedTime(context);
        long current = System.currentTimeMillis();

        // The difference must be strictly positive, so a stored time equal to or later than now
        // gives false; the default of 0 gives a difference equal to the current epoch time, which
        // is far past the interval.
        Log.d(TAG, "isMuteShouldShow(): last connected time[" + origin + "], current time["
                + current + "]");

        // last connection happened within the past 5 seconds
        boolean within = (current - origin > 0) && (current - origin < Consts.INTERVAL_CONNECTED_MUTE);

        boolean moreDevices = false;

        // A null list leaves moreDevices false; two devices give false and three or more give
        // true.
        if (devices != null) {
            if (devices.size() >= 3) {
                moreDevices = true;
            } else {
                moreDevices = false;
            }
        }

        // Defaults to true, so the notification is allowed until onMuteShouldShowChanged stores
        // false.
        boolean prefShow = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                Consts.PREF_KEY_NOTIFICATION_MUTE, true);

        Log.d(TAG, "isMuteShouldShow(): within[" + within + "], moreDevices[" + moreDevices + "], prefShow[" + prefShow + "]");

        return within && moreDevices && prefShow;
    }

    public static void onMuteShouldShowChanged(Context context, boolean should) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_NOTIFICATION_MUTE, should);

        editor.apply();
    }

    /**
     * Returns 0 until onLastConnectedTimeChanged stores a time; isMuteShouldShow compares it with
     * System.currentTimeMillis, so stored values belong on that clock.
     */
    public static long getLastConnectedTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(Consts.PREF_KEY_MBA_LAST_CONNECTED_TIME, 0);
    }

    public static void onLastConnectedTimeChanged(Context context, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putLong(Consts.PREF_KEY_MBA_LAST_CONNECTED_TIME, time);

        editor.apply();
    }

    /**
     * Set to true by enableMeltevia when it turns off a classic adapter that was fully on; false
     * by default.
     */
    public static boolean isResumeClassicBT(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_RESUME_BT, false);
    }

    public static void onResumeClassicBTChanged(Context context, boolean resume) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_RESUME_BT, resume);

        editor.apply();
    }

    /**
     * Maps the stored connected-device number to a summary string; a missing value reads as -2,
     * which starts a query and returns a single space instead of text.
     */
    public static String getSummary(Context context) {

        int number = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                Consts.PREF_KEY_MBA_SUMMARY_STATE, -2);

        String summary = context.getResources().getString(R.string.summary_status_disabled);

        switch (number) {
            // -2 only comes from the default, meaning nothing has been stored, for example after
            // app data was cleared; the broadcast to SummaryQueryReceiver asks for the number to
            // be fetched.
            case -2:

                Log.d(TAG, "getSummary(): clear data, start to query from Meltevia");
                Intent intent = new Intent(context, SummaryQueryReceiver.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.sendBroadcast(intent);
                summary = " ";
                break;

            case -1:
                summary = context.getResources().getString(R.string.summary_status_disabled);
                break;

            case 0:
                summary = context.getResources().getString(R.string.summary_status_enabled);
                break;

            case 1:
                summary = context.getResources().getString(R.string.summary_status_one_connected);
                break;

            // The three counts share one format string with the number as its argument, so 3
            // formats summary_status_more_connected with 3.
            case 2:
            case 3:
            case 4:

                summary = context.getResources().getString(
                        R.string.summary_status_more_connected, number);
                break;

            // Any other number, such as 5 or -3, is logged and returns the disabled summary set
            // before the switch.
            default:
                Log.w(TAG, "getSummary(): invalid conneted device number: " + number);
                break;
        }

        return summary;
    }

    /**
     * Stores the number that getSummary reads and then calls MatrixSummaryProvider.refreshData;
     * apply has already updated the in-memory preferences, so a read through them after this point
     * sees the new number.
     */
    public static void onSummaryChanged(Context context, int number) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(Consts.PREF_KEY_MBA_SUMMARY_STATE, number);

        editor.apply();

        MatrixSummaryProvider.refreshData(context);
    }

    /**
     * Reads the adapter's LE state through a getLeState method looked up by reflection, returning
     * BluetoothAdapter.STATE_OFF when the lookup or call fails or the result is not an Integer.
     */
    public static int getBLEState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        Method getLeState;
        Object ret;
        int bleState = BluetoothAdapter.STATE_OFF;
        try {
            getLeState = adapter.getClass().getMethod("getLeState", (Class<?> []) null);

            if (getLeState != null) {
                ret = getLeState.invoke(adapter);
                if (ret instanceof Integer) {
                    bleState = ((Integer) ret).intValue();
                }
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "bleState: " + bleState);

        return bleState;
    }

    /**
     * Returns false until onSwitchingStateChanged stores true; enableMeltevia clears it once it
     * enables directly.
     */
    public static boolean isSwitchingState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_QUICK_SETTINGS_SWITCHING_MBA, false);
    }

    public static void onSwitchingStateChanged(Context context, boolean switching) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_QUICK_SETTINGS_SWITCHING_MBA, switching);

        editor.apply();
    }

    /**
     * A persistent flag that stays false until setEverEnabled stores a value.
     */
    public static boolean isEverEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_EVER_ENABLED, false);
    }

    public static void setEverEnabled(Context context, boolean ever) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_EVER_ENABLED, ever);

        editor.apply();
    }

    /**
     * Returns false until onSystemBootingStateChanged stores a value.
     */
    public static boolean isSystemBooting(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_SYSTEM_BOOTING, false);
    }

    public static void onSystemBootingStateChanged(Context context, boolean booting) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Consts.PREF_KEY_SYSTEM_BOOTING, booting);

        editor.apply();
    }

    /**
     * Does nothing without a service; otherwise the path taken depends on the classic adapter
     * state read here.
     */
    public static void enableMeltevia(Context context, IMeltevia melteviaService) {
        if (melteviaService == null) {
            Log.w(TAG, "enableMeltevia(): meltevia service is null");
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(TAG, "onServiceConnected(): BT state is [" + adapter.getState() + "] and BLE state is ["
                + Util.getBLEState() + "]");

        // With classic Bluetooth off, Meltevia is enabled right away and the switching flag is
        // cleared. Otherwise the adapter is only turned off here, and the switching flag is left
        // as it is.
        if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_OFF) {

            Log.v(TAG, "enableMeltevia(): classic bt is OFF, try to enable Meltevia directly");

            try {
                // Checking isEnabled first avoids calling enable on a service that is already
                // enabled.
                if (!melteviaService.isEnabled()) {
                    melteviaService.enable();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The switching flag is cleared in this branch even when the remote call above threw.
            Util.onSwitchingStateChanged(context, false);

        } else {

            Log.v(TAG, "enableMeltevia(): classic bluetooth is not off, disabling it");

            // The resume flag is set only when the adapter is fully on, not while it is turning on
            // or off, so a later step knows classic Bluetooth was in use before.
            if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
                Util.onResumeClassicBTChanged(context, true);
            }

            if (adapter != null) {
                adapter.disable();
            }

        }

    }

    /**
     * Change System STREAM_MUSIC volume level to saved MotoSound STREAM_MUSIC
     * level.
     *
     * @param context context of component
     */
    public static void setMotoSoundMusicVolume(Context context) {
        Log.v(TAG, "Change System music stream volume level to MotoSound "
                + "volume level.");

        // Save the system music stream level
        int sysVolumeLevel = getMusicStreamVolume(context);
        // The current level must be saved before it is overwritten, or the system level is lost;
        // if the audio service is missing, -1 is stored here.
        storeSystemMusicStreamLevel(context, sysVolumeLevel);

        // Reads 0 until a level has been stored, so the first switch sets the music stream to 0
        // unless resetMotoSoundMusicStreamLevel ran earlier.
        int motoSoundVolumeLevel = getMotoSoundMusicStreamLevel(context);

        // Set to MotoSound STREAM_MUSIC level
        if (!setMusicStreamVolume(context, motoSoundVolumeLevel)) {
            Log.v(TAG, "Could not set MotoSound music stream volume level.");
        }

    }

    /**
     * Change to MotoSound STREAM_MUSIC volume level to saved System
     * STREAM_MUSIC level.
     *
     * @param context context of component
     */
    public static void setSystemMusicVolume(Context context) {
        Log.v(TAG, "setSystemMusicVolume() Change MotoSound music stream volume "
                + "level to System volume level.");

        // Save the MotoSound music stream level
        int motoSoundVolumeLevel = getMusicStreamVolume(context);
        // Mirror of setMotoSoundMusicVolume: with the system at 7 and 12 saved, that call stored 7
        // and set 12; if the user then changes it to 10, this stores 10 and restores 7.
        storeMotoSoundMusicStreamLevel(context, motoSoundVolumeLevel);

        int sysVolumeLevel = getSystemMusicStreamLevel(context);

        // Set to System STREAM_MUSIC level
        if (!setMusicStreamVolume(context, sysVolumeLevel)) {
            Log.v(TAG, "Could not set System music stream volume level.");
        }
    }

    /**
     * Get the level of STREAM_MUSIC.
     *
     * @param context context of component
     */
    public static int getMusicStreamVolume(Context context) {
        AudioManager audioManager = null;
        // Stays -1 when the audio service is unavailable, and callers store that value as is.
        int volumeLevel = -1;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            Log.e(TAG, "Audio manager is null.");
        } else {
            // Get STREAM_MUSIC level
            volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.d(TAG, "getMusicStreamVolume() STREAM_MUSIC level is : " + volumeLevel);
        }

        return volumeLevel;
    }

    /**
     * Set the level of STREAM_MUSIC.
     *
     * @param context context of component
     * @param volume level
     * @return true if success, false otherwise
     */
    public static boolean setMusicStreamVolume(Context context, int volume) {
        AudioManager audioManager = null;
        boolean result = false;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            Log.e(TAG, "Audio manager is null.");
        } else {
            Log.d(TAG, "setMusicStreamVolume() STREAM_MUSIC level to : " + volume);
            // Set STREAM_MUSIC level without showing user interface
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            // True means only that the audio service was present; the stored flag of 0 on the call
            // above means no volume panel or sound is shown.
            result = true;
        }

        return result;
    }

    /**
     * Saves the current STREAM_MUSIC level to preference settings.
     *
     * @param context context of component
     * @param volume level
     */
    public static void storeSystemMusicStreamLevel(Context context, int volume) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Store system STREAM_MUSIC level
        editor.putInt(Consts.PREF_KEY_SYSTEM_MUSIC_STREAM_LEVEL, volume);

        editor.apply();
    }

    /**
     * Get the last saved system STREAM_MUSIC level.
     *
     * @param context context of component
     * @return the saved system STREAM_MUSIC level
     */
    public static int getSystemMusicStreamLevel(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 until storeSystemMusicStreamLevel has run, so setSystemMusicVolume would then set the
        // music stream to 0.
        return sp.getInt(Consts.PREF_KEY_SYSTEM_MUSIC_STREAM_LEVEL, 0);
    }

    /**
     * Saves the current MotoSound STREAM_MUSIC level to preference settings.
     *
     * @param context context of component
     * @param volume level
     */
    public static void storeMotoSoundMusicStreamLevel(Context context, int volume) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Store MotoSound STREAM_MUSIC level
        editor.putInt(Consts.PREF_KEY_MOTOSOUND_MUSIC_STREAM_LEVEL, volume);

        editor.apply();
    }

    /**
     * Get the last saved MotoSound STREAM_MUSIC level.
     *
     * @param context context of component
     * @return the saved MotoSound STREAM_MUSIC level
     */
    public static int getMotoSoundMusicStreamLevel(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 until a level is stored, either by setSystemMusicVolume or
        // resetMotoSoundMusicStreamLevel.
        return sp.getInt(Consts.PREF_KEY_MOTOSOUND_MUSIC_STREAM_LEVEL, 0);
    }

    /**
     * Reset the saved MotoSound STREAM_MUSIC level to the maximum STREAM_MUSIC level.
     *
     * @param context context of component
     */
    public static void resetMotoSoundMusicStreamLevel(Context context) {
        // Stores the stream's maximum index as the saved level; the current volume is not changed
        // here.
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        storeMotoSoundMusicStreamLevel(context, volume);
    }

    /**
     * Saves the STREAM_MUSIC level change flag.
     *
     * @param context context of component
     * @param isSetMusicStreamlevel whether the music stream level was changed
     */
    public static void storeChangeMusicStreamlevel(Context context,
            Boolean isSetMusicStreamlevel) {

        // Stores the flag that getChangeMusicStreamlevel reads back; the Boolean argument is
        // unboxed for putBoolean.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(Consts.PREF_KEY_SET_CHANGE_MUSIC_STREAM_LEVEL, isSetMusicStreamlevel);
        editor.apply();
    }

    /**
     * Get the STREAM_MUSIC level change flag.
     *
     * @param context context of component
     * @return the boolean value of change music stream level flag
     */
    public static Boolean getChangeMusicStreamlevel(Context context) {
        // Returns false until storeChangeMusicStreamlevel has stored a value.
        return PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(
                        Consts.PREF_KEY_SET_CHANGE_MUSIC_STREAM_LEVEL,
                        false);
    }

    /**
     * set the view status of introscreen.
     *
     * @param context of component
     */
    public static void introScreenViewed(Context context) {
        // One-way flag: nothing here sets it back to false, so after the first call
        // isIntroScreenViewed returns true.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // intro screen viewed.
        editor.putBoolean(Consts.PREF_KEY_IS_INTRO_SCREEN_VIEWED, true);

        editor.apply();
    }

    /**
     * Returns the boolean status of viewed status of introscreen.
     *
     * @param context of component
     * @return the result
     */
    public static boolean isIntroScreenViewed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(Consts.PREF_KEY_IS_INTRO_SCREEN_VIEWED, false);
    }

    /**
     * Returns the boolean result if the connected device is a BT audio device or not.
     *
     * @param context of component
     * @param deviceAddress of connected device
     * @param name of connected device
     * @return result - true or false
     */
    public static boolean isBTAudioDevice(Context context, String deviceAddress, String name) {
        // Returns false for a null context or when the address or name matches a Consts filter,
        // and true otherwise, including when both address and name are null.
        boolean result = false;

        if (context == null) {
            Log.e(TAG, "isBTAudioDevice() : Context is null");
        } else {
            Log.d(TAG, "isBTAudioDevice() address : [" + deviceAddress + "] name : " + name);

            // The address is lowercased before the prefix test; the name matches when it equals
            // the name filter ignoring case, or when its lowercased form contains that filter.
            if (deviceAddress != null &&
                    (deviceAddress.toLowerCase().startsWith(Consts.BT_DEVICE_ADDRESS_FILTER_1))) {

                Log.e(TAG, "isBTAudioDevice() : This is a Car BT device address. Ignore");
            } else if (name != null &&
                    ((name.compareToIgnoreCase(Consts.BT_DEVICE_NAME_FILTER_1) == 0) ||
                    (name.toLowerCase().contains(Consts.BT_DEVICE_NAME_FILTER_1)))) {

                Log.e(TAG, "isBTAudioDevice() : This is a Car BT device name. Ignore");
            } else {
                // Reached when neither filter matches.
                result = true; // it's a normal BT audio device
            }
        }

        return result;
    }

    /**
     * clear the notification.
     *
     * @param context
     * @param id the specified notification id
     */
    public static void clearNotification(Context context, int id) {
        NotificationManager mNotificationMgr
                = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels only a notification posted with this id and no tag.
        mNotificationMgr.cancel(id);
    }
}

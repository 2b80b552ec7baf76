/*
 * Holds shared constants only: intent action strings, stored-setting keys, dialog tags, Bluetooth
 * name and address filters, notification ids, device limits and timer values. There are no methods
 * and no state. Every member is a public static final String or int, so each value is fixed and
 * other code reads it directly by name.
 */
package com.motorola.motosound.external;

public class Consts {
    public static final String INTENT_ACTION_VALUE_MOTOSOUND_EXTRA = "com.motorola.motosound";
    public static final String INTENT_ACTION_MOTOSOUND_EXTRA = "ACTION_MOTOSOUND_EXTRA";

    public static final String BT_DEVICE_NAME_FILTER_1 = "car multi-media";
    /**
     * The address filter holds three colon-separated byte pairs in lower case, a prefix shorter
     * than a full six-pair address; how it is matched against device addresses is decided by the
     * code that reads it.
     */
    public static final String BT_DEVICE_ADDRESS_FILTER_1 = "f0:27:65";

    public static final String EXTRA_KEY_STATE_DISABLE_MBA = "disable_mba";
    public static final String EXTRA_VALUE_STATE_DISABLE_MBA_AUTO = "auto";

    public static final int BT_PIN_REQUEST_VARIANT = 99;

    public static final int DEFAULT_VOLUME = 20;

    /**
     * If these strings serve as keys to stored settings, editing a value means anything saved
     * under the old string is no longer found under the new one.
     */
    public static final String PREF_KEY_ENABLE_STATE = "enable_state";
    public static final String PREF_KEY_EVER_ENABLED = "ever_enabled";
    public static final String PREF_KEY_AUTO_CONNECT = "auto_connect";
    public static final String PREF_KEY_IS_INTRO_SCREEN_VIEWED = "is_intro_screen_viewed";

    public static final String PREF_KEY_SHOW_CONFIRM = "show_confirm";
    public static final String PREF_KEY_SHOW_NOTICE = "show_notice";
    public static final String PREF_KEY_SHOW_NOTIFICATION = "show_notification";

    public static final String PREF_KEY_MBA_DISABLE_INTENDED = "mba_disable_intended";
    public static final String PREF_KEY_MBA_ENABLE_ON_AIRPLANE = "mba_enable_on_airplane";
    /**
     * The string value omits the mba part that the constant name carries, and the switching and
     * stream-level keys below also differ from their names, so search by the string itself when
     * tracing stored data.
     */
    public static final String PREF_KEY_MBA_LAST_CONNECTED_TIME = "last_connected_time";
    public static final String PREF_KEY_MBA_SUMMARY_STATE = "summary_state";
    public static final String PREF_KEY_MBA_SHOWING_CALIBRATION_DIALOG = "showing_calibration_dialog";

    public static final String PREF_KEY_QUICK_SETTINGS_SWITCHING_MBA = "switching_mba";

    public static final String MELTEVIA_PACKAGE_NAME = "com.meltevia.service";
    public static final String MELTEVIA_CLASS_NAME = "com.meltevia.service.MelteviaService";

    public static final String AUDIO_SETTINGS_DIALOG = "audio_settings_dialog";
    public static final String CALIBRATION_CONFIRM_DIALOG = "calibration_confirm_dialog";
    public static final String CALIBRATION_START_DIALOG = "calibration_start_dialog";
    public static final String CALIBRATION_FINISH_DIALOG = "calibration_finish_dialog";
    public static final String CALIBRATION_DND_DIALOG = "calibration_dnd_dialog";
    public static final String ENABLE_DIALOG = "enable_dialog";
    public static final String DISCONNECT_DIALOG = "disconnect_dialog";

    public static final String KEY_SHOW_DRAWER_MENU = "show_drawer_menu";
    public static final String KEY_HOTSPOT_DIALOG = "hotspot_dialog";

    public static final int NOTIFICATION_DISCONNECT_ID = 25678;

    public static final String MAX_1_DIALOG = "max_1_dialog";
    public static final String MAX_4_DIALOG = "max_4_dialog";
    /**
     * These two maximums equal MAX_CONNECTED_DEVICES and MAX_DEVICES_TO_SWITCH_CLASSICAL_BLUETOOTH
     * below but are separate constants, so changing one of a pair leaves the other as it was.
     */
    public static final int MAX_4_DEVICES_CONNECTED = 4;
    public static final int MAX_1_DEVICES_CONNECTED = 1;

    public static final int MAX_CONNECTED_DEVICES = 4;
    public static final int MAX_DEVICES_TO_SWITCH_CLASSICAL_BLUETOOTH = 1;
    public static final int AVAILABLE_TO_CONNECT = 0;

    /**
     * Both timers are plain int counts with no unit given here; the no-audio value, 600000, is
     * larger than the no-connection value, 180000.
     */
    public static final int TIMER_TO_SWITCH_CLASSICAL_BLUETOOTH_NO_AUDIO = 600000;
    public static final int TIMER_TO_SWITCH_CLASSICAL_BLUETOOTH_NO_CONNECTED = 180000;

    public static final int MAX_WIFI_DEVICES = 1;
    /**
     * 11 and 13 match the numeric hotspot state codes used by Android's WifiManager for disabled
     * and enabled, written out here as literals.
     */
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    public static final String VOLUME_SHARED_PREFERENCE = "volume.shared.preference";
    public static final String PREF_KEY_SYSTEM_MUSIC_STREAM_LEVEL = "system_music_stream_level";
    public static final String PREF_KEY_SET_CHANGE_MUSIC_STREAM_LEVEL = "change_music_stream_level";
    public static final String PREF_KEY_MOTOSOUND_MUSIC_STREAM_LEVEL = "system_motosound_stream_level";

    public static final String MOTOSOUND_FEATURE_TAG = "com.motorola.software.motosound";

    public static final String NOTIFICATION_ACTION_GOTIT = "com.motorola.motosound.NOTIFICATION_ACTION_GOTIT";
    public static final String NOTIFICATION_ACTION_NOT_SHOW = "com.motorola.motosound.NOTIFICATION_ACTION_NOT_SHOW";

    public static final String PREF_KEY_RESUME_BT = "resume_bt";
    public static final String PREF_KEY_SYSTEM_BOOTING = "system_booting";

    public static final String HOTSPOT_SETTING_PACKAGE = "com.android.settings";
    /**
     * The dollar sign is Java's binary-name form for a nested class, which is how a nested class
     * must be named when it is looked up by a string.
     */
    public static final String HOTSPOT_SETTING_CLASS = "com.android.settings.Settings$TetherSettingsActivity";
    public static final String SELECTED_DEVICE = "selected_device";

    public static final String ACTION_QUICK_SETTINGS_SWITCH = "com.motorola.motosound.ACTION_QUICK_SETTINGS_SWITCH";

    /**
     * The invalid id, -1, lies outside the 0 and 1 held by the other two ids, so it can stand for
     * no notification without clashing; NOTIFICATION_DISCONNECT_ID, 25678, also differs from all
     * three.
     */
    public static final int NOTIFICATION_ID_INVALID = -1;
    public static final int NOTIFICATION_ID_SECOND_BT = 0;
    public static final int NOTIFICATION_ID_MUTE = 1;

    public static final String PREF_KEY_NOTIFICATION_MUTE = "notification_mute";
    public static final String PREF_KEY_AIRPLANE_ON_MBA_ENABLE = "airplane_on_mba_enable";

    public static final int INTERVAL_CONNECTED_MUTE = 5000;

    /**
     * Each action string shares the same dotted prefix as the other actions here and differs only
     * in its last part, so a new action should keep that prefix and pick a last part not already
     * taken.
     */
    public static final String ACTION_CLEAR_NOTIFICATION_MUTE_NOT_SHOW_AGAIN = "com.motorola.motosound.ACTION_CLEAR_NOTIFICATION_MUTE_NOT_SHOW_AGAIN";
    public static final String ACTION_CLEAR_NOTIFICATION_MUTE_GOT_IT = "com.motorola.motosound.ACTION_CLEAR_NOTIFICATION_MUTE_GOT_IT";
    public static final String ACTION_CLEAR_NOTIFICATION_SECOND_BT = "com.motorola.motosound.ACTION_CLEAR_NOTIFICATION_SECOND_BT";
}

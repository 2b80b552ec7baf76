/*
 * Shared strings: the intent actions for the daily alarm and the upload service, the tag, event
 * name and version passed to CheckinEventWrapper, and the datastore keys that become the field
 * names of the uploaded event.
 */
package com.motorola.motosound.checkin;

/**
 * Key value definition for checkin events.
 */
public class EventsConstants {

    /**
     * Set on the intent that starts CheckinService; the next action is the one
     * DailyBroadcastReceiver requires before it runs the daily check-in.
     */
    public static final String ACTION_CHECKIN_DAILYSTATS = "com.motorola.checkin.dailystats.mba";
    public static final String ACTION_ALARM              = "com.motorola.alarm.checkin.mba";

    // Checkin tag
    public static final String CHECKIN_TAG = "MOT_SOUND";
    public static final String CHECKIN_EVENT_NAME_DAILYSTATS = "MBA";

    // Checkin events version
    public static final String EVENTS_VERSION = "1.1";

    // Keys that will be used along Daily Counters for this version of the product:
    public static final String KEY_APKVER = "APKVER";
    /**
     * Each key names one datastore entry and, at upload, one field. Renaming a key leaves values
     * stored under the old name to be sent under that name until the next reset.
     */
    public static final String KEY_ON = "on";
    public static final String KEY_STEREO = "stereo";
    public static final String KEY_S_SET = "s_set";
    public static final String KEY_Q_SET = "q_set";
    public static final String KEY_DROP = "drop";
    public static final String KEY_VOL = "vol";
    public static final String KEY_MAN_OFF = "man_off";
    public static final String KEY_AUTO_OFF = "auto_off";
    public static final String KEY_ON_NOTIF = "on_notif";
    public static final String KEY_WIFI_START = "wifi_start";
    public static final String KEY_WIFI_CHG = "wifi_chg";
    public static final String KEY_HEADSET = "headset";
    public static final String KEY_SPEAKER = "speaker";
    public static final String KEY_CALIB = "calib";

}

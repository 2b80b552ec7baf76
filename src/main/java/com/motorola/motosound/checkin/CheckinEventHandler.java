package com.motorola.motosound.checkin;

import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.TileService;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import com.motorola.motosound.external.Consts;

/**
 * This Class handles the incoming events from checkin, update the checkin database
 * and daily sync to checkin server
 */
public class CheckinEventHandler {

    private static final String LOG_TAG = CheckinEventHandler.class.getSimpleName();
    /**
     * Created eagerly and holds no state, so every caller shares this one instance.
     */
    private static CheckinEventHandler ourInstance = new CheckinEventHandler();
    /**
     * Returns the single instance of the checkin event handler
     */
    public static CheckinEventHandler getInstance() {
        return ourInstance;
    }

    private CheckinEventHandler() {
    }

    /**
     * Event receiver method to check the onDependency and init the database
     *
     * @param appContext contains the context of application
     */
    public void checkAndInitDependency(Context appContext) {

        // init checkin database
        CheckinDatastore.getInstance().init(appContext);

        // to schedule daily alarm on the first run and repeat everyday at 00:00 AM
        CheckinAlarm.getInstance(appContext).ping();
    }

    /**
     * Trigger the Daily Checkin data at 00:00 AM
     */
    /* package */ void triggerDailyCheck(Context appContext) {
        // init the database and set Alarm
        checkAndInitDependency(appContext);

        // The service is not chosen by its action here, because the explicit component alone
        // routes the intent.
        Intent checkinIntent = new Intent(appContext, CheckinService.class);
        checkinIntent.setAction(EventsConstants.ACTION_CHECKIN_DAILYSTATS);
        // Holds a wake lock until CheckinService calls completeWakefulIntent, so the device stays
        // awake for the upload.
        WakefulBroadcastReceiver.startWakefulService(appContext, checkinIntent);
    }

    /**
     * Method to increase the event based counter by 1
     * @param eventKey key based on incoming checkin event
     */
    public void increaseCount(Context appContext, final String eventKey) {
        Log.d(LOG_TAG, "increaseCount..........." + eventKey);
        // Every recording call initialises the datastore first, so an event from any entry point
        // works even if nothing else has run. It also makes sure the daily alarm exists.
        checkAndInitDependency(appContext);
        CheckinDatastore.getInstance().incrementIntValue(eventKey);
    }

    /**
     * Log an event with its value
     * @param eventKey key based on incoming checkin event
     */
    public void logEvent(Context appContext, final String eventKey, final String eventValue) {
        Log.d(LOG_TAG, "logEvent..........." + eventKey + ",value=" + eventValue);
        checkAndInitDependency(appContext);
        // Overwrites the previous value, so only the last value before the daily upload is sent.
        CheckinDatastore.getInstance().setStringValue(eventKey, eventValue);
    }

    /**
     * Public methods to record events as they occur.
     */
    public void logApkVersion(Context appContext) {
        logEvent(appContext, EventsConstants.KEY_APKVER, CheckinUtils.getApplicationVersion(appContext));
    }

    public void mbaOn(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_ON);
    }

    public void mbaManuallyOff(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_MAN_OFF);
    }

    public void mbaAutoOff(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_AUTO_OFF);
    }

    public void logWifiState(Context appContext) {
        String wifi = CheckinUtils.isWifiEnabled(appContext) ? "ON" : "OFF";
        // Stored as "ON" or "OFF". Any state other than fully enabled, including enabling or
        // unknown, is recorded as "OFF".
        logEvent(appContext, EventsConstants.KEY_WIFI_START, wifi);
    }

    public void wifiStateChanged(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_WIFI_CHG);
    }

    public void logAppEntry(Context appContext, Intent intent) {

        String action = intent.getAction();

        // Opened from the quick settings tile's preferences.
        if (TileService.ACTION_QS_TILE_PREFERENCES.equals(action)) {
            increaseCount(appContext, EventsConstants.KEY_Q_SET);

        } else if ( action == null //no action, application is being opened by user, via "Home Screen" for instance
                        // or within "All Apps" list, or just via "Recents".
                  || Intent.ACTION_MAIN.equals(action) ) // Same as above. Service being opened by user.
        {
            // A null action or ACTION_MAIN means the app was opened directly by the user.
            increaseCount(appContext, EventsConstants.KEY_S_SET);

        } else if (Consts.ACTION_CLEAR_NOTIFICATION_SECOND_BT.equals(action)) {
            // Any other action is not counted.
            mbaOnFromNotification(appContext);
        }
    }

    public void mbaOnFromNotification(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_ON_NOTIF);
    }

    public void logStereoOnOff(Context appContext, final boolean isOn) {
        // Stored as the string "true" or "false".
        logEvent(appContext, EventsConstants.KEY_STEREO, String.valueOf(isOn));
    }

    public void calibrationUsed(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_CALIB);
    }

    public void outOfRangedDrop(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_DROP);
    }

    public void volumeAdjusted(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_VOL);
    }

    public void headsetConnected(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_HEADSET);
    }

    public void speakerConnected(Context appContext) {
        increaseCount(appContext, EventsConstants.KEY_SPEAKER);
    }
}

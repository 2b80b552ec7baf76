package com.motorola.motosound.checkin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Intent service for posting checkin events
 */
public class CheckinService extends IntentService {
    /**
     * IntentService runs one intent at a time on a worker thread, so uploads never overlap.
     */
    private static final String LOG_TAG = CheckinService.class.getSimpleName();

    public CheckinService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent carries no wake lock, so both steps are skipped.
        if (intent != null) {
            // Perform recording of checkin event
            handleDailyCheckinData(intent);

            // Release the wake lock
            DailyBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Handle Daily Checkin data to get the statistics information and store the
     * key-values to checkin
     */
    public void handleDailyCheckinData(Intent intent) {
        Vector<KeyValuePair> result = new Vector<KeyValuePair>();
        Object obj = null;

        //read the checkin database for the stats count based on shared preference name "checkin.local_events"
        Map<String, ?> allItems = CheckinDatastore.getInstance().getAll();

        // append keyvalue pair to Vector object
        if (allItems.size() > 0) {

            // update some values using services, not triggered events
            CheckinDatastore.getInstance().setStringValue(EventsConstants.KEY_APKVER, CheckinUtils.getApplicationVersion(getApplicationContext()));
            // APKVER and wifi_start are refreshed only when some event was already recorded. An
            // empty store stays empty, so nothing is uploaded.
            String wifi = CheckinUtils.isWifiEnabled(getApplicationContext()) ? "ON" : "OFF";
            CheckinDatastore.getInstance().setStringValue(EventsConstants.KEY_WIFI_START, wifi);

            // Re-read so the values just refreshed are included.
            allItems = CheckinDatastore.getInstance().getAll();
            for (final String k : allItems.keySet()) {
                obj = allItems.get(k);
                // Every value is sent as text. For example, an int 3 becomes "3" and a boolean
                // becomes "true".
                result.add(new KeyValuePair(k, String.valueOf(obj)));
            }
        }

        // send the daily event to checkin
        if (result.size() > 0) {
            Iterator<KeyValuePair> dataTuple = result.iterator(); //iterator
            // store key-values to checkin using check service
            boolean writeSuccess = writeCheckIn(getBaseContext(), EventsConstants.CHECKIN_TAG,
                    EventsConstants.CHECKIN_EVENT_NAME_DAILYSTATS, dataTuple);
            // reset all the counter, if the data is sent successfully to checkin
            if (writeSuccess) {
                // Counters are cleared only after a successful publish. On failure they keep
                // accumulating and go out with the next day's upload.
                CheckinDatastore.getInstance().resetValues();
                Log.d(LOG_TAG, "Data sent to checkin");
            } else {
                Log.e(LOG_TAG, "SendDataToCheckin failed");
            }
        } else {
            Log.i(LOG_TAG, "No events to be uploaded");
        }
    }

    /**
     * Perform Checkin library mechanism to store the key=>values pair in
     * checkin system. This method creates a CheckinEventWrapper
     * object, set the iterator key-value pair and publish the data.
     * @param iter      Iterator object
     * @return boolean  true if data published successfully or else false
     */
    private boolean writeCheckIn(Context context, String tag, String EventName, Iterator<KeyValuePair> iter) {
        // Every false return leaves the stored values in place.
        if (context == null) {
            return false;
        }
        CheckinEventWrapper checkinEvent = null;

        try {
            checkinEvent = new CheckinEventWrapper(tag, EventName, EventsConstants.EVENTS_VERSION);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (NoClassDefFoundError e) {
            // Thrown when the checkin library is absent on the device. It leaves checkinEvent
            // null, so nothing is sent.
            Log.i(LOG_TAG, "Check-in not available, logging disabled");
        }

        if (checkinEvent == null) {
            return false;
        }
        try {
            while (iter.hasNext()) {
                KeyValuePair kvp = iter.next();
                Log.d(LOG_TAG, "Setting checkingEvent value for key = " + kvp.getKey() + "   and value = " + kvp.getValue());
                checkinEvent.setValue(kvp.getKey(), kvp.getValue());
            }

            // Any exception from setting values or publishing is caught below and reported as
            // false.
            checkinEvent.publish(context.getContentResolver());
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "SendDataToCheckin failed", e);
        }

        return false;
    }
}

package com.motorola.motosound.checkin;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives Checkin Alarm broadcast
 * Starts the daily checkin under a wake lock and reschedules the daily alarm
 */
public class DailyBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Only the alarm action is handled. After a process restart, getInstance recreates the
        // singleton and schedules an alarm, then performDailyCheckin schedules it again. The
        // cancel keeps this to one alarm.
        if (intent != null && EventsConstants.ACTION_ALARM.equals(intent.getAction())) {
            // run the daily checkin and schedule the next alarm
            CheckinAlarm.getInstance(context).performDailyCheckin(context);
        }
    }
}

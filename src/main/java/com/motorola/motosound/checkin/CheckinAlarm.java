package com.motorola.motosound.checkin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Checkin alarm class
 * Responsible for scheduling the daily alarm that triggers the checkin report.
 */
class CheckinAlarm {
    /**
     * Single instance per process, so the alarm is scheduled only when the first instance is
     * created.
     */
    private static CheckinAlarm mInstance = null;

    private final String LOG_TAG = CheckinAlarm.class.getSimpleName();

    private final AlarmManager mAlarmManager;

    private CheckinAlarm(Context context) {
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Only the first call in a process schedules the alarm. Later calls return the existing
     * instance without rescheduling, which is why ping() is enough to make sure the alarm exists.
     */
    public static synchronized CheckinAlarm getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new CheckinAlarm(context);
            mInstance.setDailyAlarm(context);
        }
        return mInstance;
    }

    /* package */ void ping() {
        // nothing to do
    }

    /**
     * Set Daily alarm
     */
    private void setDailyAlarm(Context appContext) {

        Intent intent = new Intent();
        intent.setClass(appContext, DailyBroadcastReceiver.class);
        intent.setAction(EventsConstants.ACTION_ALARM);
        // The same component, action and request code 0 give the same PendingIntent, so the cancel
        // below replaces any earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,0);

        // Schedule Daily Alarm
        mAlarmManager.cancel(pendingIntent);
        // This is a one-shot alarm that also fires in Doze, so performDailyCheckin must set the
        // next one each day.
        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, getNextMidnightInMs(), pendingIntent);
    }

    /**
     * Get the milliseconds to the first time it should go off the next day (at 00:00am + minutes)
     */
    private long getNextMidnightInMs() {
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(System.currentTimeMillis());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        // getRandomInt(5) returns 0 to 4, spreading uploads over the first five minutes after
        // midnight.
        midnight.set(Calendar.MINUTE, CheckinUtils.getRandomInt(5)); // set minutes to something between 00 and 04
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The fields are set before the day is added, so the result is always the next day. A call
        // at 00:01 still targets tomorrow, and adding a day rolls over month and year ends.
        midnight.add(Calendar.DAY_OF_MONTH, 1); // next day
        return midnight.getTimeInMillis();
    }

    /**
     * Perform Daily Checkin
     */
    /* package */ void performDailyCheckin(final Context appContext) {
        // trigger daily checkin data handler
        CheckinEventHandler.getInstance().triggerDailyCheck(appContext);

        // Reschedule Alarm for tomorrow
        setDailyAlarm(appContext);
    }
}

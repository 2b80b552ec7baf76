/*
 * Tests the provider that gives Settings MotoSound's summary line, and the daily usage check-in.
 * setUp starts AppHost with its service for each test. querySummary reads the first column of the
 * provider's first row. Launches counted by source are stored in the "checkin.local_events"
 * preferences. runDailyCheckin fires the scheduled daily alarm and runs CheckinService by hand,
 * which inserts one event holding the counters and then clears them.
 */
package com.motorola.motosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.meltevia.service.MelteviaService;
import com.motorola.motosound.checkin.CheckinService;
import com.motorola.motosound.checkin.DailyBroadcastReceiver;
import com.motorola.motosound.external.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Calendar;
import java.util.List;

/** The summary line for Settings and the daily usage check-in. */
@RunWith(RobolectricTestRunner.class)
public class SummaryAndCheckinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MelteviaService service;

    @Before
    public void setUp() {
        // Each test gets a freshly started service, and the summary test drives it directly.
        service = AppHost.start(app, true);
    }

    /**
     * Expects a cursor with at least one row; try-with-resources closes it even when the assertion
     * fails.
     */
    private String querySummary() {
        try (Cursor cursor = app.getContentResolver().query(MatrixSummaryProvider.CONTENT_URI,
                null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /**
     * The first query answers with a single space at once, and after the idle the provider
     * notifies observers of its URI and returns the disabled line. Three connected speakers and
     * enable then make the service's state differ from that. Reporting -2 and querying again
     * leads, after the idle, to the line for three connected devices.
     */
    @Test
    public void settingsFirstGetsABlankThenTheStateThatTheServiceReports() {
        final boolean[] told = {false};
        app.getContentResolver().registerContentObserver(MatrixSummaryProvider.CONTENT_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told[0] = true;
                    }
                });
        assertEquals(" ", querySummary());
        AppHost.idle(1000);
        assertTrue(told[0]);
        assertEquals(app.getString(R.string.summary_status_disabled), querySummary());

        AppHost.connectedSpeakers(service, 3);
        service.enable();
        AppHost.idle(1000);
        Util.onSummaryChanged(app, -2);
        querySummary();
        AppHost.idle(1000);
        assertEquals(app.getString(R.string.summary_status_more_connected, 3), querySummary());
    }

    @Test
    public void theSummaryLineNamesEachState() {
        // Pairs each reported number with its expected line: -1 gives disabled, 0 gives enabled, 1
        // gives one connected, 4 gives the "more connected" text with 4, and 5 gives disabled
        // again.
        int[] numbers = {-1, 0, 1, 4, 5};
        String[] lines = {app.getString(R.string.summary_status_disabled),
                app.getString(R.string.summary_status_enabled),
                app.getString(R.string.summary_status_one_connected),
                app.getString(R.string.summary_status_more_connected, 4),
                app.getString(R.string.summary_status_disabled)};
        for (int i = 0; i < numbers.length; i++) {
            Util.onSummaryChanged(app, numbers[i]);
            assertEquals(lines[i], querySummary());
        }
    }

    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        return AppHost.alarmFor(app, DailyBroadcastReceiver.class);
    }

    /**
     * Every launch carries the same extra, and only the action differs, so the counter that moves
     * shows how the action is counted.
     */
    private void launch(String action) {
        Robolectric.buildActivity(MotoSound.class, new Intent(action).setClass(app, MotoSound.class)
                .putExtra("ACTION_MOTOSOUND_EXTRA", "com.motorola.motosound")).setup();
        AppHost.idle(100);
    }

    private int count(String key) {
        // A key that was never counted reads as 0.
        return app.getSharedPreferences("checkin.local_events", 0).getInt(key, 0);
    }

    /** Fires the daily alarm and, as Android would, runs the service that it starts. */
    private void runDailyCheckin() throws Exception {
        dailyAlarm().operation.send();
        AppHost.idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        // The alarm and the app can also start other services, so entries are skipped until
        // CheckinService's intent is found. If none is queued, the null intent makes this throw.
        while (!CheckinService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // handleIntent runs the service's work on the test thread, so its inserts are visible as
        // soon as it returns.
        Robolectric.buildIntentService(CheckinService.class, started).create().handleIntent();
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    /**
     * The main launcher, quick settings tile preferences and notification-clearing actions each
     * add one to s_set, q_set and on_notif. The daily alarm wakes the device between next midnight
     * and five minutes after it. One run inserts a single event and empties the counters, but the
     * alarm stays scheduled. A second run with nothing counted adds no insert.
     */
    @Test
    public void eventsAreCountedAndTheDailyAlarmUploadsAndClearsThem() throws Exception {
        launch(Intent.ACTION_MAIN);
        launch("android.service.quicksettings.action.QS_TILE_PREFERENCES");
        launch("com.motorola.motosound.ACTION_CLEAR_NOTIFICATION_SECOND_BT");
        launch("some.other.ACTION");
        assertEquals(1, count("s_set"));
        assertEquals(1, count("q_set"));
        assertEquals(1, count("on_notif"));

        ShadowAlarmManager.ScheduledAlarm alarm = dailyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar midnight = Calendar.getInstance();
        // Builds the first instant of tomorrow in local time by moving one day ahead and then
        // zeroing the hour, minute, second and millisecond fields.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long afterMidnight = alarm.triggerAtTime - midnight.getTimeInMillis();
        // 5 * 60 * 1000 is 300000 ms, the five-minute window after midnight.
        assertTrue(afterMidnight >= 0 && afterMidnight < 5 * 60 * 1000);

        runDailyCheckin();
        assertEquals(1, inserts().size());
        ContentValues event = inserts().get(0).getContentValues();
        assertEquals(Uri.parse("content://checkin/events"), inserts().get(0).getUri());
        assertEquals("MOT_SOUND", event.getAsString("tag"));
        assertEquals("MBA", event.getAsString("event"));
        assertEquals("1.1", event.getAsString("version"));
        // Counters are sent as strings, so the one quick settings launch arrives as "1".
        assertEquals("1", event.getAsString("q_set"));
        assertEquals("1", event.getAsString("APKVER"));
        assertNotNull(event.getAsString("wifi_start"));
        assertTrue(app.getSharedPreferences("checkin.local_events", 0).getAll().isEmpty());
        assertNotNull(dailyAlarm());

        runDailyCheckin();
        assertEquals(1, inserts().size());
    }

    /** The device's check-in provider, refusing every event. */
    public static class RefusingCheckinProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returning null from insert is the refusal the check-in service sees.
            return null;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void aRefusedUploadKeepsTheCounters() throws Exception {
        // Registered under the "checkin" authority, the same authority as the events URI, so the
        // service's insert reaches this provider. Since the insert is refused, the main-launch
        // counter is still 1 after the run.
        Robolectric.buildContentProvider(RefusingCheckinProvider.class).create("checkin");
        launch(Intent.ACTION_MAIN);
        runDailyCheckin();
        assertEquals(1, count("s_set"));
    }
}

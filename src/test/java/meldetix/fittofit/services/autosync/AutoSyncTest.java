/*
 * Tests AutoSync from alarm to result. ServiceHelper schedules the alarm, and the AutoSyncReceiver
 * broadcast enqueues AutoSyncWorkerService in WorkManager. The worker copies Fitbit values for
 * yesterday and today into the fitness store and posts a notification that opens ResultsActivity
 * with the results. Runs are counted as the SUCCEEDED WorkInfos tagged with the worker's class
 * name, and idleUntil waits on that count because the worker finishes asynchronously. Further
 * tests cover when the receiver skips, the next-run arithmetic for each interval, and the stored
 * last-transfer time that lets a later run skip values already copied.
 */
package meldetix.fittofit.services.autosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.ResultsActivity;
import meldetix.fittofit.util.ServiceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AutoSyncTest extends AppTestBase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String key(int id) {
        return app.getString(id);
    }

    /**
     * Alarms and stored next times are compared as HH:mm wall-clock strings in the default locale.
     */
    private final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private int steps(Date day) {
        DataPoint point = storedDay(DataType.TYPE_STEP_COUNT_DELTA, day);
        // Returns 0 when storedDay finds no point, so an absent day and a day of zero steps read
        // alike.
        return point == null ? 0 : point.getValue(Field.FIELD_STEPS).asInt();
    }

    private List<WorkInfo> autoSyncWork() throws Exception {
        // The tag is the worker's fully qualified class name; get() blocks until WorkManager
        // answers.
        return WorkManager.getInstance(app).getWorkInfosByTag(AutoSyncWorkerService.class.getName()).get();
    }

    private long succeededRuns() {
        try {
            return autoSyncWork().stream().filter(work -> work.getState() == WorkInfo.State.SUCCEEDED).count();
        } catch (Exception e) {
            // Checked exceptions from the lookup are rethrown as AssertionError, so callers need
            // not handle them and a failed lookup fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void alarmRunsTheWorkerThatCopiesYesterdayAndTodayAndNotifiesTheResults() throws Exception {
        // The account gains a distance value at 06:00 beside the 42 steps, so the minute checks
        // below cover distance as well.
        startFitbit(account().replace("{\"06:00\": 42}", "{\"06:00\": 42}, \"distance\": {\"06:00\": 0.03}"));
        loginFitbit();
        signInGoogle();
        startWorkManager();
        // Switched on daily at 22:00, as the settings leave it
        prefs().edit().putBoolean(key(R.string.prefs_autoSyncSwitch), true).putString(key(R.string.prefs_autoSyncInterval), "0")
                .putString(key(R.string.prefs_autoSyncTime), "22:00").commit();
        // Interval "0" means daily at the given time, and scheduling also stores that next time,
        // checked below.
        ServiceHelper.scheduleAutoSync(app, "0", sdfTime.parse("22:00"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("22:00", sdfTime.format(new Date(alarm.triggerAtTime)));
        assertEquals("22:00", prefs().getString(key(R.string.prefs_autoSync_next_time), null));

        // Sending the PendingIntent directly stands in for the alarm going off.
        alarm.operation.send();
        idleUntil(() -> succeededRuns() == 1);
        assertEquals(500, steps(daysAgo(1)));
        assertEquals(42, steps(daysAgo(0)));
        // Today is requested at the time of the run: its minutes still start at midnight
        long sixOClock = daysAgo(0).getTime() + TimeUnit.HOURS.toMillis(6);
        assertEquals(42, storedPoints(DataType.TYPE_STEP_COUNT_DELTA, sixOClock, 1, TimeUnit.MINUTES).get(0).getValue(Field.FIELD_STEPS).asInt());
        // The account's 0.03 arrives as 30, a factor of 1000, checked with a tolerance of 0.01.
        assertEquals(30f, storedPoints(DataType.TYPE_DISTANCE_DELTA, sixOClock, 1, TimeUnit.MINUTES).get(0).getValue(Field.FIELD_DISTANCE).asFloat(), 0.01);
        assertNotNull(storedDay(DataType.TYPE_WEIGHT, daysAgo(1)));
        assertNotNull(storedDay(DataType.TYPE_HEART_RATE_BPM, daysAgo(1)));
        // The next run starts from the latest transferred value: today's steps at 06:00
        assertEquals(daysAgo(0).getTime() + TimeUnit.HOURS.toMillis(6), prefs().getLong(key(R.string.prefs_lastAutoSyncGFitUpdate), 0));

        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted, and its intent holds one step total per day, oldest
        // first: 500 yesterday, then 42 today, with two dates.
        assertEquals(1, notifications.size());
        assertEquals("AutoSync finished", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent results = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(Arrays.asList(500, 42), results.getSerializableExtra(key(R.string.extra_name_results_steps)));
        assertEquals(2, ((List<?>) results.getSerializableExtra(key(R.string.extra_name_results_dates))).size());
    }

    @Test
    public void aRunEndsWithoutFitbitLoginAndWithAnActivityThatCannotBeCopied() throws Exception {
        // Yesterday's only activity has a negative duration, so no session can be built from it
        startFitbit(account().replace("\"09:00\": 200, \"09:01\": 300},", "\"09:00\": 200, \"09:01\": 300}, \"activities\": [{\"activityName\": \"Walk\", "
                + "\"activityTypeId\": 90013, \"calories\": 10, \"distance\": 0.1, \"distanceUnit\": \"Kilometer\", \"duration\": -60000, \"logId\": 12, \"startTime\": \"09:00:00\", \"steps\": 100}],"));
        // There is no loginFitbit here, so the first run finds no Fitbit login. It still ends as
        // SUCCEEDED and posts notification 2 with the not-logged-in text.
        signInGoogle();
        startWorkManager();
        app.sendBroadcast(new Intent(app, AutoSyncReceiver.class));
        idleUntil(() -> succeededRuns() == 1);
        Notification notLoggedIn = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(app.getString(R.string.noti_notLoggedIn_text), notLoggedIn.extras.getString(Notification.EXTRA_TEXT));

        loginFitbit();
        app.sendBroadcast(new Intent(app, AutoSyncReceiver.class));
        idleUntil(() -> succeededRuns() == 2);
        assertEquals(500, steps(daysAgo(1)));
        // After login the second run copies the steps but stores no session between yesterday's
        // and today's midnight for the invalid activity.
        assertTrue(storedSessions(daysAgo(1).getTime(), daysAgo(0).getTime()).getSessions().isEmpty());
    }

    @Test
    public void receiverStoresTheNextTimeAndSkipsWhileAnImportRunsOrWithoutWifi() throws Exception {
        startWorkManager();
        // Import state 1 is stored with interval "6", and the receiver must then enqueue no work.
        prefs().edit().putString(key(R.string.prefs_autoSyncInterval), "6").putInt(key(R.string.prefs_data_import_state), 1).commit();
        Intent alarmIntent = new Intent(app, AutoSyncReceiver.class);

        app.sendBroadcast(alarmIntent);
        // Nothing is waited for here, because the checks below expect no work at all.
        idleUntil(() -> true);
        // Even a skipped run stores the next time, computed for interval "6" from the current
        // time.
        assertEquals(sdfTime.format(ServiceHelper.calculateNextAutoSync("6", new Date())), prefs().getString(key(R.string.prefs_autoSync_next_time), null));
        assertTrue(autoSyncWork().isEmpty());

        // Import stopped, Wi-Fi only, but only mobile data
        prefs().edit().putInt(key(R.string.prefs_data_import_state), 3).putBoolean(key(R.string.prefs_autoSync_wifi_only), true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported disconnected, so with Wi-Fi only set the receiver again enqueues
        // nothing.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(alarmIntent);
        idleUntil(() -> true);
        assertTrue(autoSyncWork().isEmpty());

        // Once Wi-Fi reports connected, the same broadcast leads to one succeeded run.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(alarmIntent);
        idleUntil(() -> succeededRuns() == 1);
    }

    @Test
    public void nextAutoSyncLiesInTheIntervalsNextSlot() {
        long now = System.currentTimeMillis();
        Calendar at = Calendar.getInstance();
        // hourly, half-hourly, every 3 and 6 hours: one minute past the next slot
        for (String interval : new String[]{"1", "2", "3", "6"}) {
            at.setTime(ServiceHelper.calculateNextAutoSync(interval, null));
            long ahead = at.getTimeInMillis() - now;
            // Interval "2" means a 30-minute slot; the others are the number of hours times 60.
            int slotMinutes = interval.equals("2") ? 30 : Integer.parseInt(interval) * 60;
            assertTrue(interval, ahead > 0 && ahead <= TimeUnit.MINUTES.toMillis(slotMinutes + 1));
            assertEquals(interval, 0, at.get(Calendar.SECOND));
            // The result must be one minute past a multiple of the slot, counted from midnight.
            // For "3", 12:01 passes, because 12·60+1−1 = 720 is divisible by 180.
            assertEquals(interval, 0, (at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE) - 1) % slotMinutes);
        }
        // daily: the given time, today or tomorrow
        Date in90Minutes = new Date(now + TimeUnit.MINUTES.toMillis(90));
        Date before90Minutes = new Date(now - TimeUnit.MINUTES.toMillis(90));
        for (Date time : new Date[]{in90Minutes, before90Minutes}) {
            // Daily keeps the given HH:mm and lands after now but within 25 hours: 90 minutes
            // ahead falls today, 90 minutes past falls tomorrow.
            Date next = ServiceHelper.calculateNextAutoSync("0", time);
            assertEquals(sdfTime.format(time), sdfTime.format(next));
            assertTrue(next.getTime() > now && next.getTime() - now < TimeUnit.HOURS.toMillis(25));
        }
    }

    @Test
    public void aLaterRunSkipsTheValuesTheLastRunCopiedAndNotifiesOnlyItsOwnResults() throws Exception {
        // The morning run finds no steps for today yet, so it starts from yesterday again next time
        startFitbit(account().replace("\"06:00\": 42", ""));
        loginFitbit();
        signInGoogle();
        startWorkManager();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(app, AutoSyncReceiver.class));
        idleUntil(() -> succeededRuns() == 1);
        assertEquals(500, steps(daysAgo(1)));

        // The store is cleared and Fitbit is restarted with the full account, so anything the
        // second run writes can be told apart from the first run's.
        FitnessStore.clear();
        fitbit.stop();
        startFitbit();
        app.sendBroadcast(new Intent(app, AutoSyncReceiver.class));
        idleUntil(() -> succeededRuns() == 2);
        // Yesterday's values are unchanged: only today's steps are copied and shown
        assertEquals(42, steps(daysAgo(0)));
        // Yesterday stays empty, because the stored last-transfer time makes this run skip values
        // it already copied.
        assertEquals(0, steps(daysAgo(1)));
        assertNull(storedDay(DataType.TYPE_WEIGHT, daysAgo(1)));
        assertNull(storedDay(DataType.TYPE_HEART_RATE_BPM, daysAgo(1)));
        Intent results = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The notification lists only this run's result, today's 42 steps.
        assertEquals(Arrays.asList(42), results.getSerializableExtra(key(R.string.extra_name_results_steps)));
    }
}

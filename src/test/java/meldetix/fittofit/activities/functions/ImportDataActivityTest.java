/*
 * Drives the import screen end to end under Robolectric. Each test opens ImportDataActivity with a
 * date range and presses its buttons, then fires the alarm that Run scheduled and waits for the
 * work tagged with ImportWorkerService to end. Steps pass state only through the default shared
 * preferences (state, current date, progress counter, log), the shadowed AlarmManager and
 * NotificationManager, and the data stored in Google Fit, so the assertions read those and not the
 * worker. Order matters: the Fitbit and Google accounts are set up before Run, and an alarm must
 * be scheduled before fireAlarm can send it. The state values seen are 1 running, 2 paused and 3
 * stopped.
 */
package meldetix.fittofit.activities.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fitbit.authentication.AuthenticationManager;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.Session;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.services.importer.ImportWorkerService;
import meldetix.fittofit.util.StuffHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The import: the screen, its alarm, the receiver, the worker and the transfer into Google Fit. */
public class ImportDataActivityTest extends AppTestBase {

    /**
     * Default shared preferences of the app. The screen and the worker keep the import state, the
     * dates, the run counter and the log here, and the assertions read them back.
     */
    private SharedPreferences prefs;
    /**
     * Shadow of the system AlarmManager. Tests read the import's repeating alarm from it, and
     * fireAlarm sends that alarm's PendingIntent.
     */
    private ShadowAlarmManager alarms;
    /**
     * Shadow of the NotificationManager, read by id: 12 is the import-finished notice, 3 the
     * authorization error, and 4 must stay absent after a rate limit.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUpImport() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Started before every test so that work enqueued by a fired alarm can run and importWork
        // can find it by tag.
        startWorkManager();
    }

    /**
     * Two days with food, water and SpO2 on top of the default types. A single alarm imports both
     * days, and then the import finishes by itself.
     */
    @Test
    public void importOfAFewDaysRunsFromRunToStoppedIntoGoogleFit() throws Exception {
        startFitbit();
        loginFitbit();
        signInGoogle();
        // These switches are set before the screen opens, so the selected-data line and the
        // forecast already include them.
        prefs.edit().putBoolean(app.getString(R.string.prefs_food_switch), true)
                .putBoolean(app.getString(R.string.prefs_water_switch), true)
                .putBoolean(app.getString(R.string.prefs_spo2_switch), true).apply();

        // When the screen opens with a range it shows an intro dialog first. Its positive button
        // has to be clicked before the forecast is checked.
        ImportDataActivity screen = open(daysAgo(2), daysAgo(1));
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.import_intro_dialog_message), ((TextView) intro.findViewById(android.R.id.message)).getText().toString());
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two days of these types come to far fewer than the 150 requests an hour the forecast
        // assumes, so it shows one hour.
        assertEquals("1 " + app.getString(R.string.hour), text(screen, R.id.textViewForecast));
        assertEquals("Activities, Steps, Distance, Heart rate, SpO2, Sleep, Weight, Body fat, Food & Water", text(screen, R.id.textViewSelectedData));

        // Run sets the state to running, logs the start and schedules an alarm repeating at
        // AlarmManager.INTERVAL_HOUR. Nothing is imported until that alarm fires.
        clickText(screen, R.string.button_run);
        assertEquals(stateText(R.string.import_state_running), text(screen, R.id.textViewState));
        assertTrue(text(screen, R.id.textViewLog).contains("started"));
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().interval);

        // Sending the alarm makes the receiver enqueue import work. awaitImportWork idles until
        // every such worker has ended.
        fireAlarm();
        awaitImportWork();
        // State 3 here means the import stopped by itself on reaching the end date, not through
        // the stop button.
        assertEquals(3, prefs.getInt(app.getString(R.string.prefs_data_import_state), 0));

        // Every selected type of both days is in the Google Fit stand-in
        assertEquals(175, storedDay(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(2)).getValue(Field.FIELD_STEPS).asInt());
        // The step totals differ per day, so a day stored under the wrong date would fail one of
        // these two lines.
        assertEquals(500, storedDay(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(1)).getValue(Field.FIELD_STEPS).asInt());
        assertEquals(350f, storedDay(DataType.TYPE_DISTANCE_DELTA, daysAgo(1)).getValue(Field.FIELD_DISTANCE).asFloat(), 1f);
        // average takes the first field of the day's single stored point, so these compare the
        // value stored for the day and not raw samples.
        assertEquals(90f, average(DataType.TYPE_HEART_RATE_BPM, 2), 0.01f);
        assertEquals(70f, average(DataType.TYPE_HEART_RATE_BPM, 1), 0.01f);
        assertEquals(96.5f, average(HealthDataTypes.TYPE_OXYGEN_SATURATION, 2), 0.01f);
        assertEquals(72f, average(DataType.TYPE_WEIGHT, 1), 0.01f);
        assertEquals(21.5f, average(DataType.TYPE_BODY_FAT_PERCENTAGE, 2), 0.01f);
        // Nutrition stores a map of nutrients, so calories is read by key.
        assertEquals(300f, storedDay(DataType.TYPE_NUTRITION, daysAgo(2)).getValue(Field.FIELD_NUTRIENTS).getKeyValue("calories"), 0.01f);
        assertEquals(1f, storedDay(DataType.TYPE_HYDRATION, daysAgo(1)).getValue(Field.FIELD_VOLUME).asFloat(), 0.01f);
        // Both sessions of the earlier day arrive, in this order.
        assertEquals("[sleep, walking]", sessions(2).toString());

        // finishImport: one run counted, the current date past the end, the alarm gone, the user told
        assertEquals(1, prefs.getInt(app.getString(R.string.prefs_data_import_progress_counter), 0));
        // The end was daysAgo(1), so the date to import next has moved on to daysAgo(0).
        assertEquals(daysAgo(0).getTime(), prefs.getLong(app.getString(R.string.prefs_data_import_date_current), 0));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(app.getString(R.string.noti_import_finish_title), String.valueOf(notifications.getNotification(12).extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Without extras the screen loads the saved import instead of a new range, so its state
        // and log show what the worker wrote.
        ImportDataActivity again = open(null, null);
        assertEquals(stateText(R.string.import_state_stopped), text(again, R.id.textViewState));
        // The format gets an empty argument and the result is trimmed, so only the fixed text of
        // the finished message is searched for.
        assertTrue(text(again, R.id.textViewLog).contains(String.format(app.getString(R.string.import_log_finished), "").trim()));
    }

    /**
     * Checks the forecast arithmetic and that Run refuses a start after the end, without
     * scheduling anything.
     */
    @Test
    public void forecastCountsDaysTimesTypesAndRunRefusesAReversedRange() {
        // West of UTC the picker's selection, midnight UTC, is still the day before locally
        westOfUtc();
        // Built through a controller so the same screen can later be paused and resumed.
        ActivityController<ImportDataActivity> controller = Robolectric.buildActivity(ImportDataActivity.class).setup();
        ImportDataActivity screen = controller.get();
        // The start field shows the picked day in the locale's date pattern without the weekday.
        pickDate(screen, screen.findViewById(R.id.dateStart), daysAgo(15));
        assertEquals(new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(app.getString(R.string.sdf_date_without_day)), Locale.getDefault())
                .format(daysAgo(15)), text(screen, R.id.dateStart));
        // Run stays disabled until both dates are set.
        assertFalse(screen.findViewById(R.id.buttonRun).isEnabled());
        pickDate(screen, screen.findViewById(R.id.dateEnd), daysAgo(1));
        assertTrue(screen.findViewById(R.id.buttonRun).isEnabled());
        // 15 days x 7 default types = 105 requests, at 150 an hour
        assertEquals("1 " + app.getString(R.string.hour), text(screen, R.id.textViewForecast));
        // 22 days x 7 types = 154 requests, just over 150, so the forecast rounds up to two hours.
        pickDate(screen, screen.findViewById(R.id.dateStart), daysAgo(22));
        assertEquals("2 " + app.getString(R.string.hours), text(screen, R.id.textViewForecast));
        // With the end a day before the start, the forecast still shows one hour. Only Run checks
        // the order.
        pickDate(screen, screen.findViewById(R.id.dateEnd), daysAgo(23));
        assertEquals("1 " + app.getString(R.string.hour), text(screen, R.id.textViewForecast));
        clickText(screen, R.string.button_run);
        assertEquals(app.getString(R.string.warning_start_after_end), ShadowToast.getTextOfLatestToast());
        // The refused run leaves no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        // Switching off all seven default types leaves nothing to import.
        for (int type : new int[]{R.string.prefs_activities_switch, R.string.prefs_steps_switch, R.string.prefs_distance_switch,
                R.string.prefs_heartRate_switch, R.string.prefs_sleep_switch, R.string.prefs_weight_switch, R.string.prefs_fat_switch}) {
            prefs.edit().putBoolean(app.getString(type), false).apply();
        }
        // The types were switched off in the settings the screen opens: back on it, the forecast follows
        controller.pause().resume();
        assertEquals(app.getString(R.string.forecast_warning_no_data), text(screen, R.id.textViewForecast));
        // A freshly opened screen with the same preferences gives the same warning, so the warning
        // does not come only from the resume.
        assertEquals(app.getString(R.string.forecast_warning_no_data), text(open(daysAgo(3), daysAgo(1)), R.id.textViewForecast));
    }

    /**
     * Pause, resume and stop each write the state to the preferences, and cancel or schedule the
     * alarm to match.
     */
    @Test
    public void pauseResumeAndStopChangeStateAndAlarm() {
        ImportDataActivity screen = open(daysAgo(3), daysAgo(1));
        clickText(screen, R.string.button_run);
        assertNotNull(alarms.peekNextScheduledAlarm());

        clickText(screen, R.string.button_pause);
        // State 2 is paused. Pausing cancels the alarm, so no worker starts in the meantime.
        assertEquals(2, prefs.getInt(app.getString(R.string.prefs_data_import_state), 0));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Reopened, the screen shows the paused import and its progress
        screen = open(null, null);
        assertEquals(stateText(R.string.import_state_paused), text(screen, R.id.textViewState));
        // No alarm has fired yet, so the progress reads 0 of 1.
        assertEquals(String.format(app.getString(R.string.tv_import_progress), 0, 1), text(screen, R.id.textViewProgress));
        // The date pickers stay locked while an import is saved.
        assertFalse(screen.findViewById(R.id.dateStart).isEnabled());

        clickText(screen, R.string.button_resume);
        assertEquals(1, prefs.getInt(app.getString(R.string.prefs_data_import_state), 0));
        assertNotNull(alarms.peekNextScheduledAlarm());
        // After the resume, the run button becomes the pause button again.
        assertEquals(app.getString(R.string.button_pause), ((TextView) screen.findViewById(R.id.buttonRun)).getText().toString());

        clickText(screen, R.string.button_stop);
        assertEquals(3, prefs.getInt(app.getString(R.string.prefs_data_import_state), 0));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Stop resets the end date to 0. With no range left, Run is disabled.
        assertEquals(0, prefs.getLong(app.getString(R.string.prefs_data_import_date_end), -1));
        assertFalse(screen.findViewById(R.id.buttonRun).isEnabled());
        // The log keeps the steps in order across lines, so the pattern uses the DOTALL flag.
        assertTrue(text(screen, R.id.textViewLog).matches("(?s).*paused.*resumed.*stopped.*"));
    }

    /**
     * A rate limit in mid-run leaves the import running from the day it stopped at. With Wi-Fi
     * only set, the next alarm is skipped until Wi-Fi connects.
     */
    @Test
    public void rateLimitLeavesTheDaysLeftForTheNextAlarmWhichWaitsForWifi() throws Exception {
        // 7 requests per day: the first day gets through, the second hits 429
        startFitbit(account().replaceFirst("\\{", "{\"rateLimit\": 10,"));
        loginFitbit();
        signInGoogle();
        clickText(open(daysAgo(2), daysAgo(1)), R.string.button_run);
        fireAlarm();
        awaitImportWork();
        // The run counts as one even though it ended early.
        assertEquals(1, prefs.getInt(app.getString(R.string.prefs_data_import_progress_counter), 0));

        assertEquals(175, storedDay(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(2)).getValue(Field.FIELD_STEPS).asInt());
        assertNull(storedDay(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(1)));
        // The state stays 1 and the current date points at the day that failed, so the next alarm
        // resumes from there with the alarm still scheduled.
        assertEquals(1, prefs.getInt(app.getString(R.string.prefs_data_import_state), 0));
        assertEquals(daysAgo(1).getTime(), prefs.getLong(app.getString(R.string.prefs_data_import_date_current), 0));
        assertNotNull(alarms.peekNextScheduledAlarm());
        // No rate-limit notification for the import, and the screen shows the progress
        assertNull(notifications.getNotification(4));
        // The reopened screen reads the saved counter: one run done out of two.
        assertEquals(String.format(app.getString(R.string.tv_import_progress), 1, 2), text(open(null, null), R.id.textViewProgress));

        // The next hour: with Wi-Fi only and no Wi-Fi the alarm is skipped
        fitbit.stop();
        startFitbit();
        prefs.edit().putBoolean(app.getString(R.string.prefs_import_wifi_only), true).apply();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null Wi-Fi NetworkInfo stands for no Wi-Fi connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        fireAlarm();
        // The skipped alarm enqueued no work, so only the first run's work carries the tag.
        assertEquals(1, importWork().size());

        // With Wi-Fi connected, the third alarm imports the remaining day and finishes the import.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fireAlarm();
        awaitImportWork();
        assertEquals(3, prefs.getInt(app.getString(R.string.prefs_data_import_state), 0));
        assertEquals(500, storedDay(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(1)).getValue(Field.FIELD_STEPS).asInt());
        // Two runs in total: the rate-limited one and this one.
        assertEquals(2, prefs.getInt(app.getString(R.string.prefs_data_import_progress_counter), 0));
    }

    /**
     * An empty token list makes Fitbit reject requests as unauthorized. The worker then logs the
     * user out and posts notification 3.
     */
    @Test
    public void unauthorizedRequestLogsOutAndNotifies() throws Exception {
        startFitbit(account().replaceFirst("\\{", "{\"tokens\": [],"));
        loginFitbit();
        signInGoogle();
        clickText(open(daysAgo(2), daysAgo(1)), R.string.button_run);
        fireAlarm();
        // The logout and the notification happen asynchronously, so the test idles until both are
        // done.
        idleUntil(() -> !AuthenticationManager.isLoggedIn() && notifications.getNotification(3) != null);

        assertEquals(app.getString(R.string.noti_authorization_error), String.valueOf(notifications.getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Waiting for the run's summary line in the log makes sure the worker has finished its
        // bookkeeping before the counter is read.
        idleUntil(() -> prefs.getString(app.getString(R.string.prefs_data_import_log), "").contains("imported"));
        // Nothing imported: the days stay for the next alarm
        assertEquals(0, prefs.getInt(app.getString(R.string.prefs_data_import_progress_counter), -1));
        assertEquals(daysAgo(2).getTime(), prefs.getLong(app.getString(R.string.prefs_data_import_date_current), 0));
    }

    /** Opens the import screen, with the date range handed in as the main screen's import recommendation does. */
    private ImportDataActivity open(Date start, Date end) {
        Intent intent = new Intent(app, ImportDataActivity.class);
        // Extras are added only when a start is given. With null the screen loads the saved
        // import, so end is only read together with start.
        if (start != null) {
            intent.putExtra(app.getString(R.string.extra_name_import_date_start), start)
                    .putExtra(app.getString(R.string.extra_name_import_date_end), end);
        }
        return Robolectric.buildActivity(ImportDataActivity.class, intent).setup().get();
    }

    /** Delivers the import alarm's broadcast to the receiver the manifest registers. */
    private void fireAlarm() throws Exception {
        // Sends the PendingIntent of the next scheduled alarm, which must exist, then idles the
        // main looper so the receiver runs.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> importWork() throws Exception {
        // All work tagged with the worker's class name, finished or not. get() blocks on the
        // returned future.
        return WorkManager.getInstance(app).getWorkInfosByTag(ImportWorkerService.class.getName()).get();
    }

    /** Idles until the import workers have ended, which they do once every Google Fit upload is done. */
    private void awaitImportWork() {
        // The condition cannot throw checked exceptions, so they are rethrown as AssertionError.
        // When no work is enqueued, allMatch holds at once.
        idleUntil(() -> {
            try {
                return importWork().stream().allMatch(work -> work.getState().isFinished());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private String stateText(int state) {
        // Builds the state line as the screen shows it, with the state's name inserted into the
        // current-state format.
        return String.format(app.getString(R.string.tv_current_state), app.getString(state));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private float average(DataType type, int daysAgo) {
        DataPoint point = storedDay(type, daysAgo(daysAgo));
        // Reads the first field of the day's stored point as a float, whatever the data type, so
        // one helper serves heart rate, SpO2, weight and body fat.
        return point.getValue(point.getDataType().getFields().get(0)).asFloat();
    }

    private List<String> sessions(int daysAgo) {
        List<String> activities = new ArrayList<>();
        // Sessions stored from the start of the given day to the start of the next one, read as
        // activity names.
        for (Session session : storedSessions(daysAgo(daysAgo).getTime(), daysAgo(daysAgo - 1).getTime()).getSessions()) {
            activities.add(session.getActivity());
        }
        return activities;
    }
}

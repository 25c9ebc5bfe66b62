/*
 * Exercises the manual transfer end to end under Robolectric. Each test starts the Fitbit server
 * from the base class, logs in to Fitbit and Google Fit, and commits the type switches to the
 * default shared preferences before any activity is built. It then either goes through
 * MainActivity's range dialog or starts DataTransferActivity directly with a start date and an end
 * date as extras. finish waits for the outcome and returns the status text, and fit,
 * minutesWithSteps and storedSessions then check per day what reached the fitness store. Tests
 * that change the server's account call fitbit.stop before starting it again.
 */
package meldetix.fittofit.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.fitbit.api.models.activity.intradayDistance.ActivityIntradayDistance;
import com.fitbit.api.models.activity.intradaySteps.ActivityIntradaySteps;
import com.fitbit.authentication.AuthenticationManager;
import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.gson.Gson;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ImportDataActivity;
import meldetix.fittofit.functions.distance.UpdateGFitDistance;
import meldetix.fittofit.functions.steps.UpdateGFitSteps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ManualTransferTest extends AppTestBase {

    /**
     * mainScreenWithEveryType sets these switches to true and leaves every other type switch as it
     * is.
     */
    private static final int[] OPTIONAL_TYPES = {R.string.prefs_food_switch, R.string.prefs_water_switch, R.string.prefs_spo2_switch};
    /**
     * The steps switch is not in this list, so after these six are set false, steps are still
     * transferred; the single-type tests rely on that.
     */
    private static final int[] DEFAULT_TYPES = {R.string.prefs_activities_switch, R.string.prefs_distance_switch,
            R.string.prefs_heartRate_switch, R.string.prefs_weight_switch, R.string.prefs_fat_switch, R.string.prefs_sleep_switch};

    @Test
    public void syncButtonTransfersTwoDaysOfEveryTypeIntoGoogleFit() throws Exception {
        startFitbit();
        MainActivity main = mainScreenWithEveryType();

        // The range runs from two days ago to yesterday, so the progress bar counts two days and
        // the last-update mark ends on yesterday.
        openRangeDialog(main, 2, 1);
        // The dialog only records the Intent it starts, so the transfer screen is built from that
        // Intent to carry the dates picked in the dialog.
        DataTransferActivity transfer = Robolectric.buildActivity(DataTransferActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.transfer_done), finish(transfer));
        ProgressBar progress = transfer.findViewById(R.id.progressBarTransfer);
        // Max and progress both equal the day count of 2, so every day in the range was handled.
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        // endOfDay(1) is yesterday at 23:59, the end of the transferred range, and it must match
        // the stored mark exactly.
        assertEquals(endOfDay(1), prefs().getLong(app.getString(R.string.prefs_lastGoogleFitUpdate), 0));

        // Day sums and summaries against account.json's @D2 and @D1
        assertEquals(175, fit(DataType.TYPE_STEP_COUNT_DELTA, 2, "steps").asInt());
        assertEquals(500, fit(DataType.TYPE_STEP_COUNT_DELTA, 1, "steps").asInt());
        assertEquals(125f, fit(DataType.TYPE_DISTANCE_DELTA, 2, "distance").asFloat(), 0.01);
        assertEquals(350f, fit(DataType.TYPE_DISTANCE_DELTA, 1, "distance").asFloat(), 0.01);
        assertEquals(90f, fit(DataType.TYPE_HEART_RATE_BPM, 2, "average").asFloat(), 0.01);
        assertEquals(100f, fit(DataType.TYPE_HEART_RATE_BPM, 2, "max").asFloat(), 0.01);
        assertEquals(70f, fit(DataType.TYPE_HEART_RATE_BPM, 1, "average").asFloat(), 0.01);
        assertEquals(72.5f, fit(DataType.TYPE_WEIGHT, 2, "average").asFloat(), 0.01);
        assertEquals(72f, fit(DataType.TYPE_WEIGHT, 1, "average").asFloat(), 0.01);
        assertEquals(21.5f, fit(DataType.TYPE_BODY_FAT_PERCENTAGE, 2, "average").asFloat(), 0.01);
        // A null from fit means no point is stored for that day, so no fat value was written for
        // yesterday.
        assertNull(fit(DataType.TYPE_BODY_FAT_PERCENTAGE, 1, "average"));
        Value nutrients = fit(DataType.TYPE_NUTRITION, 2, "nutrients");
        assertEquals(300f, nutrients.getKeyValue(Field.NUTRIENT_CALORIES), 0.01);
        assertEquals(50f, nutrients.getKeyValue(Field.NUTRIENT_TOTAL_CARBS), 0.01);
        assertEquals(5f, nutrients.getKeyValue(Field.NUTRIENT_TOTAL_FAT), 0.01);
        assertEquals(8f, nutrients.getKeyValue(Field.NUTRIENT_DIETARY_FIBER), 0.01);
        assertEquals(10f, nutrients.getKeyValue(Field.NUTRIENT_PROTEIN), 0.01);
        assertEquals(100f, nutrients.getKeyValue(Field.NUTRIENT_SODIUM), 0.01);
        assertNull(fit(DataType.TYPE_NUTRITION, 1, "nutrients"));
        assertEquals(0.75f, fit(DataType.TYPE_HYDRATION, 2, "volume").asFloat(), 0.001);
        assertEquals(1f, fit(DataType.TYPE_HYDRATION, 1, "volume").asFloat(), 0.001);
        assertEquals(96.5f, fit(HealthDataTypes.TYPE_OXYGEN_SATURATION, 2, "oxygen_saturation_average").asFloat(), 0.01);
        assertEquals(95f, fit(HealthDataTypes.TYPE_OXYGEN_SATURATION, 1, "oxygen_saturation_average").asFloat(), 0.01);

        // The night ending on @D2 (23:00 to 02:10) with its three stages, then the walk at 07:30 for 20 minutes
        SessionReadResponse sessions = storedSessions(daysAgo(3).getTime(), daysAgo(0).getTime());
        // The read runs from three days ago to today, which is wide enough to include the night
        // that begins at 23:00 before @D2.
        assertEquals(2, sessions.getSessions().size());
        // The test relies on the sleep session being returned first and the walk second.
        Session sleep = sessions.getSessions().get(0);
        assertEquals("sleep", sleep.getActivity());
        // daysAgo(2) is midnight of that day, so one hour before it is 23:00 the evening before,
        // and 130 minutes after it is 02:10.
        assertEquals(daysAgo(2).getTime() - TimeUnit.HOURS.toMillis(1), sleep.getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(daysAgo(2).getTime() + TimeUnit.MINUTES.toMillis(130), sleep.getEndTime(TimeUnit.MILLISECONDS));
        List<Integer> stages = new ArrayList<>();
        // The sleep session's first data set holds one point per stage, and their order is checked
        // below.
        for (DataPoint segment : sessions.getDataSet(sleep).get(0).getDataPoints()) {
            stages.add(segment.getValue(Field.FIELD_SLEEP_SEGMENT_TYPE).asInt());
        }
        assertEquals(Arrays.asList(4, 5, 1), stages); // light, deep, awake
        Session walk = sessions.getSessions().get(1);
        assertEquals("walking", walk.getActivity());
        // 450 minutes after midnight is 07:30 and 470 minutes is 07:50, which gives the 20-minute
        // walk.
        assertEquals(daysAgo(2).getTime() + TimeUnit.MINUTES.toMillis(450), walk.getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(daysAgo(2).getTime() + TimeUnit.MINUTES.toMillis(470), walk.getEndTime(TimeUnit.MILLISECONDS));
    }

    @Test
    public void rangeDialogChecksTheDatesAndRecommendsTheImportAbove140DayTypes() throws Exception {
        // West of UTC the picker's selection, midnight UTC, is still the day before locally
        westOfUtc();
        startFitbit();
        MainActivity main = mainScreenWithEveryType();

        // A start of one day ago and an end of two days ago puts the start after the end, so a
        // toast refuses the range.
        openRangeDialog(main, 1, 2);
        assertEquals(app.getString(R.string.warning_start_after_end), ShadowToast.getTextOfLatestToast());
        // An end of -1 days ago is tomorrow.
        openRangeDialog(main, 1, -1);
        assertEquals(app.getString(R.string.warning_end_in_future), ShadowToast.getTextOfLatestToast());
        // Neither refused range started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // 14 days x 10 types = 140: transferred at once
        openRangeDialog(main, 14, 1);
        // assertRange always expects the end to be yesterday, which matches the end of 1 passed
        // here.
        assertRange(shadowOf(main).getNextStartedActivity(), DataTransferActivity.class, R.string.extra_name_transfer_date_start,
                R.string.extra_name_transfer_date_end, 14);

        // 15 days x 10 types = 150: the import is recommended; Import opens it with the range, Proceed transfers
        openRangeDialog(main, 15, 1);
        // ShadowDialog's latest dialog is now the recommendation, so BUTTON_POSITIVE is its Import
        // button, not the range dialog's Go.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertRange(shadowOf(main).getNextStartedActivity(), ImportDataActivity.class, R.string.extra_name_import_date_start,
                R.string.extra_name_import_date_end, 15);
        openRangeDialog(main, 15, 1);
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertRange(shadowOf(main).getNextStartedActivity(), DataTransferActivity.class, R.string.extra_name_transfer_date_start,
                R.string.extra_name_transfer_date_end, 15);
    }

    @Test
    public void transferModeZeroSkipsMinutesWithoutStepsAndOneWritesEveryMinute() throws Exception {
        startFitbit();
        loginFitbit();
        signInGoogle();
        SharedPreferences.Editor editor = prefs().edit();
        // Only steps stay switched on, and the mode is set to "1" for yesterday's transfer and to
        // "0" for the one before it.
        for (int type : DEFAULT_TYPES) editor.putBoolean(app.getString(type), false);
        editor.putString(app.getString(R.string.prefs_transfer_mode), "1").commit();
        finish(transfer(1, 1));
        prefs().edit().putString(app.getString(R.string.prefs_transfer_mode), "0").commit();
        finish(transfer(2, 2));

        // Mode 1 writes all 1440 minutes of yesterday, empty or not, and the day still sums to
        // 500.
        assertEquals(1440, minutesWithSteps(1));
        assertEquals(500, fit(DataType.TYPE_STEP_COUNT_DELTA, 1, "steps").asInt());
        assertEquals(3, minutesWithSteps(2)); // 07:31 (0 steps) and the day's empty minutes are skipped
        assertEquals(175, fit(DataType.TYPE_STEP_COUNT_DELTA, 2, "steps").asInt());
    }

    @Test
    public void aFoodEntryRemovedInFitbitIsRemovedFromGoogleFitOnTheNextTransfer() throws Exception {
        // @D2's breakfast and a dinner, then the dinner is deleted in Fitbit
        startFitbit(account().replace("\"sodium\": 100}}]", "\"sodium\": 100}}, {\"loggedFood\": {\"mealTypeId\": 5, \"brand\": \"\", "
                + "\"name\": \"Soup\", \"calories\": 200}, \"nutritionalValues\": {\"calories\": 200}}]"));
        loginFitbit();
        signInGoogle();
        SharedPreferences.Editor editor = prefs().edit();
        for (int type : DEFAULT_TYPES) editor.putBoolean(app.getString(type), false);
        // Only food is switched on, so both transfers touch nutrition alone.
        editor.putBoolean(app.getString(R.string.prefs_food_switch), true).commit();
        finish(transfer(2, 2));
        // The 300-calorie breakfast plus the 200-calorie soup makes 500.
        assertEquals(500f, fit(DataType.TYPE_NUTRITION, 2, "nutrients").getKeyValue(Field.NUTRIENT_CALORIES), 0.01);

        // Restarting with the unmodified account drops the soup; the second transfer of the same
        // day must replace the stored day rather than add to it, which leaves 300.
        fitbit.stop();
        startFitbit();
        finish(transfer(2, 2));
        assertEquals(300f, fit(DataType.TYPE_NUTRITION, 2, "nutrients").getKeyValue(Field.NUTRIENT_CALORIES), 0.01);
    }

    @Test
    public void aDayTotalWithoutMinutesIsSpreadWholeOverTheDaysHours() {
        // No Fitbit server is started: both writers are given parsed JSON directly, and only the
        // Google Fit side is needed.
        signInGoogle();
        // The tracker last synced today at 10:30: today's steps go from 08:00 to 10:00
        prefs().edit().putLong(app.getString(R.string.prefs_lastTrackerSync), daysAgo(0).getTime() + TimeUnit.MINUTES.toMillis(630)).commit();
        Gson gson = new Gson();
        // The JSON holds a day total and no intraday minutes; the writers are constructed and
        // dropped, and idleUntil waits until both days show up in the store.
        new UpdateGFitSteps(daysAgo(0), gson.fromJson("{\"activities-steps\": [{\"value\": \"1000\"}]}", ActivityIntradaySteps.class), app);
        new UpdateGFitDistance(daysAgo(1), gson.fromJson("{\"activities-distance\": [{\"value\": \"8.4\"}]}", ActivityIntradayDistance.class), app);
        idleUntil(() -> fit(DataType.TYPE_STEP_COUNT_DELTA, 0, "steps") != null && fit(DataType.TYPE_DISTANCE_DELTA, 1, "distance") != null);

        assertEquals(1000, fit(DataType.TYPE_STEP_COUNT_DELTA, 0, "steps").asInt());
        // 630 minutes after midnight is 10:30, and all 1000 steps are expected inside the two
        // hours that start at 08:00.
        long eightOClock = daysAgo(0).getTime() + TimeUnit.HOURS.toMillis(8);
        assertEquals(1000, storedPoints(DataType.TYPE_STEP_COUNT_DELTA, eightOClock, 2, TimeUnit.HOURS).stream()
                .mapToInt(point -> point.getValue(Field.FIELD_STEPS).asInt()).sum());
        // Kilometres, written as metres
        assertEquals(8400f, fit(DataType.TYPE_DISTANCE_DELTA, 1, "distance").asFloat(), 0.5);
    }

    @Test
    public void fitbitErrorsOfOneTypeAreShownRateLimitStopsTheDaysLeftAndLoggedOutReturnsToStart() throws Exception {
        // A server error for @D2's weight: shown, the other types and days are transferred
        startFitbit(account().replace("\"weight\": [{\"time\": \"07:05:00\", \"weight\": 72.5}]", "\"weight\": \"broken\""));
        loginFitbit();
        signInGoogle();
        // The outcome is the done text plus one line that names the failed type.
        assertEquals(app.getString(R.string.transfer_done) + "\n" + app.getString(R.string.transfer_failed_types, app.getString(R.string.weight_big)),
                finish(transfer(2, 1)));
        // Only @D2's weight is missing: @D1's weight and @D2's steps still arrive, and the
        // last-update mark still moves on to yesterday's end.
        assertNull(fit(DataType.TYPE_WEIGHT, 2, "average"));
        assertEquals(175, fit(DataType.TYPE_STEP_COUNT_DELTA, 2, "steps").asInt());
        assertEquals(72f, fit(DataType.TYPE_WEIGHT, 1, "average").asFloat(), 0.01);
        assertEquals(endOfDay(1), prefs().getLong(app.getString(R.string.prefs_lastGoogleFitUpdate), 0));

        // Steps only, one request allowed: @D2 is transferred, @D1 gets 429 and @D0 is not started
        fitbit.stop();
        // replaceFirst puts rateLimit in as the first key of the account's top-level JSON object.
        startFitbit(account().replaceFirst("\\{", "{\"rateLimit\": 1, "));
        // The store is emptied because the first run already wrote @D1's steps, which would make
        // the null check below pass for the wrong reason.
        FitnessStore.clear();
        SharedPreferences.Editor editor = prefs().edit();
        for (int type : DEFAULT_TYPES) editor.putBoolean(app.getString(type), false);
        editor.commit();
        DataTransferActivity limited = transfer(2, 0);
        assertEquals(app.getString(R.string.transfer_done) + "\n" + app.getString(R.string.transfer_failed_types, app.getString(R.string.steps_big))
                + "\n" + app.getString(R.string.warning_fitbit_reach_limit), finish(limited));
        // Progress stops at 2 of the three days in the range.
        assertEquals(2, ((ProgressBar) limited.findViewById(R.id.progressBarTransfer)).getProgress());
        assertEquals(175, fit(DataType.TYPE_STEP_COUNT_DELTA, 2, "steps").asInt());
        assertNull(fit(DataType.TYPE_STEP_COUNT_DELTA, 1, "steps"));
        // The last-update mark stays at the end of @D2, the last day that went through.
        assertEquals(endOfDay(2), prefs().getLong(app.getString(R.string.prefs_lastGoogleFitUpdate), 0));

        // 401: logged out and back at the start screen
        fitbit.stop();
        startFitbit(account().replaceFirst("\\{", "{\"tokens\": [], "));
        DataTransferActivity loggedOut = transfer(2, 1);
        // The activity finishes itself, so the test waits for that before it reads the Intent it
        // started.
        idleUntil(loggedOut::isFinishing);
        assertEquals(StartActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthenticationManager.isLoggedIn());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** MainActivity of a user signed in to both services, past the first start, with all ten types selected. */
    private MainActivity mainScreenWithEveryType() {
        loginFitbit();
        signInGoogle();
        // Both flags are committed before MainActivity is built, so it starts with them already
        // false.
        SharedPreferences.Editor editor = prefs().edit().putBoolean(app.getString(R.string.prefs_firstStart), false)
                .putBoolean(app.getString(R.string.prefs_spo2_is_new), false);
        for (int type : OPTIONAL_TYPES) editor.putBoolean(app.getString(type), true);
        editor.commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleUntil runs until the sync button is enabled, so the first click is not made on a
        // disabled button.
        idleUntil(() -> main.findViewById(R.id.buttonSyncData).isEnabled());
        return main;
    }

    /** The sync button, the range picked in the dialog's date fields, then Go. */
    private void openRangeDialog(MainActivity main, int fromDaysAgo, int toDaysAgo) {
        main.findViewById(R.id.buttonSyncData).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        pickDate(main, dialog.findViewById(R.id.DateStart), daysAgo(fromDaysAgo));
        pickDate(main, dialog.findViewById(R.id.DateEnd), daysAgo(toDaysAgo));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets Go's handling run, so the toast, the follow-up dialog or the
        // started Intent is in place when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRange(Intent intent, Class<?> activity, int startExtra, int endExtra, int fromDaysAgo) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(daysAgo(fromDaysAgo), intent.getSerializableExtra(app.getString(startExtra)));
        // The end is fixed at yesterday because every caller passes 1 as the end of the range.
        assertEquals(daysAgo(1), intent.getSerializableExtra(app.getString(endExtra)));
    }

    private DataTransferActivity transfer(int fromDaysAgo, int toDaysAgo) {
        // The Intent is built here and skips MainActivity and its dialog checks; the extras are
        // the Date objects that daysAgo returns.
        Intent intent = new Intent(app, DataTransferActivity.class)
                .putExtra(app.getString(R.string.extra_name_transfer_date_start), daysAgo(fromDaysAgo))
                .putExtra(app.getString(R.string.extra_name_transfer_date_end), daysAgo(toDaysAgo));
        return Robolectric.buildActivity(DataTransferActivity.class, intent).setup().get();
    }

    /** Waits for the close button that comes with the outcome, and returns the outcome. */
    private static String finish(DataTransferActivity transfer) {
        idleUntil(() -> transfer.findViewById(R.id.buttonTransferClose).isShown());
        return ((TextView) transfer.findViewById(R.id.textViewTransferStatus)).getText().toString();
    }

    private static long endOfDay(int daysAgo) {
        // Seconds and milliseconds keep the values from daysAgo, so with a midnight date the
        // result is 23:59:00.000.
        Calendar cal = Calendar.getInstance();
        cal.setTime(daysAgo(daysAgo));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        return cal.getTimeInMillis();
    }

    /** The day's aggregate of the type in Google Fit, read by field name; null when the day has none. */
    private Value fit(DataType type, int daysAgo, String field) {
        DataPoint point = storedDay(type, daysAgo(daysAgo));
        if (point == null) return null;
        // Fields are matched by name, so callers can pass aggregate names such as average or max;
        // an unknown name fails the test rather than returning null, which would read as a day
        // without data.
        for (Field f : point.getDataType().getFields()) {
            if (f.getName().equals(field)) return point.getValue(f);
        }
        throw new AssertionError(type.getName() + " has no field " + field);
    }

    private int minutesWithSteps(int daysAgo) {
        int minutes = 0;
        // Each of the day's 1440 one-minute slots is checked, and a null entry counts as a minute
        // with no stored steps.
        for (DataPoint point : storedPoints(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(daysAgo).getTime(), 1440, TimeUnit.MINUTES)) {
            if (point != null) minutes++;
        }
        return minutes;
    }

}

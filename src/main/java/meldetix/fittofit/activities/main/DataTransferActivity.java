/*
 * Copies a chosen range of days from Fitbit into Google Fit, one day after another. onCreate turns
 * the start and end extras into the list of days and starts the first with transferDay.
 * transferDay starts one Fitbit request per switched-on type. Each request answers through its
 * callbackFitbit method, which passes a non-null result to handleFitbitResult to start the
 * matching upload, and each upload answers through callbackGFit. pendingTasks counts what is still
 * open for the day, and dayFinished runs only when it drops to zero. dayFinished saves progress,
 * then starts the next day or shows the summary built from failedTypes, failedUploads and
 * rateLimitHit.
 */
package meldetix.fittofit.activities.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.fitbit.api.models.activity.activities.Activity;
import com.fitbit.api.models.activity.intradayDistance.ActivityIntradayDistance;
import com.fitbit.api.models.activity.intradaySteps.ActivityIntradaySteps;
import com.fitbit.api.models.body.fat.FatLog;
import com.fitbit.api.models.body.weight.WeightLog;
import com.fitbit.api.models.heartRate.HeartRateIntraday;
import com.fitbit.api.models.nutrition.food.FoodLog;
import com.fitbit.api.models.nutrition.water.WaterLog;
import com.fitbit.api.models.sleep.SleepLog;
import com.fitbit.api.models.spo2.SpO2Intraday;

import meldetix.fittofit.R;
import meldetix.fittofit.functions.activities.RequestFitbitActivities;
import meldetix.fittofit.functions.activities.UpdateGFitActivities;
import meldetix.fittofit.functions.distance.RequestFitbitDistance;
import meldetix.fittofit.functions.distance.UpdateGFitDistance;
import meldetix.fittofit.functions.fat.RequestFitbitFat;
import meldetix.fittofit.functions.fat.UpdateGFitFat;
import meldetix.fittofit.functions.food.RequestFitbitFood;
import meldetix.fittofit.functions.food.UpdateGFitFood;
import meldetix.fittofit.functions.heartRate.RequestFitbitHeartRate;
import meldetix.fittofit.functions.heartRate.UpdateGFitHeartRate;
import meldetix.fittofit.functions.sleep.RequestFitbitSleep;
import meldetix.fittofit.functions.sleep.UpdateGFitSleep;
import meldetix.fittofit.functions.spo2.RequestFitbitSpO2;
import meldetix.fittofit.functions.spo2.UpdateGFitSpO2;
import meldetix.fittofit.functions.steps.RequestFitbitSteps;
import meldetix.fittofit.functions.steps.UpdateGFitSteps;
import meldetix.fittofit.functions.water.RequestFitbitWater;
import meldetix.fittofit.functions.water.UpdateGFitWater;
import meldetix.fittofit.functions.weight.RequestFitbitWeight;
import meldetix.fittofit.functions.weight.UpdateGFitWeight;
import meldetix.fittofit.util.StuffHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Manual transfer, started by MainActivity with the first and last day of the range. Day by day,
 * it requests every selected data type from Fitbit (one loader id per type) and writes each
 * result into Google Fit. The next day starts when every request and upload of the current day
 * has called back. A Fitbit rate limit stops the days that are left.
 */
public class DataTransferActivity extends AppCompatActivity {

    /**
     * Read for the type switches, and written with the time of the last finished day.
     */
    private SharedPreferences prefs;
    /**
     * Formats the range line, the per-day status line and nothing else; built once from the
     * localized pattern.
     */
    private SimpleDateFormat dateFormatter;
    private ProgressBar progressBar;
    private TextView tvStatus;

    /**
     * Filled once in onCreate, one entry per calendar day; each entry keeps the time of day of the
     * start extra.
     */
    private final List<Date> days = new ArrayList<>();
    /**
     * Position in days of the day being transferred; it equals days.size() once the last day is
     * done.
     */
    private int dayIndex;
    /**
     * Fitbit requests and Google Fit uploads of the current day that have not called back yet.
     */
    private int pendingTasks;
    /**
     * A LinkedHashSet lists each failed type once, in order of first failure, even when the type
     * failed on several days.
     */
    private final Set<String> failedTypes = new LinkedHashSet<>();
    /**
     * Counts every failed upload over all days, so one type failing on three days adds 3.
     */
    private int failedUploads;
    /**
     * Once set, it is never cleared: no further day starts and no later day's time is saved.
     */
    private boolean rateLimitHit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_transfer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date)), Locale.getDefault());
        progressBar = findViewById(R.id.progressBarTransfer);
        tvStatus = findViewById(R.id.textViewTransferStatus);

        Date start = (Date) getIntent().getSerializableExtra(getString(R.string.extra_name_transfer_date_start));
        Date end = (Date) getIntent().getSerializableExtra(getString(R.string.extra_name_transfer_date_end));
        TextView tvRange = findViewById(R.id.textViewTransferRange);
        tvRange.setText(getString(R.string.transfer_range, dateFormatter.format(start), dateFormatter.format(end)));

        // Every calendar day from start to end, both included
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // The second test takes in the end day even when the running time lies later in that day.
        // Example: start on day 1 at 10:00, end on day 3 at 08:00. Day 1 and day 2 at 10:00 are
        // not after the end. Day 3 at 10:00 is after it but on the same day, so it is added. Day 4
        // fails both tests, giving three days.
        while (!cal.getTime().after(end) || StuffHelper.sameDay(cal.getTime(), end)) {
            days.add(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        // One step per day; dayFinished sets the progress to the number of days done.
        progressBar.setMax(days.size());
        // Only the first day starts here; each later one is started from dayFinished.
        transferDay();
    }

    /**
     * Starts the Fitbit requests of the current day, with the same type switches and defaults as
     * the background transfer.
     */
    private void transferDay() {
        Date date = days.get(dayIndex);
        // The position counts from 1, so the first of five days shows 1 and 5.
        tvStatus.setText(getString(R.string.transfer_progress, dateFormatter.format(date), dayIndex + 1, days.size()));

        // The requests are collected as Runnables first, so their number is known before any of
        // them runs.
        List<Runnable> requests = new ArrayList<>();
        // The third argument is a different number for each type, 1 to 10, and a type keeps its
        // number on every day. Steps to sleep are on when the switch was never set.
        if (prefs.getBoolean(getString(R.string.prefs_steps_switch), true))
            requests.add(() -> new RequestFitbitSteps(this, date, 1));
        if (prefs.getBoolean(getString(R.string.prefs_activities_switch), true))
            requests.add(() -> new RequestFitbitActivities(this, date, 2));
        if (prefs.getBoolean(getString(R.string.prefs_distance_switch), true))
            requests.add(() -> new RequestFitbitDistance(this, date, 3));
        if (prefs.getBoolean(getString(R.string.prefs_heartRate_switch), true))
            requests.add(() -> new RequestFitbitHeartRate(this, date, 4));
        if (prefs.getBoolean(getString(R.string.prefs_weight_switch), true))
            requests.add(() -> new RequestFitbitWeight(this, date, 5));
        if (prefs.getBoolean(getString(R.string.prefs_fat_switch), true))
            requests.add(() -> new RequestFitbitFat(this, date, 6));
        if (prefs.getBoolean(getString(R.string.prefs_sleep_switch), true))
            requests.add(() -> new RequestFitbitSleep(this, date, 7));
        // Food, water and SpO2 stay off until their switch is turned on.
        if (prefs.getBoolean(getString(R.string.prefs_food_switch), false))
            requests.add(() -> new RequestFitbitFood(this, date, 8));
        if (prefs.getBoolean(getString(R.string.prefs_water_switch), false))
            requests.add(() -> new RequestFitbitWater(this, date, 9));
        if (prefs.getBoolean(getString(R.string.prefs_spo2_switch), false))
            requests.add(() -> new RequestFitbitSpO2(this, date, 10));

        // Counted before any request starts, as a callback may come before the last one is made
        pendingTasks = requests.size();
        for (Runnable request : requests) {
            request.run();
        }
        // With every type switched off, no callback would ever arrive, so the day ends here and
        // the next one starts at once.
        if (requests.isEmpty()) {
            dayFinished();
        }
    }

    /**
     * Hands a Fitbit result on to its Google Fit upload. A missing result marks the type as
     * failed, and a rate-limited one stops the remaining days.
     */
    private void handleFitbitResult(Object result, boolean rateLimit, int typeName, Runnable upload) {
        // Example with three types: the count starts at 3. A steps result arrives, the count goes
        // to 4 for its upload, and taskDone below brings it back to 3. The upload's callGFit
        // callback brings it to 2. Raising the count first keeps it from reaching zero while the
        // upload is still open.
        if (result != null) {
            // The upload calls back through callbackGFit, possibly before its constructor returns
            pendingTasks++;
            upload.run();
        } else {
            // typeName is a string resource id, so the summary shows the type's display name.
            failedTypes.add(getString(typeName));
            // OR-ing means a later result without the limit cannot clear a limit already hit.
            rateLimitHit |= rateLimit;
        }
        // This counts the Fitbit request itself as done, whether or not an upload was started.
        taskDone();
    }

    /**
     * The callbacks below differ only in result type, name resource and upload class. A new type
     * needs a switch and a number in transferDay and a callback here. The upload gets the date
     * that comes back with the result.
     */
    public void callbackFitbitSteps(Date date, ActivityIntradaySteps result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.steps_big, () -> new UpdateGFitSteps(date, result, this));
    }

    public void callbackFitbitActivities(Date date, ArrayList<Activity> result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.activities_big, () -> new UpdateGFitActivities(date, result, this));
    }

    public void callbackFitbitDistance(Date date, ActivityIntradayDistance result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.distance_big, () -> new UpdateGFitDistance(date, result, this));
    }

    public void callbackFitbitHeartRate(Date date, HeartRateIntraday result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.heartRate_big, () -> new UpdateGFitHeartRate(date, result, this));
    }

    public void callbackFitbitWeight(Date date, WeightLog result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.weight_big, () -> new UpdateGFitWeight(date, result, this));
    }

    public void callbackFitbitFat(Date date, FatLog result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.fat_big, () -> new UpdateGFitFat(date, result, this));
    }

    public void callbackFitbitSleep(Date date, SleepLog result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.sleep_big, () -> new UpdateGFitSleep(date, result, this));
    }

    public void callbackFitbitFood(Date date, FoodLog result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.food_big, () -> new UpdateGFitFood(date, result, this));
    }

    public void callbackFitbitWater(Date date, WaterLog result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.water_big, () -> new UpdateGFitWater(date, result, this));
    }

    public void callbackFitbitSpO2(Date date, SpO2Intraday result, boolean rateLimitHit) {
        handleFitbitResult(result, rateLimitHit, R.string.spo2_big, () -> new UpdateGFitSpO2(date, result, this));
    }

    /**
     * Called through StuffHelper.doCallbackGFit when an upload has finished.
     */
    public void callbackGFit(Date date, boolean isSuccessful) {
        // A failed upload is only counted: it neither names the type nor stops the remaining days.
        if (!isSuccessful) {
            failedUploads++;
        }
        taskDone();
    }

    private void taskDone() {
        pendingTasks--;
        // dayFinished runs from inside the callback that brings the count to zero, so the next day
        // starts from that callback.
        if (pendingTasks == 0) {
            dayFinished();
        }
    }

    private void dayFinished() {
        // dayIndex is still the finished day here, so adding 1 gives the number of days done.
        progressBar.setProgress(dayIndex + 1);
        // A day that ran into the rate limit is not stored as done.
        if (!rateLimitHit) {
            // A finished past day is stored at 23:59, which MainActivity takes as complete
            Calendar cal = Calendar.getInstance();
            cal.setTime(days.get(dayIndex));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            // For today 23:59 lies ahead, so the current time is stored instead; today at 14:30
            // stores 14:30. Seconds and milliseconds stay as they came from the start extra.
            Date lastUpdate = cal.getTime().after(new Date()) ? new Date() : cal.getTime();
            // The value is written after every finished day, so a range cut short keeps the last
            // day that did finish.
            prefs.edit().putLong(getString(R.string.prefs_lastGoogleFitUpdate), lastUpdate.getTime()).apply();
        }

        dayIndex++;
        // The loop ends after the last day or after the first day that hit the limit; either way
        // the summary follows.
        if (dayIndex < days.size() && !rateLimitHit) {
            transferDay();
        } else {
            showOutcome();
        }
    }

    private void showOutcome() {
        StringBuilder outcome = new StringBuilder(getString(R.string.transfer_done));
        if (!failedTypes.isEmpty()) {
            // Failed types are joined with a comma, in the order they first failed.
            outcome.append("\n").append(getString(R.string.transfer_failed_types, String.join(", ", failedTypes)));
        }
        if (failedUploads > 0) {
            outcome.append("\n").append(getString(R.string.transfer_failed_uploads, failedUploads));
        }
        if (rateLimitHit) {
            outcome.append("\n").append(getString(R.string.warning_fitbit_reach_limit));
        }
        tvStatus.setText(outcome.toString());
        // The button shows only with the summary, once no request or upload is left open.
        findViewById(R.id.buttonTransferClose).setVisibility(View.VISIBLE);
    }

    /**
     * Only ends the screen; the transfer is over by the time the button can be seen.
     */
    public void onClickClose(View view) {
        finish();
    }
}

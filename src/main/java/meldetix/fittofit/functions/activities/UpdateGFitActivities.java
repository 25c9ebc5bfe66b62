/*
 * Copies a list of Fitbit activities into Google Fit as sessions, one insert request per activity,
 * and reports once after every activity has finished or been skipped. The constructor reads three
 * transfer preferences, queues one task per activity on a single-thread executor and then shuts it
 * down. Each task builds a SessionInsertRequest from an activity segment plus optional steps,
 * distance, calories and heart rate data sets. It then inserts it or, when building failed, counts
 * it as failed. Every outcome decrements a shared counter on the main thread, and the final
 * callback fires once the counter reaches zero.
 */
package meldetix.fittofit.functions.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.FitHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitActivities {

    private final Context context;
    /**
     * Number of activities still pending. Decrements happen only in main-thread callbacks, and the
     * callback fires when it reaches zero.
     */
    private int counter;
    private final Date date;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Passed through to StuffHelper.doCallbackGFit. It is null when the three-argument constructor
     * is used.
     */
    private final ListenableWorker worker;
    private static final String TAG = "FitToFit";
    private final String logInfo;
    private final boolean transferSteps;
    private final boolean transferDistance;
    private final boolean transferHeartRate;

    public UpdateGFitActivities(Date date, List<com.fitbit.api.models.activity.activities.Activity> activities, Context context) {
        this(date, activities, context, null);
    }

    public UpdateGFitActivities(Date date, List<com.fitbit.api.models.activity.activities.Activity> activities, Context context, ListenableWorker worker) {
        this.context = context;
        this.worker = worker;
        this.date = date;
        logInfo = "Activities (date: "+date.getTime()+"): ";
        // The counter is set before any task is queued, so no early completion can reach zero
        // while activities are still outstanding.
        counter = activities.size();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each switch defaults to true when unset. In that case the matching per-activity data set
        // is left out, which keeps those metrics from being written twice.
        transferSteps = sharedPreferences.getBoolean(context.getString(R.string.prefs_steps_switch),true);
        transferDistance = sharedPreferences.getBoolean(context.getString(R.string.prefs_distance_switch),true);
        transferHeartRate = sharedPreferences.getBoolean(context.getString(R.string.prefs_heartRate_switch),true);

        for (com.fitbit.api.models.activity.activities.Activity activity : activities) {
            insertActivityData(activity);
        }
        executor.shutdown();
        // This reports success immediately only for an empty list. Otherwise the counter is still
        // positive here, and the report comes from whichever task finishes last.
        doCallback(true);
    }

    private void insertActivityData(com.fitbit.api.models.activity.activities.Activity activity) {
        executor.execute(() -> {
            SessionInsertRequest request = insertFitnessSession(activity);
            // A null request means the activity was skipped. It counts as a failed insert, on the
            // main thread like the insert listeners.
            if (request == null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    counter--;
                    doCallback(false);
                });
            } else {
                // The completion listener runs for both success and failure, so every queued
                // activity decrements the counter exactly once.
                Fitness.getSessionsClient(context, AuthenticationHelper.getGoogleAccount(context))
                        .insertSession(request)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) Log.i(TAG,logInfo+"Data insert was successful!");
                            else Log.e(TAG, logInfo+"There was a problem inserting the dataset.",task.getException());
                            counter--;
                            // The status passed is that of the insert that brings the counter to
                            // zero. Earlier results are only logged.
                            doCallback(task.isSuccessful());
                        });
            }
        });
    }

    /**
     * With counter at or below zero the report goes out. Any positive count returns silently.
     */
    private void doCallback(boolean status) {
        if (counter <= 0) StuffHelper.doCallbackGFit(context, worker, date, status);
    }

    /**
     * Returns null when the start time cannot be parsed or the Session cannot be built. Failures
     * in optional data sets only drop that data set, and the request is still returned.
     */
    private SessionInsertRequest insertFitnessSession(com.fitbit.api.models.activity.activities.Activity a) {
        Log.i(TAG,logInfo+"Creating a new data update request.");
        long startTimeInMillis;
        long endTimeInMillis;

        // A new formatter per call means no instance is shared between executor work and other
        // threads.
        DateFormat dateFormatter = new SimpleDateFormat(context.getString(R.string.sdf_date_US_with_timezone), Locale.US);
        Date startTime;
        try {
            startTime = dateFormatter.parse(StuffHelper.formatTimeZoneString(a.getStartTime()));
        }
        catch(ParseException pe) {
            Log.e(TAG,logInfo+"Error while parsing activity start time",pe);
            return null;
        }
        Calendar startTimeCal = Calendar.getInstance();
        startTimeCal.setTime(startTime);
        startTimeInMillis = startTimeCal.getTimeInMillis();
        // The duration is added as milliseconds. For example, a 10:00:00 start and a duration of
        // 1800000 give an end of 10:30:00.
        endTimeInMillis = startTimeInMillis+a.getDuration().intValue();
        // The same activity string is used for the session and for the activity segment, so both
        // describe the same kind of activity.
        String activityType = FitHelper.matchActivityType(a.getActivityTypeId().intValue());

        Session session;
        try {
            // The identifier is the package name and the Fitbit log id joined by " - ", which
            // gives each logged activity its own session identifier. Any exception from the
            // builder turns into a skipped activity.
            session = new Session.Builder()
                    .setName(a.getActivityName())
                    .setIdentifier(String.format("%s - %s", context.getPackageName(), a.getLogId()))
                    .setActivity(activityType)
                    .setStartTime(startTimeInMillis, TimeUnit.MILLISECONDS)
                    .setEndTime(endTimeInMillis, TimeUnit.MILLISECONDS)
                    .build();
        } catch (Exception e) {
            Log.e(TAG,logInfo+"error while creating session",e);
            return null;
        }

        SessionInsertRequest.Builder builder = new SessionInsertRequest.Builder().setSession(session);

        // Set activity
        DataSource activityDataSource = new DataSource.Builder()
                .setAppPackageName(context.getPackageName())
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setStreamName(a.getActivityName()+" - activity segments")
                .setType(DataSource.TYPE_RAW)
                .build();
        // A single segment point spans the whole session interval.
        DataSet.Builder activityDataSetBuilder = DataSet.builder(activityDataSource);
        activityDataSetBuilder.add(DataPoint.builder(activityDataSource)
                .setActivityField(Field.FIELD_ACTIVITY,activityType)
                .setTimeInterval(startTimeInMillis,endTimeInMillis,TimeUnit.MILLISECONDS)
                .build());
        builder.addDataSet(activityDataSetBuilder.build());

        Integer steps = a.getSteps();
        // Recorded before the steps check because the distance rule below depends on it.
        boolean stepsMissing = steps == null;
        // Only when the day's steps are not transferred on their own, which would count them twice
        if (steps != null && steps > 0 && !transferSteps) {
            DataSource stepDataSource = new DataSource.Builder()
                    .setAppPackageName(context.getPackageName())
                    .setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .setStreamName(a.getActivityName()+ "- steps")
                    .setType(DataSource.TYPE_RAW)
                    .build();
            DataSet.Builder stepDataSetBuilder = DataSet.builder(stepDataSource);
            DataPoint step = DataPoint.builder(stepDataSource)
                    .setField(Field.FIELD_STEPS, steps.intValue())
                    .setTimeInterval(startTimeInMillis,endTimeInMillis,TimeUnit.MILLISECONDS)
                    .build();
            // If the data point is rejected, the steps data set is left out and the session is
            // still inserted.
            try {
                stepDataSetBuilder.add(step);
                builder.addDataSet(stepDataSetBuilder.build());
            }
            catch (IllegalArgumentException iae) {
                Log.e(TAG,logInfo+"error while inserting steps. Value: "+steps,iae);
            }
        }

        Double distance = a.getDistance();
        // Only when the day's distance is not transferred on its own, or the activity has no steps
        if (distance != null && distance > 0 && (!transferDistance || stepsMissing)) {
            // Convert kilometers or miles to meters
            double distUnit = a.getDistanceUnit().equals("Kilometer") ? 1000 : 1609.34;
            // Any unit other than "Kilometer" is treated as miles. For example, 5.0 km gives 5000
            // m, and 3.1 miles gives about 4988.95 m.
            double dist = distance * distUnit;

            DataSource distanceDataSource = new DataSource.Builder()
                    .setAppPackageName(context.getPackageName())
                    .setDataType(DataType.AGGREGATE_DISTANCE_DELTA)
                    .setStreamName(a.getActivityName()+" - distance")
                    .setType(DataSource.TYPE_RAW)
                    .build();
            DataSet.Builder distanceDataSetBuilder = DataSet.builder(distanceDataSource);
            DataPoint distancePoint = DataPoint.builder(distanceDataSource)
                    .setField(Field.FIELD_DISTANCE, (float) dist)
                    .setTimeInterval(startTimeInMillis,endTimeInMillis,TimeUnit.MILLISECONDS)
                    .build();
            try {
                distanceDataSetBuilder.add(distancePoint);
                builder.addDataSet(distanceDataSetBuilder.build());
            }
            catch(IllegalArgumentException iae) {
                Log.e(TAG,logInfo+"error while inserting distance. Value: "+distance,iae);
            }
        }

        Integer calories = a.getCalories();
        // Calories are added whenever they are positive; no preference controls them.
        if (calories != null && calories > 0) {
            DataSource calorieDataSource = new DataSource.Builder()
                    .setAppPackageName(context.getPackageName())
                    .setDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
                    .setStreamName(a.getActivityName()+" - calories")
                    .setType(DataSource.TYPE_RAW)
                    .build();
            DataSet.Builder caloriesDataSetBuilder = DataSet.builder(calorieDataSource);
            DataPoint caloriesPoint = DataPoint.builder(calorieDataSource)
                    .setField(Field.FIELD_CALORIES, calories.floatValue())
                    .setTimeInterval(startTimeInMillis,endTimeInMillis,TimeUnit.MILLISECONDS)
                    .build();
            try {
                caloriesDataSetBuilder.add(caloriesPoint);
                builder.addDataSet(caloriesDataSetBuilder.build());
            }
            catch(IllegalArgumentException iae) {
                Log.e(TAG,logInfo+"error while inserting calories. Value:"+calories,iae);
            }
        }

        Double averageHeartRate = a.getAverageHeartRate();
        // Only when the day's heart rate minutes are not transferred on their own
        if (averageHeartRate != null && averageHeartRate > 0 && !transferHeartRate) {
            DataSource heartRateDataSource = new DataSource.Builder()
                    .setAppPackageName(context.getPackageName())
                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setStreamName(a.getActivityName()+" - average heart rate")
                    .setType(DataSource.TYPE_RAW)
                    .build();
            DataSet.Builder heartRateDataSetBuilder = DataSet.builder(heartRateDataSource);
            // The average is written as one BPM value covering the whole activity interval.
            DataPoint averageHeartRatePoint = DataPoint.builder(heartRateDataSource)
                    .setField(Field.FIELD_BPM, averageHeartRate.floatValue())
                    .setTimeInterval(startTimeInMillis,endTimeInMillis,TimeUnit.MILLISECONDS)
                    .build();
            try {
                heartRateDataSetBuilder.add(averageHeartRatePoint);
                builder.addDataSet(heartRateDataSetBuilder.build());
            }
            catch(IllegalArgumentException iae) {
                Log.e(TAG,logInfo+"error while inserting heart rate. Value:"+averageHeartRate,iae);
            }
        }

        // The request always holds the session and its activity segment, plus up to four optional
        // data sets that passed their checks.
        return builder.build();
    }
}

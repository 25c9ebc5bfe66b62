/*
 * Writes one day of Fitbit distance into Google Fit history as raw distance-delta points and
 * reports the outcome through StuffHelper.doCallbackGFit. If the first day-level distance value is
 * zero, success is reported and nothing is written. With intraday data, each non-zero 1-minute
 * entry becomes one point. Without it, the day total is spread evenly over 15-minute slots between
 * the start_hour and end_hour resources, cut short when the stored last tracker sync falls earlier
 * on that same day. One background task builds the set and sends a DataUpdateRequest over the
 * window that updateFitnessData records.
 */
package meldetix.fittofit.functions.distance;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;

import com.fitbit.api.models.activity.intradayDistance.ActivityIntradayDistance;
import com.fitbit.api.models.activity.intradayDistance.IntradayDataset;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitDistance {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final ListenableWorker worker;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String logInfo;
    /**
     * Read once in the constructor; only the fallback branch of updateFitnessData uses it.
     */
    private final Date trackerLastSync;
    private long dataSetStartTime;
    private long dataSetEndTime;
    /**
     * Each Fitbit value is multiplied by 1000 before writing, the reverse of the division by 1000
     * in RequestGFitDistance.
     */
    private final float distanceUnitFactor;

    public UpdateGFitDistance(Date date, ActivityIntradayDistance result, Context context) {
        this(date, result, context, null);
    }

    public UpdateGFitDistance(Date date, ActivityIntradayDistance result, Context context, ListenableWorker worker) {

        this.context = context;
        this.worker = worker;

        logInfo = "Distance (date: " + date.getTime() + "): ";

        // Without a stored sync time, the requested date itself is used, which makes the fallback
        // treat that date as the sync day.
        long lastSync = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.prefs_lastTrackerSync), date.getTime());

        this.trackerLastSync = new Date(lastSync);
        this.distanceUnitFactor = 1000.0F;

        // A zero day total means there is nothing to write, so the callback reports success
        // without calling Google Fit. get(0) requires a non-empty list.
        if (result.getActivitiesDistance().get(0).getValue() == 0) {
            doCallback(date, true);
        } else {
            insertDistanceData(date, result);
        }
    }

    /**
     * Same flow as the calories update: build the set, then the request from the window fields,
     * then call back once, all on a single-use executor.
     */
    private void insertDistanceData(Date date, ActivityIntradayDistance result) {

        // run insert task async
        executor.execute(() -> {

            // Create a data set
            DataSet dataSet = updateFitnessData(date, result);

            // create data update request for the dataset
            DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                            .setDataSet(dataSet)
                            .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                            .build();

            Fitness.getHistoryClient(
                    context, AuthenticationHelper.getGoogleAccount(context))
                    .updateData(updateRequest)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.i(TAG, logInfo + "Data insert was successful!");
                        } else {
                            Log.e(TAG, logInfo + "There was a problem inserting the dataset.",
                                    task.getException());
                        }
                        // The callback fires once, whether the update succeeded or failed.
                        doCallback(date, task.isSuccessful());
                    });
        });
        // The task already submitted still runs; only later submissions are refused.
        executor.shutdown();
    }

    private void doCallback(Date date, boolean success) {
        StuffHelper.doCallbackGFit(context, worker, date, success);
    }

    /**
     * Builds the data set in one of two ways and, as a side effect, sets dataSetStartTime and
     * dataSetEndTime to the window the update request will cover.
     */
    private DataSet updateFitnessData(Date date, ActivityIntradayDistance distance) {
        Log.i(TAG, logInfo + "Creating a new data update request.");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        long startSession;
        long endSession;

        // Create a data source
        DataSource distanceDataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setStreamName("FitToFit - distance")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet.Builder dataSetBuilder = DataSet.builder(distanceDataSource);

        // Exact per-minute values are used when intraday data is present; otherwise the estimate
        // in the else branch is used.
        if (distance.getActivitiesDistanceIntraday() != null) {

            // Start time is midnight of the tracked day
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startSession = calendar.getTimeInMillis();
            // The step is 1 minute, so entry n covers minutes n to n+1 after midnight.
            calendar.add(Calendar.MINUTE, 1);
            // End time is the start of the next interval
            endSession = calendar.getTimeInMillis();

            // The window starts as the first minute only, so a day of all-zero entries still
            // updates 00:00–00:01.
            this.dataSetStartTime = startSession;
            this.dataSetEndTime = endSession;

            // The calendar moves one minute for every entry, zero or not, so entry positions stay
            // aligned with clock time.
            for (IntradayDataset dataPoint : distance.getActivitiesDistanceIntraday().getDataset()) {
                // Create a data point
                if (dataPoint.getValue() != 0) {
                    // Example: a value of 0.05 is written as 50.0 after the factor of 1000.
                    DataPoint newDataPoint = DataPoint.builder(distanceDataSource)
                            .setField(Field.FIELD_DISTANCE, (float) (distanceUnitFactor * dataPoint.getValue()))
                            .setTimeInterval(startSession, endSession, TimeUnit.MILLISECONDS)
                            .build();

                    // Add it to the dataset
                    try {
                        // A rejected point is logged and skipped, but the window end still extends
                        // past its minute.
                        dataSetBuilder.add(newDataPoint);
                    } catch (IllegalArgumentException argumentException) {
                        Log.e(TAG,
                                String.format("%s start: %s, value: %s",
                                        logInfo,
                                        startSession,
                                        dataPoint.getValue()),
                                argumentException);
                    }

                    // move end of the update period to the end of the last non-zero interval
                    this.dataSetEndTime = endSession;
                }

                // The next slot starts exactly where the previous one ended.
                startSession = calendar.getTimeInMillis();
                calendar.add(Calendar.MINUTE, 1);
                endSession = calendar.getTimeInMillis();
            }
        } else {
            // Hours come from string resources; a value that is not an integer makes parseInt
            // throw NumberFormatException.
            int START_HOUR = Integer.parseInt(context.getString(R.string.start_hour));
            int END_HOUR = Integer.parseInt(context.getString(R.string.end_hour));
            int TIME_INTERVAL = 15; // minutes


            int TOTAL_HOURS = END_HOUR - START_HOUR;

            Calendar date_calendar = Calendar.getInstance();
            Calendar tracker_calendar = Calendar.getInstance();

            date_calendar.setTime(date);
            tracker_calendar.setTime(trackerLastSync);

            // Check if the last tracker sync happened on this date
            boolean isToday = date_calendar.get(Calendar.YEAR) == tracker_calendar.get(Calendar.YEAR)
                    && date_calendar.get(Calendar.DAY_OF_YEAR) == tracker_calendar.get(Calendar.DAY_OF_YEAR);

            // If the last tracker sync is before END_HOUR, check where to start pushing distance data
            if (isToday && tracker_calendar.get(Calendar.HOUR_OF_DAY) < END_HOUR) {
                // If the last tracker sync is later than START_HOUR, adjust total hours
                if (tracker_calendar.get(Calendar.HOUR_OF_DAY) > START_HOUR) {
                    // Examples with start 8 and end 20: a sync at 14:xx gives 6 hours from 08:00;
                    // a sync at 8:xx or 5:xx gives 8 or 5 hours from midnight; a sync at 0:xx
                    // gives 1 hour; a sync at 21:xx or on another day keeps 12 hours from 08:00.
                    TOTAL_HOURS = tracker_calendar.get(Calendar.HOUR_OF_DAY) - START_HOUR;
                } else {
                    if (tracker_calendar.get(Calendar.HOUR_OF_DAY) == 0) {
                        TOTAL_HOURS = 1;
                    } else {
                        TOTAL_HOURS = tracker_calendar.get(Calendar.HOUR_OF_DAY);
                    }
                    START_HOUR = 0;
                }
            }

            // Four 15-minute slots per hour, so 12 hours give 48 slots.
            int TOTAL_INTERVALS = TOTAL_HOURS * (60 / TIME_INTERVAL);

            // The slots start on the full START_HOUR, whatever the time of date.
            date_calendar.set(Calendar.HOUR_OF_DAY, START_HOUR);
            date_calendar.set(Calendar.MINUTE, 0);
            date_calendar.set(Calendar.SECOND, 0);
            date_calendar.set(Calendar.MILLISECOND, 0);
            startSession = date_calendar.getTimeInMillis();
            date_calendar.add(Calendar.MINUTE, TIME_INTERVAL);
            endSession = date_calendar.getTimeInMillis();

            // The window starts with the first slot and grows to the end of the last one in the
            // loop.
            this.dataSetStartTime = startSession;
            this.dataSetEndTime = endSession;

            // Spread the day total evenly over the intervals, avoiding a division by zero
            double distanceAverage = distance.getActivitiesDistance().get(0).getValue();
            // With zero slots the total is left undivided, but the loop below then adds no points.
            if (TOTAL_INTERVALS != 0) {
                distanceAverage = distanceAverage / TOTAL_INTERVALS;
            }

            // Every slot gets the same averaged value.
            for (int i = 0; i < TOTAL_INTERVALS; i++) {
                // Create a data point
                DataPoint newDataPoint = DataPoint.builder(distanceDataSource)
                        .setField(Field.FIELD_DISTANCE, (float) (distanceUnitFactor * distanceAverage))
                        .setTimeInterval(startSession, endSession, TimeUnit.MILLISECONDS)
                        .build();

                // Add it to the dataset
                try {
                    dataSetBuilder.add(newDataPoint);
                } catch (IllegalArgumentException argumentException) {
                    Log.e(TAG,
                            String.format("%s start: %s, value: %s",
                                    logInfo,
                                    startSession,
                                    distanceAverage),
                            argumentException);
                }

                // move end of the update period to the end of the last interval
                this.dataSetEndTime = endSession;

                // Advances by TIME_INTERVAL so that slots stay back to back.
                startSession = date_calendar.getTimeInMillis();
                date_calendar.add(Calendar.MINUTE, TIME_INTERVAL);
                endSession = date_calendar.getTimeInMillis();
            }
        }

        // Without intraday data or slots, the returned set has no points.
        return dataSetBuilder.build();
    }
}

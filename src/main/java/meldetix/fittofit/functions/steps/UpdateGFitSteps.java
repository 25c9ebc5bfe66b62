/*
 * Writes one day of Fitbit step data into Google Fit as a step-count data set owned by this app.
 * The constructor reads the transfer mode and the last tracker sync time from shared preferences,
 * then either reports success at once for a zero-step day or hands off to a background write.
 * updateFitnessData builds the data set, either minute by minute from the intraday series or by
 * spreading the daily total evenly over fifteen-minute blocks, and records the covered span in
 * dataSetStartTime and dataSetEndTime. The update request then writes that span to Google Fit, and
 * doCallback reports the outcome together with the optional worker.
 */
package meldetix.fittofit.functions.steps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;

import com.fitbit.api.models.activity.intradaySteps.ActivityIntradaySteps;
import com.fitbit.api.models.activity.intradaySteps.IntradayDataset;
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

public class UpdateGFitSteps {

    private final Context context;
    private final ListenableWorker worker;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Date trackerLastSync;
    private final String logInfo;
    private final String transferMode;
    /**
     * Filled by updateFitnessData before the update request reads them, so the data set must be
     * built first; they mark the start of the first slot and the end of the last point added.
     */
    private long dataSetStartTime;
    private long dataSetEndTime;
    private static final String TAG = "FitToFit";

    @SuppressWarnings("WeakerAccess") public UpdateGFitSteps(Date date, ActivityIntradaySteps result, Context context) {
        this(date, result, context, null);
    }

    public UpdateGFitSteps(Date date, ActivityIntradaySteps result, Context context, ListenableWorker worker) {
        this.context = context;
        this.worker = worker;
        
        logInfo = "Steps " + "(date: " + date.getTime() + "): ";

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "0" skips minutes with zero steps, "1" keeps every minute, and any other value adds no
        // intraday points at all.
        transferMode = sharedPrefs.getString(context.getString(R.string.prefs_transfer_mode), "0");
        // Without a stored sync time, the requested date's own timestamp is used instead.
        long lastSync = sharedPrefs.getLong(context.getString(R.string.prefs_lastTrackerSync), date.getTime());
        trackerLastSync = new Date(lastSync);

        // The first entry of the summary series is read as the day's total; a zero total skips the
        // write and is reported as a success.
        int value = result.getActivitiesSteps().get(0).getValue();

        // Day with no data
        if (value == 0) {
            doCallback(date, true);

            // Default case
        } else {
            insertStepData(date, result);
        }
    }

    /**
     * The executor runs this single task and is then shut down; the completion listener reports
     * back through doCallback whether or not the write succeeded.
     */
    private void insertStepData(Date date, ActivityIntradaySteps result) {
        // Create a new thread
        executor.execute(() -> {

            DataSet dataSet = updateFitnessData(date, result);

            // The update interval runs from the day's first slot to the end of the last point
            // added, so existing data from this source in that span is replaced rather than
            // duplicated.
            DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(dataSet)
                    .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                    .build();

            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context)).updateData(updateRequest)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.i(TAG, logInfo + "Data insert was successful!");
                        } else {
                            Log.e(TAG, logInfo + "There was a problem inserting the dataset.", task.getException());
                        }

                        doCallback(date, task.isSuccessful());
                    });
        });
        executor.shutdown();
    }

    private void doCallback(Date date, boolean isSuccessful) {
        StuffHelper.doCallbackGFit(context, worker, date, isSuccessful);
    }

    private DataSet updateFitnessData(Date date, ActivityIntradaySteps result) {

        Log.i(TAG, logInfo + "Creating a new data update request.");

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        long startTime;
        long endTime;

        // Create a data source
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setStreamName("FitToFit - step count")
                .setType(DataSource.TYPE_RAW)
                .build();

        // Create a data set
        DataSet.Builder datasetBuilder = DataSet.builder(dataSource);

        // Without an intraday series, the daily total is spread over blocks instead.
        if (result.getActivitiesStepsIntraday() != null) {

            // Full synchronization

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startTime = cal.getTimeInMillis();
            cal.add(Calendar.MINUTE, 1);
            endTime = cal.getTimeInMillis();
            dataSetStartTime = startTime;
            dataSetEndTime = endTime;

            // Each entry fills the next one-minute slot from midnight by its position in the list,
            // not by its own time, so the series must start at 00:00 with no gaps.
            for (IntradayDataset intradayDataset : result.getActivitiesStepsIntraday().getDataset()) {

                if ((transferMode.equals("1")) || ((transferMode.equals("0")) && (intradayDataset.getValue() != 0))) {

                    // create a data point with the start and end time for the activity
                    DataPoint dataPoint = DataPoint.builder(dataSource)
                            .setField(Field.FIELD_STEPS, intradayDataset.getValue())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .build();

                    // add the data point to the dataset
                    try {
                        datasetBuilder.add(dataPoint);

                    } catch (IllegalArgumentException e) {
                        String message = String.format("%s start: %s, value: %s", logInfo, startTime, intradayDataset.getValue());
                        Log.e(TAG, message, e);
                    }
                    // The end moves only when a point is added, so trailing zero minutes skipped
                    // in mode 0 fall outside the update interval.
                    dataSetEndTime = endTime;
                }

                // The slot advances for every entry, including skipped ones, which keeps later
                // minutes at their correct clock time.
                startTime = cal.getTimeInMillis();
                cal.add(Calendar.MINUTE, 1);
                endTime = cal.getTimeInMillis();
            }
            return datasetBuilder.build();

        } else {

            // Summary info synchronization

            int timeBlock = 4;
            int timeRange = 15;

            int startHourAlfa = Integer.parseInt(context.getString(R.string.start_hour));
            int startHour = startHourAlfa;
            int endHourAlfa = Integer.parseInt(context.getString(R.string.end_hour));
            // By default the day is covered from the start hour to the end hour set in resources.
            int hourRange = endHourAlfa - startHourAlfa;

            Calendar calTracker = Calendar.getInstance();
            cal.setTime(date);
            calTracker.setTime(trackerLastSync);

            // Tracker was last synced on this day before the end hour
            if (cal.get(Calendar.YEAR) == calTracker.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == calTracker.get(Calendar.DAY_OF_YEAR) && (calTracker.get(Calendar.HOUR_OF_DAY) < endHourAlfa)) {
                if (calTracker.get(Calendar.HOUR_OF_DAY) > startHourAlfa) {
                    hourRange = calTracker.get(Calendar.HOUR_OF_DAY) - startHourAlfa;
                } else {
                    startHour = 0;
                    hourRange = calTracker.get(Calendar.HOUR_OF_DAY) > 0 ? calTracker.get(Calendar.HOUR_OF_DAY) : 1;
                }
            }

            // timeBlock blocks of timeRange minutes per hour, e.g. 48 blocks for 12 hours.
            int numOfBlocks = hourRange * timeBlock;
            int steps = result.getActivitiesSteps().get(0).getValue();
            // Example: 1000 steps over 48 blocks gives 20 per block; the last block adds the
            // remainder 1000 % 48 = 40, so it holds 60 and the blocks sum to 1000.
            int numOfSteps = numOfBlocks != 0 ? steps / numOfBlocks : steps;

            cal.set(Calendar.HOUR_OF_DAY, startHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startTime = cal.getTimeInMillis();
            cal.add(Calendar.MINUTE, timeRange);
            endTime = cal.getTimeInMillis();
            dataSetStartTime = startTime;
            dataSetEndTime = endTime;

            // Blocks are back to back, each timeRange minutes long, starting at startHour.
            for (int i = 0; i < numOfBlocks; i++) {

                DataPoint dataPoint = DataPoint.builder(dataSource)
                        .setField(Field.FIELD_STEPS, i == numOfBlocks - 1 ? numOfSteps + steps % numOfBlocks : numOfSteps)
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                        .build();

                // add the data point to the dataset
                try {
                    datasetBuilder.add(dataPoint);

                } catch (IllegalArgumentException e) {
                    String message = String.format("%s start: %s, value: %s", logInfo, startTime, numOfSteps);
                    Log.e(TAG, message, e);
                }
                // Unlike the intraday branch, every block moves the end, so the update interval
                // covers all blocks, e.g. 48 blocks from 08:00 end at 20:00.
                dataSetEndTime = endTime;
                startTime = cal.getTimeInMillis();
                cal.add(Calendar.MINUTE, timeRange);
                endTime = cal.getTimeInMillis();
            }
            return datasetBuilder.build();
        }
    }
}

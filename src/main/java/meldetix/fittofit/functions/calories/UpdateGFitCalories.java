/*
 * Writes one day of Fitbit 15-minute calorie values into Google Fit history as a raw
 * calories-expended data set, then reports success or failure through StuffHelper.doCallbackGFit,
 * passing the optional worker. If the first day-level calories value is zero, nothing is written
 * and success is reported at once. Otherwise a single background task builds the data set with
 * updateFitnessData, which also sets the update window fields, and only then builds the
 * DataUpdateRequest from those fields. The History API completion listener logs the outcome and
 * fires the callback.
 */
package meldetix.fittofit.functions.calories;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.activity.intradayCalories.ActivityIntradayCalories;
import com.fitbit.api.models.activity.intradayCalories.IntradayDataset;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitCalories {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final ListenableWorker worker;
    /**
     * Each instance runs exactly one task: insertCaloriesData submits it and then shuts the
     * executor down, so a second submit would be rejected.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String logInfo;

    /**
     * Written by updateFitnessData on the executor thread and read right after in the same task,
     * so the request interval always matches the points just built.
     */
    private long dataSetStartTime;
    private long dataSetEndTime;

    public UpdateGFitCalories(Date date, ActivityIntradayCalories result, Context context) {
        this(date, result, context, null);
    }

    public UpdateGFitCalories(Date date, ActivityIntradayCalories result, Context context, ListenableWorker worker) {

        this.context = context;
        this.worker = worker;

        // The date is logged as epoch milliseconds, so every message for one run carries the same
        // prefix.
        logInfo = "Calories (date: " + date.getTime() + "): ";

        // A zero total means there is nothing to write; success is reported without any Google Fit
        // call. get(0) requires a non-empty calories list.
        if (result.getActivitiesCalories().get(0).getValue() == 0) {
            doCallback(date, true);
        } else {
            insertCaloriesData(date, result);
        }
    }

    private void insertCaloriesData(Date date, ActivityIntradayCalories result) {

        // run insert task async
        executor.execute(() -> {

            // Create a data set
            DataSet dataSet = updateFitnessData(date, result);

            // create data update request for the dataset
            DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                            .setDataSet(dataSet)
                            .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                            .build();

            // Runs for the Google account supplied by AuthenticationHelper; the listener fires on
            // success and on failure alike.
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
                        // The callback fires once per insert, with the task's success flag.
                        doCallback(date, task.isSuccessful());
                    });
        });
        // shutdown lets the already submitted task run to the end; it only stops new submissions.
        executor.shutdown();
    }

    /**
     * Also used for the zero-total shortcut, where success is reported as true.
     */
    private void doCallback(Date date, boolean success) {
        StuffHelper.doCallbackGFit(context, worker, date, success);
    }

    /**
     * The intervals start at midnight of date, so entry n covers minutes 15n to 15n+15. For
     * example, entry 5 covers 01:15–01:30.
     */
    private DataSet updateFitnessData(Date date, ActivityIntradayCalories calories) {
        Log.i(TAG, logInfo + "Creating a new data update request.");

        // Calendar uses the device's default time zone, so midnight here is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        long startSession;
        long endSession;

        // Create a data source
        DataSource caloriesDataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setStreamName("FitToFit - calories")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet.Builder dataSetBuilder = DataSet.builder(caloriesDataSource);

        // Without intraday data the builder stays empty and the window fields are not touched by
        // this call.
        if (calories.getActivitiesCaloriesIntraday() != null) {

            // Start time is midnight of the tracked day
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startSession = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, 15);
            // End time is the start of the next interval
            endSession = calendar.getTimeInMillis();

            // The window starts as the first slot only, so if every entry is zero the update still
            // covers 00:00–00:15.
            this.dataSetStartTime = startSession;
            this.dataSetEndTime = endSession;

            // The calendar advances 15 minutes for every entry, zero or not, so positions stay
            // aligned. For example, values [0, 0, 4.5, 0] give one point at 00:30–00:45, and the
            // window ends at 00:45.
            for (IntradayDataset dataPoint : calories.getActivitiesCaloriesIntraday().getDataset()) {
                // Create a data point
                if (dataPoint.getValue() != 0) {
                    DataPoint newDataPoint = DataPoint.builder(caloriesDataSource)
                            .setField(Field.FIELD_CALORIES, dataPoint.getValue().floatValue())
                            .setTimeInterval(startSession, endSession, TimeUnit.MILLISECONDS)
                            .build();

                    // Add it to the dataset
                    try {
                        // A rejected point is logged and skipped, yet the window end below still
                        // moves past its slot.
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

                // The next slot starts where the previous one ended.
                startSession = calendar.getTimeInMillis();
                calendar.add(Calendar.MINUTE, 15);
                endSession = calendar.getTimeInMillis();
            }
        }

        return dataSetBuilder.build();
    }
}

/*
 * Writes a day's Fitbit body fat entries into Google Fit and reports the outcome through
 * StuffHelper.doCallbackGFit. The constructor reports success at once for an empty log; otherwise
 * insertFatData runs on a single-thread executor. There, updateFitnessData turns each entry into a
 * data point and records the earliest and latest timestamps in two fields. Those fields set the
 * interval of the update request, so updateFitnessData must run before the request is built. The
 * completion listener logs the result and passes it on, together with the optional worker.
 */
package meldetix.fittofit.functions.fat;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.body.fat.Fat;
import com.fitbit.api.models.body.fat.FatLog;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitFat {

    private static final String TAG = "FitToFit";
    private final Context context;
    /**
     * Null when created through the three-argument constructor; it is passed unchanged to the
     * callback.
     */
    private final ListenableWorker worker;
    private final String logInfo;
    /**
     * Written by updateFitnessData and read immediately afterwards to build the update interval;
     * it holds 0 until then.
     */
    private long dataSetStartTime;
    private long dataSetEndTime;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UpdateGFitFat(Date date, FatLog fatLog, Context context) {
        this(date, fatLog, context, null);
    }

    public UpdateGFitFat(Date date, FatLog fatLog, Context context, ListenableWorker worker){
        this.context = context;
        this.worker = worker;
        // Prefix for every log message, carrying the date as raw epoch milliseconds.
        this.logInfo = "Fat (date: " + date.getTime() + "): ";
        //if data is empty, set log as success
        if(fatLog.getFat().isEmpty()) doCallback(date, true);
        else insertFatData(date, fatLog);
    }

    /**
     * Updates the fat data in Google Fit.
     *
     * @param fatLog The fat data which will be inserted as a data set
     */
    private void insertFatData(Date date, FatLog fatLog) {
        executor.execute(() -> {
            // Must come before the builder below, because it fills dataSetStartTime and
            // dataSetEndTime, which setTimeInterval reads.
            DataSet fatDataSet = updateFitnessData(date, fatLog);
            DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                .setDataSet(fatDataSet)
                .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                .build();

            // The callback runs for both success and failure, with task.isSuccessful() as the
            // flag.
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
        // Shuts the executor after its single submission; the queued task still runs.
        executor.shutdown();
    }

    private void doCallback(Date date, boolean isSuccessful){
        StuffHelper.doCallbackGFit(context, worker, date, isSuccessful);
    }

    /**
     * Creates a {@link DataSet} of body fat percentage data points from the given fat log
     * and stores its time range.
     */
    private DataSet updateFitnessData(Date date, FatLog fatLog) {
        Log.i(TAG, logInfo + "Creating a new data update request.");

        // data source for the new dataset
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_BODY_FAT_PERCENTAGE)
                .setStreamName("FitToFit - fat")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet.Builder datasetBuilder = DataSet.builder(dataSource);

        //finds the start time and the end time of the dataset
        long startTime = 0;
        // 0 means "not yet set", so the first timestamp always becomes startTime, while endTime
        // only grows to the largest timestamp.
        long endTime = 0;
        for (Fat fat : fatLog.getFat()) {
            long timestamp = fat.getDateTime().getTime();

            DataPoint dataPoint = DataPoint.builder(dataSource)
                    .setField(Field.FIELD_PERCENTAGE, fat.getFat().floatValue())
                    .setTimestamp(timestamp, TimeUnit.MILLISECONDS)
                    .build();
            try {
                // A point the builder rejects is logged and skipped, but its timestamp still
                // widens the interval below.
                datasetBuilder.add(dataPoint);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, String.format("%s start: %s, value: %s", logInfo, timestamp, fat.getFat()), e);
            }

            // Timestamps 1000, 500, 1500 give start 500 and end 1500; a single entry makes start
            // and end equal.
            if (startTime == 0 || timestamp < startTime)
                startTime = timestamp;
            if (timestamp > endTime)
                endTime = timestamp;
        }
        dataSetStartTime = startTime;
        dataSetEndTime = endTime;

        return datasetBuilder.build();
    }
}

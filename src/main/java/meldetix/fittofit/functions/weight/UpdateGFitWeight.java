package meldetix.fittofit.functions.weight;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.body.weight.Weight;
import com.fitbit.api.models.body.weight.WeightLog;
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

/**
 * Writes a day's Fitbit weight entries to Google Fit as one raw data set of this app and reports
 * the outcome through StuffHelper.doCallbackGFit.
 */
public class UpdateGFitWeight {

    // class members
    private static final String TAG = "FitToFit";
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String logInfo;
    /**
     * Null when not running under WorkManager; it is passed to the callback as is.
     */
    private final ListenableWorker worker;
    /**
     * Set by updateFitnessData before the update request is built; together they bound the
     * interval the update covers.
     */
    private long dataSetStartTime;
    private long dataSetEndTime;


    public UpdateGFitWeight(Date date, WeightLog weightLog, Context context) {

        this(date, weightLog, context, null);
    }


    /**
     * An empty log reports success at once without contacting Google Fit, so the caller still gets
     * exactly one callback.
     */
    public UpdateGFitWeight(Date date, WeightLog weightLog, Context context, ListenableWorker worker) {

        // set context
        this.context = context;
        // set worker
        this.worker = worker;

        // log info string
        logInfo = "Weight (date: " + date.getTime() + "): ";

        // check if list is empty
        if(weightLog.getWeight().isEmpty())
        {
            // nothing to do -> do a callback
            doCallback(date, true);
        }

        else
        {
            // write the weight data to Google Fit
            insertWeightData(date, weightLog);
        }
    }


    /**
     * Create and perform a {@link DataUpdateRequest} to update weight data previously inserted by
     * this application for a time interval in a DataType.
     */
    private void insertWeightData(Date date, WeightLog weightLog) {

        // updateFitnessData runs first on this thread, so the interval fields are set before the
        // request reads them.
        executor.execute(() -> {

            // Create the data set
            DataSet dataSet = updateFitnessData(date, weightLog);

            // The interval spans the earliest to the latest entry timestamp; for a single entry,
            // start equals end.
            DataUpdateRequest request = new DataUpdateRequest.Builder()
                    .setDataSet(dataSet)
                    .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                    .build();

            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .updateData(request)
                    .addOnCompleteListener(task -> {
                        // The callback runs on both outcomes, so each instance reports exactly
                        // once.
                        if (task.isSuccessful()) {
                            Log.i(TAG, logInfo + "Data insert was successful!");
                        } else {
                            Log.e(TAG, logInfo + "There was a problem inserting the dataset.", task.getException());
                        }

                        // do the callback
                        doCallback(date, task.isSuccessful());
                    });
        });
        executor.shutdown();
    }


    private void doCallback(Date date, boolean success)
    {
        StuffHelper.doCallbackGFit(context, worker, date, success);
    }


    /**
     * Creates and returns a {@link DataSet} of weight data for insertion using the History API.
     */

    private DataSet updateFitnessData(Date date, WeightLog weightLog) {
        Log.i(TAG, logInfo + "Creating a new data update request.");

        // Create a data source
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_WEIGHT)
                .setStreamName("FitToFit - weight")
                .setType(DataSource.TYPE_RAW)
                .build();

        // define a data set
        DataSet.Builder builder = DataSet.builder(dataSource);

        // start and end time
        long currentDateTime;
        // 0 also means the start time is not set yet.
        long dataSetStartTime = 0;
        long dataSetEndTime = 0;

        // add each weight data point
        for(Weight weight : weightLog.getWeight()) {

            currentDateTime = weight.getDateTime().getTime();

            // create data point
            DataPoint weightDataPoint = DataPoint.builder(dataSource)
                        .setField(Field.FIELD_WEIGHT, weight.getWeight().floatValue())
                        .setTimestamp(currentDateTime, TimeUnit.MILLISECONDS)
                        .build();

            // add data point to data set
            try {
                // A point the builder rejects is logged and skipped, but its time still widens the
                // interval below.
                builder.add(weightDataPoint);
            }
            catch (IllegalArgumentException exception)
            {
                Log.e(TAG, String.format("%s start: %s, value: %s", logInfo, currentDateTime, weight.getWeight()), exception);
            }

            // define new start and end time
            if(dataSetStartTime==0 || currentDateTime < dataSetStartTime)
                dataSetStartTime = currentDateTime;
            // Example: entries at 20:00 and 08:00, in any order, give start 08:00 and end 20:00.
            if(currentDateTime > dataSetEndTime)
                dataSetEndTime = currentDateTime;
        }

        // Copied to the fields for the request built in insertWeightData.
        this.dataSetStartTime = dataSetStartTime;
        this.dataSetEndTime = dataSetEndTime;

        return builder.build();

    }
}

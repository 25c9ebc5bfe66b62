package meldetix.fittofit.functions.distance;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.FitHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Reads the day's total distance from Google Fit and shows it in tvGFit, or "-1" when the read
 * fails.
 */
public class RequestGFitDistance {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TextView tvGFit;

    public RequestGFitDistance(Date date, TextView tvGFit, Context context) {
        this.context = context;
        this.tvGFit = tvGFit;

        // retrieve the distance from the given date
        requestDistanceData(date);
    }

    private void requestDistanceData(Date date) {
        // run the read task async
        executor.execute(() -> {

            // Create a read request object
            DataReadRequest readRequest = queryFitnessData(date);

            // Invoke the History API to fetch the distance result. In the
            // success callback, parse the result. This distance resides on Google Fit
            Fitness.getHistoryClient(
                    context, AuthenticationHelper.getGoogleAccount(context))
                    .readData(readRequest)
                    .addOnSuccessListener(dataReadResponse -> {
                        // Task listeners without an executor run on the main thread, so setting
                        // the TextView here is allowed.
                        updateDistance(printData(dataReadResponse));
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "There was a problem reading the distance data.", e);
                        updateDistance(-1);
                    });
        });
        executor.shutdown();
    }

    private void updateDistance(float distance) {
        if (tvGFit == null) return;

        // -1 is the failure marker. Fit reports meters, and dividing by 1000 gives the Fitbit
        // day-total scale; for example, 5230 m shows as 5.23.
        if (distance == -1) {
            tvGFit.setText("-1");
        } else {
            tvGFit.setText(FitHelper.getDistanceResultString(context, distance / 1000));
        }
    }

    private DataReadRequest queryFitnessData(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Set the time of day to the earliest. (midnight of the day)
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();

        // request distance data of the whole day
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long endTime = cal.getTimeInMillis();

        // Create a read request object
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_DISTANCE_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Returns the first field of the first point in the first dataset.
     */
    private float printData(DataReadResponse dataReadResult) {
        // If the DataReadRequest object has to read data and involves additional aggregation steps,
        // the DataReadResponse will contain DataSets for each time window that matches the user's requested period and granularity.
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    return dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) { // when no additional aggregation is requested
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                return dumpDataSet(dataSet);
            }
        }

        // With no buckets and no datasets this returns 0, so a day without data shows zero
        // distance rather than the failure marker.
        return 0;
    }

    private float dumpDataSet(DataSet dataSet) {
        for (DataPoint dp : dataSet.getDataPoints()) {
            for (Field field : dp.getDataType().getFields()) {
                return dp.getValue(field).asFloat();
            }
        }

        return 0;
    }
}

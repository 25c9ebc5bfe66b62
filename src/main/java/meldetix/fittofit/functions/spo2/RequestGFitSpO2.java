/*
 * Reads the aggregated Google Fit oxygen-saturation average for one calendar day and writes it
 * into a TextView. The constructor starts the read at once on a single background thread.
 * queryFitnessData builds a one-day aggregate request, printData and dumpDataSet pull the first
 * average from the response, and updateSpO2 turns it into text, with -1 meaning a failed read and
 * 0 meaning no data.
 */
package meldetix.fittofit.functions.spo2;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import meldetix.fittofit.util.AuthenticationHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RequestGFitSpO2 {
    /**
     * One executor per instance: it runs a single task and is shut down right after that task is
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String TAG = "FitToFit";
    private final Context context;
    private final TextView tvGFit;

    public RequestGFitSpO2(Date date, TextView tvResult, Context mainContext) {
        context = mainContext;
        tvGFit = tvResult;
        // The request starts inside the constructor, so creating the object is enough to fill the
        // view later.
        requestSpO2Data(date);
    }

    private void requestSpO2Data(Date date) {
        // Only building and submitting the request happen on the executor thread; the Task
        // listeners are added without an executor, so Play services runs them on the main thread,
        // where setting the TextView is allowed.
        executor.execute(() -> {
            // Create a read request object for a given date
            DataReadRequest readRequest = queryFitnessData(date);

            // Invoke the History API to fetch the data with the query.
            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .readData(readRequest)
                    // Retrieved SpO2 data.
                    .addOnSuccessListener(response -> updateSpO2(printData(response)))
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "There was a problem reading the SpO2 data.", e);
                        updateSpO2(-1F); // -1 means an error occurred, so 'SpO2 -1'-Widget will be shown
                    });
        });
        // shutdown lets the already queued task finish and only refuses new ones.
        executor.shutdown();
    }

    private void updateSpO2(float result) {
        // The view may be null; the read still runs but its result is dropped.
        if (tvGFit != null) {
            if (result == -1) {
                // request failed
                tvGFit.setText("-1");
            } else if (result == 0) {
                // A day without SpO2 data arrives as 0 from printData and is shown as a dash.
                tvGFit.setText("-");
            } else {
                tvGFit.setText(String.format("%s %%", result));
            }
        }
    }

    private DataReadRequest queryFitnessData(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The time fields are cleared so the range starts at local midnight of the given date.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();
        // Adding a calendar day instead of 24 hours keeps the end at the next local midnight even
        // on daylight-saving days of 23 or 25 hours.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long endTime = cal.getTimeInMillis();

        // Read the aggregated SpO2 data of the given day
        return new DataReadRequest.Builder()
                .aggregate(HealthDataTypes.TYPE_OXYGEN_SATURATION)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    private float printData(DataReadResponse dataReadResult) {
        // If the DataReadRequest object specified aggregated data, dataReadResult will be returned
        // as buckets containing DataSets, instead of just DataSets.
        if (dataReadResult.getBuckets().size() > 0) {
            // Only the first data set found is read: the inner loop returns on its first pass, and
            // a bucket without data sets moves on to the next bucket.
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    return dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                return dumpDataSet(dataSet);
            }
        }
        // No buckets and no data sets give 0, the no-data value.
        return 0F;
    }

    private float dumpDataSet(DataSet dataSet) {
        for (DataPoint dp : dataSet.getDataPoints()) {
            for (Field field : dp.getDataType().getFields()) {
                if (field.getName().equals("oxygen_saturation_average")) {
                    float value = dp.getValue(field).asFloat();
                    // Rounds to one decimal: 95.46 becomes 954.6, rounds to 955, and divided by 10
                    // gives 95.5.
                    return Math.round(value * 10) / 10F;
                }
            }
        }
        // A data set without points or without the average field also yields 0.
        return 0F;
    }
}

/*
 * Reads the total step count for one calendar day from Google Fit and shows it in a TextView, or
 * -1 if the read fails. The constructor queues the read on a one-shot background thread,
 * queryFitnessData builds a one-day aggregated request, and printData with dumpDataSet pulls a
 * single integer out of the response for updateSteps.
 */
package meldetix.fittofit.functions.steps;

import android.annotation.SuppressLint;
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

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressLint("SetTextI18n")
public class RequestGFitSteps {

    private final Context context;
    private final TextView tvGFit;
    /**
     * Runs a single read; it is shut down right after the task is queued, which still lets that
     * task finish but accepts no further tasks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String TAG = "FitToFit";

    public RequestGFitSteps(Date date, TextView tvGFit, Context context) {
        this.context = context;
        this.tvGFit = tvGFit;
        requestStepData(date);
    }

    private void requestStepData(Date date) {

        // The listeners are added without an executor, so Play services calls them on the main
        // thread, where updating the TextView is allowed.
        executor.execute(() -> {

            DataReadRequest readRequest = queryFitnessData(date);

            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .readData(readRequest)
                    .addOnSuccessListener(response -> updateSteps(printData(response)))
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "There was a problem reading the step data.", e);
                        updateSteps(-1);
                    });
        });
        executor.shutdown();
    }

    private void updateSteps(int steps) {

        if (tvGFit != null) {

            // -1 is the value the failure listener passes.
            if (steps == -1) {
                tvGFit.setText("-1");

            } else {
                tvGFit.setText(String.format("%s", steps));
            }
        }
    }

    private DataReadRequest queryFitnessData(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The range runs from midnight of the given day in the device time zone to the next
        // midnight, normally 24 hours, or 23 or 25 across a daylight-saving change.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long endTime = cal.getTimeInMillis();

        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    private int printData(DataReadResponse dataReadResult) {

        // Bucketed data is checked first, and the value comes from the first data set found,
        // whether inside a bucket or among the unbucketed sets; 0 is returned when there are none.
        if (dataReadResult.getBuckets().size() > 0) {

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

        return 0;
    }

    private int dumpDataSet(DataSet dataSet) {

        // value of the first field of the first data point that has one
        for (DataPoint dp : dataSet.getDataPoints()) {

            for (Field field : dp.getDataType().getFields()) {
                return dp.getValue(field).asInt();
            }
        }

        // A data set without points yields 0.
        return 0;
    }
}

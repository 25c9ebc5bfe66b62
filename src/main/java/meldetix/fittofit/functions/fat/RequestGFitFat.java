/*
 * Reads the aggregated body fat percentage for one calendar day from Google Fit and shows it in a
 * TextView. The constructor submits the read to a single-thread executor and then shuts that
 * executor down, so each instance makes one request. queryFitnessData spans local midnight to the
 * next midnight, and printData and dumpDataSet pull the first value out of the response. updateFat
 * maps that value to text: "-1" on failure, "-" for zero or no data, otherwise the value with a
 * percent sign.
 */
package meldetix.fittofit.functions.fat;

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

public class RequestGFitFat {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final TextView tvGFit;
    /**
     * One executor per instance; it is shut down right after its single task is submitted and
     * accepts no further work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RequestGFitFat(Date date, TextView tvGFit, Context context){
        this.context = context;
        this.tvGFit = tvGFit;
        requestFatData(date);
    }

    private void requestFatData(Date date) {
        // The task only builds and sends the request; the listeners run later, when the returned
        // Task completes.
        executor.execute(() -> {
            final DataReadRequest readRequest = queryFitnessData(date);

            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                .readData(readRequest)
                .addOnSuccessListener(response -> updateFat(printData(response)))
                .addOnFailureListener(e -> {
                    Log.e(TAG, "There was a problem reading the body fat data.", e);
                    updateFat(-1);
                });
        });
        // shutdown lets the already queued task run but rejects any later submission.
        executor.shutdown();
    }

    private void updateFat(float value) {
        if(tvGFit == null) return;
        // -1 is the marker the failure listener passes, and 0 is what printData returns when no
        // point exists, so a genuine reading of exactly 0 also shows "-".
        if(value == -1){
            tvGFit.setText("-1");
        } else if(value == 0){
            tvGFit.setText("-");
        } else tvGFit.setText(String.format("%s %%", value));
    }

    private DataReadRequest queryFitnessData(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Clearing hour through millisecond moves the start to local midnight, so 14:30 on a day
        // becomes 00:00 of that same day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();

        // The end is the next local midnight, so together with one-day buckets the request covers
        // one calendar day.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long endTime = cal.getTimeInMillis();

        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_BODY_FAT_PERCENTAGE)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    private float printData(DataReadResponse dataReadResult) {
        // Aggregated results come back in buckets; the flat data set list is only consulted when
        // there are no buckets.
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    // Returns from the first data set of the first bucket; later buckets and data
                    // sets are never read.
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

    private float dumpDataSet(DataSet dataSet) {
        for (DataPoint dp : dataSet.getDataPoints()) {
            final List<Field> fields = dp.getDataType().getFields();
            for(Field field : fields) {
                // Returns the first field of the first data point as a float; an empty data set
                // falls through to 0.
                return dp.getValue(field).asFloat();
            }
        }
        return 0;
    }
}

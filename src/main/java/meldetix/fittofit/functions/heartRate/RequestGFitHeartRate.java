/*
 * Reads one day's average heart rate from Google Fit history and shows it in a text view. The
 * constructor starts the work at once: a background task builds an aggregate request over the day,
 * from local midnight to the next midnight, with one-day buckets. The response is reduced to the
 * rounded "average" value, and the listeners write it to the view, or -1 on failure.
 */
package meldetix.fittofit.functions.heartRate;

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

@SuppressWarnings("UnnecessaryLocalVariable")
public class RequestGFitHeartRate {

    private static final String TAG = "FitToFit";
    private final TextView tvGFit;
    private final Context context;
    /**
     * Takes a single task; requestHeartRateData shuts it down right after submitting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RequestGFitHeartRate(Date date, TextView tvGFit, Context context) {
        this.context = context;
        this.tvGFit = tvGFit;
        requestHeartRateData(date);
    }

    private void requestHeartRateData(Date date) {
        // Task listeners added without an executor run on the main thread, which is where the view
        // is updated.
        executor.execute(() -> {
            DataReadRequest readRequest = queryFitnessData(date);
            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .readData(readRequest)
                    .addOnSuccessListener(
                            dataReadResponse -> {
                                int avgHeartRate = printData(dataReadResponse);
                                updateHeartRate(avgHeartRate);
                            })
                    .addOnFailureListener(
                            e -> {
                                Log.e(TAG, "There was a problem reading the heart rate data.", e);
                                updateHeartRate(-1);
                            });
        });
        executor.shutdown();
    }

    private void updateHeartRate(int heartRate) {
        // With no view nothing is shown. -1 means the read failed, 0 means no data, and any other
        // value is shown as bpm.
        if (tvGFit != null) {
            if (heartRate == -1)
                tvGFit.setText("-1");
            else if (heartRate == 0)
                tvGFit.setText("-");
            else
                tvGFit.setText(String.format("%s bpm", heartRate));
        }
    }

    private DataReadRequest queryFitnessData(Date heartRateDate) {
        // Range covers the given day, starting at midnight
        Calendar cal = Calendar.getInstance();
        cal.setTime(heartRateDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();

        // The end is the next local midnight, so the range is one calendar day, the same width as
        // the bucket.
        cal.add(Calendar.DATE, 1);
        long endTime = cal.getTimeInMillis();



        // Aggregating heart rate yields summary points with average, max and min fields;
        // dumpDataSet picks the average.
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_HEART_RATE_BPM)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Returns the value from the first data set found across the buckets. Only when there are no
     * buckets at all does it look at the top-level data sets. It returns 0 when neither holds a
     * data set.
     */
    private int printData(DataReadResponse dataReadResult) {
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

    /**
     * Rounds the first "average" value found, e.g. 71.5 becomes 72. It returns 0 when no point has
     * that field, which the view shows as "-".
     */
    private int dumpDataSet(DataSet dataSet) {
        for (DataPoint dp : dataSet.getDataPoints()) {
            for(Field field : dp.getDataType().getFields()) {
                if (field.getName().equals("average")) {
                    return Math.round(dp.getValue(field).asFloat());
                }
            }
        }
        return 0;
    }
}

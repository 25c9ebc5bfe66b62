package meldetix.fittofit.functions.weight;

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
 * Reads the aggregated Google Fit weight of one day and writes it to a TextView. The read starts
 * as soon as the object is constructed.
 */
public class RequestGFitWeight {

    private static final String TAG = "FitToFit";
    private final Context context;
    /**
     * This thread only builds and submits the request; the result arrives through the Task
     * listeners.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TextView tvGFit;



    public RequestGFitWeight(Date date, TextView tvGFit,  Context context) {

        this.context = context;
        this.tvGFit = tvGFit;

        // get the weight
        requestWeightData(date);
    }


    /**
     * -1 means the read failed and 0 means no data for the day, shown as "-". Any other value is
     * formatted, so a stored weight of exactly 0 would also show "-". A null view makes this do
     * nothing.
     */
    private void updateWeight(float gFitWeightValue)
    {
        if(tvGFit!= null)
        {
            if(gFitWeightValue!=-1.0f)
            {
                if(gFitWeightValue==0.0f)
                    tvGFit.setText("-");
                else
                {
                    tvGFit.setText(FitHelper.getWeightResultString(context, gFitWeightValue));
                }
            }
            else
            {
                tvGFit.setText("-1");
            }

        }
    }

    /**
     * Reads the weight data of the given day from the Google Fit History API on a background
     * thread and shows the result in the result view (-1 on failure).
     */
    private void requestWeightData(Date date) {

        // Setting a background thread to read the Google Fit data.
        executor.execute(() -> {
            // Setting the time interval and specifying the data type.
            DataReadRequest readRequest = queryFitnessData(date);

            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.
            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .readData(readRequest)
                    .addOnSuccessListener(dataReadResponse -> {
                        // Output the data
                        float gFitWeightValue = printData(dataReadResponse);
                        updateWeight(gFitWeightValue);
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "There was a problem reading the weight data.", e);
                        updateWeight(-1.0f);
                    });
        });
        executor.shutdown();
    }

    /**
     * Creates and returns a {@link DataReadRequest}.
     * <p>
     * Build a {@link DataReadRequest} that aggregates {@link DataType#TYPE_WEIGHT}
     * data of the given day, bucketed by 24 hours.
     **/
    private DataReadRequest queryFitnessData(Date date)
    {
        // Setting the start date to the beginning of the given day

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Start of the day in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis();

        // Setting end date
        calendar.add(Calendar.DATE, 1);

        // One calendar day later, e.g. from 00:00 on the 5th to 00:00 on the 6th. With one-day
        // buckets this gives a single bucket. Calendar.DATE keeps a daylight-saving day as one day
        // rather than exactly 24 hours.
        long endTime = calendar.getTimeInMillis();

        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_WEIGHT)
                // Analogous to a "Group By" in SQL, defines how data should be aggregated.
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Returns the first weight value of the query result, or 0 if there is none.
     */
    private float printData(DataReadResponse dataReadResult) {
        // If the DataReadRequest object specified aggregated data, dataReadResult will be returned
        // as buckets containing DataSets, instead of just DataSets.
        float gFitWeightValue = 0.0f;
        // Aggregated requests return buckets, and the plain data-set branch is a fallback. In both
        // branches only the first data set is read.
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    // Returns on the first data set even when it is empty, which yields 0.
                    return dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                gFitWeightValue =  dumpDataSet(dataSet);
                break;
            }
        }
        return gFitWeightValue;
    }

    private float dumpDataSet(DataSet dataSet) {

        // value of the first field of the first data point that has fields
        for (DataPoint dp : dataSet.getDataPoints()) {
            for (Field field : dp.getDataType().getFields()) {
                // Returns the first field of the first data point; later points and fields are
                // ignored.
                return dp.getValue(field).asFloat();
            }
        }
        return 0.0f;
    }
}

/*
 * Reads daily step totals for the last seven days from Google Fit and shows them in a list of
 * TextViews, one per day. The constructor queues the read on a single background thread; the
 * response passes through printData and dumpDataSet into a list of (start time, steps) entries in
 * bucket order, which updateSteps writes out by index. On failure, seven entries of -1 are shown
 * instead. Values carry the "steps" label unless any view wraps, in which case all are rewritten
 * as bare numbers.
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

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RequestLast7GFit {

    private final Context context;
    private final ArrayList<TextView> arrTvGFit;
    /**
     * Serves one read and is shut down as soon as that read is queued; the queued task still runs.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String TAG = "FitToFit";

    public RequestLast7GFit(ArrayList<TextView> arrTvGFit, Context context) {

        this.context = context;
        this.arrTvGFit = arrTvGFit;
        requestStepData();
    }

    private void requestStepData() {

        // The success and failure listeners are registered without an executor, so their TextView
        // updates run on the main thread.
        executor.execute(() -> {

            DataReadRequest readRequest = queryFitnessData();
            
            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .readData(readRequest)
                    .addOnSuccessListener(response -> updateSteps(printData(response)))
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "There was a problem reading the step data.", e);
                        // Seven entries match the seven one-day buckets requested; updateSteps
                        // reads only their values, so the dates have no effect.
                        ArrayList<AbstractMap.SimpleEntry<Date, Integer>> arrList = new ArrayList<>();
                        for (int i = 0; i < 7; i++) {
                            arrList.add(new AbstractMap.SimpleEntry<>(new Date(), -1));
                        }
                        updateSteps(arrList);
                    });
        });
        executor.shutdown();
    }

    @SuppressLint("SetTextI18n")
    private void updateSteps(ArrayList<AbstractMap.SimpleEntry<Date, Integer>> arrList) {

        int count = 0;
        boolean startFromTop = false;

        for (TextView tvGFit : arrTvGFit) {
            // A view with no matching entry keeps its old text; count still advances so each entry
            // stays paired with the view of the same index.
            if (arrList.size() >= count + 1) {
                tvGFit.setText(String.format("%s %s", arrList.get(count).getValue(), context.getString(R.string.steps)));
                if (tvGFit.getLineCount() > 1) {
                    startFromTop = true;
                    break;
                }
            }
            count++;
        }

        // The second pass writes bare numbers into every view that has an entry, including those
        // already labelled in the first pass.
        if (startFromTop) {
            count = 0;
            for (TextView tvGFit : arrTvGFit) {
                if (arrList.size() >= count + 1) {
                    tvGFit.setText(String.format("%s", arrList.get(count).getValue()));
                }
                count++;
            }
        }
    }

    private DataReadRequest queryFitnessData() {

        long startTime;
        long endTime;

        // Last 7 days including today.

        Date referenceDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(referenceDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Ending at tomorrow's midnight and stepping back seven days gives seven whole days ending
        // with today, e.g. for day 10 the range runs from day 4 00:00 to day 11 00:00, which
        // bucketByTime splits into seven one-day buckets.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        endTime = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, -7);
        startTime = cal.getTimeInMillis();

        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    private ArrayList<AbstractMap.SimpleEntry<Date, Integer>> printData(DataReadResponse dataReadResult) {

        ArrayList<AbstractMap.SimpleEntry<Date, Integer>> arrList = new ArrayList<>();

        // Entries are appended across all buckets and data sets in turn, so with one data set per
        // bucket the list index is the day's position in the range.
        if (dataReadResult.getBuckets().size() > 0) {

            for (Bucket bucket : dataReadResult.getBuckets()) {

                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    arrList = dumpDataSet(dataSet, arrList);
                }
            }

        } else if (dataReadResult.getDataSets().size() > 0) {

            for (DataSet dataSet : dataReadResult.getDataSets()) {
                arrList = dumpDataSet(dataSet, arrList);
            }
        }

        return arrList;
    }

    private ArrayList<AbstractMap.SimpleEntry<Date, Integer>> dumpDataSet(DataSet dataSet, ArrayList<AbstractMap.SimpleEntry<Date, Integer>> arrList) {

        boolean hasValue = false;

        for (DataPoint dp : dataSet.getDataPoints()) {

            // Each field of a point adds an entry stamped with the point's start time; the
            // aggregated step type carries a single steps field, so this gives one entry per
            // point.
            for (Field field : dp.getDataType().getFields()) {

                Date date = new Date(dp.getStartTime(TimeUnit.MILLISECONDS));
                int value = dp.getValue(field).asInt();
                AbstractMap.SimpleEntry<Date, Integer> entry = new AbstractMap.SimpleEntry<>(date, value);
                arrList.add(entry);
            }

            hasValue = true;
        }

        // a day without data points counts as zero steps
        if (!hasValue) {
            // This entry is stamped with the current time, not with the bucket's day.
            AbstractMap.SimpleEntry<Date, Integer> entry = new AbstractMap.SimpleEntry<>(new Date(), 0);
            arrList.add(entry);
        }

        return arrList;
    }

}

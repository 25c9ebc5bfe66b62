/*
 * Reads one day's aggregated nutrition data from Google Fit and writes a seven-line summary into a
 * TextView. The layout matches the Fitbit food view, except that the first line is "-" instead of
 * an entry count. The constructor submits a single read to a single-thread executor and shuts it
 * down. queryFitnessData covers local midnight to the next midnight, and printData and dumpDataSet
 * return the first Value found or null. updateFood turns that into text: "-1" for a failed read, a
 * "0" line plus six dashes for no data, otherwise the nutrient totals.
 */
package meldetix.fittofit.functions.food;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RequestGFitFood {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final TextView tvGFit;
    /**
     * Used for one task only; it is shut down immediately after submission.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RequestGFitFood(Date date, TextView tvGFit, Context context){
        this.context = context;
        this.tvGFit = tvGFit;
        requestFoodData(date);
    }

    private void requestFoodData(Date date) {
        // The task builds and sends the request; the success and failure listeners run later, when
        // the read completes.
        executor.execute(() -> {
            final DataReadRequest readRequest = queryFitnessData(date);

            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                .readData(readRequest)
                .addOnSuccessListener(response -> updateFood(printData(response), true))
                .addOnFailureListener(e -> {
                    Log.e(TAG, "There was a problem reading the food data.", e);
                    updateFood(null, false);
                });
        });
        executor.shutdown();
    }

    /**
     * isSuccess separates a failed read ("-1") from a successful read with no data (value null),
     * because both carry a null value.
     */
    private void updateFood(Value value, boolean isSuccess) {
        if(tvGFit == null) return;
        if(!isSuccess){
            tvGFit.setText("-1");
        } else if(value == null){
            tvGFit.setText("0\n-\n-\n-\n-\n-\n-");
        } else {
            try {
                // getKeyValue reads one nutrient from the map-valued field; a missing nutrient
                // gives null and is shown as 0.
                Float fkcal = value.getKeyValue(Field.NUTRIENT_CALORIES);
                // Calories are rounded to the nearest whole number, so 1849.6 becomes 1850.
                int kcal = fkcal != null ? Math.round(fkcal) : 0;
                Float fcarb = value.getKeyValue(Field.NUTRIENT_TOTAL_CARBS);
                double carb = fcarb != null ? StuffHelper.formatDouble(fcarb, 1) : 0;
                Float ffib = value.getKeyValue(Field.NUTRIENT_DIETARY_FIBER);
                double fib = ffib != null ? StuffHelper.formatDouble(ffib, 1) : 0;
                Float ffat = value.getKeyValue(Field.NUTRIENT_TOTAL_FAT);
                double fat = ffat != null ? StuffHelper.formatDouble(ffat, 1) : 0;
                Float fsod = value.getKeyValue(Field.NUTRIENT_SODIUM);
                double sod = fsod != null ? StuffHelper.formatDouble(fsod, 1) : 0;
                Float fpro = value.getKeyValue(Field.NUTRIENT_PROTEIN);
                double pro = fpro != null ? StuffHelper.formatDouble(fpro, 1) : 0;
                // Arguments go kcal, carbs, fat, fiber, protein, sodium, matching the line order
                // of the Fitbit food view.
                tvGFit.setText(String.format("-\n%s kcal\n%s g\n%s g\n%s g\n%s g\n%s g", kcal, carb, fat, fib, pro, sod));
            } catch (NullPointerException e){
                tvGFit.setText("-1");
                Log.e(TAG, "error while getting food data", e);
            }
        }
    }

    private DataReadRequest queryFitnessData(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Truncates to local midnight, so any time on the given day maps to the same start.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();

        // Adding one day gives the next local midnight, so the range spans one calendar day, read
        // as a single one-day bucket.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long endTime = cal.getTimeInMillis();

        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_NUTRITION)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    private Value printData(DataReadResponse dataReadResult) {
        // Buckets are checked first because the read is aggregated; the flat data set list is used
        // only when there are no buckets.
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    // Returns from the first data set of the first bucket; anything later is never
                    // examined.
                    return dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                return dumpDataSet(dataSet);
            }
        }
        return null;
    }

    private Value dumpDataSet(DataSet dataSet) {
        for (DataPoint dp : dataSet.getDataPoints()) {
            final List<Field> fields = dp.getDataType().getFields();
            for(Field field : fields) {
                // Returns the first field's Value of the first data point, which updateFood reads
                // as a nutrient map; an empty data set falls through to null.
                return dp.getValue(field);
            }
        }
        return null;
    }
}

/*
 * Writes one day's Fitbit intraday heart rate samples into Google Fit as one-minute BPM intervals
 * and reports the outcome through StuffHelper.doCallbackGFit. A missing or empty intraday section
 * reports success without any request. Otherwise a background task runs updateFitnessData, which
 * builds the points and stores the earliest start and latest end in fields. The update request
 * covers exactly that span. If no sample became a point, the bounds stay null, noInsert is set,
 * and a runnable posted to the main thread reports success instead.
 */
package meldetix.fittofit.functions.heartRate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.heartRate.HeartRateIntraday;
import com.fitbit.api.models.heartRate.IntradayDataset;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitHeartRate {
    private static final String TAG = "FitToFit";
    private final Context context;
    private final ListenableWorker worker;
    private final String logInfo;
    /**
     * Takes a single task; insertHeartRateData shuts it down right after submitting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the callback for the case with nothing to insert runs on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only in the executor task, when no sample produced valid bounds; the posted runnable
     * reads it to decide whether to call back.
     */
    boolean noInsert = false;
    /**
     * Stay null until at least one sample has been turned into a point.
     */
    private Long dataSetStartTime, dataSetEndTime;

    public UpdateGFitHeartRate(Date date, HeartRateIntraday heartRateIntraday, Context context, ListenableWorker worker) {
        this.context = context;
        this.worker = worker;
        this.logInfo = "Heart Rate (date: " + date.getTime() + "): ";
        // A missing intraday section or an empty sample list sends nothing and calls back with
        // success.
        if (heartRateIntraday.getActivitiesHeartIntraday() == null || heartRateIntraday.getActivitiesHeartIntraday().getDataset().isEmpty()) {
            doCallback(date, true);
            return;
        }
        insertHeartRateData(date, heartRateIntraday);
    }

    public UpdateGFitHeartRate(Date date, HeartRateIntraday heartRateIntraday, Context context) {
        this(date, heartRateIntraday, context, null);
    }

    private void insertHeartRateData(Date date, HeartRateIntraday heartRateIntraday) {

        executor.execute(() -> {

            DataSet dataSet = updateFitnessData(date, heartRateIntraday);
            // Null bounds mean every sample was zero or could not be converted, so no request is
            // sent.
            if (dataSetStartTime != null && dataSetEndTime != null) {
                DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                        .build();
                Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                        .updateData(updateRequest)
                        .addOnCompleteListener(
                                task -> {
                                    if (task.isSuccessful()) {
                                        Log.i(TAG, logInfo + "Data insert was successful!");
                                    } else {
                                        Log.e(TAG, logInfo + "There was a problem inserting the dataset.",
                                                task.getException());
                                    }
                                    doCallback(date, task.isSuccessful());
                                });
            } else
                noInsert = true;

            // Posted in both branches, but it acts only when noInsert is set. When a request was
            // sent, only the completion listener calls back, so each day gets one callback.
            handler.post(() -> {
                if (noInsert) {
                    doCallback(date, true);
                }
            });
        });
        executor.shutdown();
    }

    private void doCallback(Date dateToInsert, boolean success) {
        StuffHelper.doCallbackGFit(context, worker, dateToInsert, success);
    }

    private DataSet updateFitnessData(Date date, HeartRateIntraday heartRateIntraday) {
        Log.i(TAG, logInfo + "Creating a new data update request.");

        // Starts at the given date; each sample's hour, minute and second are then copied onto it.
        Calendar cal_day = Calendar.getInstance();
        cal_day.setTime(date);
        Calendar cal_time = Calendar.getInstance();

        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setStreamName(TAG + " - heart rate")
                .setType(DataSource.TYPE_RAW)
                .build();
        DataSet.Builder dataSetBuilder = DataSet.builder(dataSource);

        Long startTime = null;
        Long endTime = null;
        List<IntradayDataset> dataset = heartRateIntraday.getActivitiesHeartIntraday().getDataset();
        // The pattern comes from a string resource; only the hour, minute and second of each
        // parsed value are used.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI_only_time), Locale.US);

        for (IntradayDataset data : dataset) {
            // Zero readings are skipped and produce no point.
            if (data.getValue() == 0)
                continue;
            try {
                cal_time.setTime(sdf.parse(data.getTime()));
                cal_day.set(Calendar.HOUR_OF_DAY, cal_time.get(Calendar.HOUR_OF_DAY));
                cal_day.set(Calendar.MINUTE, cal_time.get(Calendar.MINUTE));
                cal_day.set(Calendar.SECOND, cal_time.get(Calendar.SECOND));
                long timestampStartGFit = cal_day.getTimeInMillis();
                // Each point covers one minute from its sample time, e.g. a sample at 07:15:00
                // spans 07:15:00 to 07:16:00.
                cal_day.add(Calendar.MINUTE, 1);
                long timestampEndGFit = cal_day.getTimeInMillis();

                DataPoint dataPoint = DataPoint.builder(dataSource)
                        .setField(Field.FIELD_BPM, data.getValue().floatValue())
                        .setTimeInterval(timestampStartGFit, timestampEndGFit, TimeUnit.MILLISECONDS)
                        .build();
                // A parse failure or a point the builder rejects is logged and skipped, so one bad
                // sample does not stop the rest.
                dataSetBuilder.add(dataPoint);

                // The bounds grow to the earliest start and the latest end of all accepted points.
                if (startTime == null || timestampStartGFit < startTime)
                    startTime = timestampStartGFit;

                if (endTime == null || timestampEndGFit > endTime)
                    endTime = timestampEndGFit;
            } catch (ParseException | IllegalArgumentException e) {
                Log.e(TAG, String.format("%s start: %s, value: %s", logInfo, data.getTime(), data.getValue()), e);
            }
        }

        // Publishes the bounds for insertHeartRateData; both stay null when no point was accepted.
        this.dataSetStartTime = startTime;
        this.dataSetEndTime = endTime;

        return dataSetBuilder.build();
    }
}

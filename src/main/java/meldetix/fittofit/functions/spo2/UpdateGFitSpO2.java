/*
 * Copies Fitbit per-minute SpO2 readings for one date into Google Fit history and reports the
 * outcome once through StuffHelper.doCallbackGFit. The constructor reports success at once when
 * there are no minutes. Otherwise a single background task builds a raw data set from the nonzero
 * readings, records their earliest and latest timestamps in shared fields, and sends a data update
 * for that interval. When no reading could be added, a success callback is posted to the main
 * thread instead.
 */
package meldetix.fittofit.functions.spo2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.spo2.SpO2Dataset;
import com.fitbit.api.models.spo2.SpO2Intraday;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitSpO2 {
    private static final String TAG = "FitToFit";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set on the executor thread when the built data set is empty, and read later by the runnable
     * posted to the main thread.
     */
    boolean noInsert = false;
    /**
     * Earliest and latest timestamp in milliseconds of the points added so far; both stay null
     * until a point is added, which is how the insert step tells that the data set is empty.
     */
    private Long dataSetStartTime;
    private Long dataSetEndTime;

    /**
     * Bound to the main looper so the no-insert callback runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ListenableWorker worker;
    private final String logInfo;

    public UpdateGFitSpO2(Date date, SpO2Intraday spO2Data, Context mainContext, ListenableWorker lw) {
        context = mainContext;
        worker = lw;
        // The date appears as epoch milliseconds in every log line of this instance.
        logInfo = "SpO2 (date: " + date.getTime() + "): ";


        // A day without readings counts as success, so the caller goes on as if it had been
        // written.
        if (spO2Data.getMinutes() == null || spO2Data.getMinutes().isEmpty()) {
            doCallback(date, true);
            return;
        }

        insertSpO2Data(date, spO2Data);
    }

    public UpdateGFitSpO2(Date date, SpO2Intraday spO2Data, Context mainContext) {
        // Used without a worker; null is passed on to doCallbackGFit as is.
        this(date, spO2Data, mainContext, null);
    }

    private void insertSpO2Data(Date date, SpO2Intraday spO2Data) {
        executor.execute(() -> {

            DataSet dataSet = updateFitnessData(date, spO2Data);


            // Both bounds are set by updateFitnessData; they stay null only when every minute was
            // zero or failed to parse or build.
            if (dataSetStartTime != null && dataSetEndTime != null) {
                // The update covers only the span from the first to the last added point; with a
                // single point, start and end are equal.
                DataUpdateRequest request = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                        .build();

                Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                        .updateData(request)
                        .addOnCompleteListener(
                                task -> {
                                    if (task.isSuccessful()) {
                                        Log.i(TAG, logInfo + "Data insert was successful!");
                                    } else {
                                        Log.e(TAG, logInfo + "There was a problem inserting the dataset.", task.getException());
                                    }
                                    // The callback follows the Fit result, so a failed write
                                    // reports false.
                                    doCallback(date, task.isSuccessful());

                                });
            } else {
                noInsert = true;
            }

            // Posted on every run but only calls back when nothing was sent; after an update the
            // completion listener reports instead, so the callback fires once either way.
            handler.post(() -> {
                if (noInsert) {
                    doCallback(date, true);
                }
            });
        });
        // shutdown lets the queued task finish and only refuses new ones.
        executor.shutdown();
    }


    /**
     * Passes the context, the worker (null from the three-argument constructor), the date and the
     * success flag on to StuffHelper.doCallbackGFit.
     */
    private void doCallback(Date date, boolean success) {
        StuffHelper.doCallbackGFit(context, worker, date, success);
    }

    private DataSet updateFitnessData(Date date, SpO2Intraday spO2Data) {
        // Create a new dataset from the intraday values
        Log.i(TAG, logInfo + "Creating a new data update request.");

        Calendar calendar = Calendar.getInstance();

        // Create a data source
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(HealthDataTypes.TYPE_OXYGEN_SATURATION)
                .setStreamName("FitToFit - oxygen saturation")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet.Builder dataset = DataSet.builder(dataSource);

        // The pattern comes from a string resource; the fixed US locale keeps parsing independent
        // of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI_with_time), Locale.US);

        for (SpO2Dataset spO2DataSet : spO2Data.getMinutes()) {
            // note: will not write 0-SpO2-values to Google Fit
            if (spO2DataSet.getValue().doubleValue() != 0) {
                try {
                    // The Calendar only turns the parsed Date into milliseconds here.
                    calendar.setTime(sdf.parse(spO2DataSet.getMinute()));
                    long timestamp = calendar.getTimeInMillis();

                    // A point is added only when its minute parses and the builder accepts it; the
                    // bounds below move only after the point was added.
                    dataset.add(DataPoint.builder(dataSource)
                            .setField(HealthFields.FIELD_OXYGEN_SATURATION, spO2DataSet.getValue().floatValue())
                            .setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE, 0F) // no supplemental oxygen
                            .setTimestamp(timestamp, TimeUnit.MILLISECONDS)
                            .build());

                    // determine start and end time of the inserted dataset
                    if (dataSetStartTime == null || timestamp < dataSetStartTime) {
                        // Example: minutes at 00:01, 00:00 and 00:05 leave the start at 00:00 and
                        // the end at 00:05, whatever their order in the list.
                        dataSetStartTime = timestamp;
                    }
                    if (dataSetEndTime == null || timestamp > dataSetEndTime) {
                        dataSetEndTime = timestamp;
                    }
                } catch (ParseException | IllegalArgumentException e) {
                    // A bad minute or value is logged with its raw text and skipped, and the rest
                    // of the day is still written.
                    Log.e(TAG, String.format("%s time: %s, value: %s", logInfo, spO2DataSet.getMinute(), spO2DataSet.getValue()), e);
                }
            }
        }

        // Create a data set
        return dataset.build();
    }
}

/*
 * Writes each entry of a Fitbit sleep log into Google Fit as a sleep session carrying its stage
 * segments, then reports completion through StuffHelper.doCallbackGFit. Each entry's insert
 * request is built and sent on a single-thread executor. counter starts at the number of entries
 * and drops once per entry outcome, whether the request could not be built, failed or succeeded.
 * The report fires when counter reaches zero. The constructor's own doCallback(true) only reports
 * when counter is already zero or below, as with an empty log.
 */
package meldetix.fittofit.functions.sleep;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.sleep.Data;
import com.fitbit.api.models.sleep.Sleep;
import com.fitbit.api.models.sleep.SleepLog;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitSleep {
    private static final String TAG = "FitToFit";
    private final Context context;
    private final ListenableWorker worker;
    private final Date date;
    /**
     * Because doCallback passes on only the outcome that brings counter to zero, the reported
     * result is that of whichever entry finishes last.
     */
    private int counter;
    private final String logInfo;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UpdateGFitSleep(Date date, SleepLog value, Context context, ListenableWorker worker) {
        this.context = context;
        this.worker = worker;
        this.date = date;
        // Prefix for every log line of this instance, with the date as epoch milliseconds.
        this.logInfo = "Sleep (date: " + date.getTime() + "): ";
        this.counter = value.getSleep().size();

        for (Sleep sleep : value.getSleep()) {
            insertSleepData(sleep);
        }
        // Queued inserts still run after shutdown; only further submissions are refused.
        executor.shutdown();
        doCallback(true);
    }

    public UpdateGFitSleep(Date date, SleepLog value, Context context) {
        this(date, value, context, null);
    }

    private void insertSleepData(Sleep sleep) {
        // Create a new dataset and insertion request.
        executor.execute(() -> {
            SessionInsertRequest insertRequest = insertFitnessSession(sleep);
            // An entry that cannot be turned into a request is counted down as a failure on the
            // main thread, where the insert listeners count down too.
            if (insertRequest == null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    counter--;
                    doCallback(false);
                });
                return;
            }

            // Writes with the Google account supplied by AuthenticationHelper.
            Fitness.getSessionsClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .insertSession(insertRequest)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.i(TAG, logInfo + "Data insert was successful!");
                        } else {
                            Log.e(TAG, logInfo + "There was a problem inserting the dataset.", task.getException());
                        }

                        counter--;
                        doCallback(task.isSuccessful());
                    });
        });
    }

    private void doCallback(boolean result) {
        if (counter <= 0) {
            StuffHelper.doCallbackGFit(context, worker, date, result);
        }
    }

    /**
     * Returns null when the start or end time cannot be parsed, or when building the request
     * throws. A single segment that fails to parse or to be added is logged and skipped, and the
     * rest of the entry is still sent.
     */
    private SessionInsertRequest insertFitnessSession(Sleep sleep) {
        DateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.sdf_date_US), Locale.US);
        Date startDate;
        Date endDate;

        try {
            startDate = dateFormat.parse(sleep.getStartTime());
            // A null or empty end time leaves the session end to be computed from the duration
            // alone.
            if ((sleep.getEndTime() != null) && (!sleep.getEndTime().equals(""))) {
                endDate = dateFormat.parse(sleep.getEndTime());
            } else {
                endDate = null;
            }
        } catch (ParseException e) {
            Log.e(TAG, String.format("%s error while parsing date. start: %s, end: %s", logInfo, sleep.getStartTime(), sleep.getEndTime()), e);
            return null;
        }
        long startTime = startDate.getTime();
        // The duration is added directly to milliseconds. Example: start 23:00 plus 28,800,000
        // gives 07:00. A logged end of 07:10 then replaces it, while an earlier logged end is
        // ignored.
        long endTime = startTime + sleep.getDuration();
        if (endDate != null) {
            if (endTime < endDate.getTime()) {
                // use the logged end time if it is later than start plus duration
                endTime = endDate.getTime();
            }
        }

        Session session = new Session.Builder()
                .setName("Fitbit Sleep")
                .setIdentifier(String.format("%s - %s", context.getPackageName(), sleep.getLogId()))
                .setActivity("sleep")
                .setStartTime(startTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS)
                .build();

        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context.getPackageName())
                .setDataType(DataType.TYPE_SLEEP_SEGMENT)
                .setStreamName("Sleep - activity segments")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet.Builder dataSetBuilder = DataSet.builder(dataSource);
        for (Data data : sleep.getLevels().getData()) {
            int value;
            String _level;
            // "classic" logs map asleep to 2 and awake or restless to 1. All other log types map
            // deep to 5, light to 4, rem to 6 and wake to 1. Unrecognised levels are skipped. 2,
            // 4, 5 and 6 are exactly the values RequestGFitSleep counts as sleep, while 1 is
            // stored but not counted.
            if (sleep.getType().equals("classic")) {
                _level = data.getLevel();
                switch (_level) {
                    case "asleep":
                        value = 2;
                        break;
                    case "awake":
                    case "restless":
                        value = 1;
                        break;
                    default:
                        continue;
                }
            } else {
                _level = data.getLevel();
                switch (_level) {
                    case "deep":
                        value = 5;
                        break;
                    case "light":
                        value = 4;
                        break;
                    case "rem":
                        value = 6;
                        break;
                    case "wake":
                        value = 1;
                        break;
                    default:
                        continue;
                }
            }

            Date date;
            try {
                date = dateFormat.parse(data.getDateTime());
            } catch (ParseException e) {
                Log.e(TAG, String.format("%s error while parsing date. Datetime: %s", logInfo, data.getDateTime()), e);
                continue;
            }
            long start = date.getTime();
            // Example: 1,800 seconds becomes 1,800,000 ms, a 30-minute segment. The int product
            // stays exact up to 2,147,483 seconds.
            int durationMilli = data.getSeconds() * 1000; // from seconds to milliseconds
            long end = start + durationMilli;

            DataPoint dataPoint = DataPoint
                    .builder(dataSource)
                    .setField(Field.FIELD_SLEEP_SEGMENT_TYPE, value)
                    .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                    .build();

            // A point that the builder rejects is logged with the session start and dropped
            // without failing the whole entry.
            try {
                dataSetBuilder.add(dataPoint);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, String.format("%s start: %s, value: %s", logInfo, startTime, value), e);
            }
        }

        // Any exception here becomes a null result, which the caller counts down as a failed
        // entry.
        try {
            return new SessionInsertRequest.Builder()
                    .setSession(session)
                    .addDataSet(dataSetBuilder.build())
                    .build();
        } catch (Exception e) {
            Log.e(TAG, String.format("%s error while add session and data sets and build insert request.", logInfo), e);
            return null;
        }
    }
}

/*
 * Reads Google Fit sleep sessions around a given date and shows the total minutes asleep in a text
 * view. The constructor immediately queues one read on a single-thread executor and then shuts the
 * executor down, so each instance makes exactly one request. The query spans the previous day and
 * the date itself. On success it keeps only sessions ending on the date and sums their asleep,
 * deep, light and rem segment minutes. On failure the view shows "-1".
 */
package meldetix.fittofit.functions.sleep;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RequestGFitSleep {
    private static final String TAG = "FitToFit";
    private final Context context;
    private final TextView tvGFit;
    /**
     * Single worker: the request is only built and sent from this thread, while the results arrive
     * through the task listeners.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RequestGFitSleep(Date date, TextView tvGFit, Context context) {
        this.context = context;
        this.tvGFit = tvGFit;
        requestSleepData(date);
    }

    private void requestSleepData(Date date) {
        executor.execute(() -> {
            SessionReadRequest readRequest = queryFitnessData(date);
            Fitness.getSessionsClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .readSession(readRequest)
                    .addOnSuccessListener(
                            response -> {
                                // The long total is narrowed to int before display.
                                updateSleep((int) dumpSleepSessions(response, date));
                            })
                    .addOnFailureListener(
                            e -> {
                                Log.e(TAG, "There was a problem reading the sleep data.", e);
                                updateSleep(-1);
                            });
        });
        // shutdown only refuses new tasks; the read queued just above still runs.
        executor.shutdown();
    }

    private void updateSleep(int result) {
        if (tvGFit != null) {
            // -1 is the failure marker, so a real total of zero still prints as "0 h 0 min".
            if (result == -1) {
                tvGFit.setText("-1");
            } else {
                int m = result % 60;
                int h = (result - m) / 60;
                tvGFit.setText(String.format("%s h %s min", h, m));
            }
        }
    }

    /**
     * Example: a date of the 10th at 14:30 is cut to midnight of the 10th, moved back to midnight
     * of the 9th (start), then forward two days to midnight of the 11th (end). That 48-hour window
     * catches a night that begins the evening before.
     */
    private SessionReadRequest queryFitnessData(Date date) {
        Calendar cal;

        cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        long start = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_MONTH, 2);
        long end = cal.getTimeInMillis();

        return new SessionReadRequest.Builder()
                .readSessionsFromAllApps()
                .includeSleepSessions()
                .read(DataType.TYPE_SLEEP_SEGMENT)
                .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                .build();
    }

    private long dumpSleepSessions(SessionReadResponse response, Date date) {
        // Return sleep minutes of a date
        long result = 0;

        for (Session session : response.getSessions()) {
            // A session is assigned to a date by its end time, so 23:00 on the 9th to 07:00 on the
            // 10th counts for the 10th.
            if (StuffHelper.sameDay(date, new Date(session.getEndTime(TimeUnit.MILLISECONDS)))) {
                List<DataSet> dataSets = response.getDataSet(session);
                result += dumpSleepDataSets(dataSets);
            }
        }

        return result;
    }

    private long dumpSleepDataSets(List<DataSet> dataSets) {
        long result = 0;

        // Segment types counted as sleep
        List<Integer> sleepValues = new ArrayList<>();
        sleepValues.add(2); // asleep
        sleepValues.add(5); // deep
        sleepValues.add(4); // light
        sleepValues.add(6); // rem

        for (DataSet dataSet : dataSets) {
            for (DataPoint dp : dataSet.getDataPoints()) {
                // Segments of any other type, such as awake (1), add nothing.
                if (sleepValues.contains(dp.getValue(Field.FIELD_SLEEP_SEGMENT_TYPE).asInt())) {
                    long diffInMillies = dp.getEndTime(TimeUnit.MILLISECONDS) - dp.getStartTime(TimeUnit.MILLISECONDS);

                    // Each segment is truncated to whole minutes separately, so a 90-second
                    // segment adds 1 minute.
                    result += TimeUnit.MILLISECONDS.toMinutes(diffInMillies);
                }
            }
        }

       return result;
    }
}

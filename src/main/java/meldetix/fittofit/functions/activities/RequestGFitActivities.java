/*
 * Counts the Google Fit sessions from all apps that fall on a given local day and writes the count
 * into a TextView, or -1 if the read fails. Construction starts the request at once on a
 * single-thread executor, which is shut down after that one task, so each instance performs
 * exactly one read. The result arrives through task listeners that call updateActivities.
 */
package meldetix.fittofit.functions.activities;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.SessionReadRequest;

import meldetix.fittofit.util.AuthenticationHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RequestGFitActivities {

    private final Context context;
    /**
     * This executor accepts only the task submitted by the constructor, because
     * requestActivityData shuts it down right after.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TextView tvGFit;
    private static final String TAG = "FitToFit";

    public RequestGFitActivities(Date date, TextView textView, Context context) {
        this.context = context;
        this.tvGFit = textView;
        requestActivityData(date);
    }

    private void requestActivityData(Date date) {
        // The request is built and submitted off the caller's thread. Listeners added without an
        // executor run on the main thread, which is what lets updateActivities touch the TextView.
        executor.execute(() -> {
            SessionReadRequest readRequest = queryFitnessData(date);
            Fitness.getSessionsClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .readSession(readRequest)
                    .addOnSuccessListener(response -> updateActivities(response.getSessions().size()))
                    .addOnFailureListener(e -> {
                        Log.e(TAG,"There was a problem reading the activity data.",e);
                        updateActivities(-1);
                    });
        });
        // shutdown does not cancel the queued task; it only blocks further submissions.
        executor.shutdown();
    }

    /**
     * With a null TextView the count is dropped. A count of -1 marks a failed read.
     */
    private void updateActivities(int count) {
        if (tvGFit != null) {
            final String text = String.format("%s", count);
            tvGFit.setText(text);
        }
    }

    /**
     * The window runs from local midnight to the next midnight, so 14:37:12.345 gives 00:00 to
     * 00:00. Adding a calendar day keeps a 23 or 25 hour span across DST changes.
     */
    private SessionReadRequest queryFitnessData(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        long startTime = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH,1);
        long endTime = cal.getTimeInMillis();

        // Sessions written by any app are counted, including ones this app inserted itself.
        return new SessionReadRequest.Builder()
                .readSessionsFromAllApps()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }
}

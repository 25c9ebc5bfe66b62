/*
 * Runs one background auto-sync against a Fitbit account limited to seven requests and takes the
 * success notification's content Intent. ResultsActivity is built from that Intent to check the
 * listed day values and that the rate-limit note is visible. The same Intent is then reused with
 * the rate-limit extra set to false, and the note is expected to be hidden.
 */
package meldetix.fittofit.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.services.autosync.AutoSyncFunction;
import meldetix.fittofit.util.StuffHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ResultsActivityTest extends AppTestBase {

    @Test
    public void successNotificationOfAnAutoSyncOpensTheTransferredValuesAndTheRateLimitNote() throws Exception {
        // Seven requests an hour: yesterday's seven default types pass, today's run into the limit
        startFitbit(account().replaceFirst("\\{", "{\"rateLimit\": 7,"));
        loginFitbit();
        signInGoogle();
        // Constructing AutoSyncFunction starts the sync, and the test then waits for notification
        // id 11, the one it treats as the success notification.
        new AutoSyncFunction(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        idleUntil(() -> shadowOf(notifications).getNotification(11) != null);
        Notification success = shadowOf(notifications).getNotification(11);

        // getSavedIntent returns the Intent inside the PendingIntent, so the activity gets exactly
        // what tapping the notification would open.
        Intent opened = shadowOf(success.contentIntent).getSavedIntent();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, opened).setup().get();
        // The date is formatted with the app's locale pattern, so the expected text holds in any
        // default locale.
        String day = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(app.getString(R.string.sdf_date)), Locale.getDefault()).format(daysAgo(1));
        String shown = ((TextView) results.findViewById(R.id.textViewResults)).getText().toString();
        assertTrue(shown, shown.startsWith("Day: " + day + "\nActivities: 0\nSteps: 500\nDistance: 0.35 km\nHeart rate: 70 bpm (average)\n"));
        assertTrue(shown, shown.contains("\nWeight: 72.0 kg\n"));
        assertEquals(View.VISIBLE, results.findViewById(R.id.textViewResultsApiLimit).getVisibility());

        // Only this extra changes; the rest of the Intent stays as the notification built it.
        opened.putExtra(app.getString(R.string.extra_name_results_apiLimitError), false);
        results = Robolectric.buildActivity(ResultsActivity.class, opened).setup().get();
        assertEquals(View.GONE, results.findViewById(R.id.textViewResultsApiLimit).getVisibility());
    }
}

/*
 * Drives the send-data screen from start to end. The first test reaches the screen through the
 * settings screen's hidden debug category and queries two days of steps and weight. It then reads
 * the export file the query writes to the cache directory and checks that sending hands that file
 * to a mail app through the app's content provider. The second test checks the refusals: an empty
 * range, a start after the end and an unparsable date each raise their own toast, and the send
 * button stays disabled with no activity started. Both tests write the date fields with dateField,
 * so the activity parses exactly the text its pickers would write.
 */
package meldetix.fittofit.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.util.StuffHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SendDataActivityTest extends AppTestBase {

    @Test
    public void queryWritesTheRawFitbitJsonOfEachDayAndSendMailsTheFileThroughTheProvider() throws Exception {
        // The Fitbit side is started and logged in first, because the report holds the Fitbit
        // answer for each queried day.
        startFitbit();
        loginFitbit();

        // Five taps on the version show the debug category, whose "send data" opens the screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen hosts its preference fragment in android.R.id.content, so the
        // fragment is found by that id.
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Exactly five clicks are needed: the settings test shows that four leave the debug
        // category absent.
        for (int tap = 0; tap < 5; tap++) prefs.findPreference(app.getString(R.string.prefs_app_version)).performClick();
        prefs.findPreference(app.getString(R.string.prefs_send_data)).performClick();
        // The intent the settings screen started is passed to buildActivity, so the send screen
        // opens as it would from the preference.
        SendDataActivity send = Robolectric.buildActivity(SendDataActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        // The range is two days ago to yesterday, both inclusive, so the report holds a section
        // for each of the two days.
        setRange(send, 2, 1);
        ((CompoundButton) send.findViewById(R.id.switchSteps)).setChecked(true);
        ((CompoundButton) send.findViewById(R.id.switchWeight)).setChecked(true);
        clickText(send, R.string.button_query);
        // The query finishes asynchronously, and the send button is enabled only once it is done,
        // so the test waits on that button.
        idleUntil(() -> send.findViewById(R.id.buttonSendData).isEnabled());

        // The export has a fixed name in the cache directory, and the send step below shares this
        // same file.
        File file = new File(send.getCacheDir(), "fittofit_data_export.txt");
        String report = new String(Files.readAllBytes(file.toPath()));
        String day2 = fitbitDate(daysAgo(2)), day1 = fitbitDate(daysAgo(1));
        // Each day opens with a "Date:" line in the field format, followed by every switched-on
        // type's name and its raw Fitbit JSON. The oldest day comes first, so the report starts
        // with two days ago and its 175 steps.
        assertTrue(report.startsWith("Date: " + dateField(2) + "\n\n\nSteps\n\n{\"activities-steps\":[{\"dateTime\":\"" + day2 + "\",\"value\":\"175\"}]"));
        assertTrue(report.contains("Weight\n\n{\"weight\":[{\"time\":\"07:05:00\",\"weight\":72.5,\"date\":\"" + day2));
        assertTrue(report.contains("Date: " + dateField(1) + "\n\n\nSteps\n\n{\"activities-steps\":[{\"dateTime\":\"" + day1 + "\",\"value\":\"500\"}]"));
        // Distance was never switched on, so no section for it appears on either day.
        assertFalse(report.contains("Distance"));

        clickText(send, R.string.button_send);
        Intent mail = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The read-grant flag lets the mail app open the provider URI without holding a permission
        // of its own.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("meldetix.fittofit.definitions.provider", stream.getAuthority());
        // Querying the provider with no projection yields the openable columns; a matching name
        // and size show that the URI points at the cached export.
        try (Cursor shared = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(file.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void anEmptyReversedOrInvalidRangeIsRefused() {
        // West of UTC the picker's selection, midnight UTC, is still the day before locally
        westOfUtc();
        SendDataActivity send = Robolectric.buildActivity(SendDataActivity.class).setup().get();
        // Both date fields are still empty, so the query is refused before any date is parsed.
        clickText(send, R.string.button_query);
        assertEquals(app.getString(R.string.warning_no_input), ShadowToast.getTextOfLatestToast());

        TextView start = send.findViewById(R.id.startDate);
        pickDate(send, start, daysAgo(1));
        // The end is picked one day before the start, to trigger the order check.
        pickDate(send, send.findViewById(R.id.endDate), daysAgo(2));
        // These checks prove that the picked day is shown as the local day, not the day before.
        assertEquals(dateField(1), start.getText().toString());
        assertEquals(dateField(2), ((TextView) send.findViewById(R.id.endDate)).getText().toString());
        clickText(send, R.string.button_query);
        assertEquals(app.getString(R.string.warning_start_after_end), ShadowToast.getTextOfLatestToast());

        // Free text that does not match the date pattern gets the format warning rather than a
        // parse failure.
        start.setText("yesterday");
        clickText(send, R.string.button_query);
        assertEquals(app.getString(R.string.warning_invalid_date_format), ShadowToast.getTextOfLatestToast());

        // No query succeeded, so the send button is still disabled and a click on it starts no
        // activity.
        assertFalse(send.findViewById(R.id.buttonSendData).isEnabled());
        clickText(send, R.string.button_send);
        assertNull(shadowOf(send).getNextStartedActivity());
    }

    /** Fills the range as the date pickers write it. */
    private void setRange(SendDataActivity send, int startDaysAgo, int endDaysAgo) {
        ((TextView) send.findViewById(R.id.startDate)).setText(dateField(startDaysAgo));
        ((TextView) send.findViewById(R.id.endDate)).setText(dateField(endDaysAgo));
    }

    private String dateField(int daysAgo) {
        // The pattern comes from sdf_date through StuffHelper.generateLocaleDatePattern, the same
        // route the activity uses, so the text matches what the activity parses.
        return new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(app.getString(R.string.sdf_date)), Locale.getDefault()).format(daysAgo(daysAgo));
    }
}

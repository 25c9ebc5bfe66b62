/*
 * Exercises the main settings screen through its preference fragment. It covers the summary of
 * each entry and the alarms that the reminder and AutoSync switches set, move and cancel in the
 * shadow AlarmManager. It also covers the notification-permission request with its denial entry,
 * list choices for transfer mode and themes, and the feedback and log mails behind the five-tap
 * unlock. open() must run before pref(), because pref reads the fragment that open stores. choose
 * stands in for a pick in the list dialog, and alarm finds an alarm by its receiver class.
 * resetNightMode puts back the process-wide night mode that the theme test changes.
 */
package meldetix.fittofit.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.services.autosync.AutoSyncReceiver;
import meldetix.fittofit.services.reminder.ReminderReceiver;
import meldetix.fittofit.util.FitHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Set by open(); pref() dereferences the fragment, so open must run first.
     */
    private SettingsActivity settings;
    private PreferenceFragmentCompat fragment;

    @After
    public void resetNightMode() {
        // The default night mode is static for the whole process, so the theme test's
        // MODE_NIGHT_YES would carry into later tests without this reset.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void open() {
        // Runs the full lifecycle with setup(). Calling open again gives a fresh screen, which the
        // last test uses to check that the unlock persists.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The generic return lets callers assign a ListPreference or a plain Preference without a
     * cast; a wrong type fails with ClassCastException at the assignment.
     */
    private <T extends Preference> T pref(int key) {
        return fragment.findPreference(settings.getString(key));
    }

    /** What the list dialog does when the user picks an entry. */
    private static void choose(ListPreference list, String value) {
        // A listener that returns false leaves the stored value untouched, so the summaries and
        // alarms are checked just as after a real pick.
        if (list.callChangeListener(value)) list.setValue(value);
    }

    private ScheduledAlarm alarm(Class<?> receiver) {
        // Matches alarms by the class of the receiver in each PendingIntent's saved intent and
        // returns the first match.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        // Returns null when no alarm targets the receiver, which the tests use to prove that an
        // alarm was cancelled.
        return null;
    }

    private void assertAlarmAt(Class<?> receiver, int hour, int minute, long interval) {
        ScheduledAlarm alarm = alarm(receiver);
        assertNotNull(receiver.getSimpleName() + " not scheduled", alarm);
        Calendar at = Calendar.getInstance();
        // The trigger time is read in the default time zone, so the hour and minute are local
        // wall-clock values; the interval is compared in milliseconds.
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(interval, alarm.interval);
    }

    @Test
    public void switchesAndTimesScheduleMoveAndCancelTheReminderAndAutoSync() {
        open();
        // Checks the defaults before any change: reminder off at 20:00, AutoSync daily at 22:00,
        // and no reminder alarm yet.
        assertEquals(FitHelper.getSelectedFitbitDataString(app), pref(R.string.prefs_fitbit_data).getSummary());
        assertEquals(settings.getString(R.string.settings_summary_reminder_switch_off), pref(R.string.prefs_reminderSwitch).getSummary());
        assertEquals("Daily at 20:00", pref(R.string.prefs_remindTime).getSummary());
        assertEquals("Daily", pref(R.string.prefs_autoSyncInterval).getSummary());
        assertEquals("Daily at 22:00", pref(R.string.prefs_autoSyncTime).getSummary());
        assertEquals("1.0", pref(R.string.prefs_app_version).getSummary());
        assertNull(alarm(ReminderReceiver.class));

        // Turning the reminder on schedules a daily alarm at the stored 20:00.
        pref(R.string.prefs_reminderSwitch).performClick();
        assertEquals(settings.getString(R.string.settings_summary_reminder_switch_on), pref(R.string.prefs_reminderSwitch).getSummary());
        assertAlarmAt(ReminderReceiver.class, 20, 0, AlarmManager.INTERVAL_DAY);
        // The picker's OK hands the time to the preference's change listener
        pref(R.string.prefs_remindTime).callChangeListener("07:30");
        assertEquals("Daily at 07:30", pref(R.string.prefs_remindTime).getSummary());
        // The new time rewrites the summary and moves the reminder alarm to 07:30.
        assertAlarmAt(ReminderReceiver.class, 7, 30, AlarmManager.INTERVAL_DAY);

        // Notifications are not allowed: the reminder asks for them; a denial shows the entry to the system settings
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // This request was made when the reminder was switched on; the test answers it by calling
        // onRequestPermissionsResult directly with a denial.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Preference warning = pref(R.string.prefs_noti_permission);
        assertTrue(warning.isVisible());
        warning.performClick();
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        // The intent carries the app's package, so the system opens this app's notification page.
        assertEquals(app.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Switching the reminder off cancels its alarm and hides the permission warning again.
        pref(R.string.prefs_reminderSwitch).performClick();
        assertNull(alarm(ReminderReceiver.class));
        assertFalse(warning.isVisible());

        pref(R.string.prefs_autoSyncSwitch).performClick();
        assertAlarmAt(AutoSyncReceiver.class, 22, 0, AlarmManager.INTERVAL_DAY);
        // Under the default daily interval "0" the time entry is enabled.
        assertTrue(pref(R.string.prefs_autoSyncTime).isEnabled());
        // Interval "3" makes the alarm repeat every 3 × INTERVAL_HOUR and disables the time entry,
        // since only daily runs use a fixed time.
        choose(pref(R.string.prefs_autoSyncInterval), "3");
        assertEquals("Every 3 hours", pref(R.string.prefs_autoSyncInterval).getSummary());
        assertEquals(AlarmManager.INTERVAL_HOUR * 3, alarm(AutoSyncReceiver.class).interval);
        assertFalse(pref(R.string.prefs_autoSyncTime).isEnabled());
        // Back on daily, a new time reschedules the alarm at 05:15 with a one-day repeat.
        choose(pref(R.string.prefs_autoSyncInterval), "0");
        pref(R.string.prefs_autoSyncTime).callChangeListener("05:15");
        assertAlarmAt(AutoSyncReceiver.class, 5, 15, AlarmManager.INTERVAL_DAY);
        // Switching AutoSync off removes its alarm entirely.
        pref(R.string.prefs_autoSyncSwitch).performClick();
        assertNull(alarm(AutoSyncReceiver.class));
    }

    @Test
    public void transferModeAndThemesTakeTheChoice() {
        open();
        // The stored value "1" is shown through its entry text in the summary.
        choose(pref(R.string.prefs_transfer_mode), "1");
        assertEquals("Write every minute", pref(R.string.prefs_transfer_mode).getSummary());

        // SDK 35 offers the colour theme; a change is announced for the next start
        ListPreference colour = pref(R.string.prefs_color_theme);
        assertTrue(colour.isVisible());
        choose(colour, "COLOR_THEME_CUSTOM");
        // The stored value COLOR_THEME_CUSTOM is shown through its entry, "System colours".
        assertEquals("System colours", colour.getSummary());
        assertEquals(settings.getString(R.string.toast_change_color_theme), ShadowToast.getTextOfLatestToast());

        choose(pref(R.string.prefs_design_theme), "MODE_NIGHT_YES");
        assertEquals("Dark", pref(R.string.prefs_design_theme).getSummary());
        // applied at once: AppCompat recreates the open screens in this mode (the test does not
        // run that, as activities left by earlier tests would be recreated too)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void feedbackMailAndFiveVersionTapsUnlockSendDataAndTheLogMail() throws Exception {
        open();
        pref(R.string.prefs_send_feedback).performClick();
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        // ACTION_SENDTO with a bare mailto: means only mail apps answer; the recipient comes from
        // the contact_email resource.
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        assertEquals(settings.getString(R.string.contact_email), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // After four taps findPreference still returns null, so the debug category does not exist
        // yet; the fifth tap adds it.
        for (int tap = 1; tap <= 4; tap++) pref(R.string.prefs_app_version).performClick();
        assertNull(pref(R.string.prefs_category_debug));
        pref(R.string.prefs_app_version).performClick();
        assertNotNull(pref(R.string.prefs_category_debug));

        pref(R.string.prefs_send_data).performClick();
        // Send data opens SendDataActivity by explicit component.
        assertEquals(SendDataActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // logcat writes the file on a device; here the test writes it
        Files.write(new File(app.getCacheDir(), "fittofit_log.txt").toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        // The log mail attaches the cached log through the provider with a read grant.
        pref(R.string.prefs_send_log).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (Cursor file = app.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("fittofit_log.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // A size of 8 is the byte length of "log line" in UTF-8.
            assertEquals(8, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // the unlocked section stays on the next opening
        open();
        // A fresh open() builds a new fragment, so the entry can only be present if the unlock was
        // stored.
        assertNotNull(pref(R.string.prefs_send_log));
    }
}

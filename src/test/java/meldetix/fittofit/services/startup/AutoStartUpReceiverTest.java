/*
 * Checks that a boot-completed broadcast schedules the reminder, AutoSync and running-import
 * alarms again from the stored settings. The test writes the preferences as they would stand
 * before a reboot and sends ACTION_BOOT_COMPLETED. It then reads the alarms the AlarmManager
 * shadow recorded, keyed by the class name of the component each PendingIntent targets, and checks
 * each one's time of day and repeat interval.
 */
package meldetix.fittofit.services.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.services.autosync.AutoSyncReceiver;
import meldetix.fittofit.services.importer.ImportServiceReceiver;
import meldetix.fittofit.services.reminder.ReminderReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AutoStartUpReceiverTest extends AppTestBase {

    @Test
    public void bootSchedulesReminderAutoSyncAndTheRunningImportAgain() {
        // Reminder at 20:00, AutoSync daily at 22:00 and a running import, as stored before the reboot
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_reminderSwitch), true).putString(app.getString(R.string.prefs_remindTime), "20:00")
                .putBoolean(app.getString(R.string.prefs_autoSyncSwitch), true).putString(app.getString(R.string.prefs_autoSyncInterval), "0")
                .putString(app.getString(R.string.prefs_autoSyncTime), "22:00")
                .putInt(app.getString(R.string.prefs_data_import_state), 1).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleUntil(() -> true);

        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        // Keying by target class means two alarms for the same receiver collapse into one entry,
        // so the size check below also requires three different targets.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
        assertEquals(3, alarms.size());
        // Only the time of day is compared, so the checks hold whether a trigger falls today or
        // tomorrow when the test runs.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals("20:00", time.format(new Date(alarms.get(ReminderReceiver.class.getName()).triggerAtTime)));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(ReminderReceiver.class.getName()).interval);
        assertEquals("22:00", time.format(new Date(alarms.get(AutoSyncReceiver.class.getName()).triggerAtTime)));
        // The stored AutoSync interval "0" is expected to give a daily repeat.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(AutoSyncReceiver.class.getName()).interval);
        // Import state 1 is expected to give an hourly alarm; its trigger time is not checked.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.get(ImportServiceReceiver.class.getName()).interval);
    }
}

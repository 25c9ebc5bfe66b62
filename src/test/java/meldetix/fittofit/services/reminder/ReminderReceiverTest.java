/*
 * Checks, under Robolectric, that the daily reminder alarm posts a notification when the last
 * Google Fit update is from yesterday and posts none once it is from today. The test schedules the
 * reminder, takes the alarm the AlarmManager shadow recorded and sends its PendingIntent directly
 * instead of waiting for 20:00. It then clears the notifications, moves the update stamp to now
 * and sends the same alarm again, so the steps must keep this order.
 */
package meldetix.fittofit.services.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.ServiceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReminderReceiverTest extends AppTestBase {

    @Test
    public void reminderAlarmNotifiesOnlyWhenGoogleFitWasNotUpdatedToday() throws Exception {
        // Switched on at 20:00, as the settings leave it; Google Fit was last updated yesterday
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_reminderSwitch), true)
                .putString(app.getString(R.string.prefs_remindTime), "20:00")
                .putLong(app.getString(R.string.prefs_lastGoogleFitUpdate), daysAgo(1).getTime()).commit();
        // SimpleDateFormat with only a time pattern parses "20:00" to 20:00 on 1 January 1970 in
        // the default time zone, the same time as the stored preference.
        ServiceHelper.scheduleReminder(app, new SimpleDateFormat("HH:mm", Locale.getDefault()).parse("20:00"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Sending the PendingIntent fires the alarm's broadcast at once, without moving the clock
        // to the trigger time.
        alarm.operation.send();
        idleUntil(() -> true);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // A stamp from one day ago counts as not updated today, so exactly one notification is
        // expected.
        assertEquals(1, notifications.getAllNotifications().size());
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.noti_reminder_title), reminder.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent returns the Intent inside the notification's content PendingIntent, so
        // this checks that tapping the reminder opens StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // Updated today: no reminder
        manager.cancelAll();
        // The first notification was cancelled just above, so an empty list below can only mean
        // this second firing posted nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(app.getString(R.string.prefs_lastGoogleFitUpdate), System.currentTimeMillis()).commit();
        alarm.operation.send();
        idleUntil(() -> true);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}

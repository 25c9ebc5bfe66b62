package meldetix.fittofit.services.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.StuffHelper;

import java.util.Calendar;
import java.util.Date;

/** This is a broadcast receiver which checks at a given time, whether the user exported data
 * today and sends a reminder in case of no data transmission */

public class ReminderReceiver extends BroadcastReceiver {

    // reminder channel for the notification
    private static final String NOTIFICATION_CHANNEL_ID = "fittofit_reminder_channel";

    @Override
    public void onReceive(Context context, Intent intent) {

        // get the last update time
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long last = prefs.getLong(context.getString(R.string.prefs_lastGoogleFitUpdate), 0L);

        // default date is from yesterday
        Calendar cal = Calendar.getInstance();
        // With no stored timestamp the date falls back to yesterday, so the check below fails and
        // the reminder is sent.
        cal.add(Calendar.DATE, -1);
        Date date = cal.getTime();

        // change default date in case of existing value
        if(last != 0) {
            // The stored value is read as epoch milliseconds. 0 means no export was ever recorded.
            date.setTime(last);
        }

        // only check the date without time
        Calendar calUpdate = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        // Both calendars use the device's default time zone, so "today" means the local calendar
        // day.
        calUpdate.setTime(date);

        // check if there was an export today
        boolean upToDate = calUpdate.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
                calUpdate.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR);

        // if there was no export today set the notification
        if(!upToDate)
            setNotification(context);
    }


    /**
     * Trigger the notification
     *
     * @param context  context of the app
     */
    private void setNotification(Context context) {

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // create channel in case of api26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel that already exists with this ID is allowed, so this can run on
            // every reminder.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.noti_reminder_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setDescription(context.getString(R.string.noti_reminder_channel_name));

            mNM.createNotificationChannel(mChannel);
        }

        // create the notification
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.noti_reminder_title))
                .setContentText(context.getString(R.string.noti_reminder_text))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.noti_reminder_text)))
                .setAutoCancel(true)
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.fittofit_green, null));


        // start the app on notification clicked
        Intent intent = new Intent(context, StartActivity.class);
        // The same request code and the same intent are used each time, so repeated reminders
        // resolve to one matching PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, StuffHelper.getDefaultIntentFlag());
        mBuilder.setContentIntent(pi);

        // The fixed id 1 makes a new reminder replace the previous one instead of stacking a
        // second notification.
        mNM.notify(1, mBuilder.build());
    }
}

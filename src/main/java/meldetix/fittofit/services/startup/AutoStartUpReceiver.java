package meldetix.fittofit.services.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import meldetix.fittofit.R;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.util.ServiceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** AutoStartUpReceiver reinitialize schedulers after a reboot */

public class AutoStartUpReceiver extends BroadcastReceiver {

    private static final String TAG = "FitToFit";
    /**
     * Assigned in onReceive before setUpReminder and setUpAutoSync are called. Both helpers read
     * it, so that order must be kept.
     */
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        // check that an action exists
        if (intent.getAction() == null) {
            // A broadcast without an action is only logged and nothing is rescheduled.
            Log.e(TAG, "AutoStartUpReceiver: no action found");
            return;
        }

        // if boot is completed restart scheduled services
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            // if user enabled reminder, set-up reminder
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean reminder = prefs.getBoolean(context.getString(R.string.prefs_reminderSwitch), false);

            // restart autoSync
            boolean autoSync = prefs.getBoolean(context.getString(R.string.prefs_autoSyncSwitch), false);

            // restart import service
            int importState = prefs.getInt(context.getString(R.string.prefs_data_import_state), ImportState.STOPPED);

            // Each service is restored only if its switch was stored as true. A missing switch
            // reads as false.
            if (reminder) setUpReminder(context);

            if (autoSync) setUpAutoSync(context);

            // if import service was running, set-up service
            if (importState == ImportState.RUNNING)
                setUpImportService(context);
        }
    }

    /**
     * Initialise reminder service to make sure that the time is correct
     *
     * @param context App context
     */
    private void setUpReminder(Context context) {

        Log.i(TAG, "Set up reminder after reboot");

        // read saved time
        String time = prefs.getString(context.getString(R.string.prefs_remindTime),
                context.getString(R.string.number_remind_time));
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_time), Locale.getDefault());
        Date remindTime;

        try {
            // parse date
            remindTime = sdf.parse(time);

            // reinitialize alarmManager
            ServiceHelper.scheduleReminder(context, remindTime);
        } catch (ParseException e) {
            // If the stored time cannot be parsed, nothing is scheduled and the reminder stays off
            // until it is set again.
            Log.e(TAG, "Set up reminder failed: error while parsing time (" + time + ")", e);
        }
    }

    /**
     * Initialise auto sync service to make sure that the time is correct
     *
     * @param context App context
     */
    private void setUpAutoSync(Context context) {

        Log.i(TAG, "Set up AutoSync after reboot");

        // read saved times
        String interval = prefs.getString(context.getString(R.string.prefs_autoSyncInterval), "0");
        String time = prefs.getString(context.getString(R.string.prefs_autoSyncTime),
                context.getString(R.string.number_autoSync_time));

        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_time), Locale.getDefault());
        Date autoSyncTime;

        try {
            // parse date
            autoSyncTime = sdf.parse(time);

            // reinitialize alarmManager
            ServiceHelper.scheduleAutoSync(context, interval, autoSyncTime);
        } catch (ParseException e) {
            // If parsing fails, AutoSync is not rescheduled. The failure is only logged.
            Log.e(TAG, "Set up AutoSync failed: error while parsing time (" + time + ")", e);
        }
    }

    /**
     * Initialise import service
     *
     * @param context App context
     */
    private void setUpImportService(Context context) {

        Log.i(TAG, "Set up ImportService after reboot");

        // initialize worker
        ServiceHelper.scheduleImportService(context);
    }
}

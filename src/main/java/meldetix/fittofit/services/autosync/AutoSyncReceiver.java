package meldetix.fittofit.services.autosync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import meldetix.fittofit.R;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.util.ServiceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores the next AutoSync time, then starts the sync in the form that suits the API level. It
 * skips the sync while an import runs, or when Wi-Fi is required but absent.
 */
public class AutoSyncReceiver extends BroadcastReceiver {

    private static final String TAG = "FitToFit";
    private static final String ACTION_START_FOREGROUND_SERVICE =
            "ACTION_START_FOREGROUND_SERVICE";


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "AutoSyncReceiver onReceive");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


        ///
        /// update next autoSync time in shared preferences
        ///

        try {

            // current time
            String currentTimeString = sharedPref.getString(context.getString(R.string.prefs_autoSyncTime), context.getString(R.string.number_autoSync_time));
            // The same pattern is used to parse and to format, so the stored next time keeps the
            // format it was read in.
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.sdf_time), Locale.getDefault());
            Date currentTime = dateFormat.parse(currentTimeString);

            // interval
            String interval = sharedPref.getString(context.getString(R.string.prefs_autoSyncInterval), "0");

            // calculate next time
            Date nextTime = ServiceHelper.calculateNextAutoSync(interval, currentTime);

            // set next autoSync time
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            // The next time is updated even when the sync below is skipped.
            sharedPrefEditor.putString(context.getString(R.string.prefs_autoSync_next_time), dateFormat.format(nextTime));
            sharedPrefEditor.apply();

        }
        catch (ParseException exception)
        {
            // On a parse failure the next time stays unchanged, but the sync still proceeds.
            Log.e(TAG, "AutoSyncReceiver: error while parsing next AutoSync time ", exception);
        }


        // start autoSync only if the importer is not running
        if(sharedPref.getInt(context.getString(R.string.prefs_data_import_state), ImportState.STOPPED)==ImportState.RUNNING)
        {
            Log.i(TAG, "AutoSyncReceiver: skip because import is running");
            return;
        }


        // Only the Wi-Fi network's connected state counts; mobile data does not satisfy this
        // setting.
        if(sharedPref.getBoolean(context.getString(R.string.prefs_autoSync_wifi_only), false))
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(wifiInfo != null && wifiInfo.isConnected())
            {
                Log.i(TAG, "AutoSyncReceiver wifi connected");
                // wifi connected
                startServices(context);
            }
            else{
                // do nothing
                Log.i(TAG, "AutoSyncReceiver skip because no wifi connected");

            }
        }
        // dont depend on connection
        else
        {
            startServices(context);
        }
    }


    /**
     * Picks one mechanism per API level: WorkManager from 31, a foreground service from 26,
     * JobScheduler from 23, and a plain started service below. From 31 the work is expedited, and
     * it runs as regular work once the quota is used up.
     */
    private void startServices(Context context)
    {
        /** Work service: only API level >= 31 **/
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // build work request
            OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(AutoSyncWorkerService.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();

            // enqueue work request
            WorkManager
                    .getInstance(context)
                    .enqueue(uploadWorkRequest);
        }



        /** Foreground service: new background service concept for API level >= 26 **/
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent startServiceIntent = new Intent(context, AutoSyncForegroundService.class);
            // Must match the action AutoSyncForegroundService checks, or onStartCommand ignores
            // the intent.
            startServiceIntent.setAction(ACTION_START_FOREGROUND_SERVICE);
            context.startForegroundService(startServiceIntent);
        }



        /** Job service: new background service concept for API level >= 23 < 26 **/
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            scheduleJob(context);
        }

        /** Intent service: old background service concept for API level < 23 **/
        else
        {
            Intent myIntent = new Intent(context, AutoSyncIntentService.class);
            context.startService(myIntent);
        }
    }



    // job scheduler for API level >= 23
    private void scheduleJob(Context context)
    {

        // The JobService that we want to run
        ComponentName serviceName = new ComponentName(context, AutoSyncJobService.class);
        // Fixed job ID 1, so scheduling again replaces a pending job with this ID instead of
        // adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);

        // set minimum latency to one second
        builder.setMinimumLatency(1*1000L);

        // set override deadline to three minutes
        builder.setOverrideDeadline(3*60*1000L);

        // require that the device has an internet connection
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // does not require that the device is charging
        builder.setRequiresCharging(false);

        // Finally, add the job to the Android JobScheduler
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // The job runs between 1 second and 3 minutes after scheduling; once the deadline passes
        // it runs even if no network is available.
        jobScheduler.schedule(builder.build());

        Log.i(TAG, "AutoSync: job scheduled");
    }
}

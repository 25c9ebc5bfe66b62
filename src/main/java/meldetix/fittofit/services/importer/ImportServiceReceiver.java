package meldetix.fittofit.services.importer;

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

/**
 * This receiver starts the import with the service type matching the Android version.
 *
 */
public class ImportServiceReceiver extends BroadcastReceiver
{

	private static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";

	private static final String TAG = "FitToFit";


	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "ImportServiceReceiver onReceive");

		// Is the wifi-only option activated and did we have any wifi connection?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean wifiOnly = prefs.getBoolean(context.getString(R.string.prefs_import_wifi_only), false);

		if (wifiOnly)
		{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without wifi the broadcast is dropped. Nothing here retries it.
			NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnected())
			{
				Log.i(TAG, "ImportServiceReceiver wifi connected");
				startServices(context);
			}
			else
			{
				Log.i(TAG, "ImportServiceReceiver skip because no wifi connected");
			}

		}
		else
		{
			startServices(context);
		}
	}


	private void startServices(Context context)
	{
		// Android 12+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Trigger the background worker routine
			OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ImportWorkerService.class)
					// Run expedited, or as normal work when the expedited quota is used up
					.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
					.build();
			// Each broadcast enqueues a new, separate request.
			WorkManager.getInstance(context).enqueue(worker);
		}
		else
		{
			// Android 8 - 11
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Intent serviceIntent = new Intent(context, ImportForegroundService.class);
				// The action must match the constant in ImportForegroundService. Otherwise the
				// service never calls start() and never enters the foreground.
				serviceIntent.setAction(ACTION_START_FOREGROUND_SERVICE);
				context.startForegroundService(serviceIntent);
			}
			// Android 6 - 7
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				scheduleJob(context);
			}
			// Android < 6
			else
			{
				Intent serviceIntent = new Intent(context, ImportIntentService.class);
				context.startService(serviceIntent);
			}
		}
	}


	private void scheduleJob(Context context)
	{
		ComponentName serviceName = new ComponentName(context, ImportJobService.class);
		// Job ID 1 is fixed, so scheduling again replaces a pending job with the same ID.
		JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
		// Start the job after at least 1 second
		builder.setMinimumLatency(1000);
		// Run the job at the latest after 3 minutes
		builder.setOverrideDeadline(180000);
		// It is enough if we have any kind of network connection for the job
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setRequiresCharging(false);

		// Schedule job
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.schedule(builder.build());

		Log.i(TAG, "ImportService: job scheduled");
	}

}

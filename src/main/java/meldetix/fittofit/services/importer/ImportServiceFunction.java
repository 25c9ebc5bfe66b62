package meldetix.fittofit.services.importer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.services.background.BackgroundDataTransfer;
import meldetix.fittofit.util.ServiceHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Background process function for the import service. Controls the whole process of the import.
 */
public class ImportServiceFunction
{

	private static final String NOTI_CHANNEL_IMPORT_FINISH = "fittofit_import_channel_finish";

	private static final String TAG = "FitToFit";


	public ImportServiceFunction(Context context)
	{
		this(context, null, null, null);
	}


	public ImportServiceFunction(Context context, JobParameters jobParameters)
	{
		this(context, jobParameters, null, null);
	}


	public ImportServiceFunction(Context context, ListenableWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer)
	{
		this(context, null, worker, completer);
	}


	/**
	 * The shorter constructors pass null for the ways of reporting back that their caller does not
	 * use.
	 */
	public ImportServiceFunction(Context context, JobParameters jobParameters, ListenableWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer)
	{
		Log.i(TAG, "ImportService: prepare import run");

		// Information of the current running import
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference gives 0, which is the epoch date.
		Date dateCurrent = new Date(prefs.getLong(context.getString(R.string.prefs_data_import_date_current), 0));
		Date dateEnd = new Date(prefs.getLong(context.getString(R.string.prefs_data_import_date_end), 0));
		Date dateGoogleFit = new Date(prefs.getLong(context.getString(R.string.prefs_lastGoogleFitUpdate), 0));

		// Calculate all dates that have to be transferred this cycle
		ArrayList<Date> days = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateCurrent);
		// Days run from the current date up to, but not including, the end day. The end date is
		// always added afterwards. With current Monday and end Wednesday this gives Monday,
		// Tuesday, Wednesday. If current is already on or after the end day, the list holds only
		// the end date. The added days keep the time of day of the current date.
		while (!StuffHelper.sameDay(dateCurrent, dateEnd) && !dateEnd.before(dateCurrent))
		{
			days.add(dateCurrent);
			cal.add(Calendar.DATE, 1);
			dateCurrent = cal.getTime();
		}

		// We also need to add the end date to process
		days.add(dateEnd);

		// Start the data transfer for all collected days
		new BackgroundDataTransfer(context, jobParameters, worker, completer, BackgroundDataTransfer.IMPORT_SERVICE, days, dateGoogleFit);
	}


	/**
	 * Completes a FitToFit data import.
	 */
	public static void finishImport(Context context, ArrayList<Date> days)
	{
		// Date formatter for the log output
		SimpleDateFormat sdfLog = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(context.getString(R.string.sdf_date_very_short)), Locale.getDefault());
		SimpleDateFormat sdfLogTime = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(context.getString(R.string.sdf_date_time_log)), Locale.getDefault());

		// Update import data in preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder log = new StringBuilder();
		log.append(prefs.getString(context.getString(R.string.prefs_data_import_log), ""));

		// The default of 1 keeps the expected duration above the starting counter of 0.
		int importDur = prefs.getInt(context.getString(R.string.prefs_data_import_expected_duration), 1);
		int importCounter = prefs.getInt(context.getString(R.string.prefs_data_import_progress_counter), 0);

		String logDate = sdfLogTime.format(new Date());
		String logRange = "-";

		// Increase import progress
		if (days.size() == 0)
		{
			// Import was empty, nothing to do
			logRange = "-";
		}
		else if (days.size() == 1)
		{
			// Only a single day was imported
			logRange = sdfLog.format(days.get(0));
			// The counter counts import runs, not days. A run over five days still adds only 1.
			importCounter++;
		}
		else
		{
			// Normal import log statement
			logRange = String.format("%s - %s", sdfLog.format(days.get(0)), sdfLog.format(days.get(days.size() - 1)));
			importCounter++;
		}
		log.append(String.format(context.getString(R.string.import_log_step), logDate, logRange));

		Date nextDate;
		Date dateEnd = new Date(prefs.getLong(context.getString(R.string.prefs_data_import_date_end), 0));
		Date currentEndDate;

		if (days.size() > 0)
		{
			// The last transferred day decides whether the import reached its end date. The next
			// run starts one day later.
			currentEndDate = days.get(days.size() - 1);
			// New current date is one day later
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentEndDate);
			cal.add(Calendar.DATE, 1);
			nextDate = cal.getTime();
		}
		else
		{
			// No days were transferred, so keep the old current date for the next run
			currentEndDate = new Date(prefs.getLong(context.getString(R.string.prefs_data_import_date_current), 0));
			// With no transferred days the stored current date is written back unchanged, so the
			// next run repeats it.
			nextDate = currentEndDate;
		}

		// Last day was also last day to process? Then finish the import.
		if (StuffHelper.sameDay(dateEnd, currentEndDate))
		{
			// Mark as import done
			log.append(String.format(context.getString(R.string.import_log_finished), logDate));

			// Reset all import values
			editor.putInt(context.getString(R.string.prefs_data_import_state), ImportState.STOPPED);
			// Start and end are reset, so later runs read 0 (the epoch) for both.
			editor.putLong(context.getString(R.string.prefs_data_import_date_start), 0);
			editor.putLong(context.getString(R.string.prefs_data_import_date_end), 0);

			// Cancel manual import
			ServiceHelper.cancelImportService(context);

			sendFinishNotification(context, context.getString(R.string.noti_import_finish_title), logRange);

			// On completion the expected duration is set to the actual run count, making the two
			// equal.
			importDur = importCounter;
		}
		else
		{
			// Continue with the next scheduled import
			if (importCounter >= importDur)
			{
				// Maximum import process length was reached, so increase the estimated duration for the possible end of the process
				importDur = importCounter + 1;
			}
		}

		// Save the state of the import into preferences
		editor.putString(context.getString(R.string.prefs_data_import_log), log.toString());
		// While the import is running, the expected duration always stays above the run counter,
		// because it is raised to counter + 1 whenever the counter catches up.
		editor.putInt(context.getString(R.string.prefs_data_import_expected_duration), importDur);
		editor.putInt(context.getString(R.string.prefs_data_import_progress_counter), importCounter);
		// This is also written when the import finishes, one day after the end date.
		editor.putLong(context.getString(R.string.prefs_data_import_date_current), nextDate.getTime());
		// apply updates the in-memory values at once and writes to disk asynchronously.
		editor.apply();
	}


	/**
	 * Send a notification to the user about the end of the import process.
	 */
	private static void sendFinishNotification(Context context, String title, String text)
	{
		// Create a notification
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8 on. Older versions ignore the channel ID
		// in the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTI_CHANNEL_IMPORT_FINISH, context.getString(R.string.noti_import_finish_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(context.getString(R.string.noti_import_finish_channel_name));
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTI_CHANNEL_IMPORT_FINISH)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setColor(ResourcesCompat.getColor(context.getResources(), R.color.fittofit_green, null))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

		// Intent to reactivate the app when the user click the notification
		Intent intent = new Intent(context, StartActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, StuffHelper.getDefaultIntentFlag());
		builder.setContentIntent(pendingIntent);

		// The fixed ID 12 makes a new finish notification replace an earlier one.
		notificationManager.notify(12, builder.build());
	}

}

/*
 * Runs the import as a foreground service. A start command carrying the start action creates a
 * low-importance notification channel and shows an ongoing notification with an indeterminate
 * progress bar. The service then moves to the foreground and hands itself to
 * ImportServiceFunction. Completion is counted: callbackImportService adds the reported import
 * count minus one, and each callbackGFit subtracts one. When the count reaches zero, the service
 * drops its notification and stops itself.
 */
package meldetix.fittofit.services.importer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import meldetix.fittofit.R;
import meldetix.fittofit.util.StuffHelper;

/**
 * Service for the import in foreground on Android 8 up to Android 11.
 *
 * @see meldetix.fittofit.services.importer.ImportWorkerService
 */
public class ImportForegroundService extends Service
{

	private static final String NOTIFICATION_CHANNEL_ID_IMPORT_FOREGROUND = "fittofit_import_channel_foreground";
	private static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
	private static final String TAG = "FitToFit";

	private int asyncTaskCounter;


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Each new service instance starts counting from zero.
		asyncTaskCounter = 0;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Init a new import?
		if (intent != null && ACTION_START_FOREGROUND_SERVICE.equals(intent.getAction()))
		{
			Log.i(TAG, "ImportService: start foreground service");
			start();
		}

		// Any intent without the start action, including a null intent, starts no import.
		return super.onStartCommand(intent, flags, startId);
	}


	private void start()
	{
		// Intent for the notification click
		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, StuffHelper.getDefaultIntentFlag());
		String name = getString(R.string.noti_import_foreground_channel_name);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created without a version check. ImportServiceReceiver starts this
		// service only from Android 8, the first version with NotificationChannel.
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_IMPORT_FOREGROUND, name, NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(name);
		notificationManager.createNotificationChannel(channel);

		// Start the service in foreground with a visible notification
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_IMPORT_FOREGROUND)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.noti_import_foreground_title))
				.setContentText(getString(R.string.noti_import_foreground_text))
				.setColor(ResourcesCompat.getColor(getResources(), R.color.fittofit_green, null))
				.setContentIntent(pendingIntent)
				.setProgress(1, 0, true)   // Add an indeterminate progress bar to the notification
				.build();
		// A service started with startForegroundService must call startForeground soon after
		// starting. The notification id must be nonzero.
		startForeground(100, notification);

		// The import runs asynchronously and reports back through callbackImportService and
		// callbackGFit.
		new ImportServiceFunction(this);
	}


	public void callbackImportService(int importCount)
	{
		// With importCount 3 the counter becomes 2, so the service stops after two callbackGFit
		// calls. With importCount 1 it stops at once.
		asyncTaskCounter = asyncTaskCounter + importCount - 1;
		checkFinished();
	}


	public void callbackGFit()
	{
		asyncTaskCounter--;
		checkFinished();
	}


	private void checkFinished()
	{
		if (asyncTaskCounter == 0)
		{
			// Remove the service from foreground and stop it
			Log.i(TAG, "ImportService: stop foreground service");
			// Passing true also removes the progress notification.
			stopForeground(true);
			stopSelf();
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// The service does not support binding.
		return null;
	}
}

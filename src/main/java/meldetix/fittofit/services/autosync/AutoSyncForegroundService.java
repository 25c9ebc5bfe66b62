/*
 * Runs AutoSync as a foreground service. An intent carrying the start action creates a
 * low-importance notification channel, shows a notification with an indeterminate progress bar,
 * promotes the service to the foreground and launches AutoSyncFunction with this service as its
 * context. A task counter, adjusted by callbackAutoSync and callbackGFit, tracks completion. The
 * service removes its notification and stops itself when a check finds that counter at exactly
 * zero.
 */
package meldetix.fittofit.services.autosync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import meldetix.fittofit.R;
import meldetix.fittofit.util.StuffHelper;

public class AutoSyncForegroundService extends Service {

    private static final String TAG = "FitToFit";
    private static final String ACTION_START_FOREGROUND_SERVICE =
            "ACTION_START_FOREGROUND_SERVICE";
    private static final String NOTIFICATION_CHANNEL_ID_AUTOSYNC_FOREGROUND = "fittofit_autoSync_channel_foreground";
    /**
     * Outstanding task count: it is reset to 0 in onCreate and is read only by checkFinished.
     */
    private int asyncTaskCounter;


    public AutoSyncForegroundService() {
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // reset counter
        asyncTaskCounter = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Any other action, or a null intent, starts no sync and shows no notification.
            if (ACTION_START_FOREGROUND_SERVICE.equals(action)) {
                Log.i(TAG, "AutoSync: start foreground service");
                start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The channel is created before the notification refers to it by ID. Creating it again with
     * the same ID on a later start leaves the existing channel in place.
     */
    private void start() {

        // pending intent for every notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), StuffHelper.getDefaultIntentFlag());

        // create notification channel name
        String name = getString(R.string.noti_autoSync_foreground_channel_name);

        // notification manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // build notification channel
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_AUTOSYNC_FOREGROUND, name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(name);

        // create the notification channel
        notificationManager.createNotificationChannel(notificationChannel);

        // the notification
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_AUTOSYNC_FOREGROUND)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.noti_autoSync_foreground_title))
                .setContentText(getString(R.string.noti_autoSync_foreground_text))
                .setColor(ResourcesCompat.getColor(getResources(), R.color.fittofit_green, null))
                .setContentIntent(contentIntent)
                .setProgress(1, 0, true);

        // show notification
        startForeground(100, notificationCompat.build());


        // start autoSync
        new AutoSyncFunction(this);
    }



    /**
     * Adds the number of tasks the sync reports and then removes one for the sync run itself.
     * Example: from 0, callbackAutoSync(3) leaves 2, and two callbackGFit calls bring it to 0,
     * which stops the service. From 0, callbackAutoSync(1) stops it at once.
     */
    public void callbackAutoSync(int counter)
    {
        // add counter
        asyncTaskCounter += counter;


        // subtract 1 due to GFit autoSync process
        asyncTaskCounter--;

        // check
        checkFinished();
    }


    public void callbackGFit()
    {
        // decrement counter
        asyncTaskCounter--;

        // check
        checkFinished();
    }


    /**
     * Only an exact zero stops the service. stopForeground(true) also removes the notification.
     */
    private void checkFinished()
    {
        if(asyncTaskCounter==0)
        {
            Log.i(TAG, "AutoSync: stop foreground service");
            stopForeground(true);
            stopSelf();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

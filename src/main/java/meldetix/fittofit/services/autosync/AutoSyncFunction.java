/*
 * Works out which days an AutoSync run must cover and starts a BackgroundDataTransfer for them in
 * AUTOSYNC_SERVICE mode. The constructors differ only in the host they pass on: a plain context,
 * job parameters, or a WorkManager worker with its completer. The start day comes from the later
 * of two stored timestamps. finishAutoSync writes the end of a finished transfer into one of them,
 * so the next run starts from there.
 */
package meldetix.fittofit.services.autosync;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;

import meldetix.fittofit.R;
import meldetix.fittofit.services.background.BackgroundDataTransfer;
import meldetix.fittofit.util.StuffHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AutoSyncFunction {

    private static final String TAG = "FitToFit";


    public AutoSyncFunction(Context context) {

        this(context, null, null, null);
    }


    public AutoSyncFunction(Context context, JobParameters params) {

        this(context, params, null, null);
    }


    public AutoSyncFunction(Context context, ListenableWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> workerCompleter) {

        this(context, null, worker, workerCompleter);
    }


    public AutoSyncFunction(Context context, JobParameters params, ListenableWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> workerCompleter) {

        ///
        /// prepare autoSync
        ///

        Log.i(TAG, "AutoSync: prepare AutoSync run");

        // get latest date
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys read as 0 when they were never written.
        long latestUpdateMillis = sharedPref.getLong(context.getString(R.string.prefs_lastGoogleFitUpdate), 0);
        long lastAutoSyncGFitUpdateMillis = sharedPref.getLong(context.getString(R.string.prefs_lastAutoSyncGFitUpdate), 0);
        // Takes the later of the two timestamps, so a value written by finishAutoSync wins once it
        // passes the other one.
        if(latestUpdateMillis<lastAutoSyncGFitUpdateMillis)
            latestUpdateMillis=lastAutoSyncGFitUpdateMillis;
        Date latestUpdateDate = null;
        // When neither timestamp is set, the run falls back to yesterday at 0:00:00 local time.
        if(latestUpdateMillis!=0)   // in this case, a latest supported date is available
        {
            latestUpdateDate = new Date(latestUpdateMillis);
        }
        else
        {
            // otherwise, just take the date of yesterday
            Calendar calendar = Calendar.getInstance();
            // subtract one day
            calendar.add(Calendar.DATE, -1);
            // set time to 0:00 AM
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            latestUpdateDate = calendar.getTime();
        }

        // start from next day if time of latest update is at 23:59 PM
        Date startDate = latestUpdateDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(latestUpdateDate);
        // A latest time of 23:59 counts as a finished day, so the list begins at 0:00 on the next
        // day. Example: 23:59 on the 10th gives a start of 0:00 on the 11th, while 10:30 on the
        // 10th keeps the 10th as the start.
        if(calendar.get(Calendar.HOUR_OF_DAY)==23 && calendar.get(Calendar.MINUTE)==59)
        {
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            startDate = calendar.getTime();
        }

        // get dates
        Date today = new Date();

        // The loop adds one calendar day at a time and keeps the start's time of day. It stops on
        // reaching today's date, or at once if the start lies after now, and the current moment is
        // then appended. Example: a start of 10:30 two days ago gives that date, yesterday at
        // 10:30, and now.
        ArrayList<Date> dates = new ArrayList<>();

        // begin and end date
        Date currentDate = startDate;

        // get datetime
        calendar = Calendar.getInstance();
        calendar.setTime(currentDate);

        // add dates to list
        while(!(StuffHelper.sameDay(currentDate, today)))
        {
            // check if current date is in the future
            if(today.before(currentDate))
                break;

            // add day to list
            dates.add(currentDate);

            // increase the day
            calendar.add(Calendar.DATE, 1);
            currentDate = calendar.getTime();
        }

        // add today
        dates.add(today);


        // start autoSync
        new BackgroundDataTransfer(context, params, worker, workerCompleter, BackgroundDataTransfer.AUTOSYNC_SERVICE, dates, latestUpdateDate);
    }


    /**
     * Stores the end date in milliseconds under the AutoSync key that the constructor reads as a
     * start candidate. apply writes it asynchronously.
     */
    public static void finishAutoSync(Context context, Date dataTransferEndDate)
    {
        // set last AutoSync date
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putLong(context.getString(R.string.prefs_lastAutoSyncGFitUpdate), dataTransferEndDate.getTime());
        sharedPrefEditor.apply();
    }
}

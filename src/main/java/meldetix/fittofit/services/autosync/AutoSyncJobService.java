/*
 * Runs AutoSync as a scheduled job and reports it finished once the task counter, adjusted by
 * callbackAutoSync and callbackGFit as in the foreground service, reaches exactly zero.
 */
package meldetix.fittofit.services.autosync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class AutoSyncJobService extends JobService {

    private static final String TAG = "FitToFit";
    private JobParameters params;
    private int asyncTaskCounter;


    public AutoSyncJobService() {

        asyncTaskCounter = 0;
    }


    @Override
    public boolean onStartJob(JobParameters params) {

        Log.i(TAG, "AutoSync: job started");

        // start autoSync
        new AutoSyncFunction(this, params);

        // Returning true keeps the job alive after this method returns; it ends only through
        // jobFinished in checkFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a stopped job.
        return false;
    }




    /**
     * The params are stored here because checkFinished passes them to jobFinished.
     */
    public void callbackAutoSync(JobParameters params, int counter)
    {
        // set params
        this.params = params;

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


    private void checkFinished()
    {
        if(asyncTaskCounter==0)
        {
            Log.i(TAG, "AutoSync: job finished");
            // stop service
            jobFinished(params, false);
        }
    }
}

package meldetix.fittofit.services.importer;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * Job service for the import in a background process via job scheduler on Android 6 up to Android 7.
 *
 * @see meldetix.fittofit.services.importer.ImportWorkerService
 */
public class ImportJobService extends JobService
{

	private static final String TAG = "FitToFit";

	private int asyncTaskCounter = 0;
	private JobParameters params;


	@Override
	public boolean onStartJob(JobParameters params)
	{
		Log.i(TAG, "ImportService: job started");

		new ImportServiceFunction(this, params);

		// If the job is done, jobFinished(JobParameters, boolean) will be called
		return true;
	}


	/**
	 * Returning false tells the scheduler not to reschedule the job after the system stops it.
	 */
	@Override
	public boolean onStopJob(JobParameters params)
	{
		// Called if the system has determined that you must stop execution

		return false;
	}


	public void callbackImportService(JobParameters params, int importCount)
	{
		this.params = params;
		// The params are kept because jobFinished must later be called with them. With importCount
		// 3 the job finishes after two callbackGFit calls.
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
			Log.i(TAG, "ImportService: job finished");

			// Finish the job without rescheduling
			jobFinished(params, false);
		}
	}
}

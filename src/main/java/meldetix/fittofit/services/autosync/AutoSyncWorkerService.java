/*
 * Runs the auto sync as a WorkManager job. startWork passes the future's completer to
 * AutoSyncFunction, which reports back through callbackAutoSync and then callbackGFit. A shared
 * counter tracks the sync tasks still open, and the future gets success once it reaches zero.
 * callbackAutoSync stores the completer that checkFinished sets.
 */
package meldetix.fittofit.services.autosync;

import android.content.Context;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Worker service for auto sync
 */
public class AutoSyncWorkerService extends ListenableWorker
{

	private static final String TAG = "FitToFit";

	/**
	 * Open async tasks: raised by callbackAutoSync, lowered once per callbackGFit.
	 */
	private int asyncTaskCounter = 0;
	private CallbackToFutureAdapter.Completer<Result> completer;


	public AutoSyncWorkerService(Context context, WorkerParameters workerParams)
	{
		super(context, workerParams);
	}


	@Override
	public ListenableFuture<Result> startWork()
	{
		Log.i(TAG, "AutoSync: worker started");

		return CallbackToFutureAdapter.getFuture(completer -> {
			new AutoSyncFunction(getApplicationContext(), this, completer);

			// The returned value only labels the future for debugging; the result comes later
			// through completer.
			return true;
		});
	}


	public void callbackAutoSync(CallbackToFutureAdapter.Completer<Result> completer, int asyncTasks)
	{
		this.completer = completer;
		// With asyncTasks 3 the counter becomes 2, so the worker completes after two callbackGFit
		// calls. With asyncTasks 1 it reaches 0 here and completes at once.
		asyncTaskCounter = asyncTaskCounter + asyncTasks - 1;

		checkFinished();
	}


	public void callbackGFit()
	{
		asyncTaskCounter--;

		checkFinished();
	}


	private void checkFinished()
	{
		// Only an exact zero ends the work, so the success result is set when the last open task
		// reports.
		if (asyncTaskCounter == 0)
		{
			Log.i(TAG, "AutoSync: worker finished");

			completer.set(Result.success());
		}
	}

}

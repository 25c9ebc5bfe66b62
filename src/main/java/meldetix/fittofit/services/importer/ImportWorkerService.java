package meldetix.fittofit.services.importer;

import android.content.Context;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

/** This class represents the worker thread which handles the import service */
public class ImportWorkerService extends ListenableWorker {

    private static final String TAG = "FitToFit";

    private CallbackToFutureAdapter.Completer<Result> completer;
    private int asyncTaskCounter = 0;

    public ImportWorkerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Starts the worker thread and initiates the import service
     *
     * @return the state of the worker thread as a future
     */
    @Override
    public ListenableFuture<Result> startWork() {

        Log.i(TAG, "ImportService: worker started");

        // The resolver's return value only labels the future for debugging. The future stays
        // pending until checkFinished sets a result on the completer.
        return CallbackToFutureAdapter.getFuture(completer -> {
            new ImportServiceFunction(getApplicationContext(), this, completer);
            return true;
        });
    }

    /** callback for the ImportServiceFunction class to share the completer
     * object of the worker thread and to keep track of the number of
     * running threads managed by the importer */
    public void callbackImportService(CallbackToFutureAdapter.Completer<Result> completer,
                                      int asyncTasks){
        this.completer = completer;
        // The call itself counts as one finished task, so it adds asyncTasks - 1. Example:
        // asyncTasks 3 moves the counter from 0 to 2, and two callbackGFit calls then bring it to
        // 0. With asyncTasks 1 the worker finishes at once.
        this.asyncTaskCounter += asyncTasks - 1;
        checkFinished();
    }

    /** callback for the importer to indicate that another thread has finished */
    public void callbackGFit(){
        asyncTaskCounter--;
        checkFinished();
    }

    /** checks if all threads managed by the importer are finished */
    private void checkFinished(){
        // The counter must reach exactly zero. callbackImportService must run first, because it is
        // the only place the completer is assigned.
        if (asyncTaskCounter == 0) {
            Log.i(TAG, "ImportService: worker finished");
            completer.set(Result.success());
        }
    }
}

/*
 * Fetches one day's Fitbit sleep log through an Android loader and routes the outcome back to the
 * activity that created it. The constructor starts the loader only when the context's class is
 * exactly DataTransferActivity or ReadDataActivity. onCreateLoader builds the sleep loader for the
 * stored date. onLoadFinished then sorts the result into a data callback, a rate-limit flag or a
 * logout. DataTransferActivity receives the raw log and the flag, while ReadDataActivity only gets
 * hours-and-minutes text in the optional view.
 */
package meldetix.fittofit.functions.sleep;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.sleep.SleepLog;
import com.fitbit.api.services.SleepService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;

import java.util.Date;

public class RequestFitbitSleep implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<SleepLog>> {
    private static final String TAG = "FitToFit";
    private final Context context;
    /**
     * Stays null when the context is neither accepted activity, and in that case no loader is ever
     * started.
     */
    private Activity activityContext;
    private final Date date;
    private final TextView resultView;

    public RequestFitbitSleep(Context context, Date date, int loaderID) {
        this(context, date, loaderID, null);
    }

    public RequestFitbitSleep(Context context, Date date, int loaderID, TextView resultView) {
        this.context = context;
        this.date = date;
        this.resultView = resultView;
        // The class check uses exact equality, so a subclass of either activity falls through to
        // the early return and nothing is loaded.
        if (context.getClass() == DataTransferActivity.class) {
            activityContext = (DataTransferActivity) context;
        } else if (context.getClass() == ReadDataActivity.class) {
            activityContext = (ReadDataActivity) context;
        } else {
            return;
        }

        // Destroying a loader that already has this ID makes initLoader create a new one for this
        // instance's date instead of reusing the existing loader.
        Loader<ResourceLoaderResult<SleepLog>> loader = activityContext.getLoaderManager().getLoader(loaderID);
        if (loader != null) {
            // Destroy loaders which already exist
            activityContext.getLoaderManager().destroyLoader(loaderID);
        }
        // forceLoad starts the request right away instead of waiting for the loader to be started
        // by the lifecycle.
        activityContext.getLoaderManager().initLoader(
                loaderID,
                null,
                this)
                .forceLoad();
    }

    @NonNull
    @Override
    public Loader<ResourceLoaderResult<SleepLog>> onCreateLoader(int id, Bundle args) {
        return SleepService.getSleepLoader(activityContext, date);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ResourceLoaderResult<SleepLog>> loader, ResourceLoaderResult<SleepLog> data) {
        if (data.isSuccessful()) {
            doCallback(data.getResult(), false);
        } else {
            // The date is logged as epoch milliseconds.
            String errorMsg = "Error while requesting Fitbit sleep data. Date: " + date.getTime();
            switch (data.getResultType()) {
                case EXCEPTION:
                    Log.e(TAG, errorMsg, data.getException());
                    // A missing-scope exception is handled like a lost authorization: the user is
                    // warned and logged out, and no data callback is made.
                    if (data.getException() instanceof MissingScopesException) {
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();
                    } else {
                        doCallback(null, false);
                    }
                    break;
                case ERROR:
                    Log.e(TAG, errorMsg + ". Error message: " + data.getErrorMessage());
                    // HTTP 429 (too many requests) is passed on as the rateLimitHit flag. Every other
                    // error is reported as a null result.
                    doCallback(null, data.getResponseCode() == 429);
                    break;
                case LOGGED_OUT:
                    Log.e(TAG, errorMsg);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    doLogout();
                    break;
                // Any other result type ends with neither a callback nor a logout.
                default:
                    break;
            }
        }
    }

    /**
     * For DataTransferActivity the view is ignored and the flag is passed through; for
     * ReadDataActivity the flag is dropped and the view shows either the duration or "-1" for a
     * null result.
     */
    private void doCallback(SleepLog result, boolean rateLimitHit) {
        if (context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity)context).callbackFitbitSleep(date, result, rateLimitHit);
        }
        else if (context.getClass() == ReadDataActivity.class) {
            if (resultView != null) {
                if (result != null) {
                    // Example: 452 minutes asleep gives m = 452 % 60 = 32 and h = (452 - 32) / 60
                    // = 7, shown as "7 h 32 min".
                    int m = result.getSummary().getTotalMinutesAsleep().intValue() % 60;
                    int h = (result.getSummary().getTotalMinutesAsleep().intValue() - m) / 60;
                    this.resultView.setText(String.format("%s h %s min", h, m));
                }
                else {
                    this.resultView.setText("-1");
                }
            }
        }
    }

    /**
     * Clears the Fitbit authentication, opens StartActivity and finishes the current activity, so
     * the user lands on the start screen.
     */
    private void doLogout() {
        AuthenticationManager.logout(context);
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
        if (context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity)context).finish();
        }
        else if (context.getClass() == ReadDataActivity.class) {
            ((ReadDataActivity)context).finish();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ResourceLoaderResult<SleepLog>> loader) { }
}

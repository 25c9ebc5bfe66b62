/*
 * Fetches one day's minute-level step data from the Fitbit Web API through an Android loader and
 * routes the outcome back to the activity that created it. The constructor starts the loader at
 * once, onCreateLoader builds the request for the stored date, and onLoadFinished turns the result
 * into a callback, a logout or nothing. A transfer screen receives the raw result together with a
 * rate-limit flag, while a read screen only gets the day's value written into its TextView.
 * Missing scopes and logged-out results both end the Fitbit session and return to the start
 * screen.
 */
package meldetix.fittofit.functions.steps;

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
import androidx.annotation.Nullable;

import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.activity.intradaySteps.ActivityIntradaySteps;
import com.fitbit.api.services.ActivityService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;

import java.util.Date;

public class RequestFitbitSteps implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<ActivityIntradaySteps>> {

    private final Context context;
    private final Date date;
    /**
     * Set only when the context is exactly one of the two supported activities; it stays null
     * otherwise, and then no loader is started.
     */
    private Activity activityContext;
    private final TextView textView;
    private static final String TAG = "FitToFit";

    @SuppressWarnings("WeakerAccess") public RequestFitbitSteps(Context context, Date date, int loaderId) {
        this(context, date, loaderId, null);
    }

    public RequestFitbitSteps(Context context, Date date, int loaderId, TextView textView) {
        this.context = context;
        this.date = date;
        this.textView = textView;
        // The exact runtime class is compared, so a subclass of either activity falls through to
        // the early return and no request is sent.
        if (context.getClass() == DataTransferActivity.class) {
            this.activityContext = (DataTransferActivity) context;
        } else if (context.getClass() == ReadDataActivity.class) {
            this.activityContext = (ReadDataActivity) context;
        } else {
            return;
        }
        // Restart the loader so that a fresh request is made
        Loader<?> loader = activityContext.getLoaderManager().getLoader(loaderId);
        // initLoader on an id that already exists would reuse the old loader and its cached
        // result, so any previous loader under this id is destroyed first; forceLoad then starts
        // the new one straight away.
        if (loader != null) {
            activityContext.getLoaderManager().destroyLoader(loaderId);
        }
        activityContext.getLoaderManager().initLoader(loaderId, null, this).forceLoad();
    }

    @NonNull @Override public Loader<ResourceLoaderResult<ActivityIntradaySteps>> onCreateLoader(int loaderId, @Nullable Bundle args) {
        // loaderId serves only as the loader id. The request always uses this instance's date.
        return ActivityService.getActivityIntradayStepsLoader(activityContext, date, "1min");
    }

    @Override public void onLoadFinished(@NonNull Loader<ResourceLoaderResult<ActivityIntradaySteps>> loader, @NonNull ResourceLoaderResult<ActivityIntradaySteps> result) {

        if (result.isSuccessful()) {
            doCallback(result.getResult(), false);

        } else {
            String logInfo = "Error while requesting Fitbit step data. Date: " + date.getTime();

            switch (result.getResultType()) {
                case EXCEPTION:
                    Log.e(TAG, logInfo, result.getException());
                    if (result.getException() instanceof MissingScopesException) {
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();
                    } else {
                        doCallback(null, false);
                    }
                    break;
                case ERROR:
                    Log.e(TAG, logInfo + ". Error message: " + result.getErrorMessage());
                    // HTTP 429 is the rate-limit status, and this is the only path that passes
                    // true for the flag.
                    doCallback(null, result.getResponseCode() == 429);
                    break;
                case LOGGED_OUT:
                    Log.e(TAG, logInfo);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    doLogout();
                    break;
                // Any other result type is dropped without a callback, so the calling screen is
                // not told.
                default:
                    break;
            }
        }
    }

    /**
     * Only the transfer screen sees rateLimitHit and the raw result; the read screen needs a
     * non-null TextView and otherwise gets nothing.
     */
    private void doCallback(ActivityIntradaySteps result, boolean rateLimitHit) {

        if (context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).callbackFitbitSteps(date, result, rateLimitHit);

        } else if (context.getClass() == ReadDataActivity.class && textView != null) {
            if (result != null) {
                // A successful result shows the value of the first entry in the summary series,
                // while a failed request shows -1.
                Integer value = result.getActivitiesSteps().get(0).getValue();
                textView.setText(String.format("%s", value));

            } else {
                textView.setText("-1");
            }
        }
    }

    /**
     * Clears the stored Fitbit login, opens the start screen and finishes the calling activity, so
     * the user must sign in again before another request.
     */
    private void doLogout() {
        AuthenticationManager.logout(context);
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
        if (context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).finish();
        } else if (context.getClass() == ReadDataActivity.class) {
            ((ReadDataActivity) context).finish();
        }
    }

    @Override public void onLoaderReset(@NonNull Loader<ResourceLoaderResult<ActivityIntradaySteps>> loader) {
    }

}

/*
 * Fetches one day of Fitbit intraday calories at 15-minute detail through a LoaderManager loader
 * and routes the outcome. The constructor starts the loader only when the context's class is
 * exactly DataTransferActivity; any other context gets no request and no callbacks. onLoadFinished
 * hands a successful result to doCallback. A logged-out result or a MissingScopesException shows a
 * toast and logs the user out. Any other failure passes null to doCallback, with the rate-limited
 * flag set only for HTTP 429.
 */
package meldetix.fittofit.functions.calories;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.activity.intradayCalories.ActivityIntradayCalories;
import com.fitbit.api.services.ActivityService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;

import java.util.Date;

public class RequestFitbitCalories implements
        LoaderManager.LoaderCallbacks<ResourceLoaderResult<ActivityIntradayCalories>> {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final Date date;
    /**
     * Set only when the constructor starts a loader, so onCreateLoader never sees it null; with
     * any other context it stays null.
     */
    private Activity activityContext;

    public RequestFitbitCalories(Context context, Date date, int loaderId) {

        this.context = context;
        this.date = date;

        // Exact class comparison, so a subclass of DataTransferActivity does not match and no
        // loader is started.
        if (context.getClass() == DataTransferActivity.class) {
            activityContext = (DataTransferActivity) context;

            // initLoader returns an existing loader with the same id together with its earlier
            // state, so any old one is destroyed first; the forced load then runs for this
            // instance's date and calls back into this object.
            Loader<?> loaderFitbitCalories = activityContext.getLoaderManager().getLoader(loaderId);
            if (loaderFitbitCalories != null) {
                activityContext.getLoaderManager().destroyLoader(loaderId);
            }
            activityContext.getLoaderManager().initLoader(
                    loaderId, null, this).forceLoad();
        }
    }

    @Override
    public Loader<ResourceLoaderResult<ActivityIntradayCalories>> onCreateLoader(int id, Bundle args) {
        // Uses the loader-creating activity and the stored date; "15min" sets the detail level of
        // the returned intraday data set.
        return ActivityService.getActivityIntradayCaloriesLoader(activityContext, this.date, "15min");
    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<ActivityIntradayCalories>> loader,
                               ResourceLoaderResult<ActivityIntradayCalories> result) {
        if (result.isSuccessful()) {
            doCallback(result.getResult(), false);
        } else {

            String errorInfo = "Error while requesting Fitbit calories data. Date: " + date.getTime();

            // Result types not named here fall through silently, with no callback and no logout.
            switch (result.getResultType()) {
                case LOGGED_OUT:
                    Log.e(TAG, errorInfo);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure),
                            Toast.LENGTH_LONG).show();

                    // Logout finishes the current activity, so no callback follows.
                    doLogout();
                    break;
                case EXCEPTION:
                    Log.e(TAG, errorInfo, result.getException());

                    if (result.getException() instanceof MissingScopesException) {
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes),
                                Toast.LENGTH_LONG).show();

                        doLogout();
                    } else {
                        doCallback(null, false);
                    }
                    break;
                case ERROR:
                    Log.e(TAG, errorInfo + ". Error message: " + result.getErrorMessage());

                    // HTTP 429 (Too Many Requests) is reported as rate limited; every other error
                    // code gives false.
                    doCallback(null, result.getResponseCode() == 429);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<ActivityIntradayCalories>> loader) {

    }

    private void doCallback(ActivityIntradayCalories result, boolean rateLimited) {
        if (context.getClass() == DataTransferActivity.class) {
            // TODO
            Log.i(TAG, "calories not implemented yet");
        }
    }

    /**
     * Clears the Fitbit session, opens StartActivity and then finishes the calling activity if it
     * is one of the two known types.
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
}

/*
 * Fetches one day of Fitbit intraday distance at 1-minute detail through a LoaderManager loader,
 * for either DataTransferActivity or ReadDataActivity. For any other context class the constructor
 * returns without loading. Results go through doCallback. DataTransferActivity receives the date,
 * the result (null on failure) and a rate-limited flag. ReadDataActivity shows the first day-level
 * distance value, or "-1" on failure, in an optional TextView. A logged-out state or missing
 * scopes shows a toast, logs out, returns to StartActivity and finishes the calling activity.
 */
package meldetix.fittofit.functions.distance;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.activity.intradayDistance.ActivityIntradayDistance;
import com.fitbit.api.services.ActivityService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.FitHelper;

import java.util.Date;

public class RequestFitbitDistance implements
        LoaderManager.LoaderCallbacks<ResourceLoaderResult<ActivityIntradayDistance>> {

    private static final String TAG = "FitToFit";
    private final Context context;
    /**
     * Only read for ReadDataActivity; null from the three-argument constructor, in which case
     * nothing is displayed.
     */
    private final TextView resultView;
    private final Date date;
    /**
     * Non-null only if the constructor got past the class checks; onCreateLoader depends on that.
     */
    private Activity activityContext;

    public RequestFitbitDistance(Context context, Date date, int loaderId) {
        this(context, date, loaderId, null);
    }

    public RequestFitbitDistance(Context context, Date date, int loaderId, TextView resultView) {

        this.context = context;
        this.date = date;
        this.resultView = resultView;

        // Exact class comparisons, so subclasses of either activity are treated as unsupported.
        if (context.getClass() == DataTransferActivity.class) {
            activityContext = (DataTransferActivity) context;
        } else if (context.getClass() == ReadDataActivity.class) {
            activityContext = (ReadDataActivity) context;
        } else {
            // Leaves activityContext null and starts no loader, so no callback ever arrives.
            return;
        }

        // initLoader would hand back an existing loader with this id together with its earlier
        // data, so it is destroyed first and the forced load runs fresh for this date.
        Loader<?> loaderFitbitDistance = activityContext.getLoaderManager().getLoader(loaderId);
        if (loaderFitbitDistance != null) {
            activityContext.getLoaderManager().destroyLoader(loaderId);
        }
        activityContext.getLoaderManager().initLoader(
                loaderId, null, this).forceLoad();
    }

    @Override
    public Loader<ResourceLoaderResult<ActivityIntradayDistance>> onCreateLoader(int id, Bundle args) {
        // "1min" requests one dataset entry per minute of the day.
        return ActivityService.getActivityIntradayDistanceLoader(activityContext, this.date, "1min");
    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<ActivityIntradayDistance>> loader,
                               ResourceLoaderResult<ActivityIntradayDistance> result) {
        String errorInfo;

        if (result.isSuccessful()) {
            doCallback(result.getResult(), false);
        } else {

            errorInfo = "Error while requesting Fitbit distance data. Date: " + date.getTime();

            // Result types not listed here produce neither a callback nor a logout.
            switch (result.getResultType()) {
                case LOGGED_OUT:
                    Log.e(TAG, errorInfo);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure),
                            Toast.LENGTH_LONG).show();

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

                    // Only HTTP 429 (Too Many Requests) marks the failure as rate limited.
                    doCallback(null, result.getResponseCode() == 429);
                    break;
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<ActivityIntradayDistance>> loader) {

    }

    /**
     * A null result always means failure, and rateLimited can be true only then.
     */
    private void doCallback(ActivityIntradayDistance result, boolean rateLimited) {
        if (context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).callbackFitbitDistance(date, result, rateLimited);
        } else if (context.getClass() == ReadDataActivity.class) {
            // ReadDataActivity without a view has nowhere to show the value, so the result is
            // dropped.
            if (resultView == null) return;
            if (result != null) {
                // Shows the first entry of the day-level distance list, formatted by FitHelper;
                // this requires the list to be non-empty.
                resultView.setText(FitHelper.getDistanceResultString(context,
                        result.getActivitiesDistance().get(0).getValue()));
            } else {
                // "-1" is the failure marker, the same one RequestGFitDistance shows when its read
                // fails.
                resultView.setText("-1");
            }
        }
    }

    /**
     * The login state is cleared before StartActivity opens; only the two known activity types are
     * finished.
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

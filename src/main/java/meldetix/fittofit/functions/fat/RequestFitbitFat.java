/*
 * Fetches one day's body fat log from the Fitbit API through an Android loader and hands the
 * result to the activity that started the request. The constructor picks the hosting activity,
 * replaces any loader with the same id and forces a load. The loader is built in onCreateLoader,
 * and its result arrives in onLoadFinished. Successes and most failures go to doCallback, which
 * either forwards to DataTransferActivity or writes text into the optional TextView of
 * ReadDataActivity. Authorization failures and missing scopes instead log the user out and return
 * to the start screen.
 */
package meldetix.fittofit.functions.fat;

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
import com.fitbit.api.models.body.fat.FatLog;
import com.fitbit.api.services.BodyService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;

import java.util.Date;

public class RequestFitbitFat implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<FatLog>> {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final Date date;
    private final TextView resultView;
    /**
     * Set only when the context is exactly DataTransferActivity or ReadDataActivity; it stays null
     * otherwise, and then no loader is started.
     */
    private Activity activityContext = null;

    public RequestFitbitFat(Context context, Date date, int requestId) {
        this(context, date, requestId, null);
    }

    public RequestFitbitFat(Context context, Date date, int requestId, TextView resultView) {
        this.context = context;
        this.date = date;
        this.resultView = resultView;
        // The exact class comparison means a subclass of either activity falls to the else branch,
        // and the constructor returns without loading anything.
        if(context.getClass() == DataTransferActivity.class) {
            activityContext = (DataTransferActivity) context;
        } else if(context.getClass() == ReadDataActivity.class) {
            activityContext = (ReadDataActivity) context;
        } else {
            return;
        }
        // An existing loader with this id is destroyed first, so initLoader creates a new one
        // bound to this date and these callbacks instead of handing back the old loader.
        if(activityContext.getLoaderManager().getLoader(requestId) != null)
            activityContext.getLoaderManager().destroyLoader(requestId);
        activityContext.getLoaderManager().initLoader(requestId, null, this).forceLoad();
    }

    @Override
    public Loader<ResourceLoaderResult<FatLog>> onCreateLoader(int requestId, Bundle bundle) {
        // Uses the date captured in the constructor; the requestId and bundle arguments are not
        // used.
        return BodyService.getFatLogLoader(activityContext, date);
    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<FatLog>> loader, ResourceLoaderResult<FatLog> resourceLoaderResult) {
        if (resourceLoaderResult.isSuccessful()) {
            doCallback(resourceLoaderResult.getResult(), false);
        } else {
            // date.getTime() is epoch milliseconds, so the log shows a raw number rather than a
            // formatted date.
            String errorMessage = "Error while requesting Fitbit fat data. Date: " + date.getTime();
            switch (resourceLoaderResult.getResultType()) {
                case LOGGED_OUT:
                    Log.e(TAG, errorMessage);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    // doLogout finishes the activity, so no callback is made for this outcome.
                    doLogout();
                    break;
                case EXCEPTION:
                    Log.e(TAG, errorMessage, resourceLoaderResult.getException());
                    if (resourceLoaderResult.getException() instanceof MissingScopesException) {
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();
                    } else {
                        doCallback(null, false);
                    }
                    break;
                case ERROR:
                    Log.e(TAG, errorMessage + ". Error message: " + resourceLoaderResult.getErrorMessage());
                    // HTTP 429 (too many requests) is passed as isLimitExceeded=true, so the
                    // caller can tell a rate limit from other errors; every other response code
                    // passes false.
                    doCallback(null, resourceLoaderResult.getResponseCode()==429);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<FatLog>> loader) {
    }

    private void doCallback(FatLog fatLog, boolean isLimitExceeded){
        if(context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).callbackFitbitFat(date, fatLog, isLimitExceeded);
        } else if(context.getClass() == ReadDataActivity.class) {
            // Without a result view (three-argument constructor), ReadDataActivity gets no output
            // at all.
            if(resultView == null) return;
            // A null log means the request failed and is shown as "-1"; a log with no entries
            // means no data and is shown as "-".
            if (fatLog != null) {
                // Only the first entry of the day is shown; a value of 21.5 becomes "21.5 %",
                // because the doubled %% emits a literal percent sign.
                if(fatLog.getFat().size() > 0)
                    resultView.setText(String.format("%s %%",fatLog.getFat().get(0).getFat()));
                else resultView.setText("-");
            } else resultView.setText("-1");
        }
    }

    /**
     * Called when the credentials no longer work, so the user is sent back to the start screen and
     * the current activity is finished.
     */
    private void doLogout(){
        //delete OAuth credentials
        AuthenticationManager.logout(context);
        //go to login screen
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
        // Only the two known activity classes are finished; any other context is left open.
        if(context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).finish();
        } else if(context.getClass() == ReadDataActivity.class) {
            ((ReadDataActivity) context).finish();
        }
    }
}

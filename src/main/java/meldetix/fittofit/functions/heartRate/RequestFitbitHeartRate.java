/*
 * Fetches one day's intraday heart rate from the Fitbit API at one-minute detail through an
 * Android loader and sends the result to the calling screen. The constructor picks the host
 * activity by its exact class, restarts the loader under the given id and forces a load.
 * onCreateLoader builds the request, and onLoadFinished handles the outcome. Data goes to
 * DataTransferActivity's callback, or is shown as an average in the text view for ReadDataActivity
 * or when a view is given. Authorization failures log the user out and return to the start screen.
 */
package meldetix.fittofit.functions.heartRate;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.heartRate.HeartRateIntraday;
import com.fitbit.api.services.HeartRateService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.FitHelper;

import java.util.Date;

public class RequestFitbitHeartRate implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<HeartRateIntraday>> {

    private static final String TAG = "FitToFit";
    private final TextView resultView;
    private final Context context;
    private final Date date;
    /**
     * Set only when the context's class is exactly DataTransferActivity or ReadDataActivity;
     * subclasses do not match.
     */
    private Activity activityContext;

    public RequestFitbitHeartRate(Context context, Date date, int loaderID) {
        this(context, date, loaderID, null);
    }

    public RequestFitbitHeartRate(Context context, Date date, int loaderID, TextView resultsView) {
        this.context = context;
        this.date = date;
        this.resultView = resultsView;

        // For any other context class the constructor returns before starting a load, so no
        // callback ever arrives.
        if (context.getClass() == DataTransferActivity.class)
            this.activityContext = (DataTransferActivity) context;
        else if (context.getClass() == ReadDataActivity.class)
            this.activityContext = (ReadDataActivity) context;
        else
            return;

        // An existing loader with this id is destroyed so initLoader creates a new one using this
        // instance's date and callbacks, instead of handing back the old loader.
        Loader<ResourceLoaderResult<HeartRateIntraday>> loader = activityContext.getLoaderManager().getLoader(loaderID);
        if (loader != null) {
            activityContext.getLoaderManager().destroyLoader(loaderID);
        }

        // forceLoad starts the request immediately rather than waiting for the loader to start.
        activityContext.getLoaderManager().initLoader(loaderID, null,this).forceLoad();

    }

    @Override
    public Loader<ResourceLoaderResult<HeartRateIntraday>> onCreateLoader(int i, Bundle bundle) {
        return HeartRateService.getHeartRateIntradayLoader(activityContext, date, "1min");
    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<HeartRateIntraday>> loader, ResourceLoaderResult<HeartRateIntraday> result) {
        if (result.isSuccessful()) {
            doCallback(result.getResult(), false);
        } else {
            String errorString = "Error while requesting Fitbit heart rate data. Date: " + date.getTime();
            // LOGGED_OUT always logs out. EXCEPTION logs out only for missing scopes and otherwise
            // reports no data. ERROR reports no data and sets the rate-limit flag only for HTTP
            // 429.
            switch (result.getResultType()) {
                case LOGGED_OUT: {
                    Log.e(TAG, errorString);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    doLogout();
                    break;
                }
                case EXCEPTION: {
                    Log.e(TAG, errorString, result.getException());
                    if (result.getException() instanceof MissingScopesException) {
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();

                    } else {
                        doCallback(null, false);
                    }
                    break;
                }
                case ERROR: {
                    Log.e(TAG, errorString + ". Error message: " + result.getErrorMessage());
                    boolean tooManyRequest = (result.getResponseCode() == 429);
                    doCallback(null, tooManyRequest);
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<HeartRateIntraday>> loader) {
    }

    /**
     * DataTransferActivity gets the raw data and the rate-limit flag. Otherwise the view shows "-"
     * for an average of 0, "-1" when there is no data, and, for example, "72 bpm" for an average
     * of 72.
     */
    private void doCallback(@Nullable HeartRateIntraday heartRateIntraday, boolean tooManyRequests) {
        if (context.getClass() == DataTransferActivity.class)
            ((DataTransferActivity) context).callbackFitbitHeartRate(date, heartRateIntraday, tooManyRequests);
        else if (context.getClass() == ReadDataActivity.class || resultView != null) {
            if (heartRateIntraday != null) {
                if (FitHelper.getAverageHeartRate(heartRateIntraday) == 0)
                    resultView.setText("-");
                else
                    resultView.setText(String.format("%s bpm", FitHelper.getAverageHeartRate(heartRateIntraday)));
            } else {
                resultView.setText("-1");
            }
        }
    }

    /**
     * Clears the Fitbit session, opens StartActivity and finishes the current screen when it is
     * one of the two known activities.
     */
    private void doLogout() {
        AuthenticationManager.logout(context);
        Intent returnToLogin = new Intent(context, StartActivity.class);
        context.startActivity(returnToLogin);
        if (context.getClass() == DataTransferActivity.class)
            ((DataTransferActivity) context).finish();
        else if (context.getClass() == ReadDataActivity.class)
            ((ReadDataActivity) context).finish();
    }
}

/*
 * Starts a Fitbit SpO2 intraday request for one date through the platform LoaderManager. The
 * answer goes to one of two places: DataTransferActivity gets the raw intraday data plus a
 * rate-limit flag, or a TextView shows the day's average. The constructor does all the setup: the
 * context must be exactly DataTransferActivity or ReadDataActivity, any loader under the same id
 * is replaced, and a load is forced. onLoadFinished then turns the result into a callback or a
 * logout, and a logout clears Fitbit authentication, opens StartActivity and closes the calling
 * activity.
 */
package meldetix.fittofit.functions.spo2;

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
import com.fitbit.api.models.spo2.SpO2Intraday;
import com.fitbit.api.services.SpO2Service;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.FitHelper;

import java.util.Date;

public class RequestFitbitSpO2 implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<SpO2Intraday>> {
    private static final String TAG = "FitToFit";
    /**
     * Kept as given for toasts, intents and the class checks in doCallback and doLogout; it is the
     * same object as activityContext whenever a load was started.
     */
    private final Context context;
    private final Date date;
    private final TextView resultView;
    /**
     * Stays null when the context is neither activity class, and no loader is started then.
     */
    private Activity activityContext;


    public RequestFitbitSpO2(Context context, Date date, int loaderId) {
        this(context, date, loaderId, null);
    }

    public RequestFitbitSpO2(Context context, Date date, int loaderId, TextView tvResult) {
        this.context = context;
        this.date = date;
        resultView = tvResult;

        // Class equality, not instanceof, so subclasses of these activities fall into the else
        // branch.
        if (context.getClass() == DataTransferActivity.class) {
            // TransferActivity
            activityContext = (DataTransferActivity) context;
        } else if (context.getClass() == ReadDataActivity.class) {
            // ReadActivity
            activityContext = (ReadDataActivity) context;
        } else {
            // Any other context returns here without starting a request, so no callback follows.
            return;
        }


        // initLoader would reuse an existing loader with this id and keep its old date, so a
        // leftover loader is destroyed first to make onCreateLoader run again with the new date.
        Loader<ResourceLoaderResult<SpO2Intraday>> loader = activityContext.getLoaderManager().getLoader(loaderId);
        if (loader != null) {
            activityContext.getLoaderManager().destroyLoader(loaderId);
        }

        // forceLoad starts the request right away instead of waiting for the loader to be started
        // on its own.
        activityContext.getLoaderManager().initLoader(loaderId, null, this).forceLoad();

    }


    @Override
    public Loader<ResourceLoaderResult<SpO2Intraday>> onCreateLoader(int id, Bundle args) {
        // Uses the date fixed in the constructor; id and args are ignored, so every loader id gets
        // the same kind of request.
        return SpO2Service.getSpO2IntradayLoader(activityContext, date);

    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<SpO2Intraday>> loader, ResourceLoaderResult<SpO2Intraday> result) {
        // Only HTTP 429 sets the rate-limit flag; other errors and exceptions report a failure
        // without it.
        boolean rateLimitHit = false;
        if (result.isSuccessful()) {
            doCallback(result.getResult(), false);
        } else {
            // The date is logged as epoch milliseconds.
            String errorInfo = "Error while requesting Fitbit SpO2 data. Date: " + date.getTime();
            switch (result.getResultType()) {
                case LOGGED_OUT:
                    Log.e(TAG, errorInfo);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    // An expired or revoked login gives no callback; the user is sent back to the
                    // start screen instead.
                    doLogout();
                    break;
                case EXCEPTION:
                    Log.e(TAG, errorInfo, result.getException());
                    if (result.getException() instanceof MissingScopesException) {
                        // handle missing scopes exception
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();
                    } else {
                        // Any other exception hands a null result to doCallback, the same path as
                        // a failed ERROR response.
                        doCallback(null, rateLimitHit);
                    }
                    break;
                case ERROR:
                    Log.e(TAG, errorInfo + ". Error message: " + result.getErrorMessage());
                    // 429 means too many requests; the caller receives rateLimitHit=true and stops
                    // the days that are left.
                    if (result.getResponseCode() == 429) {
                        // too many requests
                        rateLimitHit = true;
                    }
                    doCallback(null, rateLimitHit);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<SpO2Intraday>> loader) {
    }

    /**
     * DataTransferActivity receives the raw data and rate-limit flag. Otherwise the view shows "-" for
     * an average of 0, "-1" for a failed request, and otherwise the average followed by " %".
     */
    private void doCallback(SpO2Intraday spO2Data, boolean rateLimitHit) {
        // The transfer activity receives the result even when it is null on failure, and decides
        // itself how to react to a rate-limit hit.
        if (context.getClass() == DataTransferActivity.class) {
            DataTransferActivity activityCallback = (DataTransferActivity) context;
            activityCallback.callbackFitbitSpO2(date, spO2Data, rateLimitHit);
        } else if (context.getClass() == ReadDataActivity.class || resultView != null) {
            // Read-Activity or Widget
            if (spO2Data != null) {
                // no callback because nothing happens thereafter
                if (FitHelper.getAverageSpO2(spO2Data) == 0) {
                    resultView.setText("-");
                } else {
                    // The average is computed a second time here, and "%s %%" prints it followed
                    // by a space and a literal percent sign.
                    resultView.setText(String.format("%s %%", FitHelper.getAverageSpO2(spO2Data)));
                }
            } else {
                // request failed
                resultView.setText("-1");
            }
        }


    }

    /**
     * Reached for LOGGED_OUT and for MissingScopesException, so in both cases the next sign-in
     * starts from StartActivity with no stored Fitbit session.
     */
    private void doLogout() {
        AuthenticationManager.logout(context);
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
        // Finishing the calling activity keeps it from staying on the back stack behind
        // StartActivity; other contexts are left open.
        if (context.getClass() == DataTransferActivity.class) {
            DataTransferActivity activityFinish = (DataTransferActivity) context;
            activityFinish.finish();
        } else if (context.getClass() == ReadDataActivity.class) {
            ReadDataActivity activityFinish = (ReadDataActivity) context;
            activityFinish.finish();
        }
    }
}

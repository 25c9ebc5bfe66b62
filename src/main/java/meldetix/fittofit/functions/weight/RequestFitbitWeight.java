/*
 * Fetches one day's Fitbit weight log through the Fitbit SDK loader and hands the result back to
 * the activity that started it. The constructor binds only to a caller whose class is exactly
 * DataTransferActivity or ReadDataActivity. It then restarts the loader with the given ID and
 * forces a load, and the loader manager calls onCreateLoader and onLoadFinished in turn. Results
 * pass through doCallback. Lost authorization or missing scopes instead go through doLogout, which
 * returns the user to StartActivity.
 */
package meldetix.fittofit.functions.weight;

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
import com.fitbit.api.models.body.weight.WeightLog;
import com.fitbit.api.services.BodyService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.FitHelper;

import java.util.Date;

public class RequestFitbitWeight implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<WeightLog>> {

    // unique log-Tag
    private static final String TAG = "FitToFit";

    // class members
    private final Context context;
    /**
     * Day to request; it is passed back with every DataTransferActivity callback and logged in
     * milliseconds when a request fails.
     */
    private final Date date;
    /**
     * Stays null when the context is neither supported activity, and in that case no loader is
     * ever started.
     */
    private Activity activityContext;
    private final TextView resultView;


    /**
     * Same as the full constructor but without a result view, so the ReadDataActivity branch of
     * doCallback writes nothing.
     */
    public RequestFitbitWeight(Context context, Date date, int loaderID)
    {
        this(context, date, loaderID, null);
    }


    public RequestFitbitWeight(Context context, Date date, int loaderID, @Nullable TextView resultView) {

        // set context
        this.context = context;

        // set date
        this.date = date;

        // set result view
        this.resultView = resultView;

        // set activity context
        if(context.getClass() == DataTransferActivity.class)
        {
            // The comparison is on the exact class, so a subclass of either activity takes the
            // early return below.
            this.activityContext = (DataTransferActivity) context;
        }
        else if(context.getClass() == ReadDataActivity.class)
        {
            this.activityContext = (ReadDataActivity) context;
        }
        else
        {
            // no matching activity class found
            return;
        }

        // destroy the running loader
        Loader<ResourceLoaderResult<WeightLog>> runningLoader = activityContext.getLoaderManager().getLoader(loaderID);
        // Destroying an existing loader with this ID first makes initLoader create a new loader
        // for this date instead of reusing the old one and its cached result; forceLoad then
        // starts the request.
        if (runningLoader!=null)
            activityContext.getLoaderManager().destroyLoader(loaderID);

        // init loader
        activityContext.getLoaderManager().initLoader(loaderID, null, this).forceLoad();
    }


    /**
     * The loader manager calls this from initLoader; it ignores the ID and bundle and builds the
     * weight loader for the stored date.
     */
    @Override
    public Loader<ResourceLoaderResult<WeightLog>> onCreateLoader(int i, Bundle bundle) {

        // Use it to build the loader that will fetch data from Fitbit
        return BodyService.getWeightLogLoader(activityContext, date);
    }


    /**
     * Result types other than the three handled below produce no callback at all.
     */
    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<WeightLog>> loader, ResourceLoaderResult<WeightLog> weightLogResourceLoaderResult) {

        // check the result and do something with it
        if (weightLogResourceLoaderResult.isSuccessful()) {

            // successful request
            doCallback(weightLogResourceLoaderResult.getResult(), false);

        } else {

            // error log string
            String logError = "Error while requesting Fitbit weight data. Date: " + date.getTime();

            // check the result and react appropriately
            switch (weightLogResourceLoaderResult.getResultType()) {

                // authorization lost, log out
                case LOGGED_OUT:

                    Log.e(TAG, logError);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    doLogout();
                    break;

                // exception
                case EXCEPTION:

                    Log.e(TAG, logError, weightLogResourceLoaderResult.getException());

                    // check for scopes error
                    if (weightLogResourceLoaderResult.getException() instanceof MissingScopesException) {

                        // Missing scopes are treated like lost authorization, and the break skips
                        // the null-data callback that other exceptions get.
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();
                        break;
                    }
                    // at any other error, simply do a callback with null data
                    doCallback(null, false);
                    break;

                // error
                case ERROR:

                    Log.e(TAG, logError + ". Error message: " + weightLogResourceLoaderResult.getErrorMessage());

                    boolean rateLimitExceeded = false;
                    // A response code of 429 sets the rate-limit flag; only the
                    // DataTransferActivity path of doCallback passes it on.
                    if(weightLogResourceLoaderResult.getResponseCode()==429)    // rate limiter exceeded error code
                    {
                        rateLimitExceeded = true;
                    }
                    // do a callback
                    doCallback(null, rateLimitExceeded);

                    break;
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<WeightLog>> loader) {
        // NOP
    }


    /**
     * Routes by the caller's exact class. DataTransferActivity always gets the call, even with a
     * null log. With ReadDataActivity and a view present, the view shows the first weight entry,
     * "-" for an empty log, and "-1" for a null log from a failed request.
     */
    private void doCallback(@Nullable WeightLog fitbitWeightLog, boolean rateLimiterExceeded)
    {
        if(context.getClass() == DataTransferActivity.class)
        {
            ((DataTransferActivity) context).callbackFitbitWeight(date, fitbitWeightLog, rateLimiterExceeded);   // even if fitbitWeightLog is null
        }
        else if(context.getClass() == ReadDataActivity.class)
        {
            if(resultView!=null)
            {
                if (fitbitWeightLog != null)
                {
                    if (fitbitWeightLog.getWeight().size() > 0)
                    {
                        resultView.setText(FitHelper.getWeightResultString(context, fitbitWeightLog.getWeight().get(0).getWeight().doubleValue()));
                    }
                    else
                    {
                        resultView.setText("-");
                    }

                }
                // fitbitWeightLog is null
                else
                {
                    resultView.setText("-1");
                }

            }
        }
    }


    /**
     * Clears the Fitbit authorization, opens StartActivity, and then finishes the calling activity
     * so that it does not stay on the back stack.
     */
    private void doLogout()
    {
        // logout and start app at login screen
        AuthenticationManager.logout(context);
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);

        if(context.getClass() == DataTransferActivity.class)
        {
            ((DataTransferActivity) context).finish();
        }

        else if(context.getClass() == ReadDataActivity.class)
        {
            ((ReadDataActivity) context).finish();
        }

    }
}

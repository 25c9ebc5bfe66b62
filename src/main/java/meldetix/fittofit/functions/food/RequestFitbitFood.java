/*
 * Fetches one day's food log from the Fitbit API through an Android loader and delivers it to the
 * activity that started the request. The constructor accepts only DataTransferActivity or
 * ReadDataActivity as context, replaces any loader with the same id and forces a load.
 * onLoadFinished routes the result: successes and general failures go to doCallback, while a
 * logged-out state or missing scopes trigger doLogout. doCallback either forwards the log to
 * DataTransferActivity or renders a seven-line nutrition summary into the optional TextView of
 * ReadDataActivity.
 */
package meldetix.fittofit.functions.food;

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
import com.fitbit.api.models.nutrition.food.FoodLog;
import com.fitbit.api.services.NutritionService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.StuffHelper;

import java.util.Date;

public class RequestFitbitFood implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<FoodLog>> {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final Date date;
    private final TextView resultView;
    /**
     * Stays null when the context is neither of the two supported activities; in that case no
     * loader is created.
     */
    private Activity activityContext = null;

    public RequestFitbitFood(Context context, Date date, int requestId) {
        this(context, date, requestId, null);
    }

    public RequestFitbitFood(Context context, Date date, int requestId, TextView resultView) {
        this.context = context;
        this.date = date;
        this.resultView = resultView;
        // The check uses exact class equality, so a subclass of either activity is not recognised
        // and nothing is loaded.
        if(context.getClass() == DataTransferActivity.class) {
            activityContext = (DataTransferActivity) context;
        } else if(context.getClass() == ReadDataActivity.class) {
            activityContext = (ReadDataActivity) context;
        } else {
            return;
        }
        // Destroying an existing loader with this id forces initLoader to build a fresh one for
        // this date and these callbacks instead of reusing the previous loader.
        if(activityContext.getLoaderManager().getLoader(requestId) != null)
            activityContext.getLoaderManager().destroyLoader(requestId);
        activityContext.getLoaderManager().initLoader(requestId, null, this).forceLoad();
    }

    @Override
    public Loader<ResourceLoaderResult<FoodLog>> onCreateLoader(int requestId, Bundle bundle) {
        // Uses the date stored by the constructor; requestId and bundle are ignored.
        return NutritionService.getFoodLogLoader(activityContext, date);
    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<FoodLog>> loader, ResourceLoaderResult<FoodLog> resourceLoaderResult) {
        if (resourceLoaderResult.isSuccessful()) {
            doCallback(resourceLoaderResult.getResult(), false);
        } else {
            // date.getTime() puts raw epoch milliseconds into the message.
            String errorMessage = "Error while requesting Fitbit food data. Date: " + date.getTime();
            switch (resourceLoaderResult.getResultType()) {
                case LOGGED_OUT:
                    Log.e(TAG, errorMessage);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    // The activity is finished by doLogout, so no callback follows in this case.
                    doLogout();
                    break;
                case EXCEPTION:
                    Log.e(TAG, errorMessage, resourceLoaderResult.getException());
                    // Missing scopes are handled like a logged-out state; any other exception is
                    // reported as a failed request with a null log.
                    if (resourceLoaderResult.getException() instanceof MissingScopesException) {
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();
                    } else {
                        doCallback(null, false);
                    }
                    break;
                case ERROR:
                    Log.e(TAG, errorMessage + ". Error message: " + resourceLoaderResult.getErrorMessage());
                    // A 429 response code sets isLimitExceeded so the caller can react to rate
                    // limiting; other errors pass false.
                    doCallback(null, resourceLoaderResult.getResponseCode()==429);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<FoodLog>> loader) {
    }

    private void doCallback(FoodLog foodLog, boolean isLimitExceeded){
        if(context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).callbackFitbitFood(date, foodLog, isLimitExceeded);
        } else if(context.getClass() == ReadDataActivity.class) {
            // With the three-argument constructor there is no view, and ReadDataActivity receives
            // nothing.
            if(resultView == null) return;
            if (foodLog != null) {
                String text;
                int foodCount = foodLog.getFoods().size();
                int kcalCount = foodLog.getSummary().getCalories();
                // No foods and zero calories count as an empty day: a "0" count followed by six
                // dashes, keeping the seven-line layout.
                if(foodCount == 0 && kcalCount == 0){
                    text = "0\n-\n-\n-\n-\n-\n-";
                } else {
                    // Each nutrient total is converted to float and passed to
                    // StuffHelper.formatDouble with 1 as its second argument.
                    double carb = StuffHelper.formatDouble(foodLog.getSummary().getCarbs().floatValue(), 1);
                    double fat = StuffHelper.formatDouble(foodLog.getSummary().getFat().floatValue(), 1);
                    double fib = StuffHelper.formatDouble(foodLog.getSummary().getFiber().floatValue(), 1);
                    double pro = StuffHelper.formatDouble(foodLog.getSummary().getProtein().floatValue(), 1);
                    double sod = StuffHelper.formatDouble(foodLog.getSummary().getSodium().floatValue(), 1);
                    // Lines are: entry count, calories, then carbs, fat, fiber, protein and
                    // sodium, each labelled in grams; three foods totalling 1850 kcal start
                    // "3\n1850 kcal".
                    text = String.format("%s\n%s kcal\n%s g\n%s g\n%s g\n%s g\n%s g", foodCount, kcalCount, carb, fat, fib, pro, sod);
                }
                resultView.setText(text);
            } else resultView.setText("-1");
        }
    }

    /**
     * Clears stored Fitbit credentials, opens StartActivity and finishes the current activity, so
     * it leaves the back stack.
     */
    private void doLogout(){
        //delete OAuth credentials
        AuthenticationManager.logout(context);
        //go to login screen
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
        // Only the two known activity classes are finished; any other context remains open.
        if(context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).finish();
        } else if(context.getClass() == ReadDataActivity.class) {
            ((ReadDataActivity) context).finish();
        }
    }
}

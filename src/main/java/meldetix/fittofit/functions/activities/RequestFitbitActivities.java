/*
 * Loads the Fitbit activity log for one day through a LoaderManager loader, paging backwards in
 * time, and reports the activities that started on that day to the hosting screen. The constructor
 * sets an upper time bound at the end of the day and starts the loader. onCreateLoader asks for
 * entries before that bound, and onLoadFinished keeps the same-day entries in a shared list. When
 * a page yields exactly 20 same-day entries, loadAgain moves the bound earlier and restarts the
 * loader under the same id. Otherwise doCallback delivers the list, and auth failures route
 * through doLogout.
 */
package meldetix.fittofit.functions.activities;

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
import com.fitbit.api.models.activity.activities.ActivityLog;
import com.fitbit.api.services.ActivityService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RequestFitbitActivities implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<ActivityLog>> {
    private final Context context;
    /**
     * The same object as context, typed as Activity for LoaderManager access; it is set only when
     * context is exactly DataTransferActivity or ReadDataActivity.
     */
    private Activity activityContext;
    private final int loaderId;
    private SimpleDateFormat dateFormatter;
    private final Date compareDate;
    /**
     * Accumulates same-day activities across every page, and it is the list handed to doCallback.
     */
    private ArrayList<com.fitbit.api.models.activity.activities.Activity> activityList;
    /**
     * Exclusive upper bound for the next page request; it only ever moves earlier.
     */
    private Date beforeDate;
    private final TextView resultView;
    private static final String TAG = "FitToFit";

    public RequestFitbitActivities(Context context, Date date, int loaderId) {
        this(context, date, loaderId, null);
    }

    public RequestFitbitActivities(Context context, Date date, int loaderId, TextView resultView) {
        this.context = context;
        this.compareDate = date;
        this.loaderId = loaderId;
        this.resultView = resultView;
        // getClass() == matches the exact class only, so a subclass or any other context returns
        // early. In that case no formatter, list or bound is set and nothing is loaded.
        if (context.getClass() == DataTransferActivity.class) this.activityContext = (DataTransferActivity) context;
        else if (context.getClass() == ReadDataActivity.class) this.activityContext = (ReadDataActivity) context;
        else return;

        dateFormatter = new SimpleDateFormat(context.getString(R.string.sdf_date_US_with_timezone), Locale.US);
        activityList = new ArrayList<>();

        // Keeps the date's day but moves the time to 23:59:59. Milliseconds are not reset, so
        // 14:37:12.345 becomes 23:59:59.345.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        beforeDate = cal.getTime();
        // initLoader reuses an existing loader with the same id. Destroying it first forces
        // onCreateLoader to run again with the current beforeDate.
        if (activityContext.getLoaderManager().getLoader(loaderId) != null)
            activityContext.getLoaderManager().destroyLoader(loaderId);
        activityContext.getLoaderManager().initLoader(loaderId,null,this).forceLoad();
    }

    @Override
    public Loader<ResourceLoaderResult<ActivityLog>> onCreateLoader(int i, Bundle bundle) {
        // Each call reads beforeDate, so a restarted loader fetches the page ending at the moved
        // bound.
        return ActivityService.getActivityLogLoader(activityContext, beforeDate);
    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<ActivityLog>> loader, ResourceLoaderResult<ActivityLog> result) {
        if (result.isSuccessful()) {
            final ActivityLog al = result.getResult();
            ArrayList<com.fitbit.api.models.activity.activities.Activity> sameDayActivities = new ArrayList<>();

            for (com.fitbit.api.models.activity.activities.Activity a : al.getActivities()) {
                try {
                    // Entries whose start time cannot be parsed are logged and left out of the
                    // count and the list.
                    final Date start = dateFormatter.parse(StuffHelper.formatTimeZoneString(a.getStartTime()));
                    if (StuffHelper.sameDay(compareDate,start)) sameDayActivities.add(a);
                } catch(ParseException pe) {
                    Log.e(TAG,"Error while parsing activity datetime",pe);
                }
            }

            this.activityList.addAll(sameDayActivities);
            // Only the number of same-day entries in this page decides paging. With 20 another
            // page is requested and no callback happens yet; any other count, including zero,
            // delivers the accumulated list.
            if (sameDayActivities.size() == 20) loadAgain();
            else doCallback(activityList, false);
        }
        else {
            final String errorMessage = "Error while requesting Fitbit activity data. Date: " + compareDate.getTime();
            switch (result.getResultType()) {
                case EXCEPTION:
                    Log.e(TAG, errorMessage, result.getException());
                    // Missing scopes and logged-out results end in logout without any callback.
                    // Other exceptions report a null list.
                    if (result.getException() instanceof MissingScopesException) {
                        Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                        doLogout();
                    } else doCallback(null,false);
                    break;
                case ERROR:
                    Log.e(TAG, errorMessage + ". Error message: " + result.getErrorMessage());
                    // A null list signals failure. The flag is true only for HTTP 429 (Too Many
                    // Requests), so the caller can tell rate limiting apart from other errors.
                    doCallback(null, result.getResponseCode() == 429);
                    break;
                case LOGGED_OUT:
                    Log.e(TAG, errorMessage);
                    Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
                    doLogout();
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<ActivityLog>> loader) {

    }

    /**
     * Scans the whole accumulated list, not just the last page, for the earliest start time below
     * the current bound. Unparseable entries are ignored.
     */
    private void loadAgain() {
        for (com.fitbit.api.models.activity.activities.Activity a : activityList) {
            try {
                Date start = dateFormatter.parse(StuffHelper.formatTimeZoneString(a.getStartTime()));
                if (start.before(beforeDate)) beforeDate = start;
            }
            catch(ParseException pe) {
                Log.e(TAG,"Error while parsing activity datetime (loadAgain)",pe);
            }
        }

        // Steps one minute below the earliest start. For example, an earliest start of 07:15:00
        // makes the next request end at 07:14:00.
        Calendar calBefore = Calendar.getInstance();
        calBefore.setTime(beforeDate);
        calBefore.add(Calendar.MINUTE, -1);
        beforeDate = calBefore.getTime();
        // This needs the same destroy-then-init sequence as the constructor, or the old loader and
        // its old bound would be reused.
        if (activityContext.getLoaderManager().getLoader(loaderId) != null)
            activityContext.getLoaderManager().destroyLoader(loaderId);

        activityContext.getLoaderManager().initLoader(loaderId,null,this).forceLoad();
    }

    /**
     * For DataTransferActivity the date, list and rate-limit flag are passed on. For
     * ReadDataActivity only a count is shown, or -1 when activities is null, and requestLimit is
     * ignored.
     */
    private void doCallback(ArrayList<com.fitbit.api.models.activity.activities.Activity> activities, boolean requestLimit) {
        if (context.getClass() == DataTransferActivity.class) {
            ((DataTransferActivity) context).callbackFitbitActivities(compareDate, activities, requestLimit);
        }
        else if (context.getClass() == ReadDataActivity.class) {
            if (resultView != null) {
                if (activities != null) resultView.setText(String.format("%s", activities.size()));
                else resultView.setText(String.valueOf(-1));
            }
        }
    }

    /**
     * Clears the Fitbit session, opens StartActivity and closes the hosting screen when it is one
     * of the two known classes.
     */
    private void doLogout() {
        AuthenticationManager.logout(context);
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
        if (context.getClass() == DataTransferActivity.class) ((DataTransferActivity) context).finish();
        else if (context.getClass() == ReadDataActivity.class) ((ReadDataActivity) context).finish();
    }
}

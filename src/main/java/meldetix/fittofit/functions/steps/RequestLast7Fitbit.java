/*
 * Loads the Fitbit step totals for the last seven days into a row of TextViews on the main screen.
 * The constructor fixes the date range and restarts loader 3, onLoadFinished passes the result or
 * null to printFitbitSteps, and that method first writes each value with a "steps" label, falling
 * back to bare numbers for every view once any label wraps to a second line.
 */
package meldetix.fittofit.functions.steps;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.activity.timeSeriesSteps.ActivitiesSteps;
import com.fitbit.api.models.activity.timeSeriesSteps.ActivityTimeSeriesSteps;
import com.fitbit.api.services.ActivityService;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RequestLast7Fitbit implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<ActivityTimeSeriesSteps>> {

    private final Context context;
    private final ArrayList<TextView> arrTvFitbit;
    private final Date startDate;
    private final Date endDate;

    /**
     * The context must be a MainActivity, since both the loader setup and onCreateLoader cast to
     * it.
     */
    public RequestLast7Fitbit(ArrayList<TextView> arrTvFitbit, Context context) {

        this.context = context;
        this.arrTvFitbit = arrTvFitbit;

        // Last 7 days including today
        final Calendar cal = Calendar.getInstance();
        this.endDate = cal.getTime();
        // Going back six days from now gives seven dates, e.g. day 10 yields days 4 to 10.
        cal.add(Calendar.DAY_OF_MONTH, -6);
        this.startDate = cal.getTime();

        // Restart the loader so that a fresh request is made
        int loaderId = 3;
        MainActivity activityContext = (MainActivity) context;
        Loader<?> loader = activityContext.getLoaderManager().getLoader(loaderId);
        if (loader != null) {
            activityContext.getLoaderManager().destroyLoader(loaderId);
        }
        activityContext.getLoaderManager().initLoader(loaderId, null, this).forceLoad();
    }

    @NonNull @Override public Loader<ResourceLoaderResult<ActivityTimeSeriesSteps>> onCreateLoader(int i, @Nullable Bundle bundle) {
        return ActivityService.getActivityTimeSeriesLoader((MainActivity) context, startDate, endDate);
    }

    @Override public void onLoadFinished(@NonNull Loader<ResourceLoaderResult<ActivityTimeSeriesSteps>> loader, @NonNull ResourceLoaderResult<ActivityTimeSeriesSteps> result) {
        if (result.isSuccessful()) {
            printFitbitSteps(result.getResult());
        } else {
            printFitbitSteps(null);
        }
    }

    @SuppressLint("SetTextI18n")
    private void printFitbitSteps(ActivityTimeSeriesSteps result) {

        // Set once any view needs more than one line for value plus label; then every view is
        // rewritten with the bare number.
        boolean startFromTop = false;

        // check if there is enough space in the textView to show step value + "steps" or only the step value

        if (result == null) {

            for (TextView tvFitbit : arrTvFitbit) {
                tvFitbit.setText(String.format("%s %s", "-1", context.getString(R.string.steps)));
                if (tvFitbit.getLineCount() > 1) {
                    startFromTop = true;
                    break;
                }
            }

            if (startFromTop) {
                for (TextView tvFitbit : arrTvFitbit) {
                    tvFitbit.setText("-1");
                }
            }

            return;
        }

        int count = 0;
        int startFrom = 0;

        // Days are written to views in the order returned, so the list must hold at least as many
        // TextViews as days, e.g. seven for the seven-day range.
        for (ActivitiesSteps activity : result.getActivitiesSteps()) {

            arrTvFitbit.get(count).setText(String.format("%s %s", activity.getValue(), context.getString(R.string.steps)));

            if (arrTvFitbit.get(count).getLineCount() > 1) {
                startFromTop = true;
                break;
            }

            count++;
        }

        // The rewrite starts again at index 0, so views already labelled before the wrap was
        // detected are stripped as well.
        if (startFromTop) {
            for (ActivitiesSteps activity : result.getActivitiesSteps()) {

                arrTvFitbit.get(startFrom).setText(String.valueOf(activity.getValue()));

                startFrom++;
            }
        }
    }

    @Override public void onLoaderReset(@NonNull Loader<ResourceLoaderResult<ActivityTimeSeriesSteps>> loader) {
    }

}

// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.activity.activities.ActivityLog;
import com.fitbit.api.models.activity.intradayCalories.ActivityIntradayCalories;
import com.fitbit.api.models.activity.intradayDistance.ActivityIntradayDistance;
import com.fitbit.api.models.activity.intradaySteps.ActivityIntradaySteps;
import com.fitbit.api.models.activity.timeSeriesSteps.ActivityTimeSeriesSteps;
import com.fitbit.authentication.Scope;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityService {

    public static Loader<ResourceLoaderResult<ActivityIntradaySteps>> getActivityIntradayStepsLoader(Activity activity, Date date, String detailLevel) {
        return new ResourceLoader<>(activity, intradayUrl("steps", date, detailLevel), ActivityIntradaySteps.class, Scope.activity);
    }

    public static Loader<ResourceLoaderResult<ActivityIntradayDistance>> getActivityIntradayDistanceLoader(Activity activity, Date date, String detailLevel) {
        return new ResourceLoader<>(activity, intradayUrl("distance", date, detailLevel), ActivityIntradayDistance.class, Scope.activity);
    }

    public static Loader<ResourceLoaderResult<ActivityIntradayCalories>> getActivityIntradayCaloriesLoader(Activity activity, Date date, String detailLevel) {
        return new ResourceLoader<>(activity, intradayUrl("calories", date, detailLevel), ActivityIntradayCalories.class, Scope.activity);
    }

    /** Daily step totals from startDate to endDate. */
    public static Loader<ResourceLoaderResult<ActivityTimeSeriesSteps>> getActivityTimeSeriesLoader(Activity activity, Date startDate, Date endDate) {
        String url = ServiceUrls.USER + "activities/steps/date/" + ServiceUrls.day(startDate) + "/" + ServiceUrls.day(endDate) + ".json";
        return new ResourceLoader<>(activity, url, ActivityTimeSeriesSteps.class, Scope.activity);
    }

    /** The latest 20 activities that started before beforeDate, newest first. */
    public static Loader<ResourceLoaderResult<ActivityLog>> getActivityLogLoader(Activity activity, Date beforeDate) {
        String before = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(beforeDate);
        String url = ServiceUrls.USER + "activities/list.json?beforeDate=" + before + "&sort=desc&offset=0&limit=20";
        return new ResourceLoader<>(activity, url, ActivityLog.class, Scope.activity);
    }

    private static String intradayUrl(String resource, Date date, String detailLevel) {
        return ServiceUrls.USER + "activities/" + resource + "/date/" + ServiceUrls.day(date) + "/1d/" + detailLevel + ".json";
    }
}

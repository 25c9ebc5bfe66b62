// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.heartRate.HeartRateIntraday;
import com.fitbit.authentication.Scope;

import java.util.Date;

public class HeartRateService {

    public static Loader<ResourceLoaderResult<HeartRateIntraday>> getHeartRateIntradayLoader(Activity activity, Date date, String detailLevel) {
        String url = ServiceUrls.USER + "activities/heart/date/" + ServiceUrls.day(date) + "/1d/" + detailLevel + ".json";
        return new ResourceLoader<>(activity, url, HeartRateIntraday.class, Scope.heartrate);
    }
}

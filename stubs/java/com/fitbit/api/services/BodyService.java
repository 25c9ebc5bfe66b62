// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.body.fat.FatLog;
import com.fitbit.api.models.body.weight.WeightLog;
import com.fitbit.authentication.Scope;

import java.util.Date;

public class BodyService {

    public static Loader<ResourceLoaderResult<WeightLog>> getWeightLogLoader(Activity activity, Date date) {
        String url = ServiceUrls.USER + "body/log/weight/date/" + ServiceUrls.day(date) + ".json";
        return new ResourceLoader<>(activity, url, WeightLog.class, Scope.weight);
    }

    public static Loader<ResourceLoaderResult<FatLog>> getFatLogLoader(Activity activity, Date date) {
        String url = ServiceUrls.USER + "body/log/fat/date/" + ServiceUrls.day(date) + ".json";
        return new ResourceLoader<>(activity, url, FatLog.class, Scope.weight);
    }
}

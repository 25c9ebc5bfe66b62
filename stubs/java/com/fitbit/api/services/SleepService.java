// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.sleep.SleepLog;
import com.fitbit.authentication.Scope;

import java.util.Date;

public class SleepService {

    /** Sleep logs of the night that ends on date (Web API 1.2). */
    public static Loader<ResourceLoaderResult<SleepLog>> getSleepLoader(Activity activity, Date date) {
        String url = "https://api.fitbit.com/1.2/user/-/sleep/date/" + ServiceUrls.day(date) + ".json";
        return new ResourceLoader<>(activity, url, SleepLog.class, Scope.sleep);
    }
}

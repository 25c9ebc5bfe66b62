// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.spo2.SpO2Intraday;
import com.fitbit.authentication.Scope;

import java.util.Date;

public class SpO2Service {

    public static Loader<ResourceLoaderResult<SpO2Intraday>> getSpO2IntradayLoader(Activity activity, Date date) {
        String url = ServiceUrls.USER + "spo2/date/" + ServiceUrls.day(date) + "/all.json";
        return new ResourceLoader<>(activity, url, SpO2Intraday.class, Scope.oxygen_saturation);
    }
}

// Stand-in for the Fitbit Android library (com.fitbit.api.services): loaders of Web API resources.
package com.fitbit.api.services;

import android.app.Activity;
import android.content.Loader;

import com.fitbit.api.loaders.ResourceLoader;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.nutrition.food.FoodLog;
import com.fitbit.api.models.nutrition.water.WaterLog;
import com.fitbit.authentication.Scope;

import java.util.Date;

public class NutritionService {

    public static Loader<ResourceLoaderResult<FoodLog>> getFoodLogLoader(Activity activity, Date date) {
        String url = ServiceUrls.USER + "foods/log/date/" + ServiceUrls.day(date) + ".json";
        return new ResourceLoader<>(activity, url, FoodLog.class, Scope.nutrition);
    }

    public static Loader<ResourceLoaderResult<WaterLog>> getWaterLogLoader(Activity activity, Date date) {
        String url = ServiceUrls.USER + "foods/log/water/date/" + ServiceUrls.day(date) + ".json";
        return new ResourceLoader<>(activity, url, WaterLog.class, Scope.nutrition);
    }
}

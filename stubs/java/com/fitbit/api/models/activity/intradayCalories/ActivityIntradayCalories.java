// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.intradayCalories;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActivityIntradayCalories {
    @SerializedName("activities-calories")
    private List<ActivitiesCalories> activitiesCalories;
    @SerializedName("activities-calories-intraday")
    private ActivitiesCaloriesIntraday activitiesCaloriesIntraday;

    public List<ActivitiesCalories> getActivitiesCalories() {
        return activitiesCalories;
    }

    public ActivitiesCaloriesIntraday getActivitiesCaloriesIntraday() {
        return activitiesCaloriesIntraday;
    }

    public static class ActivitiesCalories {
        private Double value;

        public Double getValue() {
            return value;
        }
    }

    public static class ActivitiesCaloriesIntraday {
        private List<IntradayDataset> dataset;

        public List<IntradayDataset> getDataset() {
            return dataset;
        }
    }
}

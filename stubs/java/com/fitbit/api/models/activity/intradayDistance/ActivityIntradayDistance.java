// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.intradayDistance;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActivityIntradayDistance {
    @SerializedName("activities-distance")
    private List<ActivitiesDistance> activitiesDistance;
    @SerializedName("activities-distance-intraday")
    private ActivitiesDistanceIntraday activitiesDistanceIntraday;

    public List<ActivitiesDistance> getActivitiesDistance() {
        return activitiesDistance;
    }

    public ActivitiesDistanceIntraday getActivitiesDistanceIntraday() {
        return activitiesDistanceIntraday;
    }

    public static class ActivitiesDistanceIntraday {
        private List<IntradayDataset> dataset;

        public List<IntradayDataset> getDataset() {
            return dataset;
        }
    }
}

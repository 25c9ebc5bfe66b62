// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.intradaySteps;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActivityIntradaySteps {
    @SerializedName("activities-steps")
    private List<ActivitiesSteps> activitiesSteps;
    @SerializedName("activities-steps-intraday")
    private ActivitiesStepsIntraday activitiesStepsIntraday;

    public List<ActivitiesSteps> getActivitiesSteps() {
        return activitiesSteps;
    }

    public ActivitiesStepsIntraday getActivitiesStepsIntraday() {
        return activitiesStepsIntraday;
    }

    public static class ActivitiesStepsIntraday {
        private List<IntradayDataset> dataset;

        public List<IntradayDataset> getDataset() {
            return dataset;
        }
    }
}

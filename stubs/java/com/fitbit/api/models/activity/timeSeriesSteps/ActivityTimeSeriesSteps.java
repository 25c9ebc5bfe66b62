// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.timeSeriesSteps;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActivityTimeSeriesSteps {
    @SerializedName("activities-steps")
    private List<ActivitiesSteps> activitiesSteps;

    public List<ActivitiesSteps> getActivitiesSteps() {
        return activitiesSteps;
    }
}

// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.intradayDistance;

public class ActivitiesDistance {
    private Double value;

    public Double getValue() {
        return value;
    }
}

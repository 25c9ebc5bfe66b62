// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.intradayCalories;

public class IntradayDataset {
    private String time;
    private Double value;

    public String getTime() {
        return time;
    }

    public Double getValue() {
        return value;
    }
}

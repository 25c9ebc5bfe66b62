// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.intradaySteps;

public class IntradayDataset {
    private String time;
    private Integer value;

    public String getTime() {
        return time;
    }

    public Integer getValue() {
        return value;
    }
}

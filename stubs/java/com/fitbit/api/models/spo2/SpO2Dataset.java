// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.spo2;

public class SpO2Dataset {
    private Double value;
    private String minute;

    public Double getValue() {
        return value;
    }

    public String getMinute() {
        return minute;
    }
}

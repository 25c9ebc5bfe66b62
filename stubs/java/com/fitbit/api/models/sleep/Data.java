// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.sleep;

public class Data {
    private String dateTime;
    private String level;
    private Integer seconds;

    public String getDateTime() {
        return dateTime;
    }

    public String getLevel() {
        return level;
    }

    public Integer getSeconds() {
        return seconds;
    }
}

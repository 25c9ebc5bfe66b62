// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.user;

public class User {
    private String displayName;
    private Integer averageDailySteps;
    private String distanceUnit;
    private String weightUnit;
    private String waterUnit;
    private String waterUnitName;
    private String avatar150;

    public String getDisplayName() {
        return displayName;
    }

    public Integer getAverageDailySteps() {
        return averageDailySteps;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public String getWaterUnit() {
        return waterUnit;
    }

    public String getWaterUnitName() {
        return waterUnitName;
    }

    public String getAvatar150() {
        return avatar150;
    }
}

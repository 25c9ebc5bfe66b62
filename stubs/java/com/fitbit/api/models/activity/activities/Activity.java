// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.activities;

public class Activity {
    private String activityName;
    private Long activityTypeId;
    private Double averageHeartRate;
    private Integer calories;
    private Double distance;
    private String distanceUnit;
    private Long duration;
    private Long logId;
    private String startTime;
    private Integer steps;

    public String getActivityName() {
        return activityName;
    }

    public Long getActivityTypeId() {
        return activityTypeId;
    }

    public Double getAverageHeartRate() {
        return averageHeartRate;
    }

    public Integer getCalories() {
        return calories;
    }

    public Double getDistance() {
        return distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    /** In milliseconds. */
    public Long getDuration() {
        return duration;
    }

    public Long getLogId() {
        return logId;
    }

    public String getStartTime() {
        return startTime;
    }

    public Integer getSteps() {
        return steps;
    }
}

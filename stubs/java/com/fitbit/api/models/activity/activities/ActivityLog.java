// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.activity.activities;

import java.util.List;

public class ActivityLog {
    private List<Activity> activities;

    public List<Activity> getActivities() {
        return activities;
    }
}

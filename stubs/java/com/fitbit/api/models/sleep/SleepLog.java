// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.sleep;

import java.util.List;

public class SleepLog {
    private List<Sleep> sleep;
    private Summary summary;

    public List<Sleep> getSleep() {
        return sleep;
    }

    public Summary getSummary() {
        return summary;
    }

    public static class Summary {
        private Integer totalMinutesAsleep;

        public Integer getTotalMinutesAsleep() {
            return totalMinutesAsleep;
        }
    }
}

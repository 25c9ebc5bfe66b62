// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.sleep;

import java.util.List;

public class Sleep {
    private Long logId;
    private String startTime;
    private String endTime;
    private Long duration;
    private String type;
    private Levels levels;

    public Long getLogId() {
        return logId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /** In milliseconds. */
    public Long getDuration() {
        return duration;
    }

    /** "stages" or "classic". */
    public String getType() {
        return type;
    }

    public Levels getLevels() {
        return levels;
    }

    public static class Levels {
        private List<Data> data;

        public List<Data> getData() {
            return data;
        }
    }
}

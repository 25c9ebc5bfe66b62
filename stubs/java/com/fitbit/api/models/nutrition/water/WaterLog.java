// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.nutrition.water;

import java.util.List;

public class WaterLog {
    private List<Water> water;
    private Summary summary;

    public List<Water> getWater() {
        return water;
    }

    public Summary getSummary() {
        return summary;
    }

    public static class Summary {
        private Float water;

        public Float getWater() {
            return water;
        }
    }
}

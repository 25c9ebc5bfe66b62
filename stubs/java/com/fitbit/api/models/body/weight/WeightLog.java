// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.body.weight;

import java.util.List;

public class WeightLog {
    private List<Weight> weight;

    public List<Weight> getWeight() {
        return weight;
    }
}

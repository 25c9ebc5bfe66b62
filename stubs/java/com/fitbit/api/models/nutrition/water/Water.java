// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.nutrition.water;

public class Water {
    private Double amount;

    public Double getAmount() {
        return amount;
    }
}

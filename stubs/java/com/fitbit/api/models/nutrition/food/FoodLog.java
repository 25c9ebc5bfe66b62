// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.nutrition.food;

import java.util.List;

public class FoodLog {
    private List<Food> foods;
    private Food.NutritionalValues summary;

    public List<Food> getFoods() {
        return foods;
    }

    /** The day's totals, the same fields as a food's nutritional values. */
    public Food.NutritionalValues getSummary() {
        return summary;
    }
}

// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.nutrition.food;

public class Food {
    private LoggedFood loggedFood;
    private NutritionalValues nutritionalValues;

    public LoggedFood getLoggedFood() {
        return loggedFood;
    }

    public NutritionalValues getNutritionalValues() {
        return nutritionalValues;
    }

    public static class LoggedFood {
        private Integer mealTypeId;
        private String brand;
        private String name;
        private Integer calories;

        public Integer getMealTypeId() {
            return mealTypeId;
        }

        public String getBrand() {
            return brand;
        }

        public String getName() {
            return name;
        }

        public Integer getCalories() {
            return calories;
        }
    }

    public static class NutritionalValues {
        private Integer calories;
        private Float carbs;
        private Float fat;
        private Float fiber;
        private Float protein;
        private Float sodium;

        public Integer getCalories() {
            return calories;
        }

        public Float getCarbs() {
            return carbs;
        }

        public Float getFat() {
            return fat;
        }

        public Float getFiber() {
            return fiber;
        }

        public Float getProtein() {
            return protein;
        }

        public Float getSodium() {
            return sodium;
        }
    }
}

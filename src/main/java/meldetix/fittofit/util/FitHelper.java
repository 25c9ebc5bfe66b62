/*
 * Builds the text the app shows for collected Fitbit data and reads the user's display settings
 * from default shared preferences. The two averaging helpers reduce one day of intraday samples to
 * a single number, returning -1 when there is no sample block and 0 when the block is empty.
 * createResultString turns parallel per-day lists into an HTML fragment, showing -1 for -1 and "-"
 * for 0 for several metrics. It converts distance, weight and water through the unit helpers, each
 * of which looks up its unit preference on every call. The preference helpers summarise which data
 * types are switched on, and matchActivityType turns numeric activity ids into text names.
 */
package meldetix.fittofit.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fitbit.api.models.heartRate.ActivitiesHeartIntraday;
import com.fitbit.api.models.heartRate.HeartRateIntraday;
import com.fitbit.api.models.heartRate.IntradayDataset;
import com.fitbit.api.models.spo2.SpO2Dataset;
import com.fitbit.api.models.spo2.SpO2Intraday;

import meldetix.fittofit.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no fields, so every call reads its state through the Context it is
 * given.
 */
public class FitHelper {

    /**
     * Returns the rounded mean of the intraday heart-rate samples, for example 60, 61 and 62 give
     * 183 / 3 = 61.
     */
    public static int getAverageHeartRate(HeartRateIntraday heartRateIntraday) {

        ActivitiesHeartIntraday intraday = heartRateIntraday.getActivitiesHeartIntraday();

        // -1 means the day had no intraday block at all; createResultString prints it as "-1",
        // unlike 0.
        if (intraday == null) {
            return -1;
        }

        // sum and sampleCount are doubles so the division below keeps its fraction until
        // Math.round.
        double sum = 0;
        double sampleCount = 0;

        for (IntradayDataset ds : intraday.getDataset()) {
            sum = sum + ds.getValue();
            sampleCount++;
        }
        // An empty dataset leaves sampleCount at 0, so this guard avoids 0.0 / 0.0, which would
        // give NaN.
        if (sampleCount > 0) {
            return (int) Math.round(sum / sampleCount);
        }

        // 0 means an intraday block with no samples; the result string shows it as "-".
        return 0;
    }

    /**
     * Works like getAverageHeartRate, but keeps one decimal place and reads the per-minute list.
     */
    public static double getAverageSpO2(SpO2Intraday spO2Intraday) {

        List<SpO2Dataset> dataset = spO2Intraday.getMinutes();

        // A null minutes list gives -1, the same marker getAverageHeartRate uses for a missing
        // block.
        if (dataset == null) {
            return -1;
        }

        double sum = 0;
        double sampleCount = 0;

        for (SpO2Dataset ds : dataset) {
            sum = sum + ds.getValue();
            sampleCount++;
        }
        if (sampleCount > 0) {
            // Multiplying by 10, rounding, then dividing by 10d keeps one decimal, for example a
            // mean of 96.25 gives 962.5, which rounds to 963 and then 96.3.
            return Math.round(sum / sampleCount * 10) / 10d;
        }

        // 0 marks an empty minute list and is shown as "-" by createResultString.
        return 0;
    }


    /**
     * Each value list is read by the same index as numberDates, so entry i of every list must
     * belong to the i-th date. A list shorter than numberDates just leaves its line out for the
     * later days, and only spO2Data is checked for null. Integer metrics that are -1 are printed
     * as "-1". Distance, weight and water go through the unit helpers, which read preferences
     * again for every value.
     */
    public static String createResultString(Context context, ArrayList<Date> numberDates, ArrayList<Integer> stepsCounts, ArrayList<Integer> activityCounts, ArrayList<Double> distances,
                                            ArrayList<Integer> heartRates, ArrayList<Double> spO2Data, ArrayList<Integer> sleepMinutes,
                                            ArrayList<Double> weights, ArrayList<Double> fatPercentage, ArrayList<Integer> foodCalories, ArrayList<Float>
                                                    liquidAmounts) {

        // The date pattern comes from the sdf_date resource passed through StuffHelper, and the
        // formatter uses the device's default locale.
        String locSdfString = StuffHelper.generateLocaleDatePattern(context.getString(R.string.sdf_date)); //just get date pure
        SimpleDateFormat outputSdf = new SimpleDateFormat(locSdfString, Locale.getDefault());

        StringBuilder builder = new StringBuilder();

        int i = 0;

        for (Date date : numberDates) {
            // A blank line goes before every day block except the first, so the fragment neither
            // starts nor ends with an extra break.
            if (i > 0) {
                builder.append("<br/>");
            }

            // The day heading is bold HTML, so the caller has to render the result as HTML and not
            // as plain text.
            builder.append(String.format("<b>%s: %s</b><br/>", context.getString(R.string.day_big), outputSdf.format(date)));

            // Activities and steps are printed as they are, with no -1 or 0 special case.
            if (i < activityCounts.size()) {
                builder.append(String.format("%s: %s<br/>", context.getString(R.string.activities_big), activityCounts.get(i)));
            }
            if (i < stepsCounts.size()) {
                builder.append(String.format("%s: %s<br/>", context.getString(R.string.steps_big), stepsCounts.get(i)));
            }

            if (i < distances.size()) {
                // Only -1 is special for distance; 0 is still converted and prints something like
                // "0.0 km".
                if (distances.get(i) == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.distance_big)));
                } else {
                    builder.append(String.format("%s: %s<br/>", context.getString(R.string.distance_big),
                            getDistanceResultString(context, distances.get(i))));
                }
            }
            if (i < heartRates.size()) {

                Integer heartRate = heartRates.get(i);

                // heartRate is a boxed Integer, and comparing it with an int literal unboxes it,
                // so the value is compared and not the reference.
                if (heartRate == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.heartRate_big)));
                } else if (heartRate == 0) {
                    builder.append(String.format("%s: -<br/>", context.getString(R.string.heartRate_big)));
                } else {
                    builder.append(String.format("%s: %s bpm (%s)<br/>", context.getString(R.string.heartRate_big),
                            heartRate, context.getString(R.string.average)));
                }

            }
            // "%%" in the format below prints one literal percent sign after the SpO2 value.
            if (spO2Data != null && i < spO2Data.size()) {

                double spOData = spO2Data.get(i);

                if (spOData == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.spo2_big)));
                } else if (spOData == 0) {
                    builder.append(String.format("%s: -<br/>", context.getString(R.string.spo2_big)));
                } else {
                    builder.append(String.format("%s: %s %%<br/>", context.getString(R.string.spo2_big), spOData));
                }

            }
            if (i < sleepMinutes.size()) {
                if (sleepMinutes.get(i) == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.sleep_big)));
                } else {

                    int sleep = sleepMinutes.get(i);

                    // The minutes are split into hours and minutes, for example 135 gives 135 % 60
                    // = 15 and (135 - 15) / 60 = 2, shown as "2 h 15 min".
                    int minutes = sleep % 60;
                    int hours = (sleep - minutes) / 60;

                    builder.append(String.format("%s: %s h %s min<br/>", context.getString(R.string.sleep_big),
                            hours, minutes));
                }
            }
            if (i < weights.size()) {

                double weightValue = weights.get(i);

                // The -1 and 0 checks run on the raw kilograms value, before getWeightResultString
                // converts the unit.
                if (weightValue == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.weight_big)));
                } else if (weightValue == 0) {
                    builder.append(String.format("%s: -<br/>", context.getString(R.string.weight_big)));
                } else {
                    builder.append(String.format("%s: %s<br/>", context.getString(R.string.weight_big),
                            getWeightResultString(context, weightValue)));
                }
            }
            if (i < fatPercentage.size()) {

                double fatrate = fatPercentage.get(i);

                if (fatrate == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.fat_big)));
                } else if (fatrate == 0) {
                    builder.append(String.format("%s: -<br/>", context.getString(R.string.fat_big)));
                } else {
                    builder.append(String.format("%s: %s %%<br/>", context.getString(R.string.fat_big), fatrate));
                }

            }
            // Food calories treat only -1 specially, so 0 kcal is shown as "0".
            if (i < foodCalories.size()) {

                int foodKcal = foodCalories.get(i);

                if (foodKcal == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.food_big)));
                } else {
                    builder.append(String.format("%s: %s<br/>", context.getString(R.string.food_big), foodKcal));
                }
            }
            if (i < liquidAmounts.size()) {

                float liquidMl = liquidAmounts.get(i);

                // The float is compared with -1 after widening, so only an exact -1 counts; any
                // other value, 0 included, goes through unit conversion.
                if (liquidMl == -1) {
                    builder.append(String.format("%s: -1<br/>", context.getString(R.string.water_big)));

                } else {
                    builder.append(String.format("%s: %s<br/>", context.getString(R.string.water_big),
                            getWaterResultString(context, liquidMl)));
                }
            }

            // i is the shared index into every value list and must go up once per date, whichever
            // branches ran.
            i++;

        }
        return builder.toString();
    }

    /**
     * Lists the enabled data types as one readable label. It uses the same preference keys and
     * defaults as countSelectedDataTypes, so the number of names here always equals that count.
     */
    public static String getSelectedFitbitDataString
            (Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With nothing stored, activities, steps, distance, heart rate, weight, fat and sleep
        // default to on, and food, water and SpO2 default to off.
        boolean activities = prefs.getBoolean(context.getString(R.string.prefs_activities_switch),
                true);
        boolean steps = prefs.getBoolean(context.getString(R.string.prefs_steps_switch), true);
        boolean distance = prefs.getBoolean(context.getString(R.string.prefs_distance_switch), true);
        boolean heartRate = prefs.getBoolean(context.getString(R.string.prefs_heartRate_switch),
                true);
        boolean weight = prefs.getBoolean(context.getString(R.string.prefs_weight_switch), true);
        boolean fat = prefs.getBoolean(context.getString(R.string.prefs_fat_switch), true);
        boolean sleep = prefs.getBoolean(context.getString(R.string.prefs_sleep_switch), true);
        boolean foods = prefs.getBoolean(context.getString(R.string.prefs_food_switch), false);
        boolean water = prefs.getBoolean(context.getString(R.string.prefs_water_switch), false);
        boolean spO2 = prefs.getBoolean(context.getString(R.string.prefs_spo2_switch), false);

        // Names are added in the same order as the lines in createResultString, which differs from
        // the order the switches are read above.
        List<String> selectedDataTypes = new ArrayList<>();

        if (activities) {
            selectedDataTypes.add(context.getString(R.string.activities_big));
        }
        if (steps) {
            selectedDataTypes.add(context.getString(R.string.steps_big));
        }
        if (distance) {
            selectedDataTypes.add(context.getString(R.string.distance_big));
        }
        if (heartRate) {
            selectedDataTypes.add(context.getString(R.string.heartRate_big));
        }
        if (spO2) {
            selectedDataTypes.add(context.getString(R.string.spo2_big));
        }
        if (sleep) {
            selectedDataTypes.add(context.getString(R.string.sleep_big));
        }
        if (weight) {
            selectedDataTypes.add(context.getString(R.string.weight_big));
        }
        if (fat) {
            selectedDataTypes.add(context.getString(R.string.fat_big));
        }
        if (foods) {
            selectedDataTypes.add(context.getString(R.string.food_big));
        }
        if (water) {
            selectedDataTypes.add(context.getString(R.string.water_big));
        }

        String resultString;


        // The no_data_types_selected resource text is returned only when all ten switches are off.
        if (selectedDataTypes.isEmpty()) {
            resultString = context.getString(R.string.no_data_types_selected);
        } else if (selectedDataTypes.size() == 1) {
            resultString = selectedDataTypes.get(0);
        } else {
            resultString = "";
            // Every name except the last two is followed by ", ". Two names skip this loop and
            // give "A & B", while three give "A, " and then "B & C", so "A, B & C".
            for (int i = 0; i < selectedDataTypes.size() - 2; i++) {
                resultString = resultString + selectedDataTypes.get(i) + ", ";
            }
            resultString = resultString + String.format("%s & %s", selectedDataTypes.get(selectedDataTypes.size() - 2), selectedDataTypes.get
                    (selectedDataTypes.size() - 1));
        }

        return resultString;
    }

    /**
     * Returns how many of the ten data-type switches are on, with the same defaults as
     * getSelectedFitbitDataString, so an empty preference store gives 7.
     */
    public static int countSelectedDataTypes(Context context) {

        int selected = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean activities = prefs.getBoolean(context.getString(R.string.prefs_activities_switch),
                true);
        if (activities) {
            selected++;
        }
        boolean steps = prefs.getBoolean(context.getString(R.string.prefs_steps_switch), true);
        if (steps) {
            selected++;
        }
        boolean distance = prefs.getBoolean(context.getString(R.string.prefs_distance_switch), true);
        if (distance) {
            selected++;
        }
        boolean heartRate = prefs.getBoolean(context.getString(R.string.prefs_heartRate_switch),
                true);
        if (heartRate) {
            selected++;
        }
        boolean sleep = prefs.getBoolean(context.getString(R.string.prefs_sleep_switch), true);
        if (sleep) {
            selected++;
        }
        boolean weight = prefs.getBoolean(context.getString(R.string.prefs_weight_switch), true);
        if (weight) {
            selected++;
        }
        boolean fat = prefs.getBoolean(context.getString(R.string.prefs_fat_switch), true);
        if (fat) {
            selected++;
        }
        boolean foods = prefs.getBoolean(context.getString(R.string.prefs_food_switch), false);
        if (foods) {
            selected++;
        }
        boolean water = prefs.getBoolean(context.getString(R.string.prefs_water_switch), false);
        if (water) {
            selected++;
        }
        boolean spO2 = prefs.getBoolean(context.getString(R.string.prefs_spo2_switch), false);
        if (spO2) {
            selected++;
        }

        return selected;
    }

    /**
     * Returns the label that matches the factor from getDistanceUnitFactor; both read the same
     * preference key.
     */
    public static String getDistanceUnitString(Context context) {

        String distanceUnitString = "km";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "METRIC" is used when the preference is not stored.
        String currentDistanceUnit = prefs.getString(context.getString(R.string.prefs_distance_unit), "METRIC");

        // The switch has no default branch, so an unknown stored value keeps the "km" set above.
        switch (currentDistanceUnit) {
            case "METRIC":
                distanceUnitString = "km";
                break;
            case "en_US":
            case "en_UK":
                distanceUnitString = "miles";
                break;


        }

        return distanceUnitString;
    }

    /**
     * Returns the number that distances stored in kilometres are multiplied by for display; any
     * value other than the two listed keys leaves it at 1.
     */
    public static double getDistanceUnitFactor(Context context) {

        double unitFactor = 1;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentDistanceUnit = prefs.getString(context.getString(R.string.prefs_distance_unit), "METRIC");

        switch (currentDistanceUnit) {
            case "METRIC":
                unitFactor = 1;
                break;
            case "en_US":
            case "en_UK":
                // Both en_US and en_UK show miles, so they share one factor.
                unitFactor = 0.621371;
                break;

        }

        return unitFactor;

    }

    /**
     * Converts by the distance factor and rounds to two decimals, for example 5 km in miles gives
     * 3.106855 * 100 = 310.6855, which rounds to 311 and then 3.11.
     */
    public static double getFormattedDistance(Context context, double distance) {
        //default unit is km
        return (double) Math.round(distance * getDistanceUnitFactor(context) * 100) / 100;
    }

    /**
     * The result is the rounded number, then a space, then the unit label, both worked out from
     * the current preference.
     */
    public static String getDistanceResultString(Context context, double distance) {

        double formattedDistance = getFormattedDistance(context, distance);

        String distanceUnitString = getDistanceUnitString(context);


        return String.format("%s %s", formattedDistance, distanceUnitString);
    }


    /**
     * The weight preference uses en_GB for stones, while the distance preference uses en_UK; the
     * two keys are matched separately.
     */
    public static String getWeightUnitString(Context context) {

        String weightUnitString = "kg";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentWeightUnit = prefs.getString(context.getString(R.string.prefs_weight_unit), "METRIC");

        // With no default branch, an unknown value falls back to "kg".
        switch (currentWeightUnit) {
            case "METRIC":
                weightUnitString = "kg";
                break;
            case "en_US":
                weightUnitString = "lb";
                break;
            case "en_GB":
                weightUnitString = "st";
                break;
        }

        return weightUnitString;
    }

    /**
     * Multiplier from kilograms to the chosen weight unit; it must use the same keys as
     * getWeightUnitString so the number and the label agree.
     */
    public static double getWeightUnitFactor(Context context) {

        double unitFactor = 1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentWeightUnit = prefs.getString(context.getString(R.string.prefs_weight_unit), "METRIC");

        switch (currentWeightUnit) {
            case "METRIC":
                unitFactor = 1;
                break;
            case "en_US":
                unitFactor = 2.20462;
                break;
            case "en_GB":
                unitFactor = 0.157473;
                break;

        }

        return unitFactor;

    }

    /**
     * Rounds to one decimal after conversion, for example 70 kg in pounds gives 154.3234 * 10 =
     * 1543.234, then 1543, then 154.3.
     */
    public static double getFormattedWeight(Context context, double weight) {
        //default unit is kg
        return (double) Math.round(weight * getWeightUnitFactor(context) * 10) / 10;
    }

    /**
     * The caller in createResultString has already dealt with the -1 and 0 markers, so this only
     * formats real weights.
     */
    public static String getWeightResultString(Context context, double weight) {

        double formattedWeight = getFormattedWeight(context, weight);

        String weightUnitString = getWeightUnitString(context);

        return String.format("%s %s", formattedWeight, weightUnitString);
    }


    /**
     * Water has three units, picked by the keys METRIC, en_US_oz and en_US_cup, and anything else
     * is labelled "ml".
     */
    public static String getWaterUnitString(Context context) {

        String waterUnitString = "ml";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentWaterUnit = prefs.getString(context.getString(R.string.prefs_water_unit), "METRIC");

        switch (currentWaterUnit) {
            case "METRIC":
                waterUnitString = "ml";
                break;
            case "en_US_oz":
                waterUnitString = "fl oz";
                break;
            case "en_US_cup":
                waterUnitString = "cups";
                break;
        }

        return waterUnitString;
    }

    /**
     * Multiplier from millilitres to the chosen water unit; an unknown key keeps 1, which matches
     * the "ml" fallback label.
     */
    public static double getWaterUnitFactor(Context context) {

        double unitFactor = 1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentWaterUnit = prefs.getString(context.getString(R.string.prefs_water_unit), "METRIC");

        switch (currentWaterUnit) {
            case "METRIC":
                unitFactor = 1;
                break;
            case "en_US_oz":
                unitFactor = 0.033814;
                break;
            case "en_US_cup":
                unitFactor = 0.00422675;
                break;

        }

        return unitFactor;

    }

    /**
     * The product is a double, so Math.round returns a long, and dividing by 10f gives a float
     * with one decimal, for example 500 ml in fluid ounces gives 16.907, then 169, then 16.9.
     */
    public static float getFormattedWater(Context context, float liquidAmount) {
        //default unit is ml
        return Math.round(liquidAmount * getWaterUnitFactor(context) * 10) / 10f;
    }

    /**
     * Formats the float from getFormattedWater with the label from getWaterUnitString, each read
     * from the current preference.
     */
    public static String getWaterResultString(Context context, float liquidAmount) {

        float formattedLiquidAmount = getFormattedWater(context, liquidAmount);
        String waterUnitString = getWaterUnitString(context);

        return String.format("%s %s", formattedLiquidAmount, waterUnitString);
    }


    /**
     * Looks the id up in a chain of equality tests, and the first match wins. Each id appears in
     * only one branch, so the order of the branches does not change the result.
     */
    public static String matchActivityType(long legacyId) {

        // Any id not listed below, zero or negative ones included, returns "other".
        String activityType = "other";

        if (legacyId == 90009) {
            activityType = "running";
        } else if (legacyId == 90001) {
            activityType = "biking";
        } else if (legacyId == 90013) {
            activityType = "walking";
        } else if (legacyId == 90012) {
            activityType = "hiking";
        } else if (legacyId == 15020) {
            activityType = "badminton";
        } else if (legacyId == 15040) {
            activityType = "basketball";
        } else if (legacyId == 15100) {
            activityType = "boxing";
        } else if (legacyId == 52001) {
            activityType = "yoga";
        } else if (legacyId == 56001) {
            activityType = "zumba";
        } else if (legacyId == 15675) {
            activityType = "tennis";
        } else if (legacyId == 15320) {
            activityType = "handball";
        } else if (legacyId == 15535 || legacyId == 17120) {
            activityType = "rock_climbing";
        } else if (legacyId == 3031) {
            activityType = "dancing";
        } else if (legacyId == 20048) {
            // A name with a dot adds a sub-kind to a base name, such as biking.mountain next to
            // plain biking.
            activityType = "biking.mountain";
        } else if (legacyId == 19030) {
            activityType = "ice_skating";
        } else if (legacyId == 2020 || legacyId == 34294788) {
            activityType = "calisthenics";
        } else if (legacyId == 15300) {
            activityType = "gymnastics";
        } else if (legacyId == 19160) {
            activityType = "skiing";
        } else if (legacyId == 15370) {
            activityType = "horseback_riding";
        } else if (legacyId == 15210) {
            activityType = "football.american";
        } else if (legacyId == 90015) {
            activityType = "skiing.cross_country";
        } else if (legacyId == 15605) {
            activityType = "football.soccer";
        } else if (legacyId == 15560) {
            activityType = "rugby";
        } else if (legacyId == 15711) {
            activityType = "volleyball";
        } else if (legacyId == 27052173) {
            activityType = "running.jogging";
        } else if (legacyId == 90024) {
            activityType = "swimming";
        } else if (legacyId == 15010) {
            activityType = "archery";
        } else if (legacyId == 90005) {
            activityType = "aerobics";
        } else if (legacyId == 15620) {
            activityType = "baseball";
        } else if (legacyId == 18360) {
            activityType = "water_polo";
        } else if (legacyId == 15150) {
            activityType = "cricket";
        } else if (legacyId == 20050) {
            activityType = "crossfit";
        } else if (legacyId == 18200) {
            activityType = "diving";
        } else if (legacyId == 53001) {
            activityType = "pilates";
        } else if (legacyId == 15170) {
            activityType = "curling";
        } else if (legacyId == 15250) {
            activityType = "frisbee_disc";
        } else if (legacyId == 15200) {
            activityType = "fencing";
        } else if (legacyId == 15580) {
            activityType = "skateboarding";
        } else if (legacyId == 18220) {
            activityType = "surfing";
        } else if (legacyId == 15255) {
            activityType = "golf";
        } else if (legacyId == 15650) {
            activityType = "squash";
        } else if (legacyId == 18100) {
            activityType = "kayaking";
        } else if (legacyId == 90014) {
            activityType = "rowing";
        } else if (legacyId == 90003) {
            activityType = "rowing.machine";
        } else if (legacyId == 15510) {
            activityType = "polo";
        } else if (legacyId == 7075) {
            activityType = "meditation";
        } else if (legacyId == 2131) {
            activityType = "weightlifting";
        } else if (legacyId == 15430) {
            activityType = "martial_arts";
        } else if (legacyId == 15660) {
            activityType = "table_tennis";
        } else if (legacyId == 18120) {
            activityType = "windsurfing";
        } else if (legacyId == 90002) {
            activityType = "ergometer";
        } else if (legacyId == 90019 || legacyId == 20049) {
            activityType = "running.treadmill";
        } else if (legacyId == 15530) {
            activityType = "racquetball";
        } else if (legacyId == 15590) {
            activityType = "sailing";
        } else if (legacyId == 15591) {
            activityType = "skating";
        } else if (legacyId == 15350) {
            activityType = "hockey";
        } else if (legacyId == 55002) {
            activityType = "kickboxing";
        } else if (legacyId == 3010) {
            activityType = "dancing";
        } else if (legacyId == 16010) {
            activityType = "in_vehicle";
        } else if (legacyId == 20053) {
            activityType = "kettlebell_training";
        } else if (legacyId == 20057) {
            activityType = "interval_training";
        } else if (legacyId == 20055) {
            activityType = "interval_training.high_intensity";
        } else if (legacyId == 1071) {
            activityType = "biking";
        } else if (legacyId == 55001) {
            activityType = "biking.spinning";
        } else if (legacyId == 20047) {
            activityType = "elliptical";
        }


        // The result is always one of the fixed strings above and never null.
        return activityType;
    }
}

/*
 * Converts one day's Fitbit food log into Google Fit nutrition data points and writes them with a
 * history update request, then reports the outcome through StuffHelper.doCallbackGFit. The
 * constructor starts the work at once: an empty log reports success without sending anything.
 * Otherwise insertFoodData runs updateFitnessData on a background executor that takes a single
 * task. updateFitnessData builds the data set and stores the interval bounds in fields, which the
 * same task then reads to build the request. The completion listener passes the date and whether
 * the update succeeded to the callback.
 */
package meldetix.fittofit.functions.food;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.nutrition.food.Food;
import com.fitbit.api.models.nutrition.food.FoodLog;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitFood {

    private static final String TAG = "FitToFit";
    private final Context context;
    private final ListenableWorker worker;
    private final String logInfo;
    /**
     * Takes a single task: insertFoodData shuts it down right after submitting, so each instance
     * runs the insert once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by updateFitnessData and read immediately afterwards in the same executor task, so
     * they are always set before the request is built.
     */
    private long dataSetStartTime;
    private long dataSetEndTime;

    public UpdateGFitFood(Date date, FoodLog foodLog, Context context,  ListenableWorker worker) {
        this.context = context;
        this.worker = worker;
        // Prefix for every log line, identifying the day by its epoch milliseconds.
        this.logInfo = "Food (date: " + date.getTime() + "): ";
        // An empty log sends no request but still calls back with success, so the caller can move
        // on to the next date.
        if (foodLog.getFoods().isEmpty()) {
            doCallback(date, true);
            return;
        }
        insertFoodData(date, foodLog);
    }

    public UpdateGFitFood(Date date, FoodLog foodLog, Context context) {
        this(date, foodLog, context, null);
    }

    private void insertFoodData(Date date, FoodLog foodLog) {

        // Building the data set and starting the request run off the caller's thread.
        executor.execute(() -> {

            DataSet dataSet = updateFitnessData(date, foodLog);
            DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(dataSet).setTimeInterval(dataSetStartTime,
                            dataSetEndTime, TimeUnit.MILLISECONDS).build();

            // The completion listener runs on both success and failure, so each update produces
            // exactly one callback.
            Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
                    .updateData(updateRequest)
                    .addOnCompleteListener(
                            task -> {
                                if (task.isSuccessful()) {
                                    Log.i(TAG, logInfo + "Data insert was successful!");
                                } else {
                                    Log.e(TAG, logInfo + "There was a problem inserting the dataset.",
                                            task.getException());
                                }
                                doCallback(date, task.isSuccessful());
                            });
        });
        // Lets the queued task finish but rejects any later task; the thread ends once the task is
        // done.
        executor.shutdown();
    }

    private void doCallback(Date dateToInsert, boolean success) {
        // The worker is null when the instance was built with the three-argument constructor.
        StuffHelper.doCallbackGFit(context, worker, dateToInsert, success);
    }

    /**
     * Builds one nutrition point per food entry, stamped at a fixed hour for its meal type. It
     * also stores the day-wide update interval in the instance fields.
     */
    private DataSet updateFitnessData(Date date, FoodLog foodLog) {
        Log.i(TAG, logInfo + "Creating a new data update request.");

        // Truncated to local midnight; the loop only sets hour and minute, so every timestamp has
        // zero seconds and milliseconds.
        Calendar cal_day = Calendar.getInstance();
        cal_day.setTime(date);
        cal_day.set(Calendar.HOUR_OF_DAY, 0);
        cal_day.set(Calendar.MINUTE, 0);
        cal_day.set(Calendar.SECOND, 0);
        cal_day.set(Calendar.MILLISECOND, 0);

        // Marks the points as raw nutrition data from this app, under the fixed stream name
        // "FitToFit - food".
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_NUTRITION)
                .setStreamName(TAG + " - food")
                .setType(DataSource.TYPE_RAW)
                .build();
        DataSet.Builder dataSetBuilder = DataSet.builder(dataSource);

        // One counter per meal type gives each entry of that type its own minute, e.g. the third
        // breakfast entry gets counter 2 and lands at 08:02.
        int mealTypeBreakfastCount = 0;
        int mealTypeLunchCount = 0;
        int mealTypeDinnerCount = 0;
        int mealTypeOtherCount = 0;
        int mealTypeSnackMorningCount = 0;
        int mealTypeSnackAfternoonCount = 0;
        int mealTypeSnackEveningCount = 0;
        // The update interval spans the whole day, so points of entries since removed from the
        // food log are replaced too.
        Calendar cal_next_day = (Calendar) cal_day.clone();
        cal_next_day.add(Calendar.DATE, 1);
        // For a day starting at 00:00:00.000 the interval ends at 23:59:59.999 local time; adding
        // a calendar day keeps this right when the day is not 24 hours long.
        Long startTime  = cal_day.getTimeInMillis();
        Long endTime = cal_next_day.getTimeInMillis() - 1;

        // Meal type ids map as follows: 1 to breakfast at 08:00, 2 to a snack at 10:00, 3 to lunch
        // at 12:00, 4 to a snack at 16:00, 5 to dinner at 18:00 and 6 to a snack at 21:00. A null
        // id or any other id goes to unknown at 14:00.
        for (Food food : foodLog.getFoods()) {
            Long timestampGFit;
            int mealTypeGFit;
            // Each meal type gets a fixed hour; entries of the same type are spread one minute apart
            if (food.getLoggedFood().getMealTypeId() != null && food.getLoggedFood().getMealTypeId() == 1) {
                cal_day.set(Calendar.HOUR_OF_DAY, 8);
                // Calendar is lenient by default, so a counter of 60 or more carries into the next
                // hour, e.g. counter 60 gives 09:00.
                cal_day.set(Calendar.MINUTE, mealTypeBreakfastCount);
                timestampGFit = cal_day.getTimeInMillis();
                mealTypeBreakfastCount++;
                mealTypeGFit = Field.MEAL_TYPE_BREAKFAST;
            } else if (food.getLoggedFood().getMealTypeId() != null && food.getLoggedFood().getMealTypeId() == 2) {
                cal_day.set(Calendar.HOUR_OF_DAY, 10);
                cal_day.set(Calendar.MINUTE, mealTypeSnackMorningCount);
                timestampGFit = cal_day.getTimeInMillis();
                mealTypeSnackMorningCount++;
                mealTypeGFit = Field.MEAL_TYPE_SNACK;
            } else if (food.getLoggedFood().getMealTypeId() != null && food.getLoggedFood().getMealTypeId() == 3) {
                cal_day.set(Calendar.HOUR_OF_DAY, 12);
                cal_day.set(Calendar.MINUTE, mealTypeLunchCount);
                timestampGFit = cal_day.getTimeInMillis();
                mealTypeLunchCount++;
                mealTypeGFit = Field.MEAL_TYPE_LUNCH;
            } else if (food.getLoggedFood().getMealTypeId() != null && food.getLoggedFood().getMealTypeId() == 4) {
                cal_day.set(Calendar.HOUR_OF_DAY, 16);
                cal_day.set(Calendar.MINUTE, mealTypeSnackAfternoonCount);
                timestampGFit = cal_day.getTimeInMillis();
                mealTypeSnackAfternoonCount++;
                mealTypeGFit = Field.MEAL_TYPE_SNACK;
            } else if (food.getLoggedFood().getMealTypeId() != null && food.getLoggedFood().getMealTypeId() == 5) {
                cal_day.set(Calendar.HOUR_OF_DAY, 18);
                cal_day.set(Calendar.MINUTE, mealTypeDinnerCount);
                timestampGFit = cal_day.getTimeInMillis();
                mealTypeDinnerCount++;
                mealTypeGFit = Field.MEAL_TYPE_DINNER;
            } else if (food.getLoggedFood().getMealTypeId() != null && food.getLoggedFood().getMealTypeId() == 6) {
                cal_day.set(Calendar.HOUR_OF_DAY, 21);
                cal_day.set(Calendar.MINUTE, mealTypeSnackEveningCount);
                timestampGFit = cal_day.getTimeInMillis();
                mealTypeSnackEveningCount++;
                mealTypeGFit = Field.MEAL_TYPE_SNACK;
            } else {
                // Null or unrecognised meal type ids share the 14:00 slot and their own counter.
                cal_day.set(Calendar.HOUR_OF_DAY, 14);
                cal_day.set(Calendar.MINUTE, mealTypeOtherCount);
                timestampGFit = cal_day.getTimeInMillis();
                mealTypeOtherCount++;
                mealTypeGFit = Field.MEAL_TYPE_UNKNOWN;
            }

            StringBuilder foodName = new StringBuilder();
            String brand;
            // A non-empty brand is put in front of the name, e.g. brand "B" and name "N" give "B -
            // N"; an empty brand leaves just the name.
            if (!(brand = food.getLoggedFood().getBrand()).equals("")) {
                foodName.append(brand);
                foodName.append(" - ");
            }
            foodName.append(food.getLoggedFood().getName());

            // Holds only nutrients that have a value. If the entry has no nutritional values, only
            // the logged calories are used; if those are also absent, the map stays empty.
            Map<String, Float> nutrientValuesGFit = new HashMap<>();
            if (food.getNutritionalValues() != null) {
                if (food.getNutritionalValues().getFat() != null)
                    nutrientValuesGFit.put(Field.NUTRIENT_TOTAL_FAT, food.getNutritionalValues().getFat());
                if (food.getNutritionalValues().getCalories() != null)
                    nutrientValuesGFit.put(Field.NUTRIENT_CALORIES, (float) food.getNutritionalValues().getCalories());
                if (food.getNutritionalValues().getProtein() != null)
                    nutrientValuesGFit.put(Field.NUTRIENT_PROTEIN, food.getNutritionalValues().getProtein());
                if (food.getNutritionalValues().getCarbs() != null)
                    nutrientValuesGFit.put(Field.NUTRIENT_TOTAL_CARBS, food.getNutritionalValues().getCarbs());
                if (food.getNutritionalValues().getFiber() != null)
                    nutrientValuesGFit.put(Field.NUTRIENT_DIETARY_FIBER, food.getNutritionalValues().getFiber());
                if (food.getNutritionalValues().getSodium() != null)
                    nutrientValuesGFit.put(Field.NUTRIENT_SODIUM, food.getNutritionalValues().getSodium());
            } else if (food.getLoggedFood().getCalories() != null) {
                nutrientValuesGFit.put(Field.NUTRIENT_CALORIES, (float) food.getLoggedFood().getCalories());
            }


            // Each point is an instant, not an interval, at the slot time chosen above.
            DataPoint dataPoint = DataPoint.builder(dataSource)
                    .setField(Field.FIELD_FOOD_ITEM, foodName.toString())
                    .setField(Field.FIELD_MEAL_TYPE, mealTypeGFit)
                    .setField(Field.FIELD_NUTRIENTS, nutrientValuesGFit)
                    .setTimestamp(timestampGFit, TimeUnit.MILLISECONDS)
                    .build();

            // A point the builder rejects is logged and skipped, so one bad entry does not stop
            // the rest of the day.
            try {
                dataSetBuilder.add(dataPoint);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, String.format("%s start: %s, value: %s", logInfo, timestampGFit, foodName), e);
            }

            // A timestamp rolled past the end of the day by the minute counters widens the
            // interval.
            if (startTime == 0 || timestampGFit < startTime)
                startTime = timestampGFit;

            if (timestampGFit > endTime)
                endTime = timestampGFit;
        }

        // Publishes the bounds for insertFoodData, which reads them once this method returns.
        this.dataSetStartTime = startTime;
        this.dataSetEndTime = endTime;

        return dataSetBuilder.build();
    }
}

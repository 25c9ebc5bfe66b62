package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play services' DataType: a named list of fields. Each type knows what an aggregate
 * read gives for it: the type itself, summed per bucket (deltas, hydration), a summary of
 * average/max/min per field, or, for nutrition, the nutrients summed per key.
 */
public final class DataType {

    /**
     * These summary types are public in Play services, but here only aggregate reads reach them.
     */
    private static final DataType AGGREGATE_HEART_RATE_SUMMARY = summary("com.google.heart_rate.summary");
    private static final DataType AGGREGATE_WEIGHT_SUMMARY = summary("com.google.weight.summary");
    private static final DataType AGGREGATE_BODY_FAT_PERCENTAGE_SUMMARY = summary("com.google.body.fat.percentage.summary");
    private static final DataType AGGREGATE_NUTRITION_SUMMARY = new DataType("com.google.nutrition.summary", null, Field.FIELD_NUTRIENTS);

    public static final DataType TYPE_STEP_COUNT_DELTA = summed("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_DISTANCE_DELTA = summed("com.google.distance.delta", Field.FIELD_DISTANCE);
    public static final DataType TYPE_CALORIES_EXPENDED = summed("com.google.calories.expended", Field.FIELD_CALORIES);
    public static final DataType TYPE_HYDRATION = summed("com.google.hydration", Field.FIELD_VOLUME);
    /**
     * Aggregating this type throws here, while Play services summarises activity segments in
     * AGGREGATE_ACTIVITY_SUMMARY.
     */
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", null, Field.FIELD_ACTIVITY);
    public static final DataType TYPE_SLEEP_SEGMENT = new DataType("com.google.sleep.segment", null, Field.FIELD_SLEEP_SEGMENT_TYPE);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", AGGREGATE_HEART_RATE_SUMMARY, Field.FIELD_BPM);
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", AGGREGATE_WEIGHT_SUMMARY, Field.FIELD_WEIGHT);
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("com.google.body.fat.percentage", AGGREGATE_BODY_FAT_PERCENTAGE_SUMMARY, Field.FIELD_PERCENTAGE);
    public static final DataType TYPE_NUTRITION = new DataType("com.google.nutrition", AGGREGATE_NUTRITION_SUMMARY,
            Field.FIELD_NUTRIENTS, Field.FIELD_MEAL_TYPE, Field.FIELD_FOOD_ITEM);

    // As in Play services, the aggregates of the delta types are the delta types themselves.
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;
    public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;
    public static final DataType AGGREGATE_CALORIES_EXPENDED = TYPE_CALORIES_EXPENDED;

    private final String name;
    private final List<Field> fields;
    /** What an aggregate read of this type gives; null where it cannot be aggregated. */
    DataType aggregate;

    DataType(String name, DataType aggregate, Field... fields) {
        this.name = name;
        this.aggregate = aggregate;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    private static DataType summed(String name, Field field) {
        DataType type = new DataType(name, null, field);
        type.aggregate = type;
        return type;
    }

    private static DataType summary(String name) {
        return new DataType(name, null, Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }
}

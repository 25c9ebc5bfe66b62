package com.google.android.gms.fitness.data;

/** Stand-in for Play services' Field: a named, typed field of a DataType, with the constants the app uses. */
public final class Field {

    /**
     * The FORMAT_ constants are package-private here but public in Play services, where Field also
     * has getFormat(); app code cannot read a field's format against this stub.
     */
    static final int FORMAT_INT32 = 1;
    static final int FORMAT_FLOAT = 2;
    static final int FORMAT_STRING = 3;
    static final int FORMAT_MAP = 4;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_INT32);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_SLEEP_SEGMENT_TYPE = new Field("sleep_segment_type", FORMAT_INT32);
    public static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);
    public static final Field FIELD_PERCENTAGE = new Field("percentage", FORMAT_FLOAT);
    public static final Field FIELD_NUTRIENTS = new Field("nutrients", FORMAT_MAP);
    public static final Field FIELD_MEAL_TYPE = new Field("meal_type", FORMAT_INT32);
    public static final Field FIELD_FOOD_ITEM = new Field("food_item", FORMAT_STRING);
    public static final Field FIELD_VOLUME = new Field("volume", FORMAT_FLOAT);

    // Fields of the summaries an aggregate read returns
    static final Field FIELD_AVERAGE = new Field("average", FORMAT_FLOAT);
    /**
     * FIELD_AVERAGE, FIELD_MAX and FIELD_MIN are public in Play services but package-private here.
     */
    static final Field FIELD_MAX = new Field("max", FORMAT_FLOAT);
    static final Field FIELD_MIN = new Field("min", FORMAT_FLOAT);

    public static final int MEAL_TYPE_UNKNOWN = 0;
    public static final int MEAL_TYPE_BREAKFAST = 1;
    public static final int MEAL_TYPE_LUNCH = 2;
    public static final int MEAL_TYPE_DINNER = 3;
    public static final int MEAL_TYPE_SNACK = 4;

    public static final String NUTRIENT_CALORIES = "calories";
    public static final String NUTRIENT_TOTAL_FAT = "fat.total";
    public static final String NUTRIENT_PROTEIN = "protein";
    public static final String NUTRIENT_TOTAL_CARBS = "carbs.total";
    public static final String NUTRIENT_DIETARY_FIBER = "dietary_fiber";
    public static final String NUTRIENT_SODIUM = "sodium";

    private final String name;
    final int format;

    Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }
}

/*
 * Play services' Value also has asString(), isSet(), getFormat() and setters; none exist here, so
 * app code cannot read a string value.
 */
package com.google.android.gms.fitness.data;

import java.util.Map;

/** Stand-in for Play services' Value: one field's value, read in the field's own format. */
public final class Value {

    final int format;
    boolean set;
    int intValue;
    float floatValue;
    String stringValue;
    Map<String, Float> mapValue;

    Value(int format) {
        this.format = format;
    }

    public int asInt() {
        checkFormat(Field.FORMAT_INT32);
        return intValue;
    }

    public float asFloat() {
        checkFormat(Field.FORMAT_FLOAT);
        return floatValue;
    }

    /** A nutrient of a nutrients value, or null when it is not there. */
    public Float getKeyValue(String key) {
        checkFormat(Field.FORMAT_MAP);
        return mapValue != null ? mapValue.get(key) : null;
    }

    void checkFormat(int expected) {
        if (format != expected) {
            throw new IllegalStateException("Value is not in format " + expected + " but " + format);
        }
    }

    /** Unset, or a number that no fitness field can take. */
    boolean isValid() {
        if (!set || format == Field.FORMAT_STRING) {
            return true;
        }
        if (format == Field.FORMAT_INT32) {
            return stringValue != null || intValue >= 0;
        }
        if (format == Field.FORMAT_FLOAT) {
            return valid(floatValue);
        }
        for (Float value : mapValue.values()) {
            if (value == null || !valid(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean valid(float value) {
        return value >= 0 && !Float.isInfinite(value);
    }
}

/*
 * Keeps one Value per field of the source's type, in the type's field order, and holds times in
 * milliseconds, where Play services keeps nanoseconds.
 */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' DataPoint: one value per field of its source's type over a time
 * interval; an instant (setTimestamp) starts and ends at the same time.
 */
public final class DataPoint {

    private final DataSource dataSource;
    final Value[] values;
    final long startMillis;
    final long endMillis;

    private DataPoint(DataSource dataSource, Value[] values, long startMillis, long endMillis) {
        this.dataSource = dataSource;
        this.values = values;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public Value getValue(Field field) {
        return values[indexOf(getDataType(), field)];
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    private static int indexOf(DataType type, Field field) {
        int index = type.getFields().indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException(field.getName() + " is not a field of " + type.getName());
        }
        return index;
    }

    public static final class Builder {

        private final DataSource dataSource;
        private final Value[] values;
        private long startMillis;
        private long endMillis;

        private Builder(DataSource dataSource) {
            this.dataSource = dataSource;
            values = new Value[dataSource.getDataType().getFields().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = new Value(dataSource.getDataType().getFields().get(i).format);
            }
        }

        private Value value(Field field, int format) {
            Value value = values[indexOf(dataSource.getDataType(), field)];
            value.checkFormat(format);
            value.set = true;
            return value;
        }

        public Builder setField(Field field, int value) {
            value(field, Field.FORMAT_INT32).intValue = value;
            return this;
        }

        public Builder setField(Field field, float value) {
            value(field, Field.FORMAT_FLOAT).floatValue = value;
            return this;
        }

        public Builder setField(Field field, String value) {
            value(field, Field.FORMAT_STRING).stringValue = value;
            return this;
        }

        public Builder setField(Field field, Map<String, Float> value) {
            value(field, Field.FORMAT_MAP).mapValue = new HashMap<>(value);
            return this;
        }

        /** The activity is kept under its name (as FitnessActivities names it). */
        public Builder setActivityField(Field field, String activity) {
            // Play services stores an integer activity code in this INT32 field; here the name
            // goes into stringValue.
            value(field, Field.FORMAT_INT32).stringValue = activity;
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            // toMillis truncates, so 1,500,000 ns is stored as 1 ms and read back as 1,000,000 ns.
            startMillis = timeUnit.toMillis(startTime);
            endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder setTimestamp(long timestamp, TimeUnit timeUnit) {
            return setTimeInterval(timestamp, timestamp, timeUnit);
        }

        public DataPoint build() {
            return new DataPoint(dataSource, values.clone(), startMillis, endMillis);
        }
    }
}

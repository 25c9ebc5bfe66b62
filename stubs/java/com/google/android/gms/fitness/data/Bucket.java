package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' Bucket: one time bucket of an aggregate read, with one data set per
 * aggregated type. A set holds one point over the bucket when the bucket has data of that type,
 * none otherwise. Points count in the bucket their start falls in.
 */
public final class Bucket {

    /**
     * Unlike Play services' Bucket, this one offers no start or end time, activity or
     * getDataSet(DataType), so callers find a type's set in getDataSets().
     */
    private final List<DataSet> dataSets = new ArrayList<>();

    /** Stand-in plumbing: aggregates the given points of each input type over [start, end). */
    public Bucket(long startMillis, long endMillis, List<DataType> inputTypes, List<DataPoint> points) {
        for (DataType inputType : inputTypes) {
            List<DataPoint> inBucket = new ArrayList<>();
            for (DataPoint point : points) {
                if (point.getDataType() == inputType && point.startMillis >= startMillis && point.startMillis < endMillis) {
                    inBucket.add(point);
                }
            }
            dataSets.add(aggregate(inputType, inBucket, startMillis, endMillis));
        }
    }

    public List<DataSet> getDataSets() {
        return Collections.unmodifiableList(dataSets);
    }

    private static DataSet aggregate(DataType inputType, List<DataPoint> points, long startMillis, long endMillis) {
        DataType outputType = inputType.aggregate;
        if (outputType == null) {
            throw new IllegalArgumentException("Unsupported input data type for aggregation: " + inputType.getName());
        }
        DataSource source = new DataSource.Builder()
                .setAppPackageName("com.google.android.gms")
                .setDataType(outputType)
                .setStreamName("aggregated")
                .setType(DataSource.TYPE_DERIVED)
                .build();
        DataSet.Builder dataSet = DataSet.builder(source);
        if (points.isEmpty()) {
            return dataSet.build();
        }

        DataPoint.Builder summary = DataPoint.builder(source).setTimeInterval(startMillis, endMillis, TimeUnit.MILLISECONDS);
        List<Field> outputFields = outputType.getFields();
        for (int i = 0; i < outputFields.size(); i++) {
            Field field = outputFields.get(i);
            if (outputType == inputType) {
                // delta types and hydration: the sum
                double sum = 0;
                for (DataPoint point : points) {
                    Value value = point.getValue(field);
                    sum += field.format == Field.FORMAT_INT32 ? value.intValue : value.floatValue;
                }
                if (field.format == Field.FORMAT_INT32) {
                    summary.setField(field, (int) sum);
                } else {
                    summary.setField(field, (float) sum);
                }
            } else if (field.format == Field.FORMAT_MAP) {
                // nutrition: each nutrient summed
                Map<String, Float> sums = new HashMap<>();
                for (DataPoint point : points) {
                    Value value = point.getValue(field);
                    if (value.set) {
                        value.mapValue.forEach((key, amount) -> sums.merge(key, amount, Float::sum));
                    }
                }
                summary.setField(field, sums);
            } else {
                // summaries: average, max and min of each input field in turn, named by their ends
                Field inputField = inputType.getFields().get(i / 3);
                float sum = 0;
                float max = -Float.MAX_VALUE;
                float min = Float.MAX_VALUE;
                int count = 0;
                for (DataPoint point : points) {
                    Value value = point.getValue(inputField);
                    if (value.set) {
                        sum += value.floatValue;
                        max = Math.max(max, value.floatValue);
                        min = Math.min(min, value.floatValue);
                        count++;
                    }
                }
                if (count > 0) {
                    String name = field.getName();
                    summary.setField(field, name.endsWith("average") ? sum / count : name.endsWith("max") ? max : min);
                }
            }
        }
        return dataSet.add(summary.build()).build();
    }
}

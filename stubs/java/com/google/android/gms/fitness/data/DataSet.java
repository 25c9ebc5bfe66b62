/*
 * Each point is checked as it is added, so a refused point throws there and leaves the earlier
 * points in the builder; build copies the list, so later adds do not change a set already built.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Play services' DataSet: the data points of one data source. */
public final class DataSet {

    private final DataSource dataSource;
    private final List<DataPoint> dataPoints;

    private DataSet(DataSource dataSource, List<DataPoint> dataPoints) {
        this.dataSource = dataSource;
        this.dataPoints = Collections.unmodifiableList(dataPoints);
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

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public static final class Builder {

        private final DataSource dataSource;
        private final List<DataPoint> dataPoints = new ArrayList<>();

        private Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        /** Refuses, as Play services does, a point of another source, without a time, or with a value out of range. */
        public Builder add(DataPoint dataPoint) {
            if (!dataPoint.getDataSource().equals(dataSource)) {
                throw new IllegalArgumentException("Data point has the wrong data source");
            }
            if (dataPoint.startMillis <= 0 || dataPoint.endMillis < dataPoint.startMillis) {
                throw new IllegalArgumentException("Data point has no valid time: " + dataPoint.startMillis + " - " + dataPoint.endMillis);
            }
            for (Value value : dataPoint.values) {
                if (!value.isValid()) {
                    throw new IllegalArgumentException("Data point has a value out of range");
                }
            }
            dataPoints.add(dataPoint);
            return this;
        }

        public DataSet build() {
            return new DataSet(dataSource, new ArrayList<>(dataPoints));
        }
    }
}

package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

/** Stand-in for Play services' DataUpdateRequest: a data set that replaces the data of its type in a time interval. */
public final class DataUpdateRequest {

    private final DataSet dataSet;
    private final long startMillis;
    private final long endMillis;

    private DataUpdateRequest(DataSet dataSet, long startMillis, long endMillis) {
        this.dataSet = dataSet;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {

        private DataSet dataSet;
        private long startMillis;
        private long endMillis;

        public Builder setDataSet(DataSet dataSet) {
            if (dataSet == null) {
                throw new IllegalArgumentException("Must set the data set");
            }
            this.dataSet = dataSet;
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            if (startTime <= 0 || endTime < startTime) {
                throw new IllegalArgumentException("Invalid time interval: " + startTime + " - " + endTime);
            }
            startMillis = timeUnit.toMillis(startTime);
            endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        /**
         * Unlike Play services, build() does not check that each data point of the set lies inside
         * the time interval.
         */
        public DataUpdateRequest build() {
            if (dataSet == null || startMillis == 0) {
                throw new IllegalStateException("Must set the data set and the time interval");
            }
            return new DataUpdateRequest(dataSet, startMillis, endMillis);
        }
    }
}

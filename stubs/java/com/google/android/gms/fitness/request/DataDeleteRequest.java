/*
 * Play services' builder also takes data sources, single sessions through addSession(), and
 * deleteAllData(); here only data types and all sessions can be marked.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Stand-in for Play services' DataDeleteRequest: the data types, and maybe the sessions, to delete in a time interval. */
public final class DataDeleteRequest {

    private final List<DataType> dataTypes;
    private final boolean deleteAllSessions;
    private final long startMillis;
    private final long endMillis;

    private DataDeleteRequest(Builder builder) {
        dataTypes = Collections.unmodifiableList(new ArrayList<>(builder.dataTypes));
        deleteAllSessions = builder.deleteAllSessions;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public boolean deleteAllSessions() {
        return deleteAllSessions;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {

        private final List<DataType> dataTypes = new ArrayList<>();
        private boolean deleteAllSessions;
        private long startMillis;
        private long endMillis;

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            if (startTime <= 0 || endTime <= startTime) {
                throw new IllegalArgumentException("Invalid time interval: " + startTime + " - " + endTime);
            }
            startMillis = timeUnit.toMillis(startTime);
            endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder addDataType(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder deleteAllSessions() {
            deleteAllSessions = true;
            return this;
        }

        public DataDeleteRequest build() {
            if (startMillis == 0) {
                throw new IllegalStateException("Must specify a valid time interval");
            }
            if (dataTypes.isEmpty() && !deleteAllSessions) {
                throw new IllegalStateException("Must specify data types or sessions to delete");
            }
            return new DataDeleteRequest(this);
        }
    }
}

package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' SessionReadRequest: the sessions in a time interval, with the data
 * of the types asked for. Sleep sessions only when asked for.
 */
public final class SessionReadRequest {

    private final List<DataType> dataTypes;
    private final boolean includeSleepSessions;
    private final long startMillis;
    private final long endMillis;

    private SessionReadRequest(Builder builder) {
        dataTypes = Collections.unmodifiableList(new ArrayList<>(builder.dataTypes));
        includeSleepSessions = builder.includeSleepSessions;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public boolean includeSleepSessions() {
        return includeSleepSessions;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Play services' builder also has setSessionId(), setSessionName() and excludePackage(); here
     * a read cannot be narrowed to one session.
     */
    public static final class Builder {

        private final List<DataType> dataTypes = new ArrayList<>();
        private boolean includeSleepSessions;
        private long startMillis;
        private long endMillis;

        /** Every session in the stand-in's store is this app's. */
        public Builder readSessionsFromAllApps() {
            return this;
        }

        public Builder includeSleepSessions() {
            includeSleepSessions = true;
            return this;
        }

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(startTime);
            endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public SessionReadRequest build() {
            if (startMillis <= 0 || endMillis <= startMillis) {
                throw new IllegalArgumentException("Invalid time interval: " + startMillis + " - " + endMillis);
            }
            return new SessionReadRequest(this);
        }
    }
}

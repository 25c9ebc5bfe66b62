/*
 * Play services' Session also keeps the name and description and has getName() and isOngoing();
 * here the name only builds a default identifier and is then dropped.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/** Stand-in for Play services' Session: a named, identified activity over a time interval. */
public final class Session {

    private final String identifier;
    private final String activity;
    private final long startMillis;
    private final long endMillis;

    private Session(Builder builder) {
        identifier = builder.identifier;
        activity = builder.activity;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    /** 0 while the session goes on. */
    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {

        private String name;
        private String identifier;
        private String activity = "unknown";
        private long startMillis;
        private long endMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            endMillis = timeUnit.toMillis(time);
            return this;
        }

        public Session build() {
            if (startMillis <= 0) {
                throw new IllegalStateException("Start time should be set");
            }
            if (endMillis != 0 && endMillis < startMillis) {
                throw new IllegalStateException("End time should be later than start time");
            }
            if (identifier == null) {
                identifier = (name != null ? name : activity) + "-" + startMillis;
            }
            return new Session(this);
        }
    }
}

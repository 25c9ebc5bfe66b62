package com.google.android.gms.fitness.data;

import android.content.Context;

import java.util.Objects;

/** Stand-in for Play services' DataSource: the stream (type, app, name) data points come from. */
public final class DataSource {

    public static final int TYPE_RAW = 0;
    /**
     * Package-private here, though Play services makes TYPE_DERIVED public like TYPE_RAW.
     */
    static final int TYPE_DERIVED = 1;

    private final DataType dataType;
    /**
     * Play services exposes this as getStreamIdentifier(), but here it serves only equals and
     * hashCode.
     */
    private final String streamIdentifier;

    private DataSource(DataType dataType, String streamIdentifier) {
        this.dataType = dataType;
        this.streamIdentifier = streamIdentifier;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataSource && ((DataSource) o).streamIdentifier.equals(streamIdentifier);
    }

    @Override
    public int hashCode() {
        return streamIdentifier.hashCode();
    }

    public static final class Builder {

        private DataType dataType;
        private String packageName = "";
        private String streamName = "";
        private int type = TYPE_RAW;

        public Builder setAppPackageName(Context context) {
            return setAppPackageName(context.getPackageName());
        }

        public Builder setAppPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = Objects.requireNonNull(streamName);
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            String kind = type == TYPE_RAW ? "raw" : "derived";
            return new DataSource(dataType, kind + ":" + dataType.getName() + ":" + packageName + ":" + streamName);
        }
    }
}

package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Stand-in for Play services' SessionInsertRequest: a finished session and its data sets, one per data source. */
public final class SessionInsertRequest {

    private final Session session;
    private final List<DataSet> dataSets;

    private SessionInsertRequest(Session session, List<DataSet> dataSets) {
        this.session = session;
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    public Session getSession() {
        return session;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    /**
     * This builder has no addAggregateDataPoint(), unlike Play services' builder.
     */
    public static final class Builder {

        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            for (DataSet added : dataSets) {
                if (added.getDataSource().equals(dataSet.getDataSource())) {
                    throw new IllegalArgumentException("Data set for this data source was already added");
                }
            }
            dataSets.add(dataSet);
            return this;
        }

        /** Refuses a session without an end and data outside the session's time. */
        public SessionInsertRequest build() {
            if (session == null || session.getEndTime(TimeUnit.MILLISECONDS) == 0) {
                throw new IllegalStateException("Must specify a finished session");
            }
            long start = session.getStartTime(TimeUnit.MILLISECONDS);
            long end = session.getEndTime(TimeUnit.MILLISECONDS);
            for (DataSet dataSet : dataSets) {
                for (DataPoint point : dataSet.getDataPoints()) {
                    if (point.getStartTime(TimeUnit.MILLISECONDS) < start || point.getEndTime(TimeUnit.MILLISECONDS) > end) {
                        throw new IllegalStateException("Data point outside the session's time");
                    }
                }
            }
            return new SessionInsertRequest(session, new ArrayList<>(dataSets));
        }
    }
}

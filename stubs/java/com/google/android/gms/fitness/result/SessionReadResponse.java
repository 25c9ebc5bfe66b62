/*
 * Play services' response also has getDataSet(Session, DataType) and getStatus(); neither exists
 * here.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for Play services' SessionReadResponse: the sessions found and each one's data sets. */
public final class SessionReadResponse {

    private final List<Session> sessions;
    private final Map<Session, List<DataSet>> dataSets;

    /** Stand-in plumbing: SessionsClient builds the response. */
    public SessionReadResponse(List<Session> sessions, Map<Session, List<DataSet>> dataSets) {
        this.sessions = Collections.unmodifiableList(sessions);
        this.dataSets = dataSets;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    /** The data sets, one per data source, of the requested types that overlap the session. */
    public List<DataSet> getDataSet(Session session) {
        List<DataSet> sets = dataSets.get(session);
        if (sets == null) {
            throw new IllegalArgumentException("Session not in this response");
        }
        return Collections.unmodifiableList(sets);
    }
}

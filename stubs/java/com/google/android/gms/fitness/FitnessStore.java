/*
 * Everything lives in static memory and is lost with the process, unlike Google Fit's server-side
 * store, and each call finishes synchronously under one lock, with no network, sync or quota.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.SessionReadResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Google Fit cloud store: in memory, per account e-mail, the data points and the
 * sessions. Data sets inserted with a session are stored as any other data; a session's data is
 * the data that overlaps it in time, as in Google Fit. The store outlives activities and, being
 * static, Robolectric tests in one sandbox: tests call {@link #clear()} between them.
 */
public final class FitnessStore {

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();

    private static final class Account {
        final List<DataPoint> points = new ArrayList<>();
        final List<Session> sessions = new ArrayList<>();
    }

    private FitnessStore() {
    }

    /** Forgets all accounts' data and sessions. */
    public static synchronized void clear() {
        ACCOUNTS.clear();
    }

    /** Refuses, as Google Fit does, an account not signed in or without consent for a type. */
    static void checkAccess(GoogleSignInAccount account, Collection<DataType> types) {
        if (account == null || account.getEmail() == null) {
            throw new IllegalStateException("4: The user must be signed in to make this API call.");
        }
        for (DataType type : types) {
            if (!account.getGrantedScopes().contains(FitnessOptions.scope(type, FitnessOptions.ACCESS_READ))
                    && !account.getGrantedScopes().contains(FitnessOptions.scope(type, FitnessOptions.ACCESS_WRITE))) {
                throw new SecurityException("5000: Application needs OAuth consent from the user for " + type.getName());
            }
        }
    }

    private static Account account(String email) {
        return ACCOUNTS.computeIfAbsent(email, key -> new Account());
    }

    /** An instant counts when it lies in [start, end], an interval when it overlaps (start, end). */
    private static boolean overlaps(long start, long end, long from, long to) {
        return start == end ? start >= from && start <= to : start < to && end > from;
    }

    private static boolean overlaps(DataPoint point, long from, long to) {
        return overlaps(point.getStartTime(TimeUnit.MILLISECONDS), point.getEndTime(TimeUnit.MILLISECONDS), from, to);
    }

    /** One bucket per bucket duration from the range's start, the last one cut at the range's end. */
    static synchronized DataReadResponse read(String email, DataReadRequest request) {
        List<DataPoint> points = account(email).points;
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long width = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<Bucket> buckets = new ArrayList<>();
        for (long start = request.getStartTime(TimeUnit.MILLISECONDS); start < end; start += width) {
            buckets.add(new Bucket(start, Math.min(start + width, end), request.getAggregatedDataTypes(), points));
        }
        return new DataReadResponse(buckets);
    }

    /** Replaces the points of the set's type in the interval with the set's points, which must lie in it. */
    static synchronized void update(String email, DataUpdateRequest request) {
        long from = request.getStartTime(TimeUnit.MILLISECONDS);
        long to = request.getEndTime(TimeUnit.MILLISECONDS);
        DataSet dataSet = request.getDataSet();
        for (DataPoint point : dataSet.getDataPoints()) {
            if (point.getStartTime(TimeUnit.MILLISECONDS) < from || point.getEndTime(TimeUnit.MILLISECONDS) > to) {
                throw new IllegalArgumentException("Data point outside the update's time interval: "
                        + point.getStartTime(TimeUnit.MILLISECONDS) + " - " + point.getEndTime(TimeUnit.MILLISECONDS));
            }
        }
        List<DataPoint> points = account(email).points;
        points.removeIf(point -> point.getDataType() == dataSet.getDataType() && overlaps(point, from, to));
        points.addAll(dataSet.getDataPoints());
    }

    static synchronized void delete(String email, DataDeleteRequest request) {
        long from = request.getStartTime(TimeUnit.MILLISECONDS);
        long to = request.getEndTime(TimeUnit.MILLISECONDS);
        Account account = account(email);
        account.points.removeIf(point -> request.getDataTypes().contains(point.getDataType()) && overlaps(point, from, to));
        if (request.deleteAllSessions()) {
            account.sessions.removeIf(session -> overlaps(session.getStartTime(TimeUnit.MILLISECONDS),
                    session.getEndTime(TimeUnit.MILLISECONDS), from, to));
        }
    }

    /** A session replaces the one with its identifier; a point replaces the one of its source at the same time. */
    static synchronized void insertSession(String email, SessionInsertRequest request) {
        Account account = account(email);
        Session session = request.getSession();
        account.sessions.removeIf(stored -> stored.getIdentifier().equals(session.getIdentifier()));
        account.sessions.add(session);
        for (DataSet dataSet : request.getDataSets()) {
            for (DataPoint point : dataSet.getDataPoints()) {
                account.points.removeIf(stored -> stored.getDataSource().equals(point.getDataSource())
                        && stored.getStartTime(TimeUnit.MILLISECONDS) == point.getStartTime(TimeUnit.MILLISECONDS)
                        && stored.getEndTime(TimeUnit.MILLISECONDS) == point.getEndTime(TimeUnit.MILLISECONDS));
                account.points.add(point);
            }
        }
    }

    /** The sessions overlapping the interval, by start; each with the requested types' data, one set per source. */
    static synchronized SessionReadResponse readSessions(String email, SessionReadRequest request) {
        long from = request.getStartTime(TimeUnit.MILLISECONDS);
        long to = request.getEndTime(TimeUnit.MILLISECONDS);
        Account account = account(email);
        List<Session> sessions = new ArrayList<>();
        Map<Session, List<DataSet>> dataSets = new HashMap<>();
        for (Session session : account.sessions) {
            long start = session.getStartTime(TimeUnit.MILLISECONDS);
            long end = session.getEndTime(TimeUnit.MILLISECONDS);
            if (!overlaps(start, end, from, to) || ("sleep".equals(session.getActivity()) && !request.includeSleepSessions())) {
                continue;
            }
            sessions.add(session);
            Map<DataSource, DataSet.Builder> bySource = new LinkedHashMap<>();
            for (DataPoint point : account.points) {
                if (request.getDataTypes().contains(point.getDataType()) && overlaps(point, start, end)) {
                    bySource.computeIfAbsent(point.getDataSource(), DataSet::builder).add(point);
                }
            }
            List<DataSet> sets = new ArrayList<>();
            bySource.values().forEach(builder -> sets.add(builder.build()));
            dataSets.put(session, sets);
        }
        sessions.sort(Comparator.comparingLong(session -> session.getStartTime(TimeUnit.MILLISECONDS)));
        return new SessionReadResponse(sessions, dataSets);
    }
}

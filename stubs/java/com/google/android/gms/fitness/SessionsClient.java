package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' SessionsClient: inserts and reads the account's sessions in
 * FitnessStore within the call; the returned Task is complete, its listeners run on the main thread.
 */
public final class SessionsClient {

    private final GoogleSignInAccount account;

    SessionsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        try {
            List<DataType> types = new ArrayList<>();
            for (DataSet dataSet : request.getDataSets()) {
                types.add(dataSet.getDataType());
            }
            FitnessStore.checkAccess(account, types);
            FitnessStore.insertSession(account.getEmail(), request);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            // As in HistoryClient, failures arrive as the thrown runtime exception rather than an
            // ApiException.
            return Tasks.forException(e);
        }
    }

    public Task<SessionReadResponse> readSession(SessionReadRequest request) {
        try {
            FitnessStore.checkAccess(account, request.getDataTypes());
            return Tasks.forResult(FitnessStore.readSessions(account.getEmail(), request));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}

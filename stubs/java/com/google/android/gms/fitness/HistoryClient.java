package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/**
 * Stand-in for Play services' HistoryClient: reads and writes the account's data in FitnessStore
 * within the call; the returned Task is complete, its listeners run on the main thread.
 */
public final class HistoryClient {

    private final GoogleSignInAccount account;

    HistoryClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        try {
            FitnessStore.checkAccess(account, request.getAggregatedDataTypes());
            return Tasks.forResult(FitnessStore.read(account.getEmail(), request));
        } catch (RuntimeException e) {
            // Failures arrive as the runtime exception thrown, not as the ApiException with a
            // status code that Play services gives.
            return Tasks.forException(e);
        }
    }

    public Task<Void> updateData(DataUpdateRequest request) {
        try {
            FitnessStore.checkAccess(account, Collections.singletonList(request.getDataSet().getDataType()));
            FitnessStore.update(account.getEmail(), request);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> deleteData(DataDeleteRequest request) {
        try {
            FitnessStore.checkAccess(account, request.getDataTypes());
            FitnessStore.delete(account.getEmail(), request);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}

package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/** Stand-in for Play services' ConfigClient. */
public final class ConfigClient {

    private final Context context;
    private final GoogleSignInAccount account;

    ConfigClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    /** Revokes the app's Google Fit access: the account stays signed in, its scopes are gone. The data stays. */
    public Task<Void> disableFit() {
        try {
            FitnessStore.checkAccess(account, Collections.emptyList());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        GoogleSignIn.revokeFitnessScopes(context);
        return Tasks.forResult(null);
    }
}

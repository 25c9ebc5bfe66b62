package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play services' GoogleSignInClient, working on the stand-in account. */
public final class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Starts StandInSignInActivity, which signs in with these options' scopes. */
    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(context, options.scopes);
    }

    /** Signs the account out and forgets the scopes granted to it. */
    public Task<Void> signOut() {
        // This clears the sign-in and the granted scopes, just as revokeAccess does, whereas Play
        // services' signOut keeps granted scopes.
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}

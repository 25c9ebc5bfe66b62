package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for Play services' GoogleSignInAccount: the stand-in account and the scopes granted to
 * it when the account was read. Not signed in, the e-mail is null and no scope is granted.
 */
public final class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final Set<String> grantedScopes;

    GoogleSignInAccount(String email, String displayName, Set<String> grantedScopes) {
        this.email = email;
        this.displayName = displayName;
        this.grantedScopes = Collections.unmodifiableSet(grantedScopes);
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The stand-in account has no picture. */
    public Uri getPhotoUrl() {
        return null;
    }

    /** Scopes as FitnessOptions names them. */
    public Set<String> getGrantedScopes() {
        // This returns scope names as strings, whereas Play services returns a set of Scope
        // objects.
        return grantedScopes;
    }
}

// Stand-in for the Fitbit Android library (com.fitbit.authentication): what AuthenticationManager is
// configured with.
package com.fitbit.authentication;

import java.util.Set;

public class AuthenticationConfiguration {
    final ClientCredentials clientCredentials;
    final String encryptionKey;
    final Set<Scope> requiredScopes;
    final long tokenExpiresIn;

    AuthenticationConfiguration(ClientCredentials clientCredentials, String encryptionKey, Set<Scope> requiredScopes, long tokenExpiresIn) {
        this.clientCredentials = clientCredentials;
        this.encryptionKey = encryptionKey;
        this.requiredScopes = requiredScopes;
        this.tokenExpiresIn = tokenExpiresIn;
    }

    /** The library's default: a request answered 401 may log the user out. */
    public boolean isLogoutOnAuthFailure() {
        return true;
    }
}

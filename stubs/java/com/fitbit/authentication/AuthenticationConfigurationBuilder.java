// Stand-in for the Fitbit Android library (com.fitbit.authentication): builds the configuration.
package com.fitbit.authentication;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class AuthenticationConfigurationBuilder {
    private ClientCredentials clientCredentials;
    private String encryptionKey;
    private final Set<Scope> requiredScopes = EnumSet.noneOf(Scope.class);
    private long tokenExpiresIn = 28800L; // seconds, the Web API's default

    public AuthenticationConfigurationBuilder setClientCredentials(ClientCredentials clientCredentials) {
        this.clientCredentials = clientCredentials;
        return this;
    }

    public AuthenticationConfigurationBuilder setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    public AuthenticationConfigurationBuilder addRequiredScopes(Scope... scopes) {
        requiredScopes.addAll(Arrays.asList(scopes));
        return this;
    }

    /** @param tokenExpiresIn token lifetime in seconds */
    public AuthenticationConfigurationBuilder setTokenExpiresIn(Long tokenExpiresIn) {
        this.tokenExpiresIn = tokenExpiresIn;
        return this;
    }

    public AuthenticationConfiguration build() {
        return new AuthenticationConfiguration(clientCredentials, encryptionKey, EnumSet.copyOf(requiredScopes), tokenExpiresIn);
    }
}

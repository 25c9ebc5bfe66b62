// Stand-in for the Fitbit Android library (com.fitbit.authentication): the app's client credentials.
// Nothing checks them against a real service.
package com.fitbit.authentication;

public class ClientCredentials {
    private final String clientId;
    private final String clientSecret;
    private final String redirectUrl;

    public ClientCredentials(String clientId, String clientSecret, String redirectUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUrl = redirectUrl;
    }
}

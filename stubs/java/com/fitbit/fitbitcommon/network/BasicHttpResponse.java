// Stand-in for the Fitbit Android library (com.fitbit.fitbitcommon.network): status code and body of a
// BasicHttpRequest.
package com.fitbit.fitbitcommon.network;

public class BasicHttpResponse {
    private final int statusCode;
    private final String body;

    BasicHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBodyAsString() {
        return body;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}

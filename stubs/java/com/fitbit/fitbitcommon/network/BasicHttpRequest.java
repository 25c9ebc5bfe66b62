// Stand-in for the Fitbit Android library (com.fitbit.fitbitcommon.network): a real HTTP GET. URLs that
// start with https://api.fitbit.com go to the base URL in the system property fitbit.api.url when it is
// set (the Web API replacement, standin.fitbit.FitbitWebApiServer).
package com.fitbit.fitbitcommon.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class BasicHttpRequest {
    private static final String API_URL = "https://api.fitbit.com";

    private final String url;
    private final Map<String, String> headers;

    private BasicHttpRequest(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public BasicHttpResponse execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            return new BasicHttpResponse(statusCode, body.toString(StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    static String resolve(String url) {
        String base = System.getProperty("fitbit.api.url");
        if (base == null || base.isEmpty() || !url.startsWith(API_URL)) return url;
        return base.replaceAll("/+$", "") + url.substring(API_URL.length());
    }

    public static class Builder {
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setContentType(String contentType) {
            return setHeader("Content-Type", contentType);
        }

        public Builder setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public BasicHttpRequest build() {
            return new BasicHttpRequest(url, new LinkedHashMap<>(headers));
        }
    }
}

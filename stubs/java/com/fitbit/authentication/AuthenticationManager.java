// Stand-in for the Fitbit Android library (com.fitbit.authentication): configuration, a plain stand-in
// sign-in (SignInActivity grants the configured required scopes), logout, the current access token and
// requests signed with it. No OAuth service is reached.
package com.fitbit.authentication;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.fitbit.fitbitcommon.network.BasicHttpRequest;

import java.util.UUID;

public class AuthenticationManager {
    private static final String PREFS_NAME = "fitbit_authentication";

    private static volatile AuthenticationConfiguration configuration;
    private static volatile AccessToken currentToken;

    public static void configure(Context context, AuthenticationConfiguration configuration) {
        AuthenticationManager.configuration = configuration;
        currentToken = AccessToken.load(prefs(context));
    }

    public static boolean isConfigured() {
        return configuration != null;
    }

    public static AuthenticationConfiguration getAuthenticationConfiguration() {
        checkConfigured();
        return configuration;
    }

    public static AccessToken getCurrentAccessToken() {
        checkConfigured();
        return currentToken;
    }

    public static boolean isLoggedIn() {
        AccessToken token = getCurrentAccessToken();
        return token != null && !token.hasExpired();
    }

    /**
     * Opens the stand-in sign-in, which returns to the calling screen. The returned connection stands for
     * the browser connection of a real sign-in; it is never bound.
     */
    public static CustomTabsServiceConnection login(Activity activity) {
        checkConfigured();
        activity.startActivity(new Intent(activity, SignInActivity.class)
                .putExtra(SignInActivity.EXTRA_CALLER, activity.getComponentName()));
        return new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /** Called by the sign-in: issues a token with the configured required scopes and stores it. */
    static void signIn(Context context) {
        checkConfigured();
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), configuration.requiredScopes,
                System.currentTimeMillis() + configuration.tokenExpiresIn * 1000L);
        token.save(prefs(context));
        currentToken = token;
    }

    public static void logout(Context context) {
        currentToken = null;
        prefs(context).edit().clear().apply();
    }

    public static BasicHttpRequest.Builder createSignedRequest() {
        AccessToken token = getCurrentAccessToken();
        BasicHttpRequest.Builder builder = new BasicHttpRequest.Builder();
        if (token != null) builder.setHeader("Authorization", "Bearer " + token.value);
        return builder;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void checkConfigured() {
        if (configuration == null) throw new IllegalStateException("AuthenticationManager is not configured");
    }
}

// Stand-in for the Fitbit Android library (com.fitbit.authentication): the access token of the signed-in
// user with the scopes granted at sign-in, kept in the app's SharedPreferences.
package com.fitbit.authentication;

import android.content.SharedPreferences;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_SCOPES = "scopes";
    private static final String KEY_EXPIRES_AT = "expires_at";

    final String value;
    private final Set<Scope> scopes;
    private final long expiresAt;

    AccessToken(String value, Set<Scope> scopes, long expiresAt) {
        this.value = value;
        this.scopes = EnumSet.copyOf(scopes);
        this.expiresAt = expiresAt;
    }

    public Set<Scope> getScopes() {
        return scopes;
    }

    public boolean hasExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    void save(SharedPreferences prefs) {
        Set<String> names = new HashSet<>();
        for (Scope scope : scopes) names.add(scope.name());
        prefs.edit().putString(KEY_TOKEN, value).putStringSet(KEY_SCOPES, names).putLong(KEY_EXPIRES_AT, expiresAt).apply();
    }

    static AccessToken load(SharedPreferences prefs) {
        String value = prefs.getString(KEY_TOKEN, null);
        if (value == null) return null;
        Set<Scope> scopes = EnumSet.noneOf(Scope.class);
        for (String name : prefs.getStringSet(KEY_SCOPES, new HashSet<>())) scopes.add(Scope.valueOf(name));
        return new AccessToken(value, scopes, prefs.getLong(KEY_EXPIRES_AT, 0L));
    }
}

// Stand-in for the Fitbit Android library (com.fitbit.api): checks the current token before a call.
package com.fitbit.api;

import android.content.Context;

import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.authentication.AccessToken;
import com.fitbit.authentication.Scope;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class APIUtils {

    /**
     * Throws MissingScopesException when the token lacks one of the scopes, and IllegalStateException
     * when nobody is logged in or the token has expired.
     */
    public static void validateToken(Context context, AccessToken accessToken, Scope... scopes) throws MissingScopesException {
        if (accessToken == null || accessToken.hasExpired()) {
            throw new IllegalStateException("Not logged in to Fitbit");
        }
        Set<Scope> missing = EnumSet.noneOf(Scope.class);
        missing.addAll(Arrays.asList(scopes));
        missing.removeAll(accessToken.getScopes());
        if (!missing.isEmpty()) throw new MissingScopesException(missing);
    }
}

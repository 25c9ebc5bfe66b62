// Stand-in for the Fitbit Android library (com.fitbit.api.exceptions): the token lacks scopes a call needs.
package com.fitbit.api.exceptions;

import com.fitbit.authentication.Scope;

import java.util.Set;

public class MissingScopesException extends Exception {
    public MissingScopesException(Set<Scope> missingScopes) {
        super("Missing Fitbit scopes: " + missingScopes);
    }
}

package com.google.android.gms.auth.api.signin;

import com.google.android.gms.fitness.FitnessOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Play services' GoogleSignInOptions: the scopes a sign-in asks for. */
public final class GoogleSignInOptions {

    /**
     * This asks for no scopes, whereas in Play services it requests the user ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.emptyList());

    final List<String> scopes;

    private GoogleSignInOptions(List<String> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {

        private final List<String> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
        }

        /** The stand-in account always comes with its e-mail. */
        public Builder requestEmail() {
            return this;
        }

        public Builder addExtension(FitnessOptions extension) {
            scopes.addAll(extension.getImpliedScopes());
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes));
        }
    }
}

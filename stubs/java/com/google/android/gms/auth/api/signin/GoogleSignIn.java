package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.fitness.FitnessOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play services' GoogleSignIn. There is one stand-in account; whether it is signed
 * in and the scopes granted to it are kept in the app's stand-in preferences file, so they outlive
 * activities. StandInSignInActivity signs it in.
 */
public final class GoogleSignIn {

    static final String EMAIL = "fit.user@example.com";
    static final String DISPLAY_NAME = "Stand-in User";
    static final String EXTRA_SCOPES = "com.google.android.gms.standin.SCOPES";
    private static final String PREFS = "gms_standin_signin";
    private static final String KEY_SIGNED_IN = "signedIn";
    private static final String KEY_SCOPES = "scopes";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_SIGNED_IN, false)) {
            return null;
        }
        return new GoogleSignInAccount(EMAIL, DISPLAY_NAME, new HashSet<>(prefs.getStringSet(KEY_SCOPES, new HashSet<>())));
    }

    /** The signed-in account, or one without e-mail or scopes that the APIs refuse. */
    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        GoogleSignInAccount account = getLastSignedInAccount(context);
        return account != null ? account : new GoogleSignInAccount(null, null, new HashSet<>());
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return account != null && account.getEmail() != null
                && account.getGrantedScopes().containsAll(options.getImpliedScopes());
    }

    /** Starts StandInSignInActivity for a result under requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, FitnessOptions options) {
        activity.startActivityForResult(signInIntent(activity, options.getImpliedScopes()), requestCode);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Stand-in plumbing for ConfigClient.disableFit: the account stays signed in without scopes. */
    public static void revokeFitnessScopes(Context context) {
        prefs(context).edit().remove(KEY_SCOPES).commit();
    }

    static Intent signInIntent(Context context, Collection<String> scopes) {
        return new Intent(context, StandInSignInActivity.class).putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(scopes));
    }

    static void signIn(Context context, Collection<String> scopes) {
        SharedPreferences prefs = prefs(context);
        Set<String> granted = new HashSet<>(prefs.getStringSet(KEY_SCOPES, new HashSet<>()));
        granted.addAll(scopes);
        prefs.edit().putBoolean(KEY_SIGNED_IN, true).putStringSet(KEY_SCOPES, granted).commit();
    }

    static void forget(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

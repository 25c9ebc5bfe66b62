/*
 * Grants requested scopes and finishes at once, showing no account picker or consent screen.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services sign-in and consent screen: it signs the stand-in account in,
 * grants the scopes its intent asks for and finishes with RESULT_OK (the account's e-mail in the
 * result's "email" extra). Registered in the app's manifest.
 */
public class StandInSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> scopes = getIntent().getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES);
        GoogleSignIn.signIn(this, scopes != null ? scopes : new ArrayList<>());
        setResult(RESULT_OK, new Intent().putExtra("email", GoogleSignIn.EMAIL));
        finish();
    }
}

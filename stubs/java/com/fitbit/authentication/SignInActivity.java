// Stand-in for the Fitbit sign-in of the Fitbit Android library (com.fitbit.authentication): a plain
// stand-in that grants the configured required scopes, stores the token and starts the calling screen
// again. No account is asked for and no OAuth service is reached.
package com.fitbit.authentication;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    static final String EXTRA_CALLER = "com.fitbit.authentication.CALLER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthenticationManager.signIn(this);
        ComponentName caller = getIntent().getParcelableExtra(EXTRA_CALLER);
        if (caller != null) startActivity(new Intent().setComponent(caller));
        finish();
    }
}

/*
 * Shows the entry screen: it applies the saved design theme, makes the introduction text
 * scrollable and configures Fitbit authentication, then jumps straight to MainActivity when a
 * login already exists. Otherwise the login button starts the Fitbit login, whose service
 * connection is kept in a field and unbound when it is replaced or the activity is destroyed, and
 * a second button opens the data preselection settings.
 */
package meldetix.fittofit.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.preference.PreferenceManager;

import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.settings.PreselectDataActivity;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

public class StartActivity extends AppCompatActivity {
    private CustomTabsServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout is inflated in the chosen
        // mode; with no stored value the system setting is followed.
        String designTheme = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.prefs_design_theme), "MODE_NIGHT_FOLLOW_SYSTEM");
        StuffHelper.setDesignTheme(designTheme);

        setContentView(R.layout.activity_start);

        TextView tv = findViewById(R.id.textViewIntroduction);
        tv.setMovementMethod(new ScrollingMovementMethod());

        // Configuration comes before the isLoggedIn check and any login call below.
        AuthenticationHelper.configureFitbit(this);

        // If user is already logged in, start next activity directly
        if (AuthenticationManager.isLoggedIn()) {
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so Back from MainActivity does not return to it.
            finish();
        }
    }

    public void onLoginClick(View view) {
        // An earlier login's connection is released before it is replaced
        if (connection != null) {
            unbindService(connection);
        }
        // Keep the returned connection so it can be unbound in onDestroy
        this.connection = AuthenticationManager.login(this);
    }

    public void onClickPreselectData(View view) {
        startActivity(new Intent(this, PreselectDataActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            unbindService(connection);
        }
    }
}

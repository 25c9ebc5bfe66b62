/*
 * Displays the help text resource, rendered from HTML, in a single text view; the screen holds no
 * other state and takes no input.
 */
package meldetix.fittofit.activities.settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import meldetix.fittofit.R;
import meldetix.fittofit.util.StuffHelper;

/**
 * Opened from the navigation drawer. Shows short help texts on the app's functions.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView tvHelp = findViewById(R.id.textViewHelp);
        tvHelp.setText(StuffHelper.fromHtml(getString(R.string.help_text)));
    }
}

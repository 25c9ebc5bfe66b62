/*
 * Shows what a background transfer copied. onCreate reads the dates and one value list per data
 * type from the intent and lets FitHelper.createResultString build an HTML text from them. The
 * text is rendered into the results view, and the rate-limit note is shown when the intent flags
 * it.
 */
package meldetix.fittofit.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import meldetix.fittofit.R;
import meldetix.fittofit.util.FitHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Opened from the success notification of AutoSync or Import. Shows the transferred values of
 * every date that the background transfer put into the intent extras.
 */
public class ResultsActivity extends AppCompatActivity {

    /**
     * getSerializableExtra returns Serializable, so each cast to a typed ArrayList is unchecked; a
     * list of the wrong element type would only fail where its elements are read.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        Intent intent = getIntent();
        // Every list is index-aligned with the dates, as BackgroundDataTransfer fills them
        String resultString = FitHelper.createResultString(this,
                (ArrayList<Date>) intent.getSerializableExtra(getString(R.string.extra_name_results_dates)),
                (ArrayList<Integer>) intent.getSerializableExtra(getString(R.string.extra_name_results_steps)),
                (ArrayList<Integer>) intent.getSerializableExtra(getString(R.string.extra_name_results_activities)),
                (ArrayList<Double>) intent.getSerializableExtra(getString(R.string.extra_name_results_distance)),
                (ArrayList<Integer>) intent.getSerializableExtra(getString(R.string.extra_name_results_heartRate)),
                (ArrayList<Double>) intent.getSerializableExtra(getString(R.string.extra_name_results_spo2)),
                (ArrayList<Integer>) intent.getSerializableExtra(getString(R.string.extra_name_results_sleep)),
                (ArrayList<Double>) intent.getSerializableExtra(getString(R.string.extra_name_results_weight)),
                (ArrayList<Double>) intent.getSerializableExtra(getString(R.string.extra_name_results_fat)),
                (ArrayList<Integer>) intent.getSerializableExtra(getString(R.string.extra_name_results_food)),
                (ArrayList<Float>) intent.getSerializableExtra(getString(R.string.extra_name_results_water)));
        TextView tvResults = findViewById(R.id.textViewResults);
        // fromHtml renders the markup that createResultString puts into the text.
        tvResults.setText(StuffHelper.fromHtml(resultString));

        // The note tells that the Fitbit rate limit stopped the transfer before its last date
        if (intent.getBooleanExtra(getString(R.string.extra_name_results_apiLimitError), false)) {
            // The note stays hidden when the extra is absent, since the default is false.
            findViewById(R.id.textViewResultsApiLimit).setVisibility(View.VISIBLE);
        }
    }
}

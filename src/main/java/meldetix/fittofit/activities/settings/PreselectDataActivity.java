/*
 * Hosts a settings screen where the user picks which groups of Fitbit data to use: activity,
 * heart, sleep, body, nutrition and SpO2. Each group switch, when toggled, rewrites its summary
 * and copies its new state into the finer per-type switch keys that SendDataActivity reads to
 * preset its own switches. When the screen stops, Fitbit authentication is configured again, so
 * that call runs after the user's choices have been stored.
 */
package meldetix.fittofit.activities.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;

public class PreselectDataActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the activity's content view, so no layout of its own is set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new MainPrefsFragment())
                .commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every change was applied through SharedPreferences before this point, so configureFitbit
        // is called after the user's latest choices are stored.
        AuthenticationHelper.configureFitbit(this);
    }

    public static class MainPrefsFragment extends PreferenceFragmentCompat {
        /**
         * Default shared preferences, set in onCreatePreferences and written from the change
         * listeners.
         */
        private SharedPreferences prefs;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_preselect_data);

            // Must be assigned before setUpPreference, whose initial summary reads it.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            setUpPreference(findPreference(getString(R.string.prefs_preselect_activity_data)));
            setUpPreference(findPreference(getString(R.string.prefs_preselect_heart_data)));
            setUpPreference(findPreference(getString(R.string.prefs_preselect_sleep_data)));
            setUpPreference(findPreference(getString(R.string.prefs_preselect_body_data)));
            setUpPreference(findPreference(getString(R.string.prefs_preselect_nutrition_data)));
            setUpPreference(findPreference(getString(R.string.prefs_preselect_spo2_data)));
        }

        /**
         * Set up preference for displaying summary and listener for whenever it changes.
         *
         * @param preference Preference to set up.
         */
        private void setUpPreference(Preference preference) {
            // A key missing from the preference XML gives null; that group is then left without
            // listener or summary.
            if (preference == null) {
                return;
            }

            preference.setOnPreferenceChangeListener((preference_, newValue) -> {
                String stringValue = newValue.toString();

                if (preference_ instanceof SwitchPreference) {
                    // For a SwitchPreference the new value is a Boolean, so this cast holds only
                    // inside this branch.
                    boolean on = (boolean) newValue;
                    if (on) {
                        preference_.setSummary(R.string.settings_summary_fitbit_data_switch_on);
                    } else {
                        preference_.setSummary(R.string.settings_summary_fitbit_data_switch_off);
                    }

                    SharedPreferences.Editor editor = prefs.edit();

                    // Each group maps to one to three per-type keys; e.g. turning body data off
                    // writes false to both the weight and fat switches. A key matching none of the
                    // six writes nothing.
                    if (preference_.getKey()
                            .equals(getString(R.string.prefs_preselect_activity_data))) {
                        editor.putBoolean(getString(R.string.prefs_activities_switch), on);
                        editor.putBoolean(getString(R.string.prefs_steps_switch), on);
                        editor.putBoolean(getString(R.string.prefs_distance_switch), on);
                    } else if (preference_.getKey()
                            .equals(getString(R.string.prefs_preselect_heart_data))) {
                        editor.putBoolean(getString(R.string.prefs_heartRate_switch), on);
                    } else if (preference_.getKey()
                            .equals(getString(R.string.prefs_preselect_sleep_data))) {
                        editor.putBoolean(getString(R.string.prefs_sleep_switch), on);
                    } else if (preference_.getKey()
                            .equals(getString(R.string.prefs_preselect_body_data))) {
                        editor.putBoolean(getString(R.string.prefs_weight_switch), on);
                        editor.putBoolean(getString(R.string.prefs_fat_switch), on);
                    } else if (preference_.getKey()
                            .equals(getString(R.string.prefs_preselect_nutrition_data))) {
                        editor.putBoolean(getString(R.string.prefs_food_switch), on);
                        editor.putBoolean(getString(R.string.prefs_water_switch), on);
                    } else if (preference_.getKey()
                            .equals(getString(R.string.prefs_preselect_spo2_data))) {
                        editor.putBoolean(getString(R.string.prefs_spo2_switch), on);
                    }

                    // apply updates the in-memory values at once and writes to disk in the
                    // background.
                    editor.apply();
                } else {
                    preference_.setSummary(stringValue);
                }
                // Returning true lets the preference persist the new value under its own key as
                // well.
                return true;
            });

            if (preference instanceof SwitchPreference) {
                // The default true matches the default SendDataActivity uses for these keys, so an
                // unset group shows as on here and leaves its switches enabled there.
                if (prefs.getBoolean(preference.getKey(), true)) {
                    preference.setSummary(R.string.settings_summary_fitbit_data_switch_on);
                } else {
                    preference.setSummary(R.string.settings_summary_fitbit_data_switch_off);
                }
            }
        }
    }
}

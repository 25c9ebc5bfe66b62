/*
 * Shows one switch preference per Fitbit data type and decides for each whether it can be changed.
 * The activity only places MainPrefsFragment in its content area. The fragment loads the
 * preference XML, reads the stored import state once, then runs setUpPreference for each of ten
 * switch keys. setUpPreference attaches a summary listener and primes the summary from the stored
 * value. It then disables the switch when the current access token lacks the scope that data type
 * needs, when the type's preselect flag is off, or when an import is not stopped.
 */
package meldetix.fittofit.activities.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.fitbit.api.APIUtils;
import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.authentication.Scope;

import meldetix.fittofit.R;
import meldetix.fittofit.definitions.ImportState;

public class SettingsDataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This runs on every onCreate, so after recreation the restored fragment is replaced by a
        // new instance.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new MainPrefsFragment())
                .commit();
    }

    public static class MainPrefsFragment extends PreferenceFragmentCompat {

        /**
         * Default shared preferences, assigned in onCreatePreferences; setUpPreference reads it,
         * so it must only run after that assignment.
         */
        private SharedPreferences prefs;

        /**
         * Snapshot of the import state taken once when the preferences are built; later changes to
         * the stored value show only when the fragment builds its preferences again.
         */
        private int importState;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_fitbit_data);

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A missing key counts as STOPPED, so with no stored state the switches stay enabled.
            importState = prefs.getInt(getString(R.string.prefs_data_import_state), ImportState.STOPPED);

            // findPreference gives null for a key absent from the XML, and setUpPreference returns
            // early for null.
            setUpPreference(findPreference(getString(R.string.prefs_steps_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_activities_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_distance_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_heartRate_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_sleep_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_weight_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_fat_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_food_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_water_switch)));
            setUpPreference(findPreference(getString(R.string.prefs_spo2_switch)));
        }

        /**
         * Settings are applied in order and later ones overwrite earlier summaries and enabled
         * states: stored value, then missing scope, then not preselected, then import not stopped.
         */
        private void setUpPreference(Preference preference) {
            if(preference == null) {
                return;
            }

            // Switches show a fixed on or off summary, and any other preference shows its new
            // value as text; returning true lets the change be stored.
            Preference.OnPreferenceChangeListener listener = (pref, newValue) -> {
                String stringValue = newValue.toString();

                if (pref instanceof SwitchPreference) {
                    if ((boolean) newValue) {
                        pref.setSummary(R.string.settings_summary_fitbit_data_switch_on);
                    } else {
                        pref.setSummary(R.string.settings_summary_fitbit_data_switch_off);
                    }
                } else {
                    pref.setSummary(stringValue);
                }

                return true;
            };

            preference.setOnPreferenceChangeListener(listener);

            boolean notPreselected;

            if(preference instanceof SwitchPreference) {
                // Calls the listener directly to set the first summary from the stored value, with
                // true when the key is unset; setChecked calls further down do not reach this
                // listener, so those branches set their summaries themselves.
                listener.onPreferenceChange(preference, prefs.getBoolean(preference.getKey(), true));
            }

            if (preference instanceof SwitchPreference) {
                notPreselected = false;

                SwitchPreference switchPreference = ((SwitchPreference)preference);

                // An empty array means no token check; a matching key below replaces it with the
                // single scope that data type needs.
                Scope[] requiredScopes = new Scope[0];

                // Example: for the steps key with the activity preselect flag true (or unset),
                // requiredScopes becomes the activity scope; with that flag false, notPreselected
                // is set and the array stays empty, so no token check runs.
                if(preference.getKey().equals(getString(R.string.prefs_steps_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_activity_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.activity};
                    }
                }
                if(preference.getKey().equals(getString(R.string.prefs_distance_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_activity_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.activity};
                    }
                }
                if(preference.getKey().equals(getString(R.string.prefs_activities_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_activity_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.activity};
                    }
                }
                if(preference.getKey().equals(getString(R.string.prefs_heartRate_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_heart_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.heartrate};
                    }
                }
                if(preference.getKey().equals(getString(R.string.prefs_sleep_switch))) {
                    if (!prefs.getBoolean(getString(R.string.prefs_preselect_sleep_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.sleep};
                    }
                }
                // Weight and fat share the body preselect flag and the weight scope, just as
                // activities, steps and distance share the activity flag and scope.
                if(preference.getKey().equals(getString(R.string.prefs_weight_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_body_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.weight};
                    }
                }
                if(preference.getKey().equals(getString(R.string.prefs_fat_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_body_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.weight};
                    }
                }
                // Food and water share the nutrition preselect flag and the nutrition scope.
                if(preference.getKey().equals(getString(R.string.prefs_food_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_nutrition_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.nutrition};
                    }
                }
                if(preference.getKey().equals(getString(R.string.prefs_water_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_nutrition_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.nutrition};
                    }
                }
                if(preference.getKey().equals(getString(R.string.prefs_spo2_switch))) {
                    if(!prefs.getBoolean(getString(R.string.prefs_preselect_spo2_data), true)) {
                        notPreselected = true;
                    } else {
                        requiredScopes = new Scope[]{Scope.oxygen_saturation};
                    }
                }

                // Only a MissingScopesException unchecks and locks the switch; any other failure
                // is logged and the switch keeps its current state.
                if(requiredScopes.length > 0) {
                    try {
                        APIUtils.validateToken(getActivity(), AuthenticationManager.getCurrentAccessToken(), requiredScopes);
                    } catch (Exception e) {
                        if (e instanceof MissingScopesException) {
                            // disable according switch preference and set summary text
                            switchPreference.setChecked(false);
                            switchPreference.setEnabled(false);
                            switchPreference.setSummary(getString(R.string.data_type_disabled));
                        } else {
                            Log.e("FitToFit", "Error while checking required scopes in data settings", e);
                        }
                    }
                }

                // This comes after the scope check, but whenever it is true no scope check has
                // run, because requiredScopes was left empty.
                if(notPreselected) {
                    switchPreference.setChecked(false);
                    switchPreference.setEnabled(false);
                    switchPreference.setSummary(getString(R.string.data_not_preselected));
                }
            }

            // Applies to any non-null preference, not just switches, and runs last so its summary
            // wins; both RUNNING and PAUSED count as not stopped.
            if(importState != ImportState.STOPPED) {
                preference.setEnabled(false);
                preference.setSummary(getString(R.string.summary_import_running));
            }
        }
    }
}

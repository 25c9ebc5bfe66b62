/*
 * Checks the screen of Fitbit data-type switches. It is opened from the settings entry, and each
 * switch's enabled state, check and summary are compared with the selection string FitHelper
 * builds for the rest of the app. A change made there must show in the settings summary once
 * settings resumes. The second test covers the reasons a switch is disabled: the login lacks the
 * type's scope, the type is not preselected, or an import is running or paused, which disables
 * every type. TYPES lists all ten switch keys, and type() finds one of them in a screen's
 * preference fragment.
 */
package meldetix.fittofit.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.FitHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsDataActivityTest extends AppTestBase {

    private static final int[] TYPES = {R.string.prefs_activities_switch, R.string.prefs_steps_switch,
            R.string.prefs_distance_switch, R.string.prefs_heartRate_switch, R.string.prefs_spo2_switch,
            R.string.prefs_sleep_switch, R.string.prefs_weight_switch, R.string.prefs_fat_switch,
            R.string.prefs_food_switch, R.string.prefs_water_switch};

    /**
     * Both screens host their fragment in android.R.id.content; the returned switch is null when
     * the key is not in that fragment.
     */
    private static SwitchPreference type(FragmentActivity screen, int key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(screen.getString(key));
    }

    @Test
    public void typeSwitchesShowTheSelectionAndChangeTheSettingsLine() {
        loginFitbit();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The selection is captured before the data screen opens, so the check after opening shows
        // that opening changes nothing.
        String selected = FitHelper.getSelectedFitbitDataString(app);
        main.findPreference(app.getString(R.string.prefs_fitbit_data)).performClick();
        Intent open = shadowOf(settings.get()).getNextStartedActivity();
        // Settings is only paused, not destroyed, so it can be resumed below as when the user
        // comes back.
        settings.pause();

        ActivityController<SettingsDataActivity> data = Robolectric.buildActivity(SettingsDataActivity.class, open).setup();
        // opening the screen keeps the selection the rest of the app reads
        assertEquals(selected, FitHelper.getSelectedFitbitDataString(app));
        for (int key : TYPES) {
            SwitchPreference type = type(data.get(), key);
            assertTrue(type.isEnabled());
            assertEquals(app.getString(type.isChecked() ? R.string.settings_summary_fitbit_data_switch_on
                    : R.string.settings_summary_fitbit_data_switch_off), type.getSummary());
            // A switch is on exactly when its title appears in the selection string, which ties
            // the switches to the line the app shows.
            assertTrue(selected.contains(type.getTitle()) == type.isChecked());
        }

        SwitchPreference steps = type(data.get(), R.string.prefs_steps_switch);
        // A click turns steps off and switches its summary at once.
        steps.performClick();
        assertFalse(steps.isChecked());
        assertEquals(app.getString(R.string.settings_summary_fitbit_data_switch_off), steps.getSummary());
        // The data screen is paused and stopped as when the user leaves it, before settings
        // resumes.
        data.pause().stop();

        settings.resume();
        // With steps off, the summary lists the remaining types joined by commas, with "&" before
        // the last.
        assertEquals("Activities, Distance, Heart rate, Sleep, Weight & Body fat",
                main.findPreference(app.getString(R.string.prefs_fitbit_data)).getSummary());
    }

    @Test
    public void switchesLackingTheScopeOrPreselectionAndAllDuringAnImportAreDisabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // logged in without heart rate, which is preselected again afterwards
        prefs.edit().putBoolean(app.getString(R.string.prefs_preselect_heart_data), false).commit();
        AuthenticationHelper.configureFitbit(app);
        loginFitbit();
        // Heart preselection is turned back on, so the heart switch is disabled only for the
        // missing scope. Sleep is turned off to test the other reason.
        prefs.edit().putBoolean(app.getString(R.string.prefs_preselect_heart_data), true)
                .putBoolean(app.getString(R.string.prefs_preselect_sleep_data), false).commit();

        SettingsDataActivity screen = Robolectric.buildActivity(SettingsDataActivity.class).setup().get();
        SwitchPreference heart = type(screen, R.string.prefs_heartRate_switch);
        assertFalse(heart.isEnabled() || heart.isChecked());
        // Both switches are off and disabled; only their summaries tell the two reasons apart.
        assertEquals(app.getString(R.string.data_type_disabled), heart.getSummary());
        SwitchPreference sleep = type(screen, R.string.prefs_sleep_switch);
        assertFalse(sleep.isEnabled() || sleep.isChecked());
        assertEquals(app.getString(R.string.data_not_preselected), sleep.getSummary());
        assertTrue(type(screen, R.string.prefs_steps_switch).isEnabled());
        assertTrue(type(screen, R.string.prefs_weight_switch).isEnabled());

        for (int state : new int[]{ImportState.RUNNING, ImportState.PAUSED}) {
            prefs.edit().putInt(app.getString(R.string.prefs_data_import_state), state).commit();
            // A new screen is built after each import state is stored, and all ten switches must
            // then be disabled, even those with scope.
            screen = Robolectric.buildActivity(SettingsDataActivity.class).setup().get();
            for (int key : TYPES) {
                SwitchPreference type = type(screen, key);
                assertFalse(type.isEnabled());
                assertEquals(app.getString(R.string.summary_import_running), type.getSummary());
            }
        }
    }
}

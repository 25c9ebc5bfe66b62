/*
 * Checks that the preselection screen's category switches write the individual type switches and
 * decide which scopes the next login asks for. Fitbit scopes are read by logging out and back in
 * through nextLoginScopes, and Google Fit scopes are read from AuthenticationHelper's fitness
 * options by googleAsksFor. The three arrays are parallel: index i is one category, its Fitbit
 * scope and one Google Fit type that the category should request.
 */
package meldetix.fittofit.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.authentication.Scope;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.HealthDataTypes;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class PreselectDataActivityTest extends AppTestBase {

    private static final int[] CATEGORIES = {R.string.prefs_preselect_activity_data, R.string.prefs_preselect_heart_data,
            R.string.prefs_preselect_sleep_data, R.string.prefs_preselect_body_data,
            R.string.prefs_preselect_nutrition_data, R.string.prefs_preselect_spo2_data};
    private static final Scope[] SCOPES = {Scope.activity, Scope.heartrate, Scope.sleep, Scope.weight,
            Scope.nutrition, Scope.oxygen_saturation};
    /**
     * One type per category is probed; for the body category that is body fat, and for nutrition
     * it is hydration.
     */
    private static final DataType[] GOOGLE_TYPES = {DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_HEART_RATE_BPM,
            DataType.TYPE_SLEEP_SEGMENT, DataType.TYPE_BODY_FAT_PERCENTAGE, DataType.TYPE_HYDRATION,
            HealthDataTypes.TYPE_OXYGEN_SATURATION};

    private Set<Scope> nextLoginScopes() {
        // Logging out first makes loginFitbit issue a fresh token whose scopes follow the current
        // configuration.
        AuthenticationManager.logout(app);
        loginFitbit();
        return AuthenticationManager.getCurrentAccessToken().getScopes();
    }

    private boolean googleAsksFor(DataType type) {
        List<String> scopes = AuthenticationHelper.getFitnessOptions(app).getImpliedScopes();
        // The match is on the type name plus a colon, so a type whose name is only the start of
        // another type's name is not counted.
        return scopes.stream().anyMatch(scope -> scope.startsWith(type.getName() + ":"));
    }

    @Test
    public void categorySwitchesSetTheTypesAndLeavingNarrowsTheNextLogin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ActivityController<PreselectDataActivity> screen = Robolectric.buildActivity(PreselectDataActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference body = fragment.findPreference(app.getString(R.string.prefs_preselect_body_data));
        // Every category starts switched on.
        assertEquals(app.getString(R.string.settings_summary_fitbit_data_switch_on), body.getSummary());

        body.performClick();
        ((SwitchPreference) fragment.findPreference(app.getString(R.string.prefs_preselect_spo2_data))).performClick();
        assertEquals(app.getString(R.string.settings_summary_fitbit_data_switch_off), body.getSummary());
        assertFalse(prefs.getBoolean(app.getString(R.string.prefs_weight_switch), true));
        assertFalse(prefs.getBoolean(app.getString(R.string.prefs_fat_switch), true));
        assertFalse(prefs.getBoolean(app.getString(R.string.prefs_spo2_switch), true));
        // Only the switches of changed categories are written, so steps, which was not touched,
        // has no stored value.
        assertFalse(prefs.contains(app.getString(R.string.prefs_steps_switch)));
        // Turning body back on sets weight to true again, which leaves spo2 as the only category
        // that is off.
        body.performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.prefs_weight_switch), false));

        // Leaving the screen applies the selection, so the next login lacks oxygen_saturation,
        // while settings and profile are requested anyway.
        screen.pause().stop();
        assertEquals(EnumSet.of(Scope.settings, Scope.profile, Scope.activity, Scope.heartrate, Scope.sleep, Scope.weight,
                Scope.nutrition), nextLoginScopes());
        assertFalse(googleAsksFor(HealthDataTypes.TYPE_OXYGEN_SATURATION));
        assertTrue(googleAsksFor(DataType.TYPE_WEIGHT));
    }

    @Test
    public void eachCategoryGrantsItsOwnFitbitScopeAndGoogleFitTypes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each pass turns exactly one category off and all the others on.
        for (int off = 0; off < CATEGORIES.length; off++) {
            SharedPreferences.Editor editor = prefs.edit();
            for (int category = 0; category < CATEGORIES.length; category++) {
                editor.putBoolean(app.getString(CATEGORIES[category]), category != off);
            }
            editor.commit();
            // Here configureFitbit is called directly to apply the switches instead of leaving the
            // screen.
            AuthenticationHelper.configureFitbit(app);

            // Every Scope constant except the one for the category that is off is expected, so the
            // test assumes each constant is granted whenever its category is on.
            Set<Scope> expected = EnumSet.allOf(Scope.class);
            expected.remove(SCOPES[off]);
            assertEquals(expected, nextLoginScopes());
            for (int category = 0; category < CATEGORIES.length; category++) {
                assertEquals(GOOGLE_TYPES[category].getName(), category != off, googleAsksFor(GOOGLE_TYPES[category]));
            }
        }
    }
}

/*
 * Opens the main screen on a first start and checks the data-selection dialog it shows. With
 * nutrition preselection off, food and water start disabled and unchecked, while the other
 * switches are enabled. Done stores every switch in the default shared preferences, closes the
 * dialog and refreshes the selected-data line on the main screen.
 */
package meldetix.fittofit.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.materialswitch.MaterialSwitch;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.MainActivity;
import meldetix.fittofit.util.AuthenticationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectDataDialogTest extends AppTestBase {

    @Test
    public void firstStartDialogHonoursPreselectionAndDoneStoresTheTypesAndUpdatesTheMainScreen() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Nutrition preselection is stored as off before Fitbit is configured and logged in.
        prefs.edit().putBoolean(app.getString(R.string.prefs_preselect_nutrition_data), false).commit();
        AuthenticationHelper.configureFitbit(app);
        startFitbit();
        loginFitbit();
        signInGoogle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the dialog fragment, which is committed after setup, attach
        // and show.
        shadowOf(Looper.getMainLooper()).idle();
        SelectDataDialog selectData = null;
        // The dialog is found among the fragments by its type; if none is there, selectData stays
        // null and the next line fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SelectDataDialog) selectData = (SelectDataDialog) fragment;
        }
        AlertDialog dialog = (AlertDialog) selectData.getDialog();
        assertTrue(dialog.isShowing());
        MaterialSwitch food = dialog.findViewById(R.id.switchFood);
        MaterialSwitch water = dialog.findViewById(R.id.switchWater);
        MaterialSwitch sleep = dialog.findViewById(R.id.switchSleep);
        MaterialSwitch steps = dialog.findViewById(R.id.switchSteps);
        assertFalse(food.isEnabled() || food.isChecked() || water.isEnabled() || water.isChecked());
        assertTrue(sleep.isEnabled() && steps.isChecked());

        // Each click toggles its switch, so sleep ends on and steps ends off, as the stored values
        // below show.
        sleep.performClick();
        steps.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the dismissal and the main screen's update run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean(app.getString(R.string.prefs_sleep_switch), false));
        assertFalse(prefs.getBoolean(app.getString(R.string.prefs_steps_switch), true));
        assertFalse(prefs.getBoolean(app.getString(R.string.prefs_food_switch), true));
        // Steps, food and water are gone from the line, and sleep now appears.
        assertEquals("Selected data: Activities, Distance, Heart rate & Sleep",
                ((TextView) main.findViewById(R.id.tvSelectedData)).getText().toString());
    }
}

/*
 * Dialog with ten switches that lets the user pick which Fitbit data types to import. It loads
 * each switch from shared preferences, with activities, steps, distance and heart rate on when
 * unset and the other six off. It then forces off and locks every group whose preselect flag is
 * false. Only the Done button writes all ten states back, closes the dialog and, when the host is
 * MainActivity, asks it to refresh its selected-data view. Closing the dialog any other way stores
 * nothing.
 */
package meldetix.fittofit.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.MainActivity;
import meldetix.fittofit.util.StuffHelper;

public class SelectDataDialog extends DialogFragment {

    /**
     * References kept as fields so the Done listener can read each switch state after the user
     * edits them.
     */
    private MaterialSwitch switchActivities;
    private MaterialSwitch switchSteps;
    private MaterialSwitch switchDistance;
    private MaterialSwitch switchHeartRate;
    private MaterialSwitch switchWeight;
    private MaterialSwitch switchSleep;
    private MaterialSwitch switchFat;
    private MaterialSwitch switchFood;
    private MaterialSwitch switchWater;
    private MaterialSwitch switchSpO2;

    public SelectDataDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // All switches come from this inflated layout, which also becomes the dialog body through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fitbit_data, null);

        switchActivities = view.findViewById(R.id.switchActivities);
        switchSteps = view.findViewById(R.id.switchSteps);
        switchDistance = view.findViewById(R.id.switchDistance);
        switchHeartRate = view.findViewById(R.id.switchHeartRate);
        switchWeight = view.findViewById(R.id.switchWeight);
        switchSleep = view.findViewById(R.id.switchSleep);
        switchFat = view.findViewById(R.id.switchFat);
        switchFood = view.findViewById(R.id.switchFood);
        switchWater = view.findViewById(R.id.switchWater);
        switchSpO2 = view.findViewById(R.id.switchSpO2);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Switch keys are shared with the data settings screen, so a choice made here shows there
        // too.
        switchActivities.setChecked(prefs.getBoolean(getString(R.string.prefs_activities_switch), true));
        switchSteps.setChecked(prefs.getBoolean(getString(R.string.prefs_steps_switch), true));
        switchDistance.setChecked(prefs.getBoolean(getString(R.string.prefs_distance_switch), true));
        switchHeartRate.setChecked(prefs.getBoolean(getString(R.string.prefs_heartRate_switch), true));
        switchWeight.setChecked(prefs.getBoolean(getString(R.string.prefs_weight_switch), false));
        switchFat.setChecked(prefs.getBoolean(getString(R.string.prefs_fat_switch), false));
        switchSleep.setChecked(prefs.getBoolean(getString(R.string.prefs_sleep_switch), false));
        switchFood.setChecked(prefs.getBoolean(getString(R.string.prefs_food_switch), false));
        switchWater.setChecked(prefs.getBoolean(getString(R.string.prefs_water_switch), false));
        switchSpO2.setChecked(prefs.getBoolean(getString(R.string.prefs_spo2_switch), false));

        // Preselect checks run after the stored values are loaded, so a false flag overrides a
        // stored true. Example: with the activity flag false, activities, steps and distance show
        // off and cannot be changed.
        if(!prefs.getBoolean(getString(R.string.prefs_preselect_activity_data), true)) {
            switchActivities.setChecked(false);
            switchActivities.setEnabled(false);
            switchSteps.setChecked(false);
            switchSteps.setEnabled(false);
            switchDistance.setChecked(false);
            switchDistance.setEnabled(false);
        }
        if(!prefs.getBoolean(getString(R.string.prefs_preselect_heart_data), true)) {
            switchHeartRate.setChecked(false);
            switchHeartRate.setEnabled(false);
        }
        if (!prefs.getBoolean(getString(R.string.prefs_preselect_sleep_data), true)) {
            switchSleep.setChecked(false);
            switchSleep.setEnabled(false);
        }
        // One flag covers two switches here: weight and fat, and for nutrition below, food and
        // water.
        if(!prefs.getBoolean(getString(R.string.prefs_preselect_body_data), true)) {
            switchWeight.setChecked(false);
            switchWeight.setEnabled(false);
            switchFat.setChecked(false);
            switchFat.setEnabled(false);
        }
        if(!prefs.getBoolean(getString(R.string.prefs_preselect_nutrition_data), true)) {
            switchFood.setChecked(false);
            switchFood.setEnabled(false);
            switchWater.setChecked(false);
            switchWater.setEnabled(false);
        }
        if(!prefs.getBoolean(getString(R.string.prefs_preselect_spo2_data), true)) {
            switchSpO2.setChecked(false);
            switchSpO2.setEnabled(false);
        }

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        // The title is the data label plus a colon wrapped in bold HTML tags, passed to
        // StuffHelper.fromHtml.
        builder.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.settings_label_fitbit_data) + ":</b>"));
        // Every switch is written, including locked ones, so a type forced off by its preselect
        // flag is stored as false.
        builder.setPositiveButton(getString(R.string.done_button), (dialog, id) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.prefs_activities_switch), switchActivities.isChecked());
            editor.putBoolean(getString(R.string.prefs_steps_switch), switchSteps.isChecked());
            editor.putBoolean(getString(R.string.prefs_distance_switch), switchDistance.isChecked());
            editor.putBoolean(getString(R.string.prefs_heartRate_switch), switchHeartRate.isChecked());
            editor.putBoolean(getString(R.string.prefs_weight_switch), switchWeight.isChecked());
            editor.putBoolean(getString(R.string.prefs_sleep_switch), switchSleep.isChecked());
            editor.putBoolean(getString(R.string.prefs_fat_switch), switchFat.isChecked());
            editor.putBoolean(getString(R.string.prefs_food_switch), switchFood.isChecked());
            editor.putBoolean(getString(R.string.prefs_water_switch), switchWater.isChecked());
            editor.putBoolean(getString(R.string.prefs_spo2_switch), switchSpO2.isChecked());
            // apply stores the values asynchronously, and the in-memory preferences are updated
            // before the host view is refreshed.
            editor.apply();
            dismiss();
            // Only a MainActivity host gets the refresh call; any other host just sees the dialog
            // close.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSelectedDataView();
            }
        });
        builder.setView(view);

        return builder.create();
    }
}

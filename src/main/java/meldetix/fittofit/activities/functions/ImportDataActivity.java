/*
 * Lets the user pick a date range and start, pause, resume or stop a background data import. The
 * state, range, progress, forecast and log are kept in the default SharedPreferences, so onCreate
 * can rebuild the same screen after the activity is recreated. The run button cycles STOPPED to
 * RUNNING to PAUSED and back to RUNNING, and the stop button returns to STOPPED. Each change goes
 * through updateImportState, appends a timestamped line to the log view, saves the whole log, then
 * schedules or cancels the import service through ServiceHelper. computeExpectedDuration turns the
 * day count and the number of selected data types into an hour forecast that a new run stores.
 */
package meldetix.fittofit.activities.functions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.settings.SettingsDataActivity;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.util.FitHelper;
import meldetix.fittofit.util.ServiceHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ImportDataActivity extends AppCompatActivity {

    private static final String TAG = "FitToFit";

    // UI Components
    private TextInputEditText edDateStart;
    private TextInputEditText edDateEnd;
    private Button buttonRun;
    private Button buttonStop;
    private TextView tvLog;
    private TextView tvSelectedData;
    private TextView tvCurrentState;
    private TextView tvProgress;

    private SharedPreferences prefs;
    /**
     * Formats and parses the text in the date fields with the same pattern, so any text put into
     * those fields must be produced by this formatter to parse back later.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Used only for the time stamps on log lines.
     */
    private SimpleDateFormat timestampFormatter;

    // Import
    private int importProgressCounter;
    /**
     * Holds the last forecast in hours, or a negative code from computeExpectedDuration: -1 when
     * no data types are selected, -2 for an invalid range, -3 when a date could not be parsed.
     */
    private int importExpectedDuration;
    /**
     * Mirrors the persisted state; updateImportState writes both together so the run and stop
     * handlers and a later onCreate agree.
     */
    private int importState;

    /**
     * Stays null unless the device runs API 33 or later and the permission was missing when the
     * activity was created; startImport and resumeImport check for null before launching it.
     */
    private ActivityResultLauncher<String> requestNotiPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);

        edDateStart = findViewById(R.id.dateStart);
        edDateEnd = findViewById(R.id.dateEnd);
        buttonRun = findViewById(R.id.buttonRun);
        buttonStop = findViewById(R.id.buttonStop);
        tvLog = findViewById(R.id.textViewLog);
        tvSelectedData = findViewById(R.id.textViewSelectedData);
        tvCurrentState = findViewById(R.id.textViewState);
        tvProgress = findViewById(R.id.textViewProgress);

        setDateTimeField(edDateStart);
        setDateTimeField(edDateEnd);

        // init dateFormatter
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_without_day)), Locale.getDefault());
        timestampFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_time_log)), Locale.getDefault());

        // A missing stored state reads as STOPPED, so a first launch shows the idle screen.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // read values from shared preferences and paint correctly
        importState = prefs.getInt(getString(R.string.prefs_data_import_state), ImportState.STOPPED);
        // The progress counter and expected duration are only shown in the PAUSED and RUNNING
        // cases below.
        importProgressCounter = prefs.getInt(getString(R.string.prefs_data_import_progress_counter), 0);
        importExpectedDuration = prefs.getInt(getString(R.string.prefs_data_import_expected_duration), 0);
        String log = prefs.getString(getString(R.string.prefs_data_import_log), getString(R.string.placeholder_import_log));
        tvLog.setText(log);

        // A stored value of 0 means no range is saved; buttonStopOnClick writes 0 to both keys.
        long startTime = prefs.getLong(getString(R.string.prefs_data_import_date_start), 0);
        long endTime = prefs.getLong(getString(R.string.prefs_data_import_date_end), 0);

        // only either both dates are saved or none
        if(startTime != 0 || endTime != 0) {
            edDateStart.setText(dateFormatter.format(new Date(startTime)));
            edDateEnd.setText(dateFormatter.format(new Date(endTime)));
        }

        // Repaints controls for the restored state; in PAUSED and RUNNING the date fields are
        // locked so the range of an unfinished import cannot be edited.
        switch(importState) {
            case ImportState.STOPPED:
                tvCurrentState.setText(String.format(getString(R.string.tv_current_state), getString(R.string.import_state_stopped)));
                tvProgress.setText("");

                // take the dates from the intent extras if present
                Intent intent = getIntent();
                // Both extras must be present; they then replace any stored dates and enable the
                // run button.
                if(intent.hasExtra(getString(R.string.extra_name_import_date_start)) && intent.hasExtra(getString(R.string.extra_name_import_date_end))) {
                    try {
                        Bundle extras = getIntent().getExtras();
                        // The extras are cast to Date, so a missing or differently typed value
                        // throws and is only logged by the catch below.
                        edDateStart.setText(dateFormatter.format((Date) extras.get(getString(R.string.extra_name_import_date_start))));
                        edDateEnd.setText(dateFormatter.format((Date) extras.get(getString(R.string.extra_name_import_date_end))));
                        buttonRun.setEnabled(true);
                    } catch(Exception e) {
                        Log.e(TAG, "ImportActivity: no intent extra data", e);
                    }
                }
                break;
            case ImportState.PAUSED:
                buttonStop.setEnabled(true);
                buttonRun.setEnabled(true);
                buttonRun.setText(getString(R.string.button_resume));
                edDateStart.setEnabled(false);
                edDateEnd.setEnabled(false);
                tvCurrentState.setText(String.format(getString(R.string.tv_current_state), getString(R.string.import_state_paused)));
                tvProgress.setText(String.format(getString(R.string.tv_import_progress), importProgressCounter, importExpectedDuration));
                break;
            case ImportState.RUNNING:
                buttonStop.setEnabled(true);
                buttonRun.setEnabled(true);
                buttonRun.setText(getString(R.string.button_pause));
                edDateStart.setEnabled(false);
                edDateEnd.setEnabled(false);
                tvCurrentState.setText(String.format(getString(R.string.tv_current_state), getString(R.string.import_state_running)));
                tvProgress.setText(String.format(getString(R.string.tv_import_progress), importProgressCounter, importExpectedDuration));
                break;
        }

        // Runs after the fields are filled, so the forecast reflects restored or passed-in dates;
        // onResume repeats it.
        computeExpectedDuration();

        // prepare the notification permission request if not granted
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!ServiceHelper.hasNotificationPermission(this)) {
                // Prepared once here; startImport and resumeImport launch it only if the
                // permission is still missing at that time.
                requestNotiPermission = ServiceHelper.prepareNotificationPermissionRequest(this, getString(R.string.import_name));
            }
        }

        // show intro dialog or not
        if(prefs.getBoolean(getString(R.string.prefs_show_import_intro_dialog), true)) {
            showInfoDialog();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume because the selection can change in SettingsDataActivity,
        // which selectedDataOnClick opens; the forecast counts the selected types.
        tvSelectedData.setText(FitHelper.getSelectedFitbitDataString(this));
        computeExpectedDuration();
    }

    /**
     * Each field gets its own Calendar captured by the click listener, so its picker first opens
     * on today and later reopens on the day last chosen for that field.
     */
    private void setDateTimeField(TextInputEditText textInputEditText) {
        Calendar newCalendar = Calendar.getInstance();
        textInputEditText.setOnClickListener(v -> {
            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
            builder.setSelection(newCalendar.getTimeInMillis());
            MaterialDatePicker<Long> materialDatePicker = builder.build();

            materialDatePicker.addOnPositiveButtonClickListener(selection -> {
                newCalendar.setTimeInMillis(selection);
                // The field text comes from StuffHelper.getPickedDay applied to the picker's
                // selection, formatted with dateFormatter so computeExpectedDuration and
                // buttonRunOnClick can parse it.
                textInputEditText.setText(dateFormatter.format(StuffHelper.getPickedDay(selection)));
                // Enables running and refreshes the forecast once both fields hold a date.
                dateSelected();
            });

            materialDatePicker.show(getSupportFragmentManager(), materialDatePicker.toString());
        });
    }

    private void showInfoDialog() {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.import_intro_dialog_title) + "</b>"));
        alertDialog.setMessage(getString(R.string.import_intro_dialog_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> {
            SharedPreferences.Editor editor = prefs.edit();
            // Keeps the flag true, so the intro appears again on the next launch.
            editor.putBoolean(getString(R.string.prefs_show_import_intro_dialog), true);
            editor.apply();
            dialog.dismiss();
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dontShowAgain), (dialog, which) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.prefs_show_import_intro_dialog), false);
            editor.apply();
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Only enables the run button and never disables it; buttonStopOnClick is what disables it.
     */
    private void dateSelected() {
        if(edDateStart.getText().length() > 0 && edDateEnd.getText().length() > 0) {
            buttonRun.setEnabled(true);
            // update expected duration
            computeExpectedDuration();
        }
    }

    /**
     * Counts days inclusively and multiplies by the selected data types, then divides by 150 and
     * rounds up. Example: a range of the 1st to the 10th gives a 9 day difference, plus 1 is 10
     * days; with 3 types that is 30, and ceil(30 / 150) is 1 hour. A 365 day range with 5 types
     * gives 1825, and ceil(12.17) is 13 hours.
     */
    private void computeExpectedDuration() {
        TextView tvForecast = findViewById(R.id.textViewForecast);

        // With either field empty nothing is changed, so the forecast view and
        // importExpectedDuration keep their earlier values.
        if(edDateStart.getText().length() > 0 && edDateEnd.getText().length() > 0) {
            try {
                int selectedDataTypes = FitHelper.countSelectedDataTypes(this);

                if(selectedDataTypes == 0) {
                    tvForecast.setText(getString(R.string.forecast_warning_no_data));
                    importExpectedDuration = -1;
                } else {
                    Date startDate = dateFormatter.parse(edDateStart.getText().toString());
                    Date endDate = dateFormatter.parse(edDateEnd.getText().toString());

                    // The absolute value makes a reversed range count the same days;
                    // buttonRunOnClick rejects a reversed range on its own.
                    long diff = Math.abs(endDate.getTime() - startDate.getTime());
                    // Rounding to whole days absorbs a 23 or 25 hour day when the range spans a
                    // daylight saving change.
                    long daysDifference = Math.round((double) diff / (24 * 60 * 60 * 1000)) + 1;

                    if(daysDifference < 1) {
                        tvForecast.setText(getString(R.string.forecast_warning_valid_date_range));
                        importExpectedDuration = -2;
                    } else {
                        double requestSum = (double) daysDifference * selectedDataTypes;
                        importExpectedDuration = (int) Math.ceil(requestSum / 150);

                        String forecastString;

                        // Picks the singular unit only for exactly one hour.
                        if(importExpectedDuration == 1) {
                            forecastString = String.format("%s %s", importExpectedDuration, getString(R.string.hour));
                        } else {
                            forecastString = String.format("%s %s", importExpectedDuration, getString(R.string.hours));
                        }

                        tvForecast.setText(forecastString);
                    }
                }

            } catch (ParseException e) {
                Log.e(TAG, "error during parsing dates for expected duration", e);
                importExpectedDuration = -3;
            }
        }
    }

    /**
     * Acts only while stopped, so the data type selection cannot be changed from here during an
     * import; coming back from the settings screen runs onResume, which refreshes the selection
     * text and forecast.
     */
    public void selectedDataOnClick(View view) {
        if(importState == ImportState.STOPPED) {
            // offer to change the selection of data types in the settings
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
            alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.selectedData_dialog_title) + "</b>"));
            alertDialog.setMessage(getString(R.string.selectedData_dialog_message));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.selectedData_dialog_button_settings), (dialog, which) -> {
                Intent intent = new Intent(this, SettingsDataActivity.class);
                startActivity(intent);
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }
    }

    /**
     * Its action depends on importState: STOPPED starts a new import, RUNNING pauses it and PAUSED
     * resumes it.
     */
    public void buttonRunOnClick(View view) {

        switch(importState) {
            // start import
            case ImportState.STOPPED:
                try {
                    // An empty or unparsable field throws ParseException, which is logged and
                    // leaves the state STOPPED.
                    Date startDate = dateFormatter.parse(edDateStart.getText().toString());
                    Date endDate = dateFormatter.parse(edDateEnd.getText().toString());

                    // The same day for start and end is allowed; only an end before the start is
                    // rejected.
                    if(endDate.before(startDate)) {
                        Toast.makeText(this, getString(R.string.warning_start_after_end), Toast.LENGTH_LONG).show();
                        // Leaves the switch without saving anything, so the state stays STOPPED.
                        break;
                    }

                    // SharedPreferences.apply updates the in-memory values at once, so these keys
                    // are already set when updateImportState and startImport run below.
                    SharedPreferences.Editor editor = prefs.edit();
                    // store the dates as timestamps, independent of the locale
                    editor.putLong(getString(R.string.prefs_data_import_date_start), startDate.getTime());
                    editor.putLong(getString(R.string.prefs_data_import_date_end), endDate.getTime());
                    // The current-position key starts at the range start, and the counter restarts
                    // at 0.
                    editor.putLong(getString(R.string.prefs_data_import_date_current), startDate.getTime());
                    editor.putInt(getString(R.string.prefs_data_import_progress_counter), 0);
                    editor.putInt(getString(R.string.prefs_data_import_expected_duration), importExpectedDuration);
                    editor.apply();

                    importProgressCounter = 0;

                    edDateStart.setEnabled(false);
                    edDateEnd.setEnabled(false);

                    buttonStop.setEnabled(true);
                    buttonRun.setText(getString(R.string.button_pause));
                    tvCurrentState.setText(String.format(getString(R.string.tv_current_state), getString(R.string.import_state_running)));
                    tvProgress.setText(String.format(getString(R.string.tv_import_progress), importProgressCounter, importExpectedDuration));

                    // The state is saved before startImport schedules the service.
                    updateImportState(ImportState.RUNNING);

                    startImport();
                } catch(ParseException e) {
                    Log.e(TAG, "error during parsing dates for start import", e);
                }
                break;
            // pause import
            case ImportState.RUNNING:
                // The state is saved as PAUSED before the service is cancelled in pauseImport.
                updateImportState(ImportState.PAUSED);
                buttonRun.setText(getString(R.string.button_resume));
                tvCurrentState.setText(String.format(getString(R.string.tv_current_state), getString(R.string.import_state_paused)));
                pauseImport();
                break;
            // resume import
            case ImportState.PAUSED:
                updateImportState(ImportState.RUNNING);
                buttonRun.setText(getString(R.string.button_pause));
                tvCurrentState.setText(String.format(getString(R.string.tv_current_state), getString(R.string.import_state_running)));
                resumeImport();
                break;
        }
    }

    /**
     * Returns to STOPPED from either RUNNING or PAUSED and clears the range in the view and in
     * prefs; run stays disabled until dateSelected sees two new dates. The progress counter and
     * current-position keys are left as they are.
     */
    public void buttonStopOnClick(View view) {
        updateImportState(ImportState.STOPPED);
        buttonRun.setText(getString(R.string.button_run));
        buttonRun.setEnabled(false);
        buttonStop.setEnabled(false);
        edDateStart.setText("");
        edDateEnd.setText("");
        edDateStart.setEnabled(true);
        edDateEnd.setEnabled(true);
        tvCurrentState.setText(String.format(getString(R.string.tv_current_state), getString(R.string.import_state_stopped)));

        SharedPreferences.Editor editor = prefs.edit();
        // Zero is the value onCreate treats as no saved range.
        editor.putLong(getString(R.string.prefs_data_import_date_start), 0L);
        editor.putLong(getString(R.string.prefs_data_import_date_end), 0L);
        editor.apply();

        stopImport();
    }

    /**
     * Replaces the log with a header of range, data types and start time, and saves it before the
     * service is scheduled.
     */
    private void startImport() {
        tvLog.setText("");
        tvLog.append(String.format(getString(R.string.import_log_start_date), edDateStart.getText()));
        tvLog.append(String.format(getString(R.string.import_log_end_date), edDateEnd.getText()));
        tvLog.append(String.format(getString(R.string.import_log_data_types), FitHelper.getSelectedFitbitDataString(this)));
        tvLog.append(String.format(getString(R.string.import_log_started), timestampFormatter.format(new Date())));
        saveLog();

        ServiceHelper.scheduleImportService(this);

        // The permission request follows scheduling, so the schedule stands whether or not the
        // user grants it here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!ServiceHelper.hasNotificationPermission(this) && requestNotiPermission != null) {
                requestNotiPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Appends to the existing log rather than replacing it, so a resumed run keeps its earlier
     * history.
     */
    private void resumeImport() {
        tvLog.append(String.format(getString(R.string.import_log_resumed), timestampFormatter.format(new Date())));
        saveLog();

        ServiceHelper.scheduleImportService(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!ServiceHelper.hasNotificationPermission(this) && requestNotiPermission != null) {
                requestNotiPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void pauseImport() {
        tvLog.append(String.format(getString(R.string.import_log_paused), timestampFormatter.format(new Date())));
        saveLog();

        ServiceHelper.cancelImportService(this);
    }

    private void stopImport() {
        tvLog.append(String.format(getString(R.string.import_log_stopped), timestampFormatter.format(new Date())));
        saveLog();
        ServiceHelper.cancelImportService(this);
    }

    /**
     * Rewrites the full text of the log view on every call, so onCreate can restore the log
     * exactly as it was shown.
     */
    private void saveLog() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.prefs_data_import_log), tvLog.getText().toString());
        editor.apply();
    }

    /**
     * @param state importState value: ImportState.RUNNING, PAUSED or STOPPED
     */
    private void updateImportState(int state) {
        // Every state change in this activity goes through here, keeping the field and the stored
        // value equal.
        importState = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.prefs_data_import_state), importState);
        editor.apply();
    }
}

/*
 * Lets the user add a manual step count for a chosen day to the Google Fit history, and shows the
 * last seven dates next to the step totals loaded by RequestLast7GFit. onCreate wires the views,
 * the date and time pickers and the write permissions for step data. Saving is blocked until
 * googleFitReady has run, either from onResume when permission already exists or from
 * onActivityResult after the permission screen. buttonSaveOnClick validates the input and stores
 * it in fields. insertData then reads those fields on a worker thread, where updateFitnessData
 * splits the steps into one-hour data points between the saved start and end hours.
 */
package meldetix.fittofit.activities.functions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import meldetix.fittofit.R;
import meldetix.fittofit.functions.steps.RequestLast7GFit;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class InsertDataActivity extends AppCompatActivity {

    //constants
    private static final String TAG = "FitToFit";
    /**
     * Ties the permission request in onCreate to its answer in onActivityResult.
     */
    private static final int REQUEST_OAUTH_REQUEST_CODE = 0x3;
    //Interface
    private Button buttonSave;
    //formatter
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;
    /**
     * Parses and formats the date field's text; the picker writes with it and buttonSaveOnClick
     * reads with it, so the two must stay the same pattern.
     */
    private SimpleDateFormat dateFormatterShort;
    //Calender for steps in Google Fit
    private ArrayList<TextView> arrTvGFit;
    //Others
    private SharedPreferences prefs;
    /**
     * Set by buttonSaveOnClick on each save; updateFitnessData may overwrite both when the chosen
     * day is today.
     */
    private int startHour;
    private int endHour;
    /**
     * Date and steps from the last valid save; the worker thread reads them after the input fields
     * have already been cleared.
     */
    private Date date;
    private int steps;
    /**
     * Click guard separate from the button's own enabled state; it is false until googleFitReady
     * runs and again after any failed activity result.
     */
    private boolean buttonEnabled = false;
    private FitnessOptions fitnessOptions;
    /**
     * One worker thread, so update requests run one at a time in the order of the clicks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Start and end of the whole update request, in epoch millis; updateFitnessData sets them and
     * insertData uses them as the request's time interval.
     */
    private long dataSetStartTime;
    private long dataSetEndTime;
    /**
     * Set by updateFitnessData when a data point is rejected; the completion listener shows the
     * error toast instead of the success toast, then clears it.
     */
    private boolean throwsException = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_data);

        // UI View-Management - findViewById()
        buttonSave = findViewById(R.id.buttonSave);
        TextInputEditText editTextStart = findViewById(R.id.editTextStart);
        TextInputEditText editTextEnd = findViewById(R.id.editTextEnd);

        //Google Fit steps Calender views
        arrTvGFit = new ArrayList<>();
        // RequestLast7GFit receives the views in the order they are added here, from GFit6 down to
        // GFit0.
        arrTvGFit.add(findViewById(R.id.tvStepsGFit6));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit5));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit4));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit3));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit2));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit1));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit0));

        // Initialisation
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date)), Locale.getDefault());
        dateFormatterShort = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_without_day)), Locale.getDefault());
        // Must run after dateFormatterShort is created, because the picker's listener formats with
        // it.
        setDateTimeField();
        // Must be created before setTimePickerDialog, whose listeners parse and format with it.
        timeFormatter = new SimpleDateFormat(getString(R.string.sdf_time), Locale.getDefault());
        setTimePickerDialog(editTextStart, "start");
        setTimePickerDialog(editTextEnd, "end");
        createLastDates();

        // Write access to raw and aggregate step data; the same options decide in onResume whether
        // the service is ready.
        fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .build();
        // Opens the Google sign-in consent flow; its answer arrives in onActivityResult with
        // REQUEST_OAUTH_REQUEST_CODE.
        if (!GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions))
            GoogleSignIn.requestPermissions(this, REQUEST_OAUTH_REQUEST_CODE, AuthenticationHelper.getGoogleAccount(this), fitnessOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after the permission screen returns, since onActivityResult is called before
        // onResume, so googleFitReady can run twice in a row.
        if (GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions))
            googleFitReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a running task finish, then ends the worker thread
        executor.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK takes the default branch, whatever the request code.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == REQUEST_OAUTH_REQUEST_CODE)
                    googleFitReady();
                break;
            default:
                buttonEnabled = false;
                // The snackbar stays until the user acts; retrying restarts the activity, which
                // asks for permission again in onCreate.
                Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_connection_failed), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.try_again), view -> restartThisActivity())
                        .show();
        }
    }

    private void googleFitReady() {
        buttonEnabled = true;
        buttonSave.setEnabled(true);
        // Refreshes the seven step views; insertData does the same after each update request.
        new RequestLast7GFit(arrTvGFit, this);
    }

    private void setDateTimeField() {
        // connect views to prepare date field
        TextInputEditText dateField = findViewById(R.id.dateField);

        // set default date to today
        final Calendar calendar = Calendar.getInstance();

        dateField.setOnClickListener(view -> {
            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
            builder.setSelection(calendar.getTimeInMillis());
            MaterialDatePicker<Long> picker = builder.build();

            picker.addOnPositiveButtonClickListener(selection -> {
                calendar.setTimeInMillis(selection);
                // The picker returns its selection as millis; StuffHelper.getPickedDay turns it
                // into the Date that is shown.
                dateField.setText(dateFormatterShort.format(StuffHelper.getPickedDay(selection)));
            });

            picker.show(getSupportFragmentManager(), picker.toString());
        });
    }

    /**
     * Sets one time field from its saved preference, or the default resource, and wires a 24-hour
     * picker that saves each new choice; which is "start" for the start field and anything else
     * for the end field.
     */
    private void setTimePickerDialog(TextInputEditText editText, String which) {

        // get the saved start/end hour
        String time;
        String timePref;
        if (which.equals("start")) {
            timePref = getString(R.string.prefs_startTime);
            time = prefs.getString(timePref, getString(R.string.number_start_time));
        } else {
            timePref = getString(R.string.prefs_endTime);
            time = prefs.getString(timePref, getString(R.string.number_end_time));
        }
        editText.setText(time);

        // connect picker dialog to edit text view
        editText.setOnClickListener(view -> {
            // If the field's text fails to parse, the calendar keeps the current time, so the
            // picker opens at the current hour.
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(timeFormatter.parse(editText.getText().toString()));
            } catch (ParseException e) {
                Log.e(TAG, String.format("Error while parsing %s time for insert data", which), e);
            }

            MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
            // The minute always starts at 0, and the listener takes only the picked hour.
            MaterialTimePicker timePicker = builder
                    .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                    .setMinute(0)
                    .setTimeFormat(TimeFormat.CLOCK_24H)
                    .build();

            timePicker.addOnPositiveButtonClickListener(view1 -> {
                // sets the new start/end hour
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                editText.setText(timeFormatter.format(calendar.getTime()));

                // saves the new start/end hour
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // Stores the formatted text, which buttonSaveOnClick later parses back with the
                // same timeFormatter.
                prefsEditor.putString(timePref, editText.getText().toString());
                prefsEditor.apply();
            });

            timePicker.show(getSupportFragmentManager(), timePicker.toString());
        });
    }

    /**
     * Fills the seven date rows from today back to six days ago; the rows are fixed when the
     * activity is created and are not updated later.
     */
    private void createLastDates() {
        // get date from today
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        TextView day0TextView = findViewById(R.id.textViewDay0);
        TextView day1TextView = findViewById(R.id.textViewDay1);
        TextView day2TextView = findViewById(R.id.textViewDay2);
        TextView day3TextView = findViewById(R.id.textViewDay3);
        TextView day4TextView = findViewById(R.id.textViewDay4);
        TextView day5TextView = findViewById(R.id.textViewDay5);
        TextView day6TextView = findViewById(R.id.textViewDay6);
        // fill the table with dates (from today to six days ago, newest on top)
        day0TextView.setText(dateFormatter.format(calendar.getTime()));
        calendar.add(Calendar.DATE, -1);
        day1TextView.setText(dateFormatter.format(calendar.getTime()));
        calendar.add(Calendar.DATE, -1);
        day2TextView.setText(dateFormatter.format(calendar.getTime()));
        calendar.add(Calendar.DATE, -1);
        day3TextView.setText(dateFormatter.format(calendar.getTime()));
        calendar.add(Calendar.DATE, -1);
        day4TextView.setText(dateFormatter.format(calendar.getTime()));
        calendar.add(Calendar.DATE, -1);
        day5TextView.setText(dateFormatter.format(calendar.getTime()));
        calendar.add(Calendar.DATE, -1);
        day6TextView.setText(dateFormatter.format(calendar.getTime()));
    }

    /**
     * Checks readiness and input, then stores date, steps and the hour range in fields for
     * insertData; every failed check shows a toast and returns before any request is made.
     */
    public void buttonSaveOnClick(View v) {
        if (!buttonEnabled) {
            Toast.makeText(this, getString(R.string.warning_wait_for_services), Toast.LENGTH_SHORT).show();
            return;
        }

        // connect views to prepare access the stuff
        TextInputEditText dateField = findViewById(R.id.dateField);
        TextInputEditText stepsField = findViewById(R.id.steps);

        // check if all fields are filled
        if (dateField.getText().toString().trim().isEmpty() || stepsField.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.warning_no_input), Toast.LENGTH_SHORT).show();
            return;
        }

        // parse the date
        try {
            // The field holds text written by the picker with this same formatter; text that does
            // not match is rejected here.
            date = dateFormatterShort.parse(dateField.getText().toString());
        } catch (ParseException e) {
            Log.e(TAG, "Error while parsing date for insert data", e);
            Toast.makeText(this, getString(R.string.warning_invalid_date_format), Toast.LENGTH_SHORT).show();
            return;
        }

        // parse steps
        try {
            // parseInt accepts a leading sign, so a negative count passes this step; an empty
            // field was already caught above.
            steps = Integer.parseInt(stepsField.getText().toString());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing steps for insert data", e);
            Toast.makeText(this, getString(R.string.warning_invalid_number_format), Toast.LENGTH_SHORT).show();
            return;
        }

        // parse hours
        String startHourString = prefs.getString(getString(R.string.prefs_startTime), getString(R.string.number_start_time));
        String endHourString = prefs.getString(getString(R.string.prefs_endTime), getString(R.string.number_end_time));
        Calendar startHourCal = Calendar.getInstance();
        Calendar endHourCal = Calendar.getInstance();
        // A failed parse only logs; the calendar then keeps the current time, so the hour used is
        // the current hour.
        try {
            startHourCal.setTime(timeFormatter.parse(startHourString));
        } catch (ParseException e) {
            Log.e(TAG, "Error while parsing start hour for insert data", e);
        }
        try {
            endHourCal.setTime(timeFormatter.parse(endHourString));
        } catch (ParseException e) {
            Log.e(TAG, "Error while parsing end hour for insert data", e);
        }
        startHour = startHourCal.get(Calendar.HOUR_OF_DAY);
        endHour = endHourCal.get(Calendar.HOUR_OF_DAY);

        // Needs at least one full hour; for example, start 08 and end 08 is rejected, so
        // updateFitnessData always starts with a period of at least one hour.
        if (endHour <= startHour) {
            Toast.makeText(this, getString(R.string.warning_start_after_end), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only schedules the work; the fields below are cleared at once, before the request
        // finishes.
        insertData();

        // clear fields
        dateField.setText("");
        stepsField.setText("");
    }

    private void insertData() {

        // create and perform data update request
        executor.execute(() -> {
            DataSet dataSet = updateFitnessData();

            DataUpdateRequest request = new DataUpdateRequest.Builder()
                    .setDataSet(dataSet)
                    .setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
                    .build();

            Fitness.getHistoryClient(this, AuthenticationHelper.getGoogleAccount(this))
                    .updateData(request)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Steps insert was successful!");
                        } else {
                            Log.e(TAG, "There was a problem inserting the steps: ");
                            if (task.getException() != null)
                                Log.e(TAG, task.getException().getLocalizedMessage());
                        }

                        // A rejected point takes priority over success; the flag is reset here so
                        // the next save starts clean.
                        if (throwsException) {
                            Toast.makeText(this, getString(R.string.error_illegal_argument_steps), Toast.LENGTH_LONG).show();
                            throwsException = false;
                        } else if (task.isSuccessful()) {
                            String text = String.format(getString(R.string.insert_data_for), dateFormatter.format(date));
                            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                        }
                        // Reloads the step views after every request, whether it succeeded or
                        // failed.
                        new RequestLast7GFit(arrTvGFit, this);
                    });
        });
    }

    /**
     * Builds the data set from the fields date, steps, startHour and endHour. Each point covers
     * one hour, starting at startHour on the chosen day, and the last point also gets the
     * remainder of the division.
     */
    private DataSet updateFitnessData() {
        Log.i(TAG, "Manually step insert: Creating a new data update request.");

        // Is at least 1 on entry, because buttonSaveOnClick rejects an end hour at or before the
        // start hour.
        int timePeriodInHours = endHour - startHour;

        Calendar insertDay = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        insertDay.setTime(date);
        now.setTime(new Date());

        // Same day means same year and same day of the year.
        boolean isToday = insertDay.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        isToday = isToday && insertDay.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);

        // change end hour for today to avoid future hours
        if (isToday && now.get(Calendar.HOUR_OF_DAY) < endHour) {
            // Example: start 8, end 20, now 14 gives 6 hours, with points from 8–9 to 13–14;
            // endHour is left unchanged.
            if (now.get(Calendar.HOUR_OF_DAY) > startHour) {
                timePeriodInHours = now.get(Calendar.HOUR_OF_DAY) - startHour;
            } else {
                // Example: start 8, end 20, now 5 gives startHour 0, endHour 5 and 5 points; at
                // midnight the end becomes 1 so at least one hour remains. These overwrite the
                // fields until the next save sets them again.
                endHour = now.get(Calendar.HOUR_OF_DAY) != 0 ? now.get(Calendar.HOUR_OF_DAY) : 1;
                startHour = 0;
                timePeriodInHours = endHour - startHour;
            }
        }

        // set date and start hour
        insertDay.set(Calendar.HOUR_OF_DAY, startHour);
        // Epoch millis for the bounds of the current one-hour point.
        long pointStart = insertDay.getTimeInMillis();
        // set to end hour
        insertDay.add(Calendar.HOUR_OF_DAY, 1);
        long pointEnd = insertDay.getTimeInMillis();

        // Start of the first point and of the request; the loop moves dataSetEndTime on to the end
        // of the last point.
        dataSetStartTime = pointStart;
        dataSetEndTime = pointEnd;

        // A raw step stream owned by this app's package.
        DataSource stepSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setStreamName("FitToFit - step count")
                .setType(DataSource.TYPE_RAW)
                .build();

        // calculate steps per hour; the last hour also gets the remainder of the division
        int stepsPerHour = timePeriodInHours != 0 ? steps / timePeriodInHours : steps;

        // Example: 1000 steps over 3 hours gives 333 per hour, and the last point gets 333 + 1000
        // % 3 = 334, so the points add up to 1000.
        DataSet.Builder builder = DataSet.builder(stepSource);
        // add data point for each hour
        for (int i = 0; i < timePeriodInHours; i++) {
            DataPoint step = DataPoint
                    .builder(stepSource)
                    .setField(Field.FIELD_STEPS, i == timePeriodInHours - 1 ? stepsPerHour + steps % timePeriodInHours : stepsPerHour)
                    .setTimeInterval(pointStart, pointEnd, TimeUnit.MILLISECONDS)
                    .build();
            // A point the builder rejects is logged and left out, and the flag makes the
            // completion listener show an error toast.
            try {
                builder.add(step);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "error while adding data point. startTime: " + pointStart + ", steps: " + stepsPerHour, e);
                throwsException = true;
            }
            // Set on every pass, so after the loop it is the end of the last point, even if that
            // point was rejected.
            dataSetEndTime = pointEnd;
            // insertDay is already one hour past pointStart, so the new start equals the previous
            // end and the hours run one after another with no gap.
            pointStart = insertDay.getTimeInMillis();
            insertDay.add(Calendar.HOUR_OF_DAY, 1);
            pointEnd = insertDay.getTimeInMillis();
        }

        return builder.build();
    }

    /**
     * Starts a fresh instance and finishes this one, so onCreate runs again and asks for
     * permission again.
     */
    private void restartThisActivity() {
        startActivity(new Intent(this, InsertDataActivity.class));
        finish();
    }

    /**
     * Shows the time-period help in a dialog with a bold title and one button that only closes it.
     */
    public void onClickInfoTimePeriod(View view) {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.info_tp_title) + "</b>"));
        alertDialog.setMessage(getString(R.string.info_tp_message));

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.info_button),
                (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }
}

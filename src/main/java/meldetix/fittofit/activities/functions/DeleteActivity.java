package meldetix.fittofit.activities.functions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import meldetix.fittofit.R;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Class:
 * Allows to delete Google Fit data and sessions for a selected day.
 */
public class DeleteActivity extends AppCompatActivity {

    private static final String TAG = "FitToFit";
    private static final int REQUEST_OAUTH_REQUEST_CODE = 2; //Request authorization

    private Button buttonDelete;
    private TextInputEditText dateDelete;
    private TextView tvLastDelete;
    /**
     * One worker thread, so delete requests run one at a time in click order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    private SimpleDateFormat dateFormatterShort;
    private SimpleDateFormat dateFormatter;
    private SharedPreferences prefs;

    //Global variables for google fit connection
    private FitnessOptions fitnessOptions;

    // Global variable to check authorization
    private boolean buttonEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete);

        // Initializing variables
        buttonDelete = findViewById(R.id.buttonDelete);
        dateDelete = findViewById(R.id.startDate);
        tvLastDelete = findViewById(R.id.tvLastDelete);

        // This pattern both writes the picked date into the field and parses it back on click, so
        // the two must stay identical.
        dateFormatterShort = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_without_day)), Locale.getDefault());
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date)), Locale.getDefault());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //Show when the delete function was last used
        tvLastDelete.setText(prefs.getString(getString(R.string.prefs_lastDelete), getString(R.string.placeholder_no_data)));

        //Init date popup
        setDateTimeField();

        // Get Google Fit options
        fitnessOptions = AuthenticationHelper.getFitnessOptions(this);

        // Request Google Fit authorization
        if(!GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions)) {
            // The outcome arrives in onActivityResult under REQUEST_OAUTH_REQUEST_CODE.
            GoogleSignIn.requestPermissions(this,
                    REQUEST_OAUTH_REQUEST_CODE,
                    AuthenticationHelper.getGoogleAccount(this),
                    fitnessOptions);
        }
    }

    /**
     * When activity is resumed, check if authorization was successful. If yes call google fit
     * ready method.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //If authorization was granted continue
        if(GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions)) {
            // This also covers permissions granted earlier, since onCreate only asks when they are
            // missing.
            googleFitReady();
        }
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

        // On successful authorization enable the delete function, otherwise offer a retry
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_OAUTH_REQUEST_CODE) {
                googleFitReady();
            }
        }
        else {
            // With the flag cleared, clicks only show the wait warning.
            buttonEnabled = false;
            Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_connection_failed), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.try_again), v -> restartActivity())
                    .show();
        }
    }

    /**
     * If user gave authorization enable button
     */
    private void googleFitReady() {
        // This flag is what buttonDeleteOnClick checks; the enabled button alone does not gate
        // deletion.
        buttonEnabled = true;

        //Enable delete button
        buttonDelete.setEnabled(true);
    }

    /* ---------- Date picker ---------- */
    private void setDateTimeField() {
        // Shared by every picker opened here, so the picker reopens on the last chosen day.
        final Calendar currentCalendar = Calendar.getInstance();

        dateDelete.setOnClickListener(v -> {
            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
            builder.setSelection(currentCalendar.getTimeInMillis());

            MaterialDatePicker<Long> datePicker = builder.build();

            datePicker.addOnPositiveButtonClickListener(selection -> {
                currentCalendar.setTimeInMillis(selection);
                dateDelete.setText(dateFormatterShort.format(StuffHelper.getPickedDay(selection)));
            });

            // The picker's own toString serves as the fragment tag.
            datePicker.show(getSupportFragmentManager(), datePicker.toString());
        });
    }

    /**
     * Asynchronous call to delete data at specified date from Google Fit
     * @param view Current view
     */
    public void buttonDeleteOnClick(View view) {
        //To prevent crashes wait until all services are ready
        if (!buttonEnabled) {
            Toast.makeText(this, getString(R.string.warning_wait_for_services), Toast.LENGTH_SHORT).show();
            return;
        }
        // The empty check runs first, so a blank field never reaches the parser.
        if(dateDelete.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.warning_no_input), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Date dateToDelete = dateFormatterShort.parse(dateDelete.getText().toString());
            deleteData(dateToDelete);
        } catch (ParseException e) {
            // A parse failure is only logged; the user gets no message and nothing is deleted.
            Log.e(TAG, "Error while parsing date in delete activity", e);
        }
    }

    /**
     * Deletes all data points at the specified day with google fit
     * @param deleteDate Date for which the data points will be deleted
     */
    private void deleteData(final Date deleteDate) {
        // The request is built off the main thread; the Task listeners without an executor run on
        // the main thread, so they may touch views.
        executor.execute(() -> {
            Log.i(TAG, "Deleting data: Date: " + deleteDate.getTime());
            Calendar currentCalendar = Calendar.getInstance();
            // Set the start and end time for the data that you want to delete.
            currentCalendar.setTime(deleteDate);
            long startTime = currentCalendar.getTimeInMillis();
            // The interval is [picked time, same time next calendar day), e.g. 00:00 to 00:00;
            // across a daylight saving change that span is 23 or 25 hours, not 24.
            currentCalendar.add(Calendar.DAY_OF_YEAR, 1);
            long endTime = currentCalendar.getTimeInMillis();

            // Create a delete request object, providing a time interval
            DataDeleteRequest.Builder builder = new DataDeleteRequest.Builder()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .deleteAllSessions();

            // Add data types from user settings
            for (DataType dataType : AuthenticationHelper.getDataTypeList(this)) {
                builder.addDataType(dataType);
            }

            DataDeleteRequest request = builder.build();
            Fitness.getHistoryClient(this, AuthenticationHelper.getGoogleAccount(this))
                    .deleteData(request)
                    .addOnSuccessListener(unused -> {
                        Log.i(TAG, "Successfully deleted data. Date: " + deleteDate.getTime());
                        Toast.makeText(this, getString(R.string.delete_data_for) + " " + dateFormatter.format(deleteDate), Toast.LENGTH_SHORT).show();
                        // With the field cleared, a repeated click hits the empty-input check
                        // instead of deleting again.
                        dateDelete.setText("");
                        // The log is written only on success, so the stored text always names a
                        // completed deletion.
                        updateLog(deleteDate);
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Failed to delete data. Date: " + deleteDate.getTime(), e);
                        Toast.makeText(this, getString(R.string.error_deleting_data), Toast.LENGTH_SHORT).show();
                    });
        });
    }

    /**
     * After data was deleted update log with current date and time
     * @param day Date for which data was deleted to print the day in current log
     */
    private void updateLog(Date day) {
        //Set the current date in the correct format
        SimpleDateFormat sdf = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_time_log)), Locale.getDefault());
        String currentDate = sdf.format(Calendar.getInstance().getTime());

        String selectedDay = dateFormatter.format(day.getTime());

        // Gives two lines, e.g. "<now>" and "Day: <deleted date>".
        tvLastDelete.setText(String.format("%s\n%s: %s", currentDate, getString(R.string.day), selectedDay));

        //Write the time to the shared preferences to show it when the activity is called again
        SharedPreferences.Editor editor = prefs.edit();
        // The exact shown text is stored and read back as-is in onCreate.
        editor.putString(getString(R.string.prefs_lastDelete), tvLastDelete.getText().toString());
        editor.apply();
    }

    /**
     * Restart activity in case there was a loading error
     */
    private void restartActivity(){
        // The new instance runs onCreate again, which asks for authorization anew.
        startActivity(new Intent(this, DeleteActivity.class));
        finish();
    }
}

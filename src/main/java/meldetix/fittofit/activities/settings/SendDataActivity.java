/*
 * Builds a text export of the user's Fitbit data for a chosen date range and offers it as an
 * e-mail attachment. onCreate presets the data-type switches from preferences and disables whole
 * groups the user deselected on the preselection screen. The query button validates the two dates,
 * snapshots the switches into fields and hands the work to a single background thread, which
 * fetches each selected type day by day and assembles one string. That string is posted back to
 * the main thread and written to a cache file; only on success does the send button become usable,
 * attaching the file through a FileProvider URI.
 */
package meldetix.fittofit.activities.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.fitbitcommon.network.BasicHttpResponse;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import meldetix.fittofit.R;
import meldetix.fittofit.services.background.BackgroundDataRequests;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendDataActivity extends AppCompatActivity {
    private static final String TAG = "FitToFit";
    /**
     * Shared by writeToFile and sendButtonOnClick, which must name the same cache file; each
     * export overwrites the previous one.
     */
    private static final String FILE_NAME = "fittofit_data_export.txt";

    /**
     * One worker thread, so a second query queued while one runs waits for it instead of running
     * in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work back to the UI thread, where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MaterialSwitch switchActivities;
    private MaterialSwitch switchSteps;
    private MaterialSwitch switchDistance;
    private MaterialSwitch switchHeartRate;
    private MaterialSwitch switchSpO2;
    private MaterialSwitch switchSleep;
    private MaterialSwitch switchWeight;
    private MaterialSwitch switchFat;
    private MaterialSwitch switchFood;
    private MaterialSwitch switchWater;
    /**
     * Snapshot of the switches taken on the main thread before a query; the worker reads these
     * fields instead of the views.
     */
    private boolean sendHeartRate;
    private boolean sendSpO2;
    private boolean sendSleep;
    private boolean sendWeight;
    private boolean sendFat;
    private boolean sendFood;
    private boolean sendWater;
    private boolean sendActivities;
    private boolean sendSteps;
    private boolean sendDistance;
    private TextInputEditText edStart;
    private TextInputEditText edEnd;
    /**
     * Used both to format picked dates into the fields and to parse them back, so both directions
     * share one pattern.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Mirrors the send button's enabled state and starts false, so sending needs a successful
     * export first.
     */
    private boolean sendButtonEnabled;
    /**
     * Written by the worker thread, then read by the main-thread callback it posts.
     */
    private String resultStr;
    private Button sendButton;
    private ProgressBar progressBarRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_data);

        this.switchActivities = findViewById(R.id.switchActivities);
        this.switchSteps = findViewById(R.id.switchSteps);
        this.switchDistance = findViewById(R.id.switchDistance);
        this.switchHeartRate = findViewById(R.id.switchHeartRate);
        this.switchSpO2 = findViewById(R.id.switchSpO2);
        this.switchSleep = findViewById(R.id.switchSleep);
        this.switchWeight = findViewById(R.id.switchWeight);
        this.switchFat = findViewById(R.id.switchFat);
        this.switchFood = findViewById(R.id.switchFood);
        this.switchWater = findViewById(R.id.switchWater);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Per-type switches default to off when never set; the preselection screen writes these
        // keys.
        switchActivities.setChecked(prefs.getBoolean(getString(R.string.prefs_activities_switch),
                false));
        switchSteps.setChecked(prefs.getBoolean(getString(R.string.prefs_steps_switch), false));
        switchDistance.setChecked(prefs.getBoolean(getString(R.string.prefs_distance_switch),
                false));
        switchHeartRate.setChecked(prefs.getBoolean(getString(R.string.prefs_heartRate_switch),
                false));
        switchSpO2.setChecked(prefs.getBoolean(getString(R.string.prefs_spo2_switch), false));
        switchSleep.setChecked(prefs.getBoolean(getString(R.string.prefs_sleep_switch), false));
        switchWeight.setChecked(prefs.getBoolean(getString(R.string.prefs_weight_switch), false));
        switchFat.setChecked(prefs.getBoolean(getString(R.string.prefs_fat_switch), false));
        switchFood.setChecked(prefs.getBoolean(getString(R.string.prefs_food_switch), false));
        switchWater.setChecked(prefs.getBoolean(getString(R.string.prefs_water_switch), false));

        // Deactivate unselected switches
        if (!prefs.getBoolean(getString(R.string.prefs_preselect_activity_data), true)) {
            switchActivities.setChecked(false);
            switchActivities.setEnabled(false);

            switchSteps.setChecked(false);
            switchSteps.setEnabled(false);

            switchDistance.setChecked(false);
            switchDistance.setEnabled(false);
        }
        if (!prefs.getBoolean(getString(R.string.prefs_preselect_heart_data), true)) {
            switchHeartRate.setChecked(false);
            switchHeartRate.setEnabled(false);
        }
        if (!prefs.getBoolean(getString(R.string.prefs_preselect_spo2_data), true)) {
            switchSpO2.setChecked(false);
            switchSpO2.setEnabled(false);
        }
        if (!prefs.getBoolean(getString(R.string.prefs_preselect_sleep_data), true)) {
            switchSleep.setChecked(false);
            switchSleep.setEnabled(false);
        }
        if (!prefs.getBoolean(getString(R.string.prefs_preselect_body_data), true)) {
            switchWeight.setChecked(false);
            switchWeight.setEnabled(false);

            switchFat.setChecked(false);
            switchFat.setEnabled(false);
        }
        if (!prefs.getBoolean(getString(R.string.prefs_preselect_nutrition_data), true)) {
            switchFood.setChecked(false);
            switchFood.setEnabled(false);

            switchWater.setChecked(false);
            switchWater.setEnabled(false);
        }

        edStart = findViewById(R.id.startDate);
        edEnd = findViewById(R.id.endDate);
        sendButton = findViewById(R.id.buttonSendData);
        progressBarRead = findViewById(R.id.progressBarRead);

        // The pattern comes from a resource passed through StuffHelper.generateLocaleDatePattern,
        // with the default locale.
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date)), Locale.getDefault());

        this.sendButtonEnabled = false;

        // Each field gets its own picker and its own calendar.
        setDateTimeField(edStart);
        setDateTimeField(edEnd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a running task finish, then ends the worker thread
        executor.shutdown();
    }

    public void queryButtonOnClick(View view) {
        // Placeholders only; both are replaced by the parse below or the method returns.
        Date start = new Date();
        Date end = new Date();

        // Checked before parsing so an empty field gets its own warning rather than a parse error.
        if (edStart.getText().toString().trim().isEmpty() || edEnd.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.warning_no_input), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Parsing uses the same formatter that wrote the picked dates into the fields.
            start = dateFormatter.parse(edStart.getText().toString());
            end = dateFormatter.parse(edEnd.getText().toString());
        } catch (ParseException e) {
            Log.e(TAG, "error while parsing dates for send data", e);
            Toast.makeText(this, getString(R.string.warning_invalid_date_format), Toast.LENGTH_SHORT).show();
            return;
        }

        // Equal dates pass, giving a single-day export.
        if (start.compareTo(end) > 0) {
            Toast.makeText(this, getString(R.string.warning_start_after_end), Toast.LENGTH_SHORT).show();
            return;
        }

        // Stays visible until requestResult hides it on the main thread.
        progressBarRead.setVisibility(View.VISIBLE);

        // Read here on the main thread because the background task must not touch the views.
        this.sendSteps = switchSteps.isChecked();
        this.sendActivities = switchActivities.isChecked();
        this.sendDistance = switchDistance.isChecked();
        this.sendHeartRate = switchHeartRate.isChecked();
        this.sendSpO2 = switchSpO2.isChecked();
        this.sendSleep = switchSleep.isChecked();
        this.sendWeight = switchWeight.isChecked();
        this.sendFat = switchFat.isChecked();
        this.sendFood = switchFood.isChecked();
        this.sendWater = switchWater.isChecked();

        requestData(start, end);
    }

    private void requestData(Date start, Date end) {
        // Runs off the main thread; the Fitbit requests and the string building happen here.
        executor.execute(() -> {
            // Configuration is done on this thread if it is missing, before any request is made.
            if (!AuthenticationManager.isConfigured()) {
                AuthenticationHelper.configureFitbit(this);
            }
            this.resultStr = doRequest(start, end);

            // The result goes back to the main thread because requestResult changes views and
            // shows toasts.
            handler.post(() -> {
                if (this.resultStr != null) {
                    requestResult(resultStr);
                }
            });
        });
    }

    private String doRequest(Date start, Date end) {
        // A copy for this worker thread, as the main thread keeps using dateFormatter for the fields
        SimpleDateFormat headingFormatter = (SimpleDateFormat) dateFormatter.clone();
        // Collects one Date per calendar day from start to end: e.g. start on the 3rd and end on
        // the 5th add the 3rd and 4th in the loop, which stops once start reaches the day of end,
        // and the 5th is added after it. Equal days skip the loop and add only end.
        ArrayList<Date> dateList = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);

        // The end.before check also stops the loop if stepping passes end without sameDay
        // matching.
        while (!StuffHelper.sameDay(start, end) && !end.before(start)) {
            dateList.add(start);
            cal.add(Calendar.DATE, 1);
            start = cal.getTime();
        }
        // The last entry is always end itself, added whether or not the loop ran.
        dateList.add(end);

        StringBuilder result = new StringBuilder();

        // Each day gets a heading, then one section per selected type in a fixed order: steps,
        // activities, distance, heart rate, SpO2, sleep, weight, fat, food, water; sections are
        // separated by blank lines.
        for (Date date : dateList) {
            result.append(String.format("%s: %s\n\n\n", getString(R.string.date), headingFormatter.format(date)));

            if (this.sendSteps) {
                result.append(getString(R.string.steps_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitSteps(this, date))).append(
                        "\n\n\n");
            }
            if (this.sendActivities) {
                result.append(getString(R.string.activities_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitActivities(this, date))).append("\n\n\n");
            }
            if (this.sendDistance) {
                result.append(getString(R.string.distance_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitDistance(this, date))).append("\n\n\n");
            }
            if (this.sendHeartRate) {
                result.append(getString(R.string.heartRate_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitHeartRate(this, date))).append("\n\n\n");
            }
            if (this.sendSpO2) {
                result.append(getString(R.string.spo2_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitSpO2(this, date))).append("\n\n\n");
            }
            if (this.sendSleep) {
                result.append(getString(R.string.sleep_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitSleep(this, date))).append("\n\n\n");
            }
            if (this.sendWeight) {
                result.append(getString(R.string.weight_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitWeight(this, date))).append("\n\n\n");
            }
            if (this.sendFat) {
                result.append(getString(R.string.fat_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitFat(this, date))).append("\n\n\n");
            }
            if (this.sendFood) {
                result.append(getString(R.string.food_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitFood(this, date))).append("\n\n\n");
            }
            if (this.sendWater) {
                result.append(getString(R.string.water_big)).append("\n\n");
                result.append(evaluateResponse(BackgroundDataRequests.getFitbitWater(this, date))).append("\n\n\n");
            }
            // An extra newline separates one day's block from the next.
            result.append("\n");
        }

        return result.toString();
    }

    private String evaluateResponse(BasicHttpResponse response) {
        // A null response yields an empty section body rather than an error.
        if (response == null) {
            return "";
        }

        int httpCode = 0;
        String body = "";
        // Everything that reads the response is inside the try, so any exception becomes error
        // text in the export and the remaining requests still run.
        try {
            httpCode = response.getStatusCode();
            body = response.getBodyAsString();

            String errorOutput;
            if (response.isSuccessful()) {
                return body;
            } else if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Logout is posted to the main thread and runs later; this method still returns
                // the error text at once.
                if (AuthenticationManager.getAuthenticationConfiguration().isLogoutOnAuthFailure()) {
                    // automatically tries to log the user out and prompts them to login again
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        AuthenticationManager.logout(this);
                    });
                }
                errorOutput = httpCode + ": authorization failure";
            } else {
                // The failure text holds the HTTP code and the response body, each on its own
                // indented line, using the platform line separator.
                String separator = System.getProperty("line.separator");
                errorOutput = String.format(Locale.ENGLISH, "Error making request:%s\tHTTP Code:%d%s" + "\tResponse Body:%s%s%s\n",
                        separator,
                        httpCode,
                        separator,
                        separator,
                        body,
                        separator);
            }
            Log.e(TAG, "SendData: " + errorOutput);
            // Non-success results are returned prefixed with the word Error, so they appear inline
            // in the exported file.
            return "Error: " + errorOutput;
        } catch (Exception e) {
            Log.e(TAG, "SendData response exception", e);
            return "Error: SendData response exception " + e;
        }
    }

    private void requestResult(String res) {
        // Runs on the main thread; the file write happens here, not on the worker.
        boolean success = writeToFile(res);
        progressBarRead.setVisibility(View.INVISIBLE);
        if (success) {
            // Both the flag and the button are updated so sendButtonOnClick's own check and the
            // button state agree; a failed write turns sending off even if an earlier export had
            // turned it on.
            sendButtonEnabled = true;
            sendButton.setEnabled(true);
        } else {
            sendButtonEnabled = false;
            sendButton.setEnabled(false);
            Toast.makeText(this, getString(R.string.warning_read_data_error), Toast.LENGTH_LONG).show();
        }
    }

    private boolean writeToFile(String data) {
        // Lives in the app's cache directory, which the FileProvider in sendButtonOnClick must be
        // configured to share.
        File outputFile = new File(getCacheDir(), FILE_NAME);

        boolean success;
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            // getBytes encodes with the platform default charset; the stream is closed by
            // try-with-resources either way.
            outputStream.write(data.getBytes());

            success = true;
        } catch (IOException e) {
            success = false;
            Log.e(TAG, "Error while writing to file for send data", e);
        }

        return success;
    }

    public void sendButtonOnClick(View view) {
        // Guards against a click before a successful export.
        if (!this.sendButtonEnabled) {
            return;
        }

        // Stays empty if the package lookup fails, and the mail is still sent.
        String version = "";
        try {
            PackageInfo pInfo =
                    getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error while getting app version for send data", e);
        }

        // The body is a separator line followed by label and value pairs for Android release, app
        // version, manufacturer, brand and model, leaving space above for the user's own text.
        String body = String.format(" \n \n------------------------------------------------------------" + "\n%s: " + "%s\n%s: %s\n%s: %s\n%s: %s\n%s: %s", getString(
                R.string.email_body_android_version), Build.VERSION.RELEASE, getString(R.string.email_body_app_version),
                version, getString(R.string.email_body_device_manufacturer),
                Build.MANUFACTURER, getString(R.string.email_body_device_brand),
                Build.BRAND, getString(R.string.email_body_device_model), Build.MODEL);

        File outputFile = new File(getCacheDir(), FILE_NAME);
        // The authority string must match a provider declared for this app, otherwise
        // FileProvider.getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".definitions.provider", outputFile);

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type asks for apps that handle e-mail.
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_send_data));
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI of the attachment.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    private void setDateTimeField(TextInputEditText ed) {
        // Created once per field, so the picker reopens on that field's last picked date, or on
        // today at first.
        final Calendar newCalendar = Calendar.getInstance();

        ed.setOnClickListener(v -> {
            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
            builder.setSelection(newCalendar.getTimeInMillis());
            MaterialDatePicker<Long> datePicker = builder.build();

            datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                public void onPositiveButtonClick(Long selection) {
                    // The selection is kept for reopening, and the field shows it as passed
                    // through StuffHelper.getPickedDay and formatted with dateFormatter.
                    newCalendar.setTimeInMillis(selection);
                    ed.setText(dateFormatter.format(StuffHelper.getPickedDay(selection)));
                }
            });
            datePicker.show(getSupportFragmentManager(), datePicker.toString());
        });
    }
}

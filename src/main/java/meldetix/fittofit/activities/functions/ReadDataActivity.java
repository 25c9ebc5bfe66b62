/*
 * Shows, for one picked day, Fitbit and Google Fit values side by side for the data categories
 * switched on in the preferences. onCreate builds the date formatters, attaches the date picker to
 * the date field and asks for Google Fit permissions when they are missing. googleFitReady sets
 * the shared buttonEnabled flag, either from onResume when permissions already exist or from
 * onActivityResult after the user grants them. onResume also reloads the category switches.
 * buttonOnClick then builds one card per enabled category, gives each metric a label and two value
 * TextViews, and passes those views to the Fitbit and Google Fit request constructors along with
 * the parsed date.
 */
package meldetix.fittofit.activities.functions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.settings.SettingsDataActivity;
import meldetix.fittofit.functions.activities.RequestFitbitActivities;
import meldetix.fittofit.functions.activities.RequestGFitActivities;
import meldetix.fittofit.functions.distance.RequestFitbitDistance;
import meldetix.fittofit.functions.distance.RequestGFitDistance;
import meldetix.fittofit.functions.fat.RequestFitbitFat;
import meldetix.fittofit.functions.fat.RequestGFitFat;
import meldetix.fittofit.functions.food.RequestFitbitFood;
import meldetix.fittofit.functions.food.RequestGFitFood;
import meldetix.fittofit.functions.heartRate.RequestFitbitHeartRate;
import meldetix.fittofit.functions.heartRate.RequestGFitHeartRate;
import meldetix.fittofit.functions.sleep.RequestFitbitSleep;
import meldetix.fittofit.functions.sleep.RequestGFitSleep;
import meldetix.fittofit.functions.spo2.RequestFitbitSpO2;
import meldetix.fittofit.functions.spo2.RequestGFitSpO2;
import meldetix.fittofit.functions.steps.RequestFitbitSteps;
import meldetix.fittofit.functions.steps.RequestGFitSteps;
import meldetix.fittofit.functions.water.RequestFitbitWater;
import meldetix.fittofit.functions.water.RequestGFitWater;
import meldetix.fittofit.functions.weight.RequestFitbitWeight;
import meldetix.fittofit.functions.weight.RequestGFitWeight;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.FitHelper;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReadDataActivity extends AppCompatActivity {

    /**
     * Log tag, used only when the entered date cannot be parsed.
     */
    private static final String TAG = "FitToFit";

    /**
     * Passed to GoogleSignIn.requestPermissions and matched again in onActivityResult, so both
     * places must use this same constant.
     */
    private static final int REQUEST_OAUTH_REQUEST_CODE = 6;

    /**
     * Long, short and very short display formats for the title; buttonOnClick tries them in that
     * order until the text fits on one line.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Writes the picked day into the date field and later parses it back, so the text it produces
     * must be readable by its own parse.
     */
    private SimpleDateFormat dateFormatterEditText;
    private SimpleDateFormat dateFormatterShort;
    private SimpleDateFormat dateFormatterVeryShort;

    private SharedPreferences prefs;

    private FitnessOptions fitnessOptions;

    private Button button;
    private TextView tvSelectedData;
    private TextView tvDay;
    private TextInputEditText edDate;

    private LinearLayout llCards;

    /**
     * Set to true only in googleFitReady and set back to false when an activity result is not OK;
     * buttonOnClick refuses to query while it is false.
     */
    private boolean buttonEnabled;

    /**
     * Category switches copied from shared preferences in onResume and read in buttonOnClick to
     * decide which cards and rows to build.
     */
    private boolean activities_switch;
    private boolean steps_switch;
    private boolean distance_switch;
    private boolean heartRate_switch;
    private boolean sleep_switch;
    private boolean weight_switch;
    private boolean fat_switch;
    private boolean food_switch;
    private boolean water_switch;
    private boolean spo2_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_data);

        edDate = findViewById(R.id.date);
        button = findViewById(R.id.buttonReadData);
        tvDay = findViewById(R.id.tvTitleDay);
        tvSelectedData = findViewById(R.id.tvSelectedData);
        llCards = findViewById(R.id.linearLayoutCards);

        // Each pattern comes from a string resource, is adapted by
        // StuffHelper.generateLocaleDatePattern, and then uses the device's default locale.
        dateFormatterEditText = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_without_day)), Locale.getDefault());
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date)), Locale.getDefault());
        dateFormatterShort = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_short)), Locale.getDefault());
        dateFormatterVeryShort = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_very_short)), Locale.getDefault());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run after edDate and dateFormatterEditText are set, because the picker's callback
        // uses both.
        setDateTimeField(edDate);

        // Querying stays blocked until Google Fit access is confirmed, even if the button itself
        // starts out enabled.
        buttonEnabled = false;

        fitnessOptions = AuthenticationHelper.getFitnessOptions(this);

        // Without permissions the platform shows its consent flow, and the outcome comes back to
        // onActivityResult with request code 6. With permissions, onResume enables querying
        // instead.
        if (!GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions)) {
            GoogleSignIn.requestPermissions(
                    this,
                    REQUEST_OAUTH_REQUEST_CODE,
                    AuthenticationHelper.getGoogleAccount(this),
                    fitnessOptions);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the flag is also set when permissions were granted before
        // this screen opened. onActivityResult runs before onResume, so googleFitReady may run
        // twice, which only repeats the same assignments.
        if (GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions)) {
            googleFitReady();
        }

        // Reloaded on each resume, so changes made in SettingsDataActivity apply when the user
        // comes back. Activities, steps, distance and heart rate default to on; the other six
        // default to off.
        activities_switch = prefs.getBoolean(getString(R.string.prefs_activities_switch), true);
        steps_switch = prefs.getBoolean(getString(R.string.prefs_steps_switch), true);
        distance_switch = prefs.getBoolean(getString(R.string.prefs_distance_switch), true);
        heartRate_switch = prefs.getBoolean(getString(R.string.prefs_heartRate_switch), true);
        weight_switch = prefs.getBoolean(getString(R.string.prefs_weight_switch), false);
        fat_switch = prefs.getBoolean(getString(R.string.prefs_fat_switch), false);
        sleep_switch = prefs.getBoolean(getString(R.string.prefs_sleep_switch), false);
        food_switch = prefs.getBoolean(getString(R.string.prefs_food_switch), false);
        water_switch = prefs.getBoolean(getString(R.string.prefs_water_switch), false);
        spo2_switch = prefs.getBoolean(getString(R.string.prefs_spo2_switch), false);

        // Shows the current selection summary from FitHelper, inserted into the tv_selected_data
        // format string.
        tvSelectedData.setText(String.format(getString(R.string.tv_selected_data), FitHelper.getSelectedFitbitDataString(this)));
    }

    /**
     * The calendar lives in the listener's closure and starts at the current time. It stores each
     * confirmed selection, so the picker reopens on the last picked day.
     */
    private void setDateTimeField(EditText editText) {
        final Calendar calendar = Calendar.getInstance();

        editText.setOnClickListener(v -> {
            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
            builder.setSelection(calendar.getTimeInMillis());

            MaterialDatePicker<Long> datePicker = builder.build();

            datePicker.addOnPositiveButtonClickListener(selection -> {
                // The picker returns the selection in epoch milliseconds; the field text is
                // formatted from StuffHelper.getPickedDay of that value rather than from the
                // calendar.
                calendar.setTimeInMillis(selection);
                editText.setText(dateFormatterEditText.format(StuffHelper.getPickedDay(selection)));
            });

            // The picker's toString is only used as the fragment tag.
            datePicker.show(getSupportFragmentManager(), datePicker.toString());
        });
    }

    /**
     * Any result that is not RESULT_OK, whatever its request code, clears the flag and shows a
     * snackbar that stays until the user acts. An OK result only enables querying for the OAuth
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_OAUTH_REQUEST_CODE:
                    googleFitReady();
                    break;
            }
        } else {
            buttonEnabled = false;
            // "Try again" restarts the screen, which runs onCreate again and so asks for
            // permissions again.
            Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_connection_failed), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.try_again), v -> restartActivity())
                    .show();
        }
    }

    private void googleFitReady() {
        buttonEnabled = true;
        button.setEnabled(true);
    }

    /**
     * Starts a fresh instance and finishes this one, so the user does not return to the failed
     * screen with Back.
     */
    private void restartActivity() {
        startActivity(new Intent(this, ReadDataActivity.class));
        finish();
    }


    /**
     * Takes a View so it can serve as a click handler. The positive button opens the data
     * settings, and onResume then picks up the changed switches when the user returns.
     */
    public void selectedDataOnClick(View v) {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.selectedData_dialog_title) + "</b>"));
        alertDialog.setMessage(getString(R.string.selectedData_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.selectedData_dialog_button_settings),
                (dialog, which) -> startActivity(new Intent(this, SettingsDataActivity.class)));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Old cards are removed before any check, so an empty date or a blocked query leaves an empty
     * result area. A valid date then shows the title bar, hides the instruction text and adds
     * cards in a fixed order: activity, heart rate, SpO2, sleep, body, nutrition.
     */
    public void buttonOnClick(View v) {

        llCards.removeAllViews();

        // The empty-date check comes first, so a user who has not picked a day sees that warning
        // even while Google Fit is still pending.
        if (edDate.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.warning_no_input), Toast.LENGTH_SHORT).show();
        } else if (!buttonEnabled) {
            Toast.makeText(this, getString(R.string.warning_wait_for_services), Toast.LENGTH_SHORT).show();
        } else {

            LinearLayout linearLayoutTitleBar = findViewById(R.id.linearLayoutTitleBar);
            linearLayoutTitleBar.setVisibility(View.VISIBLE);
            TextView tvInstruction = findViewById(R.id.tvInstruction);
            tvInstruction.setVisibility(View.INVISIBLE);

            Date date;

            try {
                // Parses the text the picker wrote with dateFormatterEditText, so the Date is the
                // picked day in the default time zone.
                date = dateFormatterEditText.parse(edDate.getText().toString());
                // For example, if the full format wraps onto two lines, the short format is tried;
                // if that still wraps, the very short format is used whether it fits or not.
                tvDay.setText(dateFormatter.format(date));
                if (tvDay.getLineCount() > 1) {
                    tvDay.setText(dateFormatterShort.format(date));
                    if (tvDay.getLineCount() > 1) {
                        tvDay.setText(dateFormatterVeryShort.format(date));
                    }
                }
            } catch (ParseException e) {
                // On failure the method returns after the title bar is already visible and the
                // cards are cleared, and no request is started.
                Log.e(TAG, "Error while parsing date for read data request", e);
                return;
            }

            // Each card holds a title and three columns: labels, Fitbit values, Google Fit values
            if (activities_switch || steps_switch || distance_switch) {
                // The casts by child index depend on the structure of template_card_read.
                // Reordering its views would make these casts fail at runtime.
                CardView cardTemplate = addCardTemplate();
                LinearLayout parent = (LinearLayout) cardTemplate.getChildAt(0);
                TextView tvCardTitle = (TextView) parent.getChildAt(0);
                LinearLayout llCardContent = (LinearLayout) parent.getChildAt(1);
                LinearLayout llCardContentLine1 = (LinearLayout) llCardContent.getChildAt(0);
                LinearLayout llCardContentLine2 = (LinearLayout) llCardContent.getChildAt(1);
                LinearLayout llCardContentLine3 = (LinearLayout) llCardContent.getChildAt(2);

                tvCardTitle.setText(getString(R.string.settings_category_activity));

                // Each metric appends one view to each of the three columns, so rows line up only
                // because every metric adds to all three columns in the same order.
                if (activities_switch) {
                    TextView tvHead = createTextView(llCardContentLine1, false);
                    TextView tvFitbit = createTextView(llCardContentLine2, true);
                    TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                    tvHead.setText(String.format("%s:", getString(R.string.activities_big)));

                    // Fitbit requests take the activity first, then the date, a distinct integer
                    // and the target view. Google Fit requests take the date, the target view and
                    // then the activity.
                    new RequestFitbitActivities(this, date, 1, tvFitbit);
                    new RequestGFitActivities(date, tvGoogleFit, this);
                }

                // Steps come after activities because rows appear in the order the views are added
                // to the columns.
                if (steps_switch) {
                    TextView tvHead = createTextView(llCardContentLine1, false);
                    TextView tvFitbit = createTextView(llCardContentLine2, true);
                    TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                    tvHead.setText(String.format("%s:", getString(R.string.steps_big)));

                    new RequestFitbitSteps(this, date, 2, tvFitbit);
                    new RequestGFitSteps(date, tvGoogleFit, this);
                }

                if (distance_switch) {
                    TextView tvHead = createTextView(llCardContentLine1, false);
                    TextView tvFitbit = createTextView(llCardContentLine2, true);
                    TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                    tvHead.setText(String.format("%s:", getString(R.string.distance_big)));

                    new RequestFitbitDistance(this, date, 3, tvFitbit);
                    new RequestGFitDistance(date, tvGoogleFit, this);
                }
            }

            // Heart rate gets a card of its own with a single row.
            if (heartRate_switch) {
                CardView cardTemplate = addCardTemplate();
                LinearLayout parent = (LinearLayout) cardTemplate.getChildAt(0);
                TextView tvCardTitle = (TextView) parent.getChildAt(0);
                LinearLayout llCardContent = (LinearLayout) parent.getChildAt(1);
                LinearLayout llCardContentLine1 = (LinearLayout) llCardContent.getChildAt(0);
                LinearLayout llCardContentLine2 = (LinearLayout) llCardContent.getChildAt(1);
                LinearLayout llCardContentLine3 = (LinearLayout) llCardContent.getChildAt(2);

                tvCardTitle.setText(getString(R.string.settings_category_heartRate));

                TextView tvHead = createTextView(llCardContentLine1, false);
                TextView tvFitbit = createTextView(llCardContentLine2, true);
                TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                tvHead.setText(String.format("%s:", getString(R.string.heartRate_big)));

                new RequestFitbitHeartRate(this, date, 4, tvFitbit);
                new RequestGFitHeartRate(date, tvGoogleFit, this);
            }

            // SpO2 gets its own card with a single row. Its Fitbit request uses the integer 10,
            // which is not the next number after heart rate.
            if (spo2_switch) {
                CardView cardTemplate = addCardTemplate();
                LinearLayout parent = (LinearLayout) cardTemplate.getChildAt(0);
                TextView tvCardTitle = (TextView) parent.getChildAt(0);
                LinearLayout llCardContent = (LinearLayout) parent.getChildAt(1);
                LinearLayout llCardContentLine1 = (LinearLayout) llCardContent.getChildAt(0);
                LinearLayout llCardContentLine2 = (LinearLayout) llCardContent.getChildAt(1);
                LinearLayout llCardContentLine3 = (LinearLayout) llCardContent.getChildAt(2);

                tvCardTitle.setText(getString(R.string.settings_category_spo2));

                TextView tvHead = createTextView(llCardContentLine1, false);
                TextView tvFitbit = createTextView(llCardContentLine2, true);
                TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                tvHead.setText(String.format("%s:", getString(R.string.spo2_big)));

                new RequestFitbitSpO2(this, date, 10, tvFitbit);
                new RequestGFitSpO2(date, tvGoogleFit, this);
            }

            // Sleep also gets its own single-row card and is placed after SpO2.
            if (sleep_switch) {
                CardView cardTemplate = addCardTemplate();
                LinearLayout parent = (LinearLayout) cardTemplate.getChildAt(0);
                TextView tvCardTitle = (TextView) parent.getChildAt(0);
                LinearLayout llCardContent = (LinearLayout) parent.getChildAt(1);
                LinearLayout llCardContentLine1 = (LinearLayout) llCardContent.getChildAt(0);
                LinearLayout llCardContentLine2 = (LinearLayout) llCardContent.getChildAt(1);
                LinearLayout llCardContentLine3 = (LinearLayout) llCardContent.getChildAt(2);

                tvCardTitle.setText(getString(R.string.settings_category_sleep));

                TextView tvHead = createTextView(llCardContentLine1, false);
                TextView tvFitbit = createTextView(llCardContentLine2, true);
                TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                tvHead.setText(String.format("%s:", getString(R.string.sleep_big)));

                new RequestFitbitSleep(this, date, 5, tvFitbit);
                new RequestGFitSleep(date, tvGoogleFit, this);
            }

            // One body card is built if either switch is on. Weight rows are added before fat
            // rows.
            if (weight_switch || fat_switch) {
                CardView cardTemplate = addCardTemplate();
                LinearLayout parent = (LinearLayout) cardTemplate.getChildAt(0);
                TextView tvCardTitle = (TextView) parent.getChildAt(0);
                LinearLayout llCardContent = (LinearLayout) parent.getChildAt(1);
                LinearLayout llCardContentLine1 = (LinearLayout) llCardContent.getChildAt(0);
                LinearLayout llCardContentLine2 = (LinearLayout) llCardContent.getChildAt(1);
                LinearLayout llCardContentLine3 = (LinearLayout) llCardContent.getChildAt(2);

                tvCardTitle.setText(getString(R.string.settings_category_body));

                if (weight_switch) {
                    TextView tvHead = createTextView(llCardContentLine1, false);
                    TextView tvFitbit = createTextView(llCardContentLine2, true);
                    TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                    tvHead.setText(String.format("%s:", getString(R.string.weight_big)));

                    new RequestFitbitWeight(this, date, 6, tvFitbit);
                    new RequestGFitWeight(date, tvGoogleFit, this);
                }

                if (fat_switch) {
                    TextView tvHead = createTextView(llCardContentLine1, false);
                    TextView tvFitbit = createTextView(llCardContentLine2, true);
                    TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                    tvHead.setText(String.format("%s:", getString(R.string.fat_big)));

                    new RequestFitbitFat(this, date, 7, tvFitbit);
                    new RequestGFitFat(date, tvGoogleFit, this);
                }
            }

            // One nutrition card is built if either switch is on. Water is added before food even
            // though the condition tests food first, so the water row is always shown above the
            // food block.
            if (food_switch || water_switch) {
                CardView cardTemplate = addCardTemplate();
                LinearLayout parent = (LinearLayout) cardTemplate.getChildAt(0);
                TextView tvCardTitle = (TextView) parent.getChildAt(0);
                LinearLayout llCardContent = (LinearLayout) parent.getChildAt(1);
                LinearLayout llCardContentLine1 = (LinearLayout) llCardContent.getChildAt(0);
                LinearLayout llCardContentLine2 = (LinearLayout) llCardContent.getChildAt(1);
                LinearLayout llCardContentLine3 = (LinearLayout) llCardContent.getChildAt(2);

                tvCardTitle.setText(getString(R.string.settings_category_nutrition));

                if (water_switch) {
                    TextView tvHead = createTextView(llCardContentLine1, false);
                    TextView tvFitbit = createTextView(llCardContentLine2, true);
                    TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                    tvHead.setText(String.format("%s:", getString(R.string.water_big)));

                    new RequestFitbitWater(this, date, 9, tvFitbit);
                    new RequestGFitWater(date, tvGoogleFit, this);
                }

                if (food_switch) {
                    TextView tvHead = createTextView(llCardContentLine1, false);
                    TextView tvFitbit = createTextView(llCardContentLine2, true);
                    TextView tvGoogleFit = createTextView(llCardContentLine3, true);

                    // The food label spans seven lines: a heading and six indented items, with
                    // &#160 used as non-breaking spaces for the indent. The value columns only
                    // line up with it if the requests write their values in the same order and
                    // line count.
                    tvHead.setText(StuffHelper.fromHtml(
                            String.format("%s:<br/><i>&#160&#160&#160- %s<br/>&#160&#160&#160- %s<br/>&#160&#160&#160- %s<br/>&#160&#160&#160- %s<br/>&#160&#160&#160- %s<br/>&#160&#160&#160- %s</i>",
                                    getString(R.string.food_big),
                                    getString(R.string.food_calories),
                                    getString(R.string.food_carbs),
                                    getString(R.string.food_fat),
                                    getString(R.string.food_fiber),
                                    getString(R.string.food_proteins),
                                    getString(R.string.food_sodium))));

                    new RequestFitbitFood(this, date, 8, tvFitbit);
                    new RequestGFitFood(date, tvGoogleFit, this);
                }
            }
        }
    }

    /**
     * Inflated with a null parent, so the root's XML layout parameters are not applied.
     * llCards.addView then gives it default LinearLayout parameters. setElevation exists only from
     * API level 21, hence the version check.
     */
    private CardView addCardTemplate() {
        CardView cardTemplate = (CardView) getLayoutInflater().inflate(R.layout.template_card_read, null);
        cardTemplate.setCardBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardTemplate.setElevation(0);
        }
        llCards.addView(cardTemplate);
        return cardTemplate;
    }

    /**
     * Labels keep the default start alignment and values align to the end. Each view is appended
     * to the end of its column, so the order of calls sets the row order.
     */
    private TextView createTextView(LinearLayout parent, boolean alignEnd) {
        TextView textView = new TextView(this);
        textView.setTextColor(ContextCompat.getColor(this, R.color.textDefault));
        if (alignEnd) {
            textView.setGravity(Gravity.END);
        }
        parent.addView(textView);
        return textView;
    }
}

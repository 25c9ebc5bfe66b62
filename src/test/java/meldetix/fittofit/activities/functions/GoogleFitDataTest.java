/*
 * Tests the Google Fit screens for reading, inserting and deleting data. Most tests fill Google
 * Fit first by running DataTransferActivity over chosen days of the Fitbit test account, then
 * drive a screen through its fields and buttons. Results are read back from the Google Fit store
 * through AppTestBase: hourly or daily step buckets, a day's point per type, and sessions. Screens
 * load in the background, so each action is followed by idleUntil on what the screen shows
 * afterwards.
 */
package meldetix.fittofit.activities.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.material.timepicker.MaterialTimePicker;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.settings.SettingsDataActivity;
import meldetix.fittofit.util.StuffHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Jobs 4, 5 and 6: reading, inserting and deleting Google Fit data. */
public class GoogleFitDataTest extends AppTestBase {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Test
    public void readShowsFitbitBesideGoogleFitPerSelectedType() throws Exception {
        startFitbit();
        loginFitbit();
        signInGoogle();
        // Google Fit now holds the account's data for that day, before Fitbit is changed below.
        transfer(daysAgo(2), daysAgo(2));
        // Fitbit counts more steps than were copied into Google Fit
        fitbit.stop();
        // Raising one Fitbit value from 100 to 300 puts Fitbit 200 steps ahead: 175 copied becomes
        // 375 shown for Fitbit.
        startFitbit(account().replace("\"07:30\": 100", "\"07:30\": 300"));
        // With weight switched on, the Body card appears as the third title.
        prefs().putBoolean(app.getString(R.string.prefs_weight_switch), true).commit();

        ReadDataActivity read = Robolectric.buildActivity(ReadDataActivity.class).setup().get();
        LinearLayout cards = read.findViewById(R.id.linearLayoutCards);
        readDay(read, daysAgo(2));
        assertEquals(Arrays.asList("Activity", "Heart rate", "Body"), column(cards, -1));
        assertEquals(Arrays.asList("Activities:", "Steps:", "Distance:", "Heart rate:", "Weight:"), column(cards, 0));
        // Column 1 is Fitbit and column 2 Google Fit; only the steps differ.
        assertEquals(Arrays.asList("1", "375", "0.13 km", "90 bpm", "72.5 kg"), column(cards, 1));
        assertEquals(Arrays.asList("1", "175", "0.13 km", "90 bpm", "72.5 kg"), column(cards, 2));

        // A day with no data shows 0 for counts and 0.0 km for distance, but "-" where no heart
        // rate or weight exists.
        readDay(read, daysAgo(4));
        assertEquals(Arrays.asList("0", "0", "0.0 km", "-", "-"), column(cards, 1));
        assertEquals(Arrays.asList("0", "0", "0.0 km", "-", "-"), column(cards, 2));

        read.findViewById(R.id.tvSelectedData).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the selection dialog opens the data-type settings.
        assertEquals(SettingsDataActivity.class.getName(), shadowOf(read).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void insertWritesTheStepsOverTheChosenHoursAndRefreshesTheWeek() {
        InsertDataActivity insert = Robolectric.buildActivity(InsertDataActivity.class).setup().get();
        // The screen asks for Google Fit access; the stand-in's sign-in grants it
        ShadowActivity.IntentForResult request = shadowOf(insert).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(StandInSignInActivity.class, request.intent).setup().get();
        // The sign-in result is handed back to the screen as a finished activity result would be.
        shadowOf(insert).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        TextView yesterday = insert.findViewById(R.id.tvStepsGFit1);
        // The screen loads the week from Google Fit; yesterday reads 0 before anything is
        // inserted.
        idleUntil(() -> "0 steps".contentEquals(yesterday.getText()));

        // The start hour through the time picker, typed in its keyboard mode
        insert.findViewById(R.id.editTextStart).performClick();
        idleUntil(() -> !insert.getSupportFragmentManager().getFragments().isEmpty());
        Fragment picker = insert.getSupportFragmentManager().getFragments().get(0);
        View pickerView = ((MaterialTimePicker) picker).requireDialog().getWindow().getDecorView();
        pickerView.findViewById(R.id.material_timepicker_mode_button).performClick();
        ViewGroup hour = pickerView.findViewById(R.id.material_hour_text_input);
        ((TextView) ((ViewGroup) ((ViewGroup) hour.getChildAt(1)).getChildAt(0)).getChildAt(0)).setText("10");
        pickerView.findViewById(R.id.material_timepicker_ok_button).performClick();
        assertEquals("10:00", ((TextView) insert.findViewById(R.id.editTextStart)).getText().toString());
        // The end time is set through the preference the screen reads, not through the picker.
        prefs().putString(app.getString(R.string.prefs_endTime), "13:00").commit();

        setText(insert, R.id.dateField, dateText(daysAgo(1)));
        setText(insert, R.id.steps, "600");
        insert.findViewById(R.id.buttonSave).performClick();
        idleUntil(() -> "600 steps".contentEquals(yesterday.getText()));
        assertEquals(String.format(app.getString(R.string.insert_data_for), longDate(daysAgo(1))), ShadowToast.getTextOfLatestToast());
        // 600 steps from 10:00 to 13:00 is three hours of 200; the fourth bucket, 13:00 to 14:00,
        // stays empty.
        assertEquals(Arrays.asList(200, 200, 200, 0), hourlySteps(daysAgo(1).getTime() + 10 * HOUR, 4));
        // A successful save clears the steps field.
        assertEquals("", ((TextView) insert.findViewById(R.id.steps)).getText().toString());

        clickText(insert, R.string.info_tp_title);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.info_tp_message), message.getText().toString());
    }

    @Test
    public void insertSpreadsWholeStepsPerHourAndRefusesInvalidInput() {
        signInGoogle();
        // Start equal to end leaves no hours to spread over, which gives the refusal in the last
        // check below.
        prefs().putString(app.getString(R.string.prefs_startTime), "10:00").putString(app.getString(R.string.prefs_endTime), "10:00").commit();
        InsertDataActivity insert = Robolectric.buildActivity(InsertDataActivity.class).setup().get();

        // The checks run in this order: an empty date, a date that does not parse, a number beyond
        // int range (9999999999 is above 2147483647), and start not before end.
        assertSaveRefused(insert, "", "1000", R.string.warning_no_input);
        assertSaveRefused(insert, "yesterday", "1000", R.string.warning_invalid_date_format);
        assertSaveRefused(insert, dateText(daysAgo(1)), "9999999999", R.string.warning_invalid_number_format);
        assertSaveRefused(insert, dateText(daysAgo(1)), "1000", R.string.warning_start_after_end);

        // 1000 steps over three hours: 333 an hour, the last hour also gets the remaining step
        prefs().putString(app.getString(R.string.prefs_endTime), "13:00").commit();
        insert.findViewById(R.id.buttonSave).performClick();
        TextView yesterday = insert.findViewById(R.id.tvStepsGFit1);
        idleUntil(() -> "1000 steps".contentEquals(yesterday.getText()));
        // Buckets from 09:00: 9 to 10 gets nothing, 10 to 11 and 11 to 12 get 333 each, 12 to 13
        // gets 334, and 13 to 14 gets nothing. 333 + 333 + 334 = 1000.
        assertEquals(Arrays.asList(0, 333, 333, 334, 0), hourlySteps(daysAgo(1).getTime() + 9 * HOUR, 5));
    }

    @Test
    public void aDayPickedWestOfUtcIsTheDayEachScreenShows() {
        // The picker's selection, midnight UTC, is still the day before in New York
        westOfUtc();
        Date day = daysAgo(1);
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(ReadDataActivity.class, InsertDataActivity.class, DeleteActivity.class)) {
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
            // Each screen names its date field differently; DeleteActivity uses its start date
            // field.
            TextView field = activity.findViewById(screen == ReadDataActivity.class ? R.id.date : screen == InsertDataActivity.class ? R.id.dateField : R.id.startDate);
            pickDate(activity, field, day);
            // The screen name is the assertion message, so a failure names the screen.
            assertEquals(screen.getSimpleName(), dateText(day), field.getText().toString());
        }
    }

    @Test
    public void deleteRemovesTheDaysDataAndSessionsAndShowsTheLastDelete() throws Exception {
        startFitbit();
        loginFitbit();
        signInGoogle();
        transfer(daysAgo(2), daysAgo(2));
        assertEquals(Arrays.asList(true, true, true, true, true), hasData(daysAgo(2)));
        // The transfer leaves two sessions on that day.
        assertEquals(2, sessions(daysAgo(2)));

        DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class).setup().get();
        TextView lastDelete = delete.findViewById(R.id.tvLastDelete);
        // Before any delete, the screen shows the no-data placeholder.
        assertEquals(app.getString(R.string.placeholder_no_data), lastDelete.getText().toString());
        deleteDay(delete, daysAgo(2));

        assertEquals(app.getString(R.string.delete_data_for) + " " + longDate(daysAgo(2)), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(false, false, false, false, false), hasData(daysAgo(2)));
        assertEquals(0, sessions(daysAgo(2)));
        assertTrue(lastDelete.getText().toString().endsWith("\nDay: " + longDate(daysAgo(2))));
        DeleteActivity again = Robolectric.buildActivity(DeleteActivity.class).setup().get();
        // A new instance shows the same text, so the last delete outlives the screen.
        assertEquals(lastDelete.getText().toString(), ((TextView) again.findViewById(R.id.tvLastDelete)).getText().toString());
    }

    @Test
    public void deleteLeavesNeighbouringDaysAndUnselectedTypes() throws Exception {
        // Steps in the last minute before and the first minute after the deleted day
        startFitbit(account().replace("\"days\": {", "\"days\": {\"" + fitbitDate(daysAgo(3)) + "\": {\"steps\": {\"23:59\": 7}},")
                .replace("\"09:00\": 200", "\"00:00\": 5, \"09:00\": 200"));
        loginFitbit();
        signInGoogle();
        transfer(daysAgo(3), daysAgo(1));
        // With body-data preselection off, weight and body fat are not selected for deletion.
        prefs().putBoolean(app.getString(R.string.prefs_preselect_body_data), false).commit();

        DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class).setup().get();
        deleteDay(delete, daysAgo(2));

        // Deleted: steps, distance, heart rate; kept: weight and body fat, not selected
        assertEquals(Arrays.asList(false, false, false, true, true), hasData(daysAgo(2)));
        // The 7 steps the day before and the 5 at 00:00 the day after survive, the latter within
        // that day's 505.
        assertEquals(Arrays.asList(7, 0, 505), daySteps(daysAgo(3), 3));
        // The day after was untouched; it never had body fat in the account.
        assertEquals(Arrays.asList(true, true, true, true, false), hasData(daysAgo(1)));
    }

    private void transfer(Date from, Date to) {
        Intent intent = new Intent(app, DataTransferActivity.class)
                .putExtra(app.getString(R.string.extra_name_transfer_date_start), from)
                .putExtra(app.getString(R.string.extra_name_transfer_date_end), to);
        DataTransferActivity transfer = Robolectric.buildActivity(DataTransferActivity.class, intent).setup().get();
        // The close button shows only with the summary, so every day has been transferred or
        // stopped when this returns.
        idleUntil(() -> transfer.findViewById(R.id.buttonTransferClose).getVisibility() == View.VISIBLE);
    }

    private void deleteDay(DeleteActivity delete, Date day) {
        TextView field = delete.findViewById(R.id.startDate);
        field.setText(dateText(day));
        delete.findViewById(R.id.buttonDelete).performClick();
        // The screen clears the field once Google Fit has deleted the day
        idleUntil(() -> field.getText().length() == 0);
    }

    private void readDay(ReadDataActivity read, Date day) {
        setText(read, R.id.date, dateText(day));
        read.findViewById(R.id.buttonReadData).performClick();
        LinearLayout cards = read.findViewById(R.id.linearLayoutCards);
        // A column cell stays empty until its side has loaded, so both columns must be free of
        // empty texts.
        idleUntil(() -> !column(cards, 1).contains("") && !column(cards, 2).contains(""));
    }

    /** The card titles (-1), or the texts of one column of every card: labels, Fitbit, Google Fit. */
    private static List<String> column(LinearLayout cards, int index) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Each card's first child holds the title at position 0 and, at position 1, a row of
            // columns: labels, Fitbit, Google Fit.
            ViewGroup card = (ViewGroup) ((ViewGroup) cards.getChildAt(i)).getChildAt(0);
            if (index < 0) {
                texts.add(((TextView) card.getChildAt(0)).getText().toString());
                continue;
            }
            ViewGroup cells = (ViewGroup) ((ViewGroup) card.getChildAt(1)).getChildAt(index);
            for (int j = 0; j < cells.getChildCount(); j++) texts.add(((TextView) cells.getChildAt(j)).getText().toString());
        }
        return texts;
    }

    private void assertSaveRefused(InsertDataActivity insert, String date, String steps, int warning) {
        setText(insert, R.id.dateField, date);
        setText(insert, R.id.steps, steps);
        insert.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(warning), ShadowToast.getTextOfLatestToast());
        // A refused save writes nothing: yesterday, today and tomorrow all stay at zero steps.
        assertEquals(Arrays.asList(0, 0, 0), daySteps(daysAgo(1), 3));
    }

    /** Whether Google Fit holds steps, distance, heart rate, weight and body fat on the day. */
    private List<Boolean> hasData(Date day) {
        List<Boolean> found = new ArrayList<>();
        for (DataType type : new DataType[]{DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_DISTANCE_DELTA,
                DataType.TYPE_HEART_RATE_BPM, DataType.TYPE_WEIGHT, DataType.TYPE_BODY_FAT_PERCENTAGE}) {
            // storedDay gives null when the store has no point of the type that day.
            found.add(storedDay(type, day) != null);
        }
        return found;
    }

    private List<Integer> hourlySteps(long from, int hours) {
        return steps(storedPoints(DataType.TYPE_STEP_COUNT_DELTA, from, hours, TimeUnit.HOURS));
    }

    /** The steps of each day from the first one on. */
    private List<Integer> daySteps(Date first, int days) {
        return steps(storedPoints(DataType.TYPE_STEP_COUNT_DELTA, first.getTime(), days, TimeUnit.DAYS));
    }

    private static List<Integer> steps(List<DataPoint> points) {
        List<Integer> steps = new ArrayList<>();
        for (DataPoint point : points) {
            // An empty bucket counts as 0 steps, so a day with no data reads 0, not null.
            steps.add(point == null ? 0 : point.getValue(Field.FIELD_STEPS).asInt());
        }
        return steps;
    }


    private int sessions(Date day) {
        return storedSessions(day.getTime(), day.getTime() + TimeUnit.DAYS.toMillis(1)).getSessions().size();
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The date as the screens' date pickers write it. */
    private String dateText(Date date) {
        // The field text is built from the sdf_date_without_day pattern, localized through
        // StuffHelper in the default locale and time zone.
        return new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(app.getString(R.string.sdf_date_without_day)), Locale.getDefault()).format(date);
    }

    private String longDate(Date date) {
        // Built from the sdf_date pattern, as the toasts and the last-delete line write the day.
        return new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(app.getString(R.string.sdf_date)), Locale.getDefault()).format(date);
    }
}

/*
 * Exercises MainActivity under Robolectric against the Fitbit server that startFitbit runs and a
 * signed-in Google account. It covers first start and sign-in, drawer and card navigation, the
 * auto-sync alarm, and the Snackbars shown on Fitbit errors. Each test builds the account JSON,
 * sometimes with fields prepended, and logs in. It then builds the activity and idles until the
 * asynchronous loading either enables the sync button or shows a Snackbar. Assertions read the
 * views, the default shared preferences the activity writes, and the activities it starts.
 */
package meldetix.fittofit.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.fitbit.authentication.AuthenticationManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.DeleteActivity;
import meldetix.fittofit.activities.functions.DeviceDataActivity;
import meldetix.fittofit.activities.functions.ImportDataActivity;
import meldetix.fittofit.activities.functions.InsertDataActivity;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.settings.HelpActivity;
import meldetix.fittofit.activities.settings.SettingsActivity;
import meldetix.fittofit.activities.settings.SettingsDataActivity;
import meldetix.fittofit.dialogs.SelectDataDialog;
import meldetix.fittofit.util.AuthenticationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestBase {

    /**
     * On first start the select-data dialog appears and Google sign-in is requested. Once the
     * sign-in result comes back, both step columns fill in.
     */
    @Test
    public void firstStartSignsIntoGoogleFitAndShowsBothSidesAndTheFitbitUser() throws Exception {
        // The water unit in the account is changed so that the water preference becomes the ounce
        // variant checked at the end.
        startFitbit(account().replace("\"ml\"", "\"fl oz\""));
        loginFitbit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FitToFit") instanceof SelectDataDialog);
        TextView lastSync = main.findViewById(R.id.textViewLastSync);
        TextView name = main.findViewById(R.id.textViewName);
        // Fitbit data loads asynchronously, so the test idles until the last sync and the user's
        // name have arrived.
        idleUntil(() -> lastSync.length() > 0 && name.getText().toString().equals("Test Walker"));
        // Fitbit is ready, Google Fit not yet
        assertFalse(main.findViewById(R.id.buttonSyncData).isEnabled());

        // The sign-in intent that was started for a result runs through its activity, and that
        // activity's result code and intent go back to MainActivity.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        Activity google = Robolectric.buildActivity(StandInSignInActivity.class, signIn.intent).setup().get();
        // 777 steps at 9:00 one day ago are written to Google Fit before the result is delivered,
        // so exactly one Google Fit day is non-zero.
        long time = daysAgo(1).getTime() + TimeUnit.HOURS.toMillis(9);
        DataSource source = new DataSource.Builder().setAppPackageName(app).setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_RAW).build();
        DataSet steps = DataSet.builder(source).add(DataPoint.builder(source).setField(Field.FIELD_STEPS, 777)
                .setTimeInterval(time, time + 60000, TimeUnit.MILLISECONDS).build()).build();
        Fitness.getHistoryClient(app, AuthenticationHelper.getGoogleAccount(app)).updateData(new DataUpdateRequest.Builder()
                .setDataSet(steps).setTimeInterval(time, time + 60000, TimeUnit.MILLISECONDS).build()).getResult();
        shadowOf(main).receiveResult(signIn.intent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());

        // The index is days ago. Fitbit has steps on three days, while Google Fit has only the 777
        // written above, on day 1.
        String[] fitbit = {"42 steps", "500 steps", "175 steps", "0 steps"};
        String[] gfit = {"0 steps", "777 steps", "0 steps", "0 steps"};
        // The Google Fit column loads only after sign-in, so the test waits on it before reading
        // all columns.
        idleUntil(() -> text(main, "tvStepsGFit1").equals("777 steps"));
        for (int day = 0; day < 4; day++) {
            assertEquals(fitbit[day], text(main, "tvStepsFitbit" + day));
            assertEquals(gfit[day], text(main, "tvStepsGFit" + day));
        }
        assertTrue(main.findViewById(R.id.buttonSyncData).isEnabled());

        // The tracker's sync is later than the scale's
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The tracker's last sync, 21:15 one day ago, is parsed in the same pattern and compared
        // with the stored milliseconds.
        long trackerSync = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(fitbitDate(daysAgo(1)) + "T21:15").getTime();
        assertEquals(trackerSync, prefs.getLong(app.getString(R.string.prefs_lastTrackerSync), 0));
        assertTrue(lastSync.getText().toString().startsWith("Tracker: Inspire 3\nLast synchronized:"));
        assertTrue(((TextView) main.findViewById(R.id.textViewInfo)).getText().toString().contains("6543"));
        // Units come from the account: distance en_US, weight METRIC, and water with the _oz
        // suffix from the fl oz unit set above.
        assertEquals("en_US", prefs.getString(app.getString(R.string.prefs_distance_unit), null));
        assertEquals("METRIC", prefs.getString(app.getString(R.string.prefs_weight_unit), null));
        assertEquals("en_US_oz", prefs.getString(app.getString(R.string.prefs_water_unit), null));
    }

    @Test
    public void drawerItemsAndCardDialogsOpenTheirScreensAndAutoSyncTogglesItsAlarm() throws Exception {
        // The Google sign-in happens in startedMain, so the account-info and reconnect items below
        // have an account to act on.
        MainActivity main = startedMain();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        Class<?>[] screens = {ReadDataActivity.class, InsertDataActivity.class, DeleteActivity.class, ImportDataActivity.class,
                DeviceDataActivity.class, SettingsActivity.class, HelpActivity.class};
        int[] items = {R.id.action_read, R.id.action_manual, R.id.action_delete, R.id.action_import, R.id.action_devices,
                R.id.action_settings, R.id.action_help};
        // getNextStartedActivity consumes each intent, so every check sees only the screen its own
        // item started.
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The account-info dialog shows the signed-in Google account's email.
        drawer.getMenu().performIdentifierAction(R.id.action_google_account_info, 0);
        assertEquals("fit.user@example.com", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvGoogleEmail)).getText().toString());
        // Support asks for confirmation first, and only its positive button opens the support URL.
        drawer.getMenu().performIdentifierAction(R.id.action_support_me, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.menu_url_support_me), shadowOf(main).getNextStartedActivity().getDataString());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Tapping the status and confirming toggles auto-sync. Turning it on schedules an alarm,
        // and the later second tap turns it off and cancels the alarm.
        main.findViewById(R.id.layoutAutoSyncStatus).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.autoSync_status_on), text(main, "textViewAutoSyncStatus"));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The next-sync card leads to the settings, and the selected-data card to the data
        // settings, each after its dialog is confirmed.
        main.findViewById(R.id.tvNextAutoSync).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tvSelectedData).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsDataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.layoutAutoSyncStatus).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.autoSync_status_off), text(main, "textViewAutoSyncStatus"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Reconnect signs out of Google and starts the screen again, which asks for an account
        drawer.getMenu().performIdentifierAction(R.id.action_gfit_reconnect, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logout asks for no confirmation here. It goes back to StartActivity and ends the Fitbit
        // session.
        drawer.getMenu().performIdentifierAction(R.id.action_logout, 0);
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthenticationManager.isLoggedIn());
    }

    /**
     * Each Fitbit error case runs on its own server, which is stopped before the next case starts
     * its own.
     */
    @Test
    public void fitbitErrorsShowTheirSnackbars() throws Exception {
        // HTTP 429: the Snackbar's action explains the rate limit
        MainActivity main = startedMain("\"rateLimit\": 0,");
        assertEquals(app.getString(R.string.warning_fitbit_reach_limit), snackbar(main));
        assertFalse(main.findViewById(R.id.buttonSyncData).isEnabled());
        // The Snackbar's action opens the dialog that explains the API limit.
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(app.getString(R.string.apiLimitInfo_dialog_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        fitbit.stop();

        // HTTP 401: the Snackbar's action logs out
        main = startedMain("\"tokens\": [],");
        assertEquals(app.getString(R.string.warning_fitbit_logged_out_error), snackbar(main));
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        // The action leaves for StartActivity with the session ended.
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthenticationManager.isLoggedIn());
        fitbit.stop();

        // A host name that does not resolve: no internet
        System.setProperty("fitbit.api.url", "http://api.unreachable.example");
        loginFitbit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity noInternet = main;
        // The lambda needs an effectively final variable, so main is copied before the wait.
        idleUntil(() -> snackbar(noInternet) != null);
        assertEquals(app.getString(R.string.warning_no_internet_connection), snackbar(main));
    }

    /**
     * The SpO2 dialog appears on a later start. Accepting it needs a scope the token lacks, so
     * confirming logs out with a toast.
     */
    @Test
    public void laterStartOffersSpO2AndItsMissingScopeLogsOut() throws Exception {
        // Logged in without SpO2 preselected, so the token lacks that scope
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_preselect_spo2_data), false)
                .putBoolean(app.getString(R.string.prefs_firstStart), false).commit();
        // The changed preferences are applied to the Fitbit configuration before startedMain logs
        // in.
        AuthenticationHelper.configureFitbit(app);
        MainActivity main = startedMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.spo2_dialog_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((MaterialSwitch) dialog.findViewById(R.id.switchSpO2)).setChecked(true);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.toast_new_login_spo2), ShadowToast.getTextOfLatestToast());
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthenticationManager.isLoggedIn());
    }

    /** MainActivity after a Fitbit login and a Google sign-in, with the account's JSON starting with the given fields. */
    private MainActivity startedMain(String... accountFields) throws Exception {
        // The fields are inserted right after the JSON's first brace, so each one must end with a
        // comma.
        startFitbit(account().replaceFirst("\\{", "{" + String.join("", accountFields)));
        loginFitbit();
        signInGoogle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until loading ends either way: a ready sync button, or an error Snackbar.
        idleUntil(() -> main.findViewById(R.id.buttonSyncData).isEnabled() || snackbar(main) != null);
        return main;
    }

    private static String snackbar(Activity activity) {
        // Snackbar views are found through the decor view. The result is null while no Snackbar is
        // showing.
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private String text(Activity activity, String id) {
        // Looks the view up by its resource name, so ids built from an index, such as
        // tvStepsFitbit0, can be read in a loop.
        View view = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
        return ((TextView) view).getText().toString();
    }
}

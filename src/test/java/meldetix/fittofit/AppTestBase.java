/*
 * Base for the app tests. Before each test, setUpApp empties the Google Fit store, reloads the
 * Fitbit token and clears cached FileProvider paths. A test then starts the Fitbit server with
 * startFitbit, before loginFitbit and signInGoogle, and publishes its address as the
 * fitbit.api.url property. stopFitbit undoes the server, the property and the time zone after each
 * test. The other helpers drive the UI, read back what Google Fit holds, and wait for background
 * work by idling the main looper.
 */
package meldetix.fittofit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.fitbit.authentication.SignInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.material.textfield.TextInputLayout;

import meldetix.fittofit.util.AuthenticationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.fitbit.FitbitWebApiServer;

/**
 * Runs the app as the manifest joins it, with the Fitbit Web API replacement on loopback serving an
 * account made for the test and an empty Google Fit stand-in store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MyApp app;
    /**
     * Stays null in tests that never call startFitbit, which is why stopFitbit checks it.
     */
    protected FitbitWebApiServer fitbit;
    /**
     * Captured when the test instance is created, before westOfUtc can change it, and restored in
     * stopFitbit.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUpApp() throws ReflectiveOperationException {
        app = ApplicationProvider.getApplicationContext();
        // Without this, points written by an earlier test would still be in the store.
        FitnessStore.clear();
        // Reloads the (now empty) token, as the Fitbit stand-in keeps it across tests
        AuthenticationHelper.configureFitbit(app);
        // Each test is a new app process: the FileProvider paths cached for an earlier test's app go
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
    }

    @After
    public void stopFitbit() {
        // The property is cleared too, so a later test that starts no server is not pointed at
        // this stopped one.
        if (fitbit != null) fitbit.stop();
        System.clearProperty("fitbit.api.url");
        TimeZone.setDefault(timeZone);
    }

    /** Runs the rest of the test in a time zone west of UTC, where a day starts after its UTC midnight. */
    protected static void westOfUtc() {
        // Changes the JVM-wide default time zone, so every later date in the test is computed in
        // that zone until stopFitbit restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    /** Serves src/test/resources/account.json, "@Dn" standing for the date n days before today. */
    protected void startFitbit() throws IOException {
        startFitbit(account());
    }

    protected void startFitbit(String accountJson) throws IOException {
        fitbit = FitbitWebApiServer.startWithJson(accountJson);
        System.setProperty("fitbit.api.url", fitbit.getBaseUrl());
    }

    protected static String account() throws IOException {
        try (InputStream in = AppTestBase.class.getResourceAsStream("/account.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only @D0 to @D4 are replaced; each becomes the yyyy-MM-dd date of local midnight n
            // days back, so @D0 is today.
            for (int n = 0; n < 5; n++) json = json.replace("@D" + n, fitbitDate(daysAgo(n)));
            return json;
        }
    }

    protected static Date daysAgo(int days) {
        // Stepping back with Calendar.DATE, not by 24-hour blocks, keeps the day right across a
        // daylight-saving change. Example: daysAgo(0) is today at 00:00:00.000 local time.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    protected static String fitbitDate(Date date) {
        // Locale.US keeps ASCII digits whatever the default locale. The default time zone decides
        // which day is printed.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** The Fitbit stand-in's sign-in, as StartActivity's login ends in it. */
    protected void loginFitbit() {
        Robolectric.buildActivity(SignInActivity.class).setup();
    }

    /** The Google stand-in's sign-in with the options MainActivity asks for. */
    protected void signInGoogle() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().addExtension(AuthenticationHelper.getFitnessOptions(app)).build();
        Robolectric.buildActivity(StandInSignInActivity.class, GoogleSignIn.getClient(app, options).getSignInIntent()).setup();
    }

    /**
     * Starts WorkManager as a device does, through the app's startup provider from the manifest.
     * The WorkManager and initializers of an earlier test's application are dropped first.
     */
    protected void startWorkManager() throws ReflectiveOperationException {
        // These three statics hold the WorkManager and initializers of an earlier test's
        // application. Each is reached through its private field name, so a renamed field makes
        // staticField throw NoSuchFieldException.
        staticField(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        staticField(WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
        staticField(AppInitializer.class, "sInstance").set(null, null);
        // The authority is the package name plus .androidx-startup, which is the authority
        // androidx.startup gives its provider.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    private static Field staticField(Class<?> holder, String name) throws NoSuchFieldException {
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The Google Fit stand-in's aggregate of the type, read as the app reads it, in count buckets
     * of one unit from the given time: a point per bucket, null where the store holds none.
     */
    protected List<DataPoint> storedPoints(DataType type, long from, int count, TimeUnit unit) {
        // One bucket per unit over count units. Example: from 10:00 with count 4 and HOURS reads
        // 10:00 to 14:00 in four hourly buckets.
        DataReadRequest request = new DataReadRequest.Builder().aggregate(type).bucketByTime(1, unit)
                .setTimeRange(from, from + unit.toMillis(count), TimeUnit.MILLISECONDS).build();
        List<DataPoint> points = new ArrayList<>();
        for (Bucket bucket : Fitness.getHistoryClient(app, AuthenticationHelper.getGoogleAccount(app)).readData(request).getResult().getBuckets()) {
            // Only one type is aggregated, so each bucket holds a single data set.
            List<DataPoint> set = bucket.getDataSets().get(0).getDataPoints();
            // The null keeps each list position aligned with its bucket.
            points.add(set.isEmpty() ? null : set.get(0));
        }
        return points;
    }

    /** The day's aggregate point of the type in the Google Fit stand-in, null when it holds none. */
    protected DataPoint storedDay(DataType type, Date day) {
        // One bucket of a day from the given time, which is midnight when the day comes from
        // daysAgo.
        return storedPoints(type, day.getTime(), 1, TimeUnit.DAYS).get(0);
    }

    /** The sessions in the Google Fit stand-in within the interval, sleep included with its segments. */
    protected SessionReadResponse storedSessions(long from, long to) {
        SessionReadRequest request = new SessionReadRequest.Builder().read(DataType.TYPE_SLEEP_SEGMENT)
                .includeSleepSessions().setTimeInterval(from, to, TimeUnit.MILLISECONDS).build();
        return Fitness.getSessionsClient(app, AuthenticationHelper.getGoogleAccount(app)).readSession(request).getResult();
    }

    /** Picks the date in the field's date picker, typed in the picker's text input mode. */
    protected static void pickDate(FragmentActivity screen, View field, Date date) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        // The picker is taken as the fragment added last, after the click and idle above.
        Dialog picker = ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
        // The toggle switches the picker from its calendar to typed input, which is read in
        // MM/dd/yyyy.
        picker.findViewById(R.id.mtrl_picker_header_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextInputLayout) picker.findViewById(R.id.mtrl_picker_text_input_date)).getEditText()
                .setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date));
        picker.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog shown last and runs what the click posts to the main thread. */
    protected static void clickDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view that shows the text, as a user taps a button. */
    protected static void clickText(Activity activity, int textId) {
        View view = findText(activity.getWindow().getDecorView(), activity.getString(textId));
        if (view == null) throw new AssertionError("no view shows " + activity.getString(textId));
        view.performClick();
    }

    private static View findText(View view, String text) {
        // contentEquals compares the characters, so a styled CharSequence still matches a plain
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // Depth-first in child order, so the first matching view wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds: loaders and executors run on other threads. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Gives up after 60 seconds with an AssertionError, so a screen that never reaches the
        // condition fails the test instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try {
                // The short sleep gives loader and executor threads time to post their results
                // before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

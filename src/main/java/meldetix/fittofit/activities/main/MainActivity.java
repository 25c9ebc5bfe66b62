/*
 * Main screen of the app. It links a Fitbit account and a Google account that has fitness access,
 * shows both step lists for the last seven days, the last tracker sync and the last Google Fit
 * update, and lets the user start a transfer over a date range. onCreate builds the views,
 * formatters and preference state, then runs the first-start, SpO2 and reminder dialogs and the
 * Google sign-in. onResume reloads the Fitbit devices, the status views and the import state each
 * time the screen returns. The sync button depends on two flags, one set when Google Fit is ready
 * and one when the Fitbit device load succeeds. Picture downloads run on one worker thread and
 * post their results back through a main-looper Handler.
 */
package meldetix.fittofit.activities.main;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.fitbit.api.APIUtils;
import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.device.Device;
import com.fitbit.api.models.user.User;
import com.fitbit.api.models.user.UserContainer;
import com.fitbit.api.services.DeviceService;
import com.fitbit.api.services.UserService;
import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.authentication.Scope;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fitness.ConfigClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.DeleteActivity;
import meldetix.fittofit.activities.functions.DeviceDataActivity;
import meldetix.fittofit.activities.functions.ImportDataActivity;
import meldetix.fittofit.activities.functions.InsertDataActivity;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.settings.HelpActivity;
import meldetix.fittofit.activities.settings.SettingsActivity;
import meldetix.fittofit.activities.settings.SettingsDataActivity;
import meldetix.fittofit.definitions.ImportState;
import meldetix.fittofit.dialogs.SelectDataDialog;
import meldetix.fittofit.functions.steps.RequestLast7Fitbit;
import meldetix.fittofit.functions.steps.RequestLast7GFit;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.FitHelper;
import meldetix.fittofit.util.ServiceHelper;
import meldetix.fittofit.util.StuffHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is also the drawer's item listener, so every menu choice arrives in
 * onNavigationItemSelected. Most fields are assigned in onCreate and read later by callbacks,
 * dialogs and loaders, so they must not be used before onCreate has run.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Serves both as the log tag and as the fragment tag under which SelectDataDialog is shown.
     */
    private static final String TAG = "FitToFit";
    // IO buffer size in bytes
    private static final int IO_BUFFER_SIZE = 4096;

    // Link to the sign-in module of the Google Sign-In API
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Set by setLastGoogleFitUpdate from the saved timestamp, or to five days ago when none is
     * saved. onTransferDataClick reads it as the default start date and may move it forward to
     * noon of the next day.
     */
    private Date dateLastGFitSync;
    /**
     * Default shared preferences. They hold the cached Fitbit profile, the one-time dialog flags,
     * the AutoSync settings and the import progress that this screen reads.
     */
    private SharedPreferences prefs;

    private FitnessOptions fitnessOptions;

    /**
     * Used both to write dates into the transfer dialog and to parse them back, so one pattern
     * serves both directions.
     */
    private DateFormat dateFormatter;
    private SimpleDateFormat dateFormatterGFit;
    private SimpleDateFormat dateFormatterWithTime;
    /**
     * Fixed US-locale parser for the last-sync strings of the devices, so parsing does not depend
     * on the phone's language.
     */
    private SimpleDateFormat dfLastSync;
    private boolean firstStart;
    /**
     * Read in onCreate with a default of !firstStart. On a fresh install the SpO2 dialog is
     * skipped, because the first-start dialog covers it. An install that has run before but has no
     * stored key shows it once.
     */
    private boolean spo2IsNew;
    /**
     * Once stored as true, the support reminder never appears again.
     */
    private boolean notShowSupportMeReminder;
    /**
     * Number of earlier onCreate runs, read before showSupportMeReminderDialog adds one to it.
     */
    private int startCounter;

    /**
     * Registered in onCreate, because a launcher has to be registered before the activity is
     * started. connectToGoogleFit launches it, and reconnect flows end up here again after the
     * activity restarts.
     */
    private ActivityResultLauncher<Intent> requestGFitPermissions;
    /**
     * Stays null below Android 13 or when notification permission is already held, which is why
     * onClickAutoSync checks for null before launching it.
     */
    private ActivityResultLauncher<String> requestNotiPermission;

    private ProgressBar progressBar;
    private TextView tvLastSync;
    private TextView tvLastGFit;
    private TextView tvAutoSync;
    private ConstraintLayout layoutAutoSync;
    private ImageView ivAutoSync;
    private Button syncButton;
    private TextView tvSelectedData;
    private TextView tvNextAutoSync;
    /**
     * Filled from the view suffixed 6 down to the one suffixed 0, so list position 0 holds suffix
     * 6 and position 6 holds suffix 0. Code that fills the list by index relies on this reversed
     * order.
     */
    private ArrayList<TextView> arrTvGFit;
    private ArrayList<TextView> arrTvFitbit;

    private ImageView drawerAvatar;
    private TextView drawerName;
    private TextView drawerInfo;

    /**
     * A single thread runs picture downloads one at a time, in the order they were submitted.
     * onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work back to the UI thread, because views may only be changed there and the executor's
     * thread must not touch them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts as the current time and is replaced only when printTrackerResult parses a real sync
     * time. Until then it is the fallback end date for the transfer dialog.
     */
    private Date dateLastTrackerSync = new Date();
    /**
     * True once googleFitReady has run, and cleared whenever sign-in or the availability check
     * fails. onTransferDataClick reports this flag first.
     */
    private boolean buttonEnabled_GFit = false;
    /**
     * Set by the device loader on success and cleared on any failure. Together with
     * buttonEnabled_GFit it decides whether enableButton turns the sync button on.
     */
    private boolean buttonEnabled_Fitbit = false;
    /**
     * Records whether enableButton has switched the button on. checkImportState clears it while an
     * import is running, and the device loader skips enableButton when it is already true.
     */
    private boolean buttonEnabled = false;
    /**
     * False when the selected data types text equals the "none selected" string. A transfer is
     * refused in that case.
     */
    private boolean anyData = false;


    /**
     * The order inside matters: views and formatters come first, because createLastDates and the
     * dialogs use them. requestGFitPermissions is registered before connectToGoogleFit, which may
     * launch it at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // Sets the Toolbar to act as the ActionBar for this Activity window.

        // Set navigation menu and navigation view
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the DrawerLayout. syncState sets the icon
        // to match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the first menu entry, which onNavigationItemSelected treats as home, as the
        // current screen.
        navigationView.getMenu().getItem(0).setChecked(true);

        View headerView = navigationView.getHeaderView(0);
        // From Lollipop on, the status bar is drawn transparent over the content. Older versions
        // instead drop the header's top padding and shrink its height by 40 pixels, so it does not
        // leave a gap where the status bar area would be.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Call Edge-to-Edge
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // clear FLAG_TRANSLUCENT_STATUS flag
            window.setStatusBarColor(Color.TRANSPARENT); // set transparent status bar
        } else {
            // Older version doesn't support Edge-to-Edge
            LinearLayout headerLayout = headerView.findViewById(R.id.layoutHeader);
            int bottomPadding = headerLayout.getPaddingBottom();
            headerLayout.setPadding(headerLayout.getPaddingLeft(), 0, headerLayout.getPaddingRight(), bottomPadding);
            ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
            params.height = params.height - 40;
            headerLayout.setLayoutParams(params);
        }

        // Permit all operations on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // After this, code running on the main thread is no longer flagged by StrictMode for disk
        // or network use. One such call is the connection test in showGooglemailBugDialog.
        StrictMode.setThreadPolicy(policy);

        // Localized date format
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date)), Locale.getDefault());
        // Localized date format with time for the last tracker sync
        dateFormatterWithTime = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_lastSyncTracker)), Locale.getDefault());
        // Localized date format for the last Google Fit update
        dateFormatterGFit = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_lastGFit)), Locale.getDefault());
        // Date format of the last sync time delivered by Fitbit
        dfLastSync = new SimpleDateFormat(getString(R.string.sdf_date_US), Locale.US);

        // Get saved preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Check for first app start
        firstStart = prefs.getBoolean(getString(R.string.prefs_firstStart), true);
        // Check whether the dialog for SpO2 data should be shown
        spo2IsNew = prefs.getBoolean(getString(R.string.prefs_spo2_is_new), !firstStart);
        // Check whether the support me reminder dialog should be shown
        notShowSupportMeReminder = prefs.getBoolean(getString(R.string.prefs_not_show_support_me_reminder), false);
        // Count the number of app starts
        startCounter = prefs.getInt(getString(R.string.prefs_start_counter), 0);

        // Get elements from layout
        tvLastSync = findViewById(R.id.textViewLastSync);
        tvLastGFit = findViewById(R.id.textViewLastGFit);
        tvAutoSync = findViewById(R.id.textViewAutoSyncStatus);
        ivAutoSync = findViewById(R.id.imageAutoSyncStatus);
        layoutAutoSync = findViewById(R.id.layoutAutoSyncStatus);
        tvSelectedData = findViewById(R.id.tvSelectedData);
        tvNextAutoSync = findViewById(R.id.tvNextAutoSync);
        progressBar = findViewById(R.id.progressBar);
        syncButton = findViewById(R.id.buttonSyncData);
        // Every tap goes to onTransferDataClick. That method decides whether to show a toast or
        // open the date-range dialog, so taps still do something while the flags are unset.
        syncButton.setOnClickListener(this::onTransferDataClick);
        // Steps GFit
        arrTvGFit = new ArrayList<>();
        // Added in reverse suffix order, as with the Fitbit list below, so both lists line up
        // position by position.
        arrTvGFit.add(findViewById(R.id.tvStepsGFit6));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit5));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit4));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit3));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit2));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit1));
        arrTvGFit.add(findViewById(R.id.tvStepsGFit0));
        // Steps Fitbit
        arrTvFitbit = new ArrayList<>();
        // Same reversed order as arrTvGFit, so a given position means the same day in both lists.
        arrTvFitbit.add(findViewById(R.id.tvStepsFitbit6));
        arrTvFitbit.add(findViewById(R.id.tvStepsFitbit5));
        arrTvFitbit.add(findViewById(R.id.tvStepsFitbit4));
        arrTvFitbit.add(findViewById(R.id.tvStepsFitbit3));
        arrTvFitbit.add(findViewById(R.id.tvStepsFitbit2));
        arrTvFitbit.add(findViewById(R.id.tvStepsFitbit1));
        arrTvFitbit.add(findViewById(R.id.tvStepsFitbit0));

        // Display Fitbit account information in navigation drawer
        drawerAvatar = headerView.findViewById(R.id.imageViewAvatar);
        drawerName = headerView.findViewById(R.id.textViewName);
        drawerInfo = headerView.findViewById(R.id.textViewInfo);

        // Shows the name cached by an earlier LoadHelperUser run, or the placeholder text, until
        // the loader replaces it with fresh data.
        drawerName.setText(prefs.getString(getString(R.string.prefs_fitbitName), getString(R.string.fitbitName_placeholder)));
        // A value of -1 means no average step count has been saved yet, so the placeholder text is
        // shown instead of a number.
        int fitbitInfo = prefs.getInt(getString(R.string.prefs_fitbitInfo), -1);
        if(fitbitInfo == -1) {
            drawerInfo.setText(getString(R.string.fitbitInfo_placeholder));
        } else {
            // The system display width picks the long or the short text. For example, 1080 pixels
            // exceeds 700 and shows the long form, while 480 pixels shows the short one.
            if(Resources.getSystem().getDisplayMetrics().widthPixels > 700) {
                drawerInfo.setText(getString(R.string.fitbitInfo, fitbitInfo));
            } else {
                drawerInfo.setText(getString(R.string.fitbitInfo_small, fitbitInfo));
            }
        }

        // Load saved profile picture from storage
        File f = new File(this.getFilesDir(), getString(R.string.filename_profile_fitbit));
        // Shows the rounded avatar saved by an earlier startLoadBitmapTask run right away, without
        // waiting for the network. If the file cannot be decoded, decodeStream returns null.
        if (f.exists() && !f.isDirectory()) {
            try (FileInputStream in = new FileInputStream(f)) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                drawerAvatar.setImageBitmap(picture);
            } catch (IOException e) {
                Log.e(TAG, "Error while loading saved profile picture", e);
            }
        }

        // Configure the Fitbit API if not done already
        if (!AuthenticationManager.isConfigured()) {
            AuthenticationHelper.configureFitbit(this);
        }

        // Load user data from Fitbit (if logged in)
        new LoadHelperUser();

        // Prepare permission request result launcher that handles the authorization result of the Google Account
        requestGFitPermissions = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A successful account choice enables the Google side of the sync button and loads its
            // steps. Any other result clears the flag, so transfer taps show the wait toast, and a
            // snackbar that stays up offers a reconnect.
            if (result.getResultCode() == Activity.RESULT_OK) {
                googleFitReady();
            } else {
                buttonEnabled_GFit = false;
                Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_connection_failed), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.try_again), v -> reconnectGoogleFit()).show();
            }
        });

        // Prepare the notification permission request if necessary
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !ServiceHelper.hasNotificationPermission(this)) {
            requestNotiPermission = ServiceHelper.prepareNotificationPermissionRequest(this, getString(R.string.autosync_name));
        }

        // Set the last dates in the view
        createLastDates();
        // Create dialog for first app start (data type settings, spo2 dialog)
        createFirstStartDialog();
        // Create Support-Me reminder dialog
        showSupportMeReminderDialog();
        // Connect to the Google Fit API (shows sign-in dialog if account is not connected yet)
        connectToGoogleFit();
    }

    /**
     * Runs after onCreate and again every time the screen returns, for example from settings or an
     * import. The views refreshed here therefore reflect changes made on other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Configure the Fitbit API if not done already
        if (!AuthenticationManager.isConfigured()) {
            AuthenticationHelper.configureFitbit(this);
        }

        // If user is not logged in (because e.g. the tokens expired), call the logout method
        if (!AuthenticationManager.isLoggedIn()) {
            // onLogoutClick opens the start screen and finishes this activity. The remaining steps
            // of onResume still run after it returns.
            onLogoutClick();
        }

        // If the Google account is logged in, check whether all permissions were granted
        if (GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions)) {
            // If all permissions were granted, check whether the Google Play Services are available and up-to-date
            ConfigClient configClient = Fitness.getConfigClient(this, AuthenticationHelper.getGoogleAccount(this));
            // fitnessOptions is always set by this point, because onCreate calls
            // connectToGoogleFit before the first onResume. The availability task reports whether
            // Play Services can serve the fitness client, and its listener runs on the main
            // thread.
            GoogleApiAvailability.getInstance().checkApiAvailability(configClient).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // If all available, connect to Google Fit
                    googleFitReady();
                } else {
                    // Clears the flag so a later transfer tap reports that Google services are not
                    // ready, instead of starting with an unusable client.
                    buttonEnabled_GFit = false;
                    Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_connection_failed), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.try_again), view -> reconnectGoogleFit()).show();
                }
            });
        }

        // Load the user's devices and the last tracker sync time
        new LoadHelperDevice();
        // New instance to also update the steps view
        new RequestLast7Fitbit(arrTvFitbit, this);
        // Update selected data types view
        setSelectedDataView();
        // Update AutoSync status view
        setAutoSyncStatus(prefs.getBoolean(getString(R.string.prefs_autoSyncSwitch), false));
        // Update Google Fit info
        setLastGoogleFitUpdate();
        // Check the import state and show appropriate layout
        checkImportState();
    }

    @Override
    protected void onDestroy() {
        // Already-submitted download tasks may still complete after shutdown. Their UI updates are
        // then posted through the handler.
        super.onDestroy();
        // Lets a running task finish, then ends the worker thread
        executor.shutdown();
    }

    /**
     * Builds the fitness options that onResume checks, and the sign-in client that signOutGFit and
     * revokeAccessGFit use. The sign-in screen is launched only when no account exists or its
     * permissions are incomplete. The result comes back to the launcher registered in onCreate.
     */
    private void connectToGoogleFit() {
        // Request permissions to read the data
        fitnessOptions = AuthenticationHelper.getFitnessOptions(this);
        // Configure the sign-in options (request e-mail and access to the fitness data)
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().addExtension(fitnessOptions).build();
        // Build a GoogleSignInClient with the specified options
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // If user has not signed in, request permissions by creating a GSI intent to prompt the user to select a Google account
        if (GoogleSignIn.getLastSignedInAccount(this) == null || !GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(this), fitnessOptions)) {
            // The sign-in intent carries the fitness extension, so picking an account also asks
            // for the fitness scopes that hasPermissions checks.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            requestGFitPermissions.launch(signInIntent);
        }
    }

    /**
     * Can run more than once, from the sign-in result and from each onResume check. Each run
     * starts a new RequestLast7GFit for the same text views.
     */
    private void googleFitReady() {
        // Notify that the button has to be enabled
        buttonEnabled_GFit = true;
        // If sync button can be enabled, enable it
        enableButton();
        // Number of steps of the last 7 days are requested
        new RequestLast7GFit(arrTvGFit, this);
    }

    /**
     * Tests whether the page can be reached by opening and closing a connection on the calling
     * thread. Any IOException, such as no network or a malformed URL, skips the dialog without
     * telling the user.
     */
    private void showGooglemailBugDialog() {
        // Test whether page for button is reachable or not
        boolean webpageCompletelyLoaded = false;
        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL(getString(R.string.url_googlemail_bug)).openConnection());
            urlc.connect();
            urlc.disconnect();
            // Reaching this line only means connect() did not throw. The response code is never
            // read.
            webpageCompletelyLoaded = true;
        } catch (IOException e) {
            Log.e(TAG, "Error while connecting to urL_googlemail_bug", e);
        }
        // If the url is reachable, the button is created and the dialog is shown
        if (webpageCompletelyLoaded) {
            // Both buttons are added to the created dialog before show(). The positive one opens
            // the same URL in a browser through ACTION_VIEW.
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
            // Set dialog properties
            alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.googlemail_bug_dialog_title) + "</b>"));
            alertDialog.setMessage(getString(R.string.googlemail_bug_dialog_message));
            // Create button that opens the info website
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_more), (dialog, which) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_googlemail_bug)));
                startActivity(intent);
            });
            // Create cancel button that closes the dialog
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            // Show the dialog
            alertDialog.show();
        }
    }

    /**
     * Ends in one of three dialogs. With no account, it offers account selection. When all account
     * fields load, it shows them with OK and change-account buttons. When a NullPointerException
     * occurs on the way, it shows a permission message with an update button.
     */
    private void showGoogleAccountInfo() {
        AlertDialog alertDialog;
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        if(GoogleSignIn.getLastSignedInAccount(this) == null) {
            alertDialog = builder.create();
            alertDialog.setMessage(getString(R.string.account_info_dialog_message_error_account));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_select_account), (dialog, which) -> {
                reconnectGoogleFit();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        } else {
            boolean error = false;
            try {
                // Inflated with no parent, because the dialog builder supplies the container once
                // the view is set.
                View alertLayout = getLayoutInflater().inflate(R.layout.dialog_account_info, null);
                builder.setView(alertLayout);
                ImageView picture = alertLayout.findViewById(R.id.ivGoogleAvatar);
                TextView name = alertLayout.findViewById(R.id.tvGoogleName);
                TextView email = alertLayout.findViewById(R.id.tvGoogleEmail);
                // requireNonNull throws if the account is gone between calls. The catch below
                // turns that into the permission-error version of the dialog.
                name.setText(Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(this)).getDisplayName());
                email.setText(Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(this)).getEmail());

                Uri pictureUri = Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(this)).getPhotoUrl();
                if (pictureUri != null) {
                    // No filename is given, so the Google picture is only shown in this dialog and
                    // never written to storage.
                    startLoadBitmapTask(pictureUri.toString(), null, picture);
                }
            } catch (NullPointerException e) {
                error = true;
                Log.e(TAG, "Error while requesting Google account info", e);
            }
            // The dialog is created after setView so the layout is included. If the exception
            // happened after setView, the partly filled layout is shown above the error message.
            alertDialog = builder.create();
            if(!error) {
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> dialog.dismiss());
                // Does not reconnect directly. It first asks for confirmation through
                // showReconnectGFitDialog.
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_change_account), (dialog, which) -> showReconnectGFitDialog());
            } else {
                alertDialog.setMessage(getString(R.string.account_info_dialog_message_error_permission));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_update_account), (dialog, which) -> {
                    reconnectGoogleFit();
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            }
        }
        // Set dialog properties and show the dialog
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.account_info_dialog_title) + "</b>"));
        alertDialog.show();
    }

    /**
     * The two branches never both run on one start. A first start writes both flags as false, so
     * the SpO2 dialog will not follow later. The flags are saved right after show(), not on a
     * button press, so each dialog appears once even if the user dismisses it with back.
     */
    private void createFirstStartDialog() {
        if (firstStart) {
            // Open dialog to select data types on first start
            SelectDataDialog selectDataDialog = new SelectDataDialog();
            // The data-type dialog is shown as a fragment, so it survives the drawer and other
            // views being built after it.
            selectDataDialog.show(getSupportFragmentManager(), TAG);
            // Set firstStart and spo2IsNew to false
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.prefs_firstStart), false);
            editor.putBoolean(getString(R.string.prefs_spo2_is_new), false);
            editor.apply();
        } else if (spo2IsNew) {
            // Create dialog to change SpO2 preference
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            // Set dialog properties
            builder.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.spo2_dialog_title) + "</b>"));
            builder.setMessage(getString(R.string.spo2_dialog_message));
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.dialog_spo2, null);
            builder.setView(alertLayout);
            // The switch is read in the OK handler, when the button is pressed, not when the
            // dialog is built.
            MaterialSwitch spo2Switch = alertLayout.findViewById(R.id.switchSpO2);
            // Add action buttons
            builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                // Get value from the switch
                boolean switchSpo2PrefValue = spo2Switch.isChecked();
                // Edit the sharedPref_spo2_switch value accordingly
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.prefs_spo2_switch), switchSpo2PrefValue);
                editor.apply();
                // If the switch was turned on, check whether all scopes were granted
                if (switchSpo2PrefValue) {
                    boolean allScopesGranted;
                    try {
                        // Checks whether the current Fitbit token already covers the oxygen
                        // saturation scope. Only a MissingScopesException counts as missing. Any
                        // other exception is treated as granted, so the selected data view still
                        // updates.
                        APIUtils.validateToken(this, AuthenticationManager.getCurrentAccessToken(), Scope.oxygen_saturation);
                        allScopesGranted = true;
                    } catch (Exception e) {
                        if (e instanceof MissingScopesException) {
                            allScopesGranted = false;
                            Toast.makeText(this, getString(R.string.toast_new_login_spo2), Toast.LENGTH_LONG).show();
                            // Logging out sends the user through the Fitbit login again, which can
                            // grant the newly needed scope.
                            onLogoutClick();
                        } else {
                            allScopesGranted = true;
                        }
                    }
                    // Only refreshes the text when no logout was started, because after a logout
                    // this activity is finishing.
                    if(allScopesGranted) {
                        setSelectedDataView();
                    }
                }
            });
            // Cancelling records the SpO2 preference as off, even if the switch had been turned
            // on.
            builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
                // Always set spo2 preference to false if dialog was cancelled
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.prefs_spo2_switch), false);
                editor.apply();
            });
            // Create and show the dialog
            builder.create().show();
            // Set spo2IsNew value to false
            SharedPreferences.Editor editor = prefs.edit();
            // Saved as soon as the dialog is shown, so the question is not asked again on the next
            // start whatever the user chooses.
            editor.putBoolean(getString(R.string.prefs_spo2_is_new), false);
            editor.apply();
        }
    }

    /**
     * Attaches a picker to the date field instead of relying on typed text. The calendar is shared
     * across every opening of this field, so choosing a day makes it the preselection next time.
     * The text is written with dateFormatter, which the transfer dialog's positive button parses
     * back.
     */
    private void setDateTimeField(EditText dateView, Date date) {
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(date);

        dateView.setOnClickListener(view -> {
            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
            // MaterialDatePicker works with UTC epoch milliseconds, so the calendar's millisecond
            // value is passed straight in as the preselection.
            builder.setSelection(newCalendar.getTimeInMillis());
            MaterialDatePicker<Long> datePicker = builder.build();
            datePicker.addOnPositiveButtonClickListener(selection -> {
                newCalendar.setTimeInMillis(selection);
                // The picked milliseconds go through StuffHelper.getPickedDay before formatting.
                // The field then holds a date string in the same pattern onTransferDataClick
                // parses.
                dateView.setText(dateFormatter.format(StuffHelper.getPickedDay(selection)));
            });
            // The picker is a fragment, and its own toString value serves as the fragment tag.
            datePicker.show(getSupportFragmentManager(), datePicker.toString());
        });
    }

    /**
     * Writes today into the view suffixed 0 and steps back one day for each following view. If
     * today is the 10th, the view suffixed 1 shows the 9th and the view suffixed 6 shows the 4th.
     */
    private void createLastDates() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        TextView tvDay0 = findViewById(R.id.textViewDay0);
        TextView tvDay1 = findViewById(R.id.textViewDay1);
        TextView tvDay2 = findViewById(R.id.textViewDay2);
        TextView tvDay3 = findViewById(R.id.textViewDay3);
        TextView tvDay4 = findViewById(R.id.textViewDay4);
        TextView tvDay5 = findViewById(R.id.textViewDay5);
        TextView tvDay6 = findViewById(R.id.textViewDay6);
        tvDay0.setText(dateFormatter.format(cal.getTime()));
        // Calendar.add with DATE moves across month and year boundaries. Stepping back from the
        // 1st gives the last day of the previous month.
        cal.add(Calendar.DATE, -1);
        tvDay1.setText(dateFormatter.format(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        tvDay2.setText(dateFormatter.format(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        tvDay3.setText(dateFormatter.format(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        tvDay4.setText(dateFormatter.format(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        tvDay5.setText(dateFormatter.format(cal.getTime()));
        cal.add(Calendar.DATE, -1);
        tvDay6.setText(dateFormatter.format(cal.getTime()));
    }

    /**
     * A stored 0 means Google Fit has never been updated. The view then shows the no-data
     * placeholder, while the transfer default still gets a start date.
     */
    private void setLastGoogleFitUpdate() {
        long lastUpdateMil = prefs.getLong(getString(R.string.prefs_lastGoogleFitUpdate), 0);
        if(lastUpdateMil == 0) { // no update yet
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // With no saved update, the transfer start defaults to five days before now. On the
            // 10th, for example, the dialog opens at the 5th.
            cal.add(Calendar.DATE, -5);
            dateLastGFitSync = cal.getTime();
            tvLastGFit.setText(getString(R.string.placeholder_no_data));
        } else {
            // The stored value is epoch milliseconds, and the same Date is shown here and used as
            // the transfer start.
            dateLastGFitSync = new Date(lastUpdateMil);
            tvLastGFit.setText(dateFormatterGFit.format(dateLastGFitSync));
        }
    }

    /**
     * Switches the badge between the on look (secondary theme colour, sync icon, next run time)
     * and the off look (inactive colour, block icon, empty next time).
     */
    private void setAutoSyncStatus(boolean autoSync) {
        if(autoSync) {
            // AutoSync is turned on
            int color = StuffHelper.getThemeColor(this, R.attr.colorSecondary);
            tvAutoSync.setText(getString(R.string.autoSync_status_on));
            tvAutoSync.setTextColor(color);
            ivAutoSync.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sync_black));
            ivAutoSync.setColorFilter(color);
            layoutAutoSync.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_background_on));
            // Falls back to a dash when no next run time has been saved.
            tvNextAutoSync.setText(String.format(getString(R.string.tv_next_autosync), prefs.getString(getString(R.string.prefs_autoSync_next_time), getString(R.string.symbol_dash))));
        } else {
            // AutoSync is turned off
            tvAutoSync.setText(getString(R.string.autoSync_status_off));
            tvAutoSync.setTextColor(ContextCompat.getColor(this, R.color.colorInactive));
            ivAutoSync.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_block_black));
            ivAutoSync.setColorFilter(ContextCompat.getColor(this, R.color.colorInactive));
            layoutAutoSync.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_background_off));
            // Cleared so an old next-run time is not shown while AutoSync is off.
            tvNextAutoSync.setText("");
        }
    }

    // Update the view with the selected data types
    public void setSelectedDataView() {
        // Public, and called from onResume and from the SpO2 dialog. The text is rebuilt from the
        // stored Fitbit data selection each time.
        String selectedData = FitHelper.getSelectedFitbitDataString(this);
        tvSelectedData.setText(String.format(getString(R.string.tv_selected_data), selectedData));
        // Compares with the localized "none selected" text. That text and the helper's output must
        // come from the same resource for this check to work.
        anyData = !selectedData.equals(getString(R.string.no_data_types_selected));
    }

    // Check the import state and show the appropriate layout
    private void checkImportState() {
        // A missing key counts as STOPPED, so the normal transfer layout shows on installs that
        // have never imported.
        int importState = prefs.getInt(getString(R.string.prefs_data_import_state), ImportState.STOPPED);
        ConstraintLayout importInfoLayout = findViewById(R.id.layoutImportInfo);
        ConstraintLayout dataTransferLayout = findViewById(R.id.layoutTransfer);

        // While an import runs, the transfer area is hidden and the button is disabled, so a
        // manual transfer cannot start at the same time.
        if (importState == ImportState.RUNNING) {
            buttonEnabled = false;
            syncButton.setEnabled(false);
            dataTransferLayout.setVisibility(View.INVISIBLE);
            importInfoLayout.setVisibility(View.VISIBLE);

            SimpleDateFormat sdf = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_date_without_day)), Locale.getDefault());
            // A default of 1 for the total keeps the progress text sensible before any value is
            // saved. For example, 3 and 10 read as 3 of 10 days.
            int totalDays = prefs.getInt(getString(R.string.prefs_data_import_expected_duration), 1);
            int progress = prefs.getInt(getString(R.string.prefs_data_import_progress_counter), 0);
            // With no saved date, the value 0 becomes the epoch, and that date is what the text
            // shows.
            Date dateCurrent = new Date(prefs.getLong(getString(R.string.prefs_data_import_date_current), 0));

            TextView dateCurrentTV = findViewById(R.id.tvImportInfoCurrent);
            TextView progressTV = findViewById(R.id.tvImportInfoProgress);

            dateCurrentTV.setText(String.format(getString(R.string.tv_importInfo_current), sdf.format(dateCurrent)));
            progressTV.setText(String.format(getString(R.string.tv_importInfo_progress), progress, totalDays));
        } else {
            // enableButton only switches the button on when both service flags are true. Leaving
            // an import does not enable it before Google Fit and Fitbit are ready.
            enableButton();
            dataTransferLayout.setVisibility(View.VISIBLE);
            importInfoLayout.setVisibility(View.INVISIBLE);
        }
    }

    // Show Support-Me reminder dialog
    private void showSupportMeReminderDialog() {
        // startCounter counts earlier starts, so a value above 4 means the reminder first appears
        // on the sixth onCreate. After it has been shown once, the stored flag stops it for good.
        if (!notShowSupportMeReminder && startCounter > 4) {
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
            alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.support_me_reminder_dialog_title) + "</b>"));
            alertDialog.setMessage(getString(R.string.support_me_reminder_dialog_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.support_me_reminder_dialog_button), (dialog, which) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_url_support_me)));
                startActivity(intent);
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();

            // Kept in memory here and written to preferences in the block below.
            notShowSupportMeReminder = true;
        }
        // Runs on every onCreate, shown or not, so the counter grows by one per start, including
        // recreations and the restarts that reconnectGoogleFit causes.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.prefs_start_counter), startCounter + 1);
        editor.putBoolean(getString(R.string.prefs_not_show_support_me_reminder), notShowSupportMeReminder);
        editor.apply();
    }

    // Load a bitmap picture in the background and set it as the image of the view
    private void startLoadBitmapTask(String pictureUrl, String filename, ImageView view) {
        executor.execute(() -> {
            Bitmap pictureBitmap = loadBitmap(pictureUrl);
            Drawable pictureDrawable = null;
            if (pictureBitmap != null) {
                // Rounding happens before both the save and the display, so the saved file is
                // already round when onCreate reloads it.
                pictureBitmap = StuffHelper.getRoundedShape(pictureBitmap);
                pictureDrawable = new BitmapDrawable(getResources(), pictureBitmap);

                if (filename != null) { // Save the picture if it isn't a temporary save
                    File file = new File(getFilesDir(), filename);
                    try {
                        // The PNG is written into the app's files directory under the given name,
                        // which is the file onCreate reads for the drawer avatar. PNG is lossless,
                        // so the quality value of 100 has no effect.
                        FileOutputStream fileOutput = new FileOutputStream(file);
                        pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
                        fileOutput.close();
                    } catch (FileNotFoundException e) {
                        Log.d(TAG, "File not found: " + e.getMessage());
                    } catch (IOException e) {
                        Log.d(TAG, "Error accessing file: " + e.getMessage());
                    }
                }
            }

            // Set the loaded drawable onto the view
            Drawable finalPictureDrawable = pictureDrawable;
            // A null drawable is skipped, so a failed download does not clear an image that is
            // already shown.
            handler.post(() -> {
                if (finalPictureDrawable != null) {
                    view.setImageDrawable(finalPictureDrawable);
                }
            });
        });
    }

    // Create a bitmap picture from a url to a picture
    private Bitmap loadBitmap(String url) {
        // Reads the whole response into memory and then decodes it. It returns null both when
        // reading throws an IOException and when the bytes are not a decodable image.
        Bitmap bitmap = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
            // Flushing pushes the bytes still held in the buffered stream into dataStream. Without
            // it, up to 4096 trailing bytes would be missing from the array and the image would be
            // cut off.
            out.flush();
            final byte[] data = dataStream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            Log.e(TAG, "Could not load Bitmap from: " + url);
        } finally {
            // Runs on success and on failure. If opening the URL threw, both streams are still
            // null, which closeStream ignores.
            closeStream(in);
            closeStream(out);
        }
        return bitmap;
    }

    /**
     * Closing errors are only logged, so a failing close cannot replace the outcome of loadBitmap.
     */
    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close stream", e);
            }
        }
    }

    /**
     * Writes only the count each read returns, because a read may fill just part of the buffer. A
     * 10000-byte stream, for example, comes through as 4096, 4096 and 1808 bytes, then read
     * returns -1 and the loop ends.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    public void onTransferDataClick(View v) {
        // The checks run in order: Google Fit, then Fitbit, then data selection. Only the first
        // failing one is reported.
        if (!buttonEnabled_GFit) {
            // Show a toast if Google services are not loaded yet
            Toast.makeText(this, getString(R.string.warning_wait_for_services), Toast.LENGTH_SHORT).show();
        } else if (!buttonEnabled_Fitbit) {
            // Show a toast if Fitbit user data is not loaded yet
            Toast.makeText(this, getString(R.string.warning_wait_for_fitbit), Toast.LENGTH_SHORT).show();
        } else if (!anyData) {
            // Show a toast and don't proceed, if no datatypes were selected
            Toast.makeText(this, getString(R.string.warning_no_data_selected), Toast.LENGTH_SHORT).show();
        } else { // Proceed
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

            final View alertLayout = getLayoutInflater().inflate(R.layout.dialog_sync, null);
            builder.setView(alertLayout);

            final EditText dateStart = alertLayout.findViewById(R.id.DateStart);
            final EditText dateEnd = alertLayout.findViewById(R.id.DateEnd);

            builder.setPositiveButton(getString(R.string.go), (dialog, which) -> {
                // Get input
                Date dStart = null;
                Date dEnd = null;
                try {
                    // Both fields are parsed with the same formatter that filled them. A field
                    // left unparseable leaves its Date null.
                    dStart = dateFormatter.parse(dateStart.getText().toString());
                    dEnd = dateFormatter.parse(dateEnd.getText().toString());
                } catch (ParseException e) {
                    Log.e(TAG, "Error while parsing dates for transfer", e);
                }
                // If either date failed to parse, the dialog simply closes without a message.
                if (dStart != null && dEnd != null) {
                    // Equal start and end dates pass, so a transfer can cover a single day.
                    if (dEnd.before(dStart)) {
                        Toast.makeText(this, getString(R.string.warning_start_after_end), Toast.LENGTH_SHORT).show();
                    } else if (Calendar.getInstance().getTime().before(dEnd)) {
                        Toast.makeText(this, getString(R.string.warning_end_in_future), Toast.LENGTH_SHORT).show();
                    } else {
                        // Valid ranges go on to the request-size check, not straight to the
                        // transfer.
                        checkTransferPossibility(dStart, dEnd);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                // Nothing happens
            });
            builder.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.dialog_title) + "</b>"));
            builder.setMessage(getString(R.string.dialog_message));

            // Get default selection dates
            Calendar cal = Calendar.getInstance();
            // A last update stored at 23:59 counts as a finished day. The start then moves to
            // 12:00 of the following day. For example, 23:59 on the 10th becomes 12:00 on the
            // 11th, and the field keeps the new value for later openings.
            cal.setTime(dateLastGFitSync);
            if(cal.get(Calendar.HOUR_OF_DAY) == 23 && cal.get(Calendar.MINUTE) == 59) {
                cal.add(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 12);
                cal.set(Calendar.MINUTE, 0);
                dateLastGFitSync = cal.getTime();
            }

            // Set default dates to transfer data from last GFit update to the later of both last syncs
            Date defaultStart = dateLastGFitSync;
            // The end defaults to whichever is later, the last Google Fit update or the last
            // tracker sync.
            Date defaultEnd = (dateLastGFitSync.after(dateLastTrackerSync)) ? dateLastGFitSync : dateLastTrackerSync;
            // Both defaults are clamped to now. A start moved to noon tomorrow, for example,
            // becomes the current time, so the dialog never suggests a future date.
            if(Calendar.getInstance().getTime().before(defaultStart)) {
                defaultStart = Calendar.getInstance().getTime();
            }
            if(Calendar.getInstance().getTime().before(defaultEnd)) {
                defaultEnd = Calendar.getInstance().getTime();
            }
            // Format dates and insert them into the date views
            dateStart.setText(dateFormatter.format(defaultStart));
            dateEnd.setText(dateFormatter.format(defaultEnd));
            // Each picker is preselected with its default date, which matches what the text field
            // shows.
            setDateTimeField(dateStart, defaultStart);
            setDateTimeField(dateEnd, defaultEnd);
            builder.create().show();
        }
    }

    // Recommend the import function if the transfer would contain too many requests
    private void checkTransferPossibility(Date dStart, Date dEnd) {
        int selectedDataTypes = FitHelper.countSelectedDataTypes(this);
        long days = Math.abs(dEnd.getTime() - dStart.getTime()) / 86400000L + 1L;
        if (days * selectedDataTypes > 140L) {
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
            alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.recommendImport_dialog_title) + "</b>"));
            alertDialog.setMessage(getString(R.string.recommendImport_dialog_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_import), (dialog, which) -> {
                dialog.dismiss();
                Log.i(TAG, "MainActivity: cancel transfer and open import");
                Intent intent = new Intent(this, ImportDataActivity.class);
                // Date is Serializable, so the chosen range is passed to the import screen and it
                // can start with the same dates.
                intent.putExtra(getString(R.string.extra_name_import_date_start), dStart);
                intent.putExtra(getString(R.string.extra_name_import_date_end), dEnd);
                startActivity(intent);
            });
            // The neutral button lets the user run the large transfer anyway.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_proceed), (dialog, which) -> {
                dialog.dismiss();
                startManualTransfer(dStart, dEnd);
            });
            alertDialog.show();
        } else {
            startManualTransfer(dStart, dEnd);
        }
    }

    /**
     * The transfer itself runs in DataTransferActivity. This method only passes the two Date
     * extras under their resource-defined keys.
     */
    private void startManualTransfer(Date dStart, Date dEnd) {
        Log.i(TAG, "Manual data transfer started");
        Intent intent = new Intent(this, DataTransferActivity.class);
        intent.putExtra(getString(R.string.extra_name_transfer_date_start), dStart);
        intent.putExtra(getString(R.string.extra_name_transfer_date_end), dEnd);
        startActivity(intent);
    }

    public void onClickViewImport(View v) {
        startActivity(new Intent(this, ImportDataActivity.class));
    }

    /**
     * The stored switch decides which dialog appears. Disabling cancels the schedule and stores
     * false. Enabling reads the interval (default "0") and the time, schedules, and only then
     * stores true. If the time fails to parse, the switch stays off and the badge is unchanged.
     */
    public void onClickAutoSync(View v) {
        if (prefs.getBoolean(getString(R.string.prefs_autoSyncSwitch), false)) {
            // AutoSync is on: ask whether it should be disabled
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
            alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.autoSync_dialog_titleDisable) + "</b>"));
            alertDialog.setMessage(getString(R.string.autoSync_dialog_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.disable), (dialog, which) -> {
                ServiceHelper.cancelAutoSync(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.prefs_autoSyncSwitch), false);
                editor.apply();
                setAutoSyncStatus(false);
                dialog.dismiss();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else {
            // AutoSync is off: ask whether it should be enabled
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
            alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.autoSync_dialog_titleEnable) + "</b>"));
            alertDialog.setMessage(getString(R.string.autoSync_dialog_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enable), (dialog, which) -> {
                String interval = prefs.getString(getString(R.string.prefs_autoSyncInterval), "0");
                String time = prefs.getString(getString(R.string.prefs_autoSyncTime), getString(R.string.number_autoSync_time));
                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.sdf_time), Locale.getDefault());
                try {
                    // The stored time string is parsed into a Date for scheduling, with the same
                    // locale pattern that sdf_time defines.
                    ServiceHelper.scheduleAutoSync(this, interval, sdf.parse(time));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.prefs_autoSyncSwitch), true);
                    editor.apply();
                    setAutoSyncStatus(true);
                    // Request notification permission if necessary
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !ServiceHelper.hasNotificationPermission(this)) {
                        // The launcher exists only when onCreate found the permission missing on
                        // Android 13 or later. A null launcher means nothing needs to be asked.
                        if (requestNotiPermission != null) {
                            requestNotiPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Error while parsing AutoSync time", e);
                }
                dialog.dismiss();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }
    }

    /**
     * Explains the selected data types and offers a shortcut to the data settings screen.
     */
    public void selectedDataOnClick(View v) {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.selectedData_dialog_title) + "</b>"));
        alertDialog.setMessage(getString(R.string.selectedData_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.selectedData_dialog_button_settings),
                (dialog, which) -> startActivity(new Intent(this, SettingsDataActivity.class)));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Explains the next AutoSync time and offers a shortcut to the settings screen, where the
     * interval and time are set.
     */
    public void nextAutoSyncOnClick(View v) {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.nextAutoSync_dialog_title) + "</b>"));
        alertDialog.setMessage(getString(R.string.nextAutoSync_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.nextAutoSync_dialog_button),
                (dialog, which) -> startActivity(new Intent(this, SettingsActivity.class)));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Every path ends on the start screen with this activity finished. A Fitbit logout happens
     * only when a user is logged in, which makes the method usable both when tokens have expired
     * and as a menu action.
     */
    private void onLogoutClick() {
        // Configure the Fitbit API if not done already
        if (!AuthenticationManager.isConfigured()) {
            // isLoggedIn and logout need a configured manager, and this method can be reached from
            // onResume or dialogs before another configure call.
            AuthenticationHelper.configureFitbit(this);
        }

        // Logout the current user (if there is one)
        if(AuthenticationManager.isLoggedIn()) {
            AuthenticationManager.logout(this);
        }

        // Move to Start Activity
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Asks for confirmation before reconnectGoogleFit, which signs the account out and revokes its
     * access.
     */
    private void showReconnectGFitDialog() {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.reconnect_dialog_title) + "</b>"));
        alertDialog.setMessage(getString(R.string.reconnect_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.reconnect_dialog_button_reconnect), (dialog, which) -> reconnectGoogleFit());
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    // Disable Google Fit, sign out and revoke access, then restart the activity
    private void reconnectGoogleFit() {
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Passing the activity ties the listener to it, so the chain stops if the activity is
            // stopped before the task completes.
            Fitness.getConfigClient(this, AuthenticationHelper.getGoogleAccount(this)).disableFit()
                    .addOnCompleteListener(this, task -> signOutGFit());
        } else {
            // With no signed-in account there is nothing to revoke, so restarting is enough to
            // bring up the sign-in screen.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void signOutGFit() {
        // If no client was ever built, the chain stops here and only hides the progress bar.
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> revokeAccessGFit());
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void revokeAccessGFit() {
        if (mGoogleSignInClient != null) {
            // The progress bar stays visible until revoke completes, then the restart begins a
            // fresh sign-in.
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(this, task -> {
                progressBar.setVisibility(View.INVISIBLE);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            });
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    // Enable the sync button once both services are ready
    private void enableButton() {
        // Only ever switches the button on. Switching it off is left to checkImportState, so a
        // failed service later on does not disable a button that is already enabled.
        if (buttonEnabled_GFit && buttonEnabled_Fitbit) {
            buttonEnabled = true;
            syncButton.setEnabled(true);
        }
    }

    /**
     * Asks before leaving the app for the support website.
     */
    private void openSupportMeWebsite() {
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this).create();
        alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.support_me_open_dialog_title) + "</b>"));
        alertDialog.setMessage(getString(R.string.support_me_open_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.support_me_open_dialog_button), (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_url_support_me)));
            startActivity(intent);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Each entry opens a screen or a dialog, and the drawer is closed afterwards for every item.
     * Returning true marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        int id = item.getItemId();

        if(id == R.id.action_home) {
            // Do nothing, the main activity is already launched
            drawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.action_import) {
            // The other screens are started on top of this activity without finishing it, so back
            // returns here and onResume refreshes the views.
            startActivity(new Intent(this, ImportDataActivity.class));

        } else if (id == R.id.action_read) {
            startActivity(new Intent(this, ReadDataActivity.class));

        } else if (id == R.id.action_delete) {
            startActivity(new Intent(this, DeleteActivity.class));

        } else if (id == R.id.action_manual) {
            startActivity(new Intent(this, InsertDataActivity.class));

        } else if (id == R.id.action_devices) {
            startActivity(new Intent(this, DeviceDataActivity.class));

        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));

        } else if (id == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));

        } else if (id == R.id.action_logout) {
            onLogoutClick();

        } else if (id == R.id.action_gfit_reconnect) {
            showReconnectGFitDialog();

        } else if (id == R.id.action_support_me) {
            openSupportMeWebsite();

        } else if (id == R.id.action_google_account_info) {
            showGoogleAccountInfo();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does it leave the
        // screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // Loads the Fitbit user data and shows it in the navigation drawer
    private class LoadHelperUser implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<UserContainer>> {

        LoadHelperUser() {
            // Uses loader id 2, apart from the device loader's id 1. initLoader returns an
            // existing loader for that id if there is one, and forceLoad starts a fresh request in
            // either case.
            getLoaderManager().initLoader(2, null, this).forceLoad();
        }

        @Override
        public Loader<ResourceLoaderResult<UserContainer>> onCreateLoader(int id, Bundle args) {
            return UserService.getLoggedInUserLoader(MainActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<ResourceLoaderResult<UserContainer>> loader, ResourceLoaderResult<UserContainer> result) {
            if (result.isSuccessful()) {
                Log.i(TAG, "Fitbit user data request was successful");
                // Runs only on success, so the result and its user are read only when the request
                // worked.
                User user = result.getResult().getUser();
                String name = user.getDisplayName();
                int averageDailySteps = user.getAverageDailySteps();
                drawerName.setText(name);
                // Picks the long or short text with the same width rule onCreate uses for the
                // cached value.
                if(Resources.getSystem().getDisplayMetrics().widthPixels > 700) {
                    drawerInfo.setText(getString(R.string.fitbitInfo, averageDailySteps));
                } else {
                    drawerInfo.setText(getString(R.string.fitbitInfo_small, averageDailySteps));
                }

                // Save the user data
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.prefs_fitbitName), name);
                editor.putInt(getString(R.string.prefs_fitbitInfo), averageDailySteps);
                editor.putString(getString(R.string.prefs_distance_unit), user.getDistanceUnit());
                editor.putString(getString(R.string.prefs_weight_unit), user.getWeightUnit());
                // Nothing is stored when the water unit name is null, so an earlier saved unit
                // stays. The names "cup" and "fl oz" are mapped to fixed keys, and any other name
                // stores the unit the API reports.
                if (user.getWaterUnitName() != null) {
                    String waterUnitName = user.getWaterUnitName();
                    if (waterUnitName.equals("cup")) {
                        editor.putString(getString(R.string.prefs_water_unit), "en_US_cup");
                    } else if (waterUnitName.equals("fl oz")) {
                        editor.putString(getString(R.string.prefs_water_unit), "en_US_oz");
                    } else {
                        editor.putString(getString(R.string.prefs_water_unit), user.getWaterUnit());
                    }
                }
                editor.apply();

                // Load and save the profile picture
                startLoadBitmapTask(user.getAvatar150(), getString(R.string.filename_profile_fitbit), drawerAvatar);
            } else if (result.getResultType() == ResourceLoaderResult.ResultType.LOGGED_OUT) {
                // Only logged here. The device loader shows the logged-out snackbar to the user.
                Log.e(TAG, "Error while retrieving Fitbit user data (result type: logged_out)", result.getException());
            } else if (result.getResultType() == ResourceLoaderResult.ResultType.ERROR) {
                Log.e(TAG, "Error while retrieving Fitbit user data. Error message: " + result.getErrorMessage());
            } else if (result.getResultType() == ResourceLoaderResult.ResultType.EXCEPTION) {
                Log.e(TAG, "Error while retrieving Fitbit user data (Exception).", result.getException());
                // A missing scope forces a logout, so a new Fitbit login can grant the scopes the
                // app asks for.
                if (result.getException() instanceof MissingScopesException) {
                    Toast.makeText(MainActivity.this, getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
                    onLogoutClick();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ResourceLoaderResult<UserContainer>> loader) {
        }
    }

    // Loads the Fitbit devices and shows the last tracker sync
    private class LoadHelperDevice implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<Device[]>> {

        /**
         * A fresh instance is created on each onResume. Destroying loader id 1 first makes
         * initLoader build a new loader, instead of reusing the old one and delivering its cached
         * devices again.
         */
        LoadHelperDevice() {
            // Restart the loader to get fresh data
            if (getLoaderManager().getLoader(1) != null) {
                getLoaderManager().destroyLoader(1);
            }
            getLoaderManager().initLoader(1, null, this).forceLoad();
        }

        @Override
        public Loader<ResourceLoaderResult<Device[]>> onCreateLoader(int id, Bundle args) {
            // Called by initLoader only when no loader with id 1 exists, which the destroy step in
            // the constructor ensures.
            return DeviceService.getUserDevicesLoader(MainActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<ResourceLoaderResult<Device[]>> loader, ResourceLoaderResult<Device[]> result) {
            if (result.isSuccessful()) {
                Log.i(TAG, "Fitbit device data request was successful");
                printTrackerResult(result.getResult());
                buttonEnabled_Fitbit = true;
                // Skipped when the button is already on, so a repeat success does not redo the
                // enabling.
                if (!buttonEnabled) {
                    enableButton();
                }
            } else {
                // Clears the Fitbit flag so transfer taps report that Fitbit data is not ready.
                buttonEnabled_Fitbit = false;
                if (result.getResultType() == ResourceLoaderResult.ResultType.LOGGED_OUT) {
                    Log.e(TAG, "Error while retrieving Fitbit device data (result type: logged_out)", result.getException());
                    Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_fitbit_logged_out_error), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.logout), view -> onLogoutClick()).show();
                } else if (result.getResultType() == ResourceLoaderResult.ResultType.ERROR) {
                    Log.e(TAG, "Error while retrieving Fitbit device data. Error message: " + result.getErrorMessage());
                    // HTTP 429 means too many requests. The snackbar's action opens a dialog that
                    // explains the limit and offers a retry.
                    if (result.getResponseCode() == 429) {
                        // Rate limit of the Fitbit API reached
                        Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_fitbit_reach_limit), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.more), view -> {
                                    AlertDialog alertDialog = new MaterialAlertDialogBuilder(MainActivity.this).create();
                                    alertDialog.setTitle(StuffHelper.fromHtml("<b>" + getString(R.string.apiLimitInfo_dialog_title) + "</b>"));
                                    alertDialog.setMessage(getString(R.string.apiLimitInfo_dialog_message));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> dialog.dismiss());
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.try_again), (dialog, which) -> {
                                        dialog.dismiss();
                                        // A retry opens the start screen on top of this one
                                        // without finishing it.
                                        startActivity(new Intent(MainActivity.this, StartActivity.class));
                                    });
                                    alertDialog.show();
                                }).show();
                    } else {
                        Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_fitbit_error) + " (Code: " + result.getResponseCode() + ")", Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.try_again), view -> startActivity(new Intent(MainActivity.this, StartActivity.class))).show();
                    }
                } else if (result.getResultType() == ResourceLoaderResult.ResultType.EXCEPTION) {
                    Log.e(TAG, "Error while retrieving Fitbit device data (Exception).", result.getException());
                    // Raised when a host name cannot be resolved, usually because there is no
                    // network. A dedicated message is shown in that case.
                    if (result.getException() instanceof UnknownHostException) {
                        Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.try_again), view -> startActivity(new Intent(MainActivity.this, StartActivity.class))).show();
                    } else {
                        // For other exceptions, the class name is added to the message so the user
                        // can report which error happened.
                        Snackbar.make(findViewById(R.id.constraintLayoutMain), getString(R.string.warning_fitbit_error) + " (" + result.getException().getClass().getSimpleName() + ")", Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.try_again), view -> startActivity(new Intent(MainActivity.this, StartActivity.class))).show();
                    }
                }
            }
        }

        // Show the most recently synced tracker and its last sync time
        private void printTrackerResult(Device[] devices) {
            Date latestSync = null;
            String trackerVersion = "";
            for (Device device : devices) {
                try {
                    // Parsed with the fixed US formatter, because the device's sync string does
                    // not follow the phone's locale.
                    Date syncDate = dfLastSync.parse(device.getLastSyncTime());
                    if (latestSync == null || syncDate.after(latestSync)) {
                        latestSync = syncDate;
                        trackerVersion = device.getDeviceVersion();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while parsing device last sync time", e);
                }
            }
            // Three cases: no devices, devices with no parseable time (the tracker name stays
            // empty), or a valid latest sync.
            if (devices.length == 0) {
                tvLastSync.setText(getString(R.string.no_tracker));
            } else if (latestSync == null) {
                tvLastSync.setText(String.format("%s: %s\n%s:\n%s", getString(R.string.tracker), trackerVersion,
                        getString(R.string.last_synchronized), getString(R.string.no_last_synchronized)));
            } else {
                // Only a parsed time updates the field and the stored preference. The other two
                // cases keep the earlier values, including the transfer dialog's fallback end
                // date.
                dateLastTrackerSync = latestSync;
                tvLastSync.setText(String.format("%s: %s\n%s:\n%s", getString(R.string.tracker), trackerVersion,
                        getString(R.string.last_synchronized), dateFormatterWithTime.format(dateLastTrackerSync)));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(getString(R.string.prefs_lastTrackerSync), dateLastTrackerSync.getTime());
                editor.apply();
            }
        }

        @Override
        public void onLoaderReset(Loader<ResourceLoaderResult<Device[]>> loader) {
        }
    }
}

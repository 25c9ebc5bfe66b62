/*
 * Pulls health data from the Fitbit Web API for each date in a list and passes each data type that
 * changed to an uploader for Google Fit. It then reports the outcome through notifications and a
 * callback to the job, foreground service or worker that started it. The constructor reads the
 * per-type switches and the last transferred date and value of each type from shared preferences,
 * checks Google Fit access, and on success starts transferInBackground. That method sends every
 * enabled request on one executor thread and posts the collected responses to handleResponses on
 * the main thread. Per-type handlers decide whether a day changed, start uploads and raise
 * asyncTaskCounter, which doServiceCallback finally hands to the caller.
 */
package meldetix.fittofit.services.background;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;

import com.fitbit.api.models.activity.activities.Activity;
import com.fitbit.api.models.activity.activities.ActivityLog;
import com.fitbit.api.models.activity.intradayDistance.ActivitiesDistance;
import com.fitbit.api.models.activity.intradayDistance.ActivityIntradayDistance;
import com.fitbit.api.models.activity.intradaySteps.ActivitiesSteps;
import com.fitbit.api.models.activity.intradaySteps.ActivityIntradaySteps;
import com.fitbit.api.models.activity.intradaySteps.IntradayDataset;
import com.fitbit.api.models.body.fat.Fat;
import com.fitbit.api.models.body.fat.FatLog;
import com.fitbit.api.models.body.weight.Weight;
import com.fitbit.api.models.body.weight.WeightLog;
import com.fitbit.api.models.heartRate.ActivitiesHeartIntraday;
import com.fitbit.api.models.heartRate.HeartRateIntraday;
import com.fitbit.api.models.nutrition.food.FoodLog;
import com.fitbit.api.models.nutrition.water.WaterLog;
import com.fitbit.api.models.sleep.Sleep;
import com.fitbit.api.models.sleep.SleepLog;
import com.fitbit.api.models.spo2.SpO2Dataset;
import com.fitbit.api.models.spo2.SpO2Intraday;
import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.fitbitcommon.network.BasicHttpResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fitness.ConfigClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.gson.Gson;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.main.ResultsActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.functions.activities.UpdateGFitActivities;
import meldetix.fittofit.functions.distance.UpdateGFitDistance;
import meldetix.fittofit.functions.fat.UpdateGFitFat;
import meldetix.fittofit.functions.food.UpdateGFitFood;
import meldetix.fittofit.functions.heartRate.UpdateGFitHeartRate;
import meldetix.fittofit.functions.sleep.UpdateGFitSleep;
import meldetix.fittofit.functions.spo2.UpdateGFitSpO2;
import meldetix.fittofit.functions.steps.UpdateGFitSteps;
import meldetix.fittofit.functions.water.UpdateGFitWater;
import meldetix.fittofit.functions.weight.UpdateGFitWeight;
import meldetix.fittofit.services.autosync.AutoSyncForegroundService;
import meldetix.fittofit.services.autosync.AutoSyncFunction;
import meldetix.fittofit.services.autosync.AutoSyncJobService;
import meldetix.fittofit.services.autosync.AutoSyncWorkerService;
import meldetix.fittofit.services.importer.ImportForegroundService;
import meldetix.fittofit.services.importer.ImportJobService;
import meldetix.fittofit.services.importer.ImportServiceFunction;
import meldetix.fittofit.services.importer.ImportWorkerService;
import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.FitHelper;
import meldetix.fittofit.util.StuffHelper;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance drives one run: the constructor triggers the whole chain, and the fields filled
 * during the run (remembered state, results lists, error flags, task counter) are read again by
 * the notification and callback code at the end.
 */
public class BackgroundDataTransfer {

    private static final String TAG = "FitToFit";
    /**
     * Tags that travel with each stored response so handleResponses can pick the Gson model class
     * and the handler for it; each value must stay distinct or two types would share one switch
     * case.
     */
    private static final int RESPONSE_TYPE_STEPS = 1;
    private static final int RESPONSE_TYPE_ACTIVITIES = 2;
    private static final int RESPONSE_TYPE_DISTANCE = 3;
    private static final int RESPONSE_TYPE_HEART_RATE = 4;
    private static final int RESPONSE_TYPE_WEIGHT = 5;
    private static final int RESPONSE_TYPE_FAT = 6;
    private static final int RESPONSE_TYPE_SLEEP = 7;
    private static final int RESPONSE_TYPE_FOOD = 8;
    private static final int RESPONSE_TYPE_WATER = 9;
    private static final int RESPONSE_TYPE_SPO2 = 10;
    /**
     * Passed in as serviceType; it selects the notification preference, the channel ids, the
     * service name placed in texts, the success-notification rule and the callback target in
     * doServiceCallback.
     */
    public static final int AUTOSYNC_SERVICE = 1;
    public static final int IMPORT_SERVICE = 2;

    /**
     * Single-thread executor for the blocking Fitbit requests; transferInBackground shuts it down
     * right after submitting its one task, so an instance can run the request pass at most once.
     */
    private final ExecutorService executor;
    /**
     * Bound to the main looper, so handleResponses, the logout on an authorization failure and the
     * callbacks after the request pass run on the main thread instead of the executor thread.
     */
    private final Handler handler;
    /**
     * Static, so these hold the channel ids set by the most recently constructed instance;
     * sendNotification compares against NOTI_CHANNEL_SUCCESS to choose importance and channel
     * name.
     */
    private static String NOTI_CHANNEL_SUCCESS;
    private static String NOTI_CHANNEL_ERROR;

    // Data from Constructor
    private final Context context;
    /**
     * Handed back unchanged to the job service callback in doServiceCallback; nothing else here
     * reads it.
     */
    private final JobParameters jobParams;
    /**
     * Used by doServiceCallback as the fallback callback target and passed to every uploader; the
     * completer goes with it to the worker callback.
     */
    private final ListenableWorker worker;
    private final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    private final int serviceType;
    /**
     * Dates are requested in list order; resultsDate and resultsAllQueriedDates keep that order,
     * which the range texts in prepareNotification rely on to show first and last.
     */
    private final ArrayList<Date> dateList;
    private final SimpleDateFormat dateFormatterUS;
    private final SimpleDateFormat timeFormatterUS;
    private final SimpleDateFormat datetimeFormatterUS;
    /**
     * Latest data timestamp seen; each handler replaces it only with a later time, it is saved
     * with each changed date and passed to finishAutoSync.
     */
    private Date lastGFitDate;
    /**
     * Set by checkResponse on HTTP 429 and 401; either flag ends the request loop, and
     * apiLimitError is also placed in the results intent.
     */
    private boolean apiLimitError;
    private boolean logOutError;

    // Preference Data
    private final SharedPreferences prefs;
    /**
     * Read once in the constructor; a false switch means that type is never requested, its results
     * list never grows and it is not counted in prepareNotification.
     */
    private final boolean transferSteps;
    private final boolean transferActivities;
    private final boolean transferDistance;
    private final boolean transferHeartRate;
    private final boolean transferWeight;
    private final boolean transferFat;
    private final boolean transferSleep;
    private final boolean transferFood;
    private final boolean transferWater;
    private final boolean transferSpO2;
    /**
     * Whether a success notification may be shown; its default is true for both service types when
     * the key is missing.
     */
    private boolean notifySuccess;
    /**
     * Day of the last uploaded data per type; handlers treat a queried date on another day as
     * changed even if the value matches.
     */
    private Date lastStepsDate;
    private Date lastActivityDate;
    private Date lastDistanceDate;
    private Date lastHeartRateDate;
    private Date lastWeightDate;
    private Date lastFatDate;
    private Date lastSleepDate;
    private Date lastFoodDate;
    private Date lastWaterDate;
    private Date lastSpO2Date;
    /**
     * Last uploaded value per type, compared with the new one to skip unchanged days; -1 is the
     * missing-key default.
     */
    private int lastStepsValue;
    private int lastActivityValue;
    /**
     * Kept rounded to five decimals by handleDistanceResponse so it can be compared with the float
     * read back from preferences.
     */
    private double lastDistanceValue;
    /**
     * Holds the number of intraday samples last uploaded, not a heart rate, because
     * handleHeartResponse compares sample counts.
     */
    private int lastHeartRateValue;
    private double lastWeightValue;
    private double lastFatValue;
    private int lastSleepValue;
    private int lastFoodValue;
    private float lastWaterValue;
    /**
     * Holds the number of minute entries last uploaded, stored as a double; handleSpO2Response
     * compares counts, not averages.
     */
    private double lastSpO2Value;

    // Response Data
    private ArrayList<Map.Entry<Date, ArrayList<Map.Entry<Integer, BasicHttpResponse>>>> responseList;
    /**
     * Dates on which at least one type changed. For each such date every enabled results list
     * gains exactly one value, so index n in those lists always belongs to resultsDate at n.
     */
    private final ArrayList<Date> resultsDate;
    /**
     * Dates with at least one successful response, changed or not; the import notification and
     * finishImport use this list instead of resultsDate.
     */
    private final ArrayList<Date> resultsAllQueriedDates;
    private final ArrayList<Integer> resultsSteps;
    private final ArrayList<Integer> resultsActivities;
    private final ArrayList<Double> resultsDistance;
    private final ArrayList<Integer> resultsHeartRate;
    private final ArrayList<Double> resultsWeight;
    private final ArrayList<Double> resultsFat;
    private final ArrayList<Integer> resultsSleep;
    private final ArrayList<Integer> resultsFood;
    private final ArrayList<Float> resultsWater;
    private final ArrayList<Double> resultsSpO2;
    /**
     * Reset to 1 at the start of handleResponses and raised once per uploader started, so the
     * callback count is one plus the number of uploads.
     */
    private int asyncTaskCounter;

    /**
     * Starts the transfer as a side effect: after reading preferences it checks Google Fit
     * permission and API availability, then either schedules transferInBackground or posts an
     * error notification and calls back with a count of 1. serviceType should be AUTOSYNC_SERVICE
     * or IMPORT_SERVICE; any other value leaves notifySuccess false and the channel ids as they
     * were.
     */
    public BackgroundDataTransfer(Context context, JobParameters jobParams, ListenableWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, int serviceType, ArrayList<Date> dateList, Date lastGFitDate) {

        // Servicetypes: AUTOSYNC_SERVICE or IMPORT_SERVICE
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.jobParams = jobParams;
        this.worker = worker;
        this.completer = completer;
        this.serviceType = serviceType;
        this.dateList = dateList;
        this.lastGFitDate = lastGFitDate;
        // Locale.US keeps parsing of the Fitbit date and time strings independent of the device
        // locale; the patterns come from string resources and are reused by every handler.
        this.dateFormatterUS = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
        this.timeFormatterUS = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI_only_time), Locale.US);
        this.datetimeFormatterUS = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI_with_time), Locale.US);
        // Both flags start false and only checkResponse sets them, so a run without 401 or 429
        // walks every date.
        this.apiLimitError = false;
        this.logOutError = false;

        // Preferences: Notification
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the notification preference key and the channel ids differ per service type; the
        // data switches and last-transferred keys below are the same for both.
        if (serviceType == AUTOSYNC_SERVICE) {
            notifySuccess = prefs.getBoolean(context.getString(R.string.prefs_autoSync_noti_success), true);
            NOTI_CHANNEL_SUCCESS = "fittofit_autoSync_channel_success";
            NOTI_CHANNEL_ERROR = "fittofit_autoSync_channel_error";
        } else if (serviceType == IMPORT_SERVICE) {
            notifySuccess = prefs.getBoolean(context.getString(R.string.prefs_import_noti_success), true);
            NOTI_CHANNEL_SUCCESS = "fittofit_import_channel_success";
            NOTI_CHANNEL_ERROR = "fittofit_import_channel_error";
        }

        // Preferences: Data
        transferSteps = prefs.getBoolean(context.getString(R.string.prefs_steps_switch), true);
        // Missing keys mean steps, activities, distance, heart rate, weight, fat and sleep are
        // transferred, while food, water and SpO2 are off until switched on.
        transferActivities = prefs.getBoolean(context.getString(R.string.prefs_activities_switch), true);
        transferDistance = prefs.getBoolean(context.getString(R.string.prefs_distance_switch), true);
        transferHeartRate = prefs.getBoolean(context.getString(R.string.prefs_heartRate_switch), true);
        transferWeight = prefs.getBoolean(context.getString(R.string.prefs_weight_switch), true);
        transferFat = prefs.getBoolean(context.getString(R.string.prefs_fat_switch), true);
        transferSleep = prefs.getBoolean(context.getString(R.string.prefs_sleep_switch), true);
        transferFood = prefs.getBoolean(context.getString(R.string.prefs_food_switch), false);
        transferWater = prefs.getBoolean(context.getString(R.string.prefs_water_switch), false);
        transferSpO2 = prefs.getBoolean(context.getString(R.string.prefs_spo2_switch), false);

        // Preferences: Last Transferred Data
        lastStepsDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_steps_date), 0L));
        // A missing date key yields Date(0), the epoch, as the remembered day for that type.
        lastActivityDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_activity_date), 0L));
        lastDistanceDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_distance_date), 0L));
        lastHeartRateDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_heart_date), 0L));
        lastWeightDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_weight_date), 0L));
        lastFatDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_fat_date), 0L));
        lastSleepDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_sleep_date), 0L));
        lastFoodDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_food_date), 0L));
        lastWaterDate = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_water_date), 0L));
        lastSpO2Date = new Date(prefs.getLong(context.getString(R.string.prefs_autoSync_last_spo2_date), 0L));
        // A missing value key yields -1. Every handler uploads only a positive value or a
        // non-empty sample list, so -1 never equals a value that reaches the comparison and the
        // first run counts as changed.
        lastStepsValue = prefs.getInt(context.getString(R.string.prefs_autoSync_last_steps_value), -1);
        lastActivityValue = prefs.getInt(context.getString(R.string.prefs_autoSync_last_activity_value), -1);
        // Preferences store these as floats; they widen to double here, and distance is compared
        // only after rounding for that reason.
        lastDistanceValue = prefs.getFloat(context.getString(R.string.prefs_autoSync_last_distance_value), -1f);
        lastHeartRateValue = prefs.getInt(context.getString(R.string.prefs_autoSync_last_heart_value), -1);
        lastWeightValue = prefs.getFloat(context.getString(R.string.prefs_autoSync_last_weight_value), -1f);
        lastFatValue = prefs.getFloat(context.getString(R.string.prefs_autoSync_last_fat_value), -1f);
        lastSleepValue = prefs.getInt(context.getString(R.string.prefs_autoSync_last_sleep_value), -1);
        lastFoodValue = prefs.getInt(context.getString(R.string.prefs_autoSync_last_food_value), -1);
        lastWaterValue = prefs.getFloat(context.getString(R.string.prefs_autoSync_last_water_value), -1f);
        lastSpO2Value = prefs.getFloat(context.getString(R.string.prefs_autoSync_last_spo2_value), -1f);

        // Arrays for Results
        resultsDate = new ArrayList<>();
        // Results lists start empty for each instance and are filled only in handleResponses, then
        // read by prepareNotification and sendNotification.
        resultsAllQueriedDates = new ArrayList<>();
        resultsSteps = new ArrayList<>();
        resultsActivities = new ArrayList<>();
        resultsDistance = new ArrayList<>();
        resultsHeartRate = new ArrayList<>();
        resultsWeight = new ArrayList<>();
        resultsFat = new ArrayList<>();
        resultsSleep = new ArrayList<>();
        resultsFood = new ArrayList<>();
        resultsWater = new ArrayList<>();
        resultsSpO2 = new ArrayList<>();

        // Check Google Fit permissions and API availability
        FitnessOptions fitnessOptions = AuthenticationHelper.getFitnessOptions(context);
        // Permission is checked against the options from AuthenticationHelper for the signed-in
        // Google account; without it no Fitbit request is sent.
        boolean oAuthPermissionsApproved = GoogleSignIn.hasPermissions(AuthenticationHelper.getGoogleAccount(context), fitnessOptions);
        if (!oAuthPermissionsApproved) {
            // Error notification id 7 is shared with the failed availability check below, so the
            // later one replaces the earlier.
            sendNotification(context, generateServiceString(context.getString(R.string.noti_x_failed_title)), context.getString(R.string.noti_noGFit_text), 7, NOTI_CHANNEL_ERROR, null, false);
            // The argument is a task count: 1, the starting value asyncTaskCounter has. Which
            // callback runs depends on the serviceType field.
            this.doServiceCallback(1);
        } else {
            ConfigClient configClient = Fitness.getConfigClient(context, AuthenticationHelper.getGoogleAccount(context));
            // The availability check completes asynchronously, so the constructor returns before
            // any request starts and the listener decides what follows.
            GoogleApiAvailability.getInstance().checkApiAvailability(configClient).addOnCompleteListener(
                    task -> {
                        if (task.isSuccessful()) {
                            // Only a successful check reaches the request pass; the executor task
                            // starts from here.
                            this.transferInBackground();
                        } else {
                            sendNotification(this.context, generateServiceString(this.context.getString(R.string.noti_x_failed_title)), this.context.getString(R.string.noti_noGFit_text), 7, NOTI_CHANNEL_ERROR, null, false);
                            // Same early exit as a missing permission: lastGFitDate is still the
                            // constructor value when finishAutoSync receives it.
                            this.doServiceCallback(1);
                        }
                    });
        }
    }

    /**
     * Runs the request pass on the executor thread: without internet or without a Fitbit login it
     * posts doServiceCallback(1) to the main thread; otherwise it requests every enabled type for
     * each date and posts the collected list to handleResponses, even when the loop stopped early
     * or the list is empty.
     */
    private void transferInBackground() {
        executor.execute(() -> {
            if (StuffHelper.isInternetAvailable()) {

                // Configure Fitbit authentication if needed
                if (!AuthenticationManager.isConfigured()) {
                    // Fitbit authentication is configured here if the process has not done so yet,
                    // before the login check reads its state.
                    AuthenticationHelper.configureFitbit(context);
                }

                if (AuthenticationManager.isLoggedIn()) {

                    // Get Fitbit Data on a background thread
                    responseList = new ArrayList<>();
                    // Requests are sent date by date and, within a date, in the fixed order steps,
                    // activities, distance, heart rate, weight, fat, sleep, food, water, SpO2.
                    for (Date date : dateList) {
                        // Holds only the responses of this date that passed checkResponse, so it
                        // can be empty when every request failed.
                        ArrayList<Map.Entry<Integer, BasicHttpResponse>> responsePairArray = new ArrayList<>();

                        // Request steps data
                        if (transferSteps) {
                            // Each call returns its response directly, so the requests run one
                            // after another on this executor thread.
                            BasicHttpResponse responseSteps = BackgroundDataRequests.getFitbitSteps(context, date);
                            // A failed response is dropped here; its type then keeps the -1
                            // default in handleResponses for this date.
                            if (checkResponse(responseSteps)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_STEPS, responseSteps));
                            }
                        }

                        // Request activities data
                        if (transferActivities) {
                            BasicHttpResponse responseActivities = BackgroundDataRequests.getFitbitActivities(context, date);
                            if (checkResponse(responseActivities)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_ACTIVITIES, responseActivities));
                            }
                        }

                        // Request distance data
                        if (transferDistance) {
                            BasicHttpResponse responseDistance = BackgroundDataRequests.getFitbitDistance(context, date);
                            if (checkResponse(responseDistance)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_DISTANCE, responseDistance));
                            }
                        }

                        // Request heart rate data
                        if (transferHeartRate) {
                            BasicHttpResponse responseHeartRate = BackgroundDataRequests.getFitbitHeartRate(context, date);
                            if (checkResponse(responseHeartRate)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_HEART_RATE, responseHeartRate));
                            }
                        }

                        // Request Weight data
                        if (transferWeight) {
                            BasicHttpResponse responseWeight = BackgroundDataRequests.getFitbitWeight(context, date);
                            if (checkResponse(responseWeight)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_WEIGHT, responseWeight));
                            }
                        }

                        // Request fat data
                        if (transferFat) {
                            BasicHttpResponse responseFat = BackgroundDataRequests.getFitbitFat(context, date);
                            if (checkResponse(responseFat)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_FAT, responseFat));
                            }
                        }

                        // Request Sleep data
                        if (transferSleep) {
                            BasicHttpResponse responseSleep = BackgroundDataRequests.getFitbitSleep(context, date);
                            if (checkResponse(responseSleep)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_SLEEP, responseSleep));
                            }
                        }

                        // Request Food data
                        if (transferFood) {
                            BasicHttpResponse responseFood = BackgroundDataRequests.getFitbitFood(context, date);
                            if (checkResponse(responseFood)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_FOOD, responseFood));
                            }
                        }

                        // Request Water data
                        if (transferWater) {
                            BasicHttpResponse responseWater = BackgroundDataRequests.getFitbitWater(context, date);
                            if (checkResponse(responseWater)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_WATER, responseWater));
                            }
                        }

                        // Request SpO2 (Blood Oxygen Variations) data
                        if (transferSpO2) {
                            BasicHttpResponse responseSpO2 = BackgroundDataRequests.getFitbitSpO2(context, date);
                            if (checkResponse(responseSpO2)) {
                                responsePairArray.add(new AbstractMap.SimpleEntry<>(RESPONSE_TYPE_SPO2, responseSpO2));
                            }
                        }

                        // Checked only after all types of the date were requested, so after a 401
                        // or 429 the remaining requests of that date still run; the whole date is
                        // then discarded and no later date is requested.
                        if (apiLimitError || logOutError) {
                            break;
                        } else {
                            // A date is stored even with an empty pair list; handleResponses then
                            // skips it for resultsAllQueriedDates.
                            responseList.add(new AbstractMap.SimpleEntry<>(date, responsePairArray));
                        }
                    }

                    // Process Data in UI Thread
                    handler.post(() -> handleResponses(responseList));

                } else {
                    // Notification id 2 is used only for the not-logged-in case.
                    sendNotification(context, generateServiceString(context.getString(R.string.noti_x_failed_title)), context.getString(R.string.noti_notLoggedIn_text), 2, NOTI_CHANNEL_ERROR, null, false);
                    // Nothing was requested: the service is called back with the starting count
                    handler.post(() -> doServiceCallback(1));
                }
            } else {
                Log.i(TAG, "BackgroundDataTransfer: cancel because no internet");
                // A run without internet ends with no notification, only a log entry and the
                // callback with the starting count.
                handler.post(() -> doServiceCallback(1));
            }
        });
        // shutdown lets the submitted task finish but refuses new tasks, which is why this
        // executor serves a single run.
        executor.shutdown();
    }

    /**
     * Runs on the main thread after the request pass. Each response is parsed by Gson into the
     * model of its type and handed to its handler, which reports whether data changed and the
     * value to show. Any change on a date saves the whole remembered state and appends that date's
     * values to the results lists. After all dates it may post the success notification and always
     * ends with doServiceCallback.
     */
    private void handleResponses(ArrayList<Map.Entry<Date, ArrayList<Map.Entry<Integer, BasicHttpResponse>>>> responseList) {
        // Starts at 1, the same count the early-exit paths pass, and handlers add one for each
        // upload they start.
        this.asyncTaskCounter = 1;

        // A null list skips all processing and notification but still reaches the callback with
        // count 1.
        if (responseList != null) {

            for (Map.Entry<Date, ArrayList<Map.Entry<Integer, BasicHttpResponse>>> dataByDate : responseList) {
                ArrayList<Map.Entry<Integer, BasicHttpResponse>> responseListByDate = dataByDate.getValue();
                Date queriedDate = dataByDate.getKey();

                // A date counts as queried only when some response succeeded, even if nothing in
                // it changed.
                if (responseListByDate.size() > 0) {
                    resultsAllQueriedDates.add(queriedDate);
                }

                // Set by any handler that reports a change; one changed type is enough to save
                // state and record the date.
                boolean dataChanged = false;
                // Per-date defaults; -1 remains for a type that had no usable response or threw
                // while being handled.
                int resultSteps = -1;
                int resultActivities = -1;
                double resultDistance = -1d;
                int resultHeartRate = -1;
                double resultWeight = -1d;
                double resultFat = -1d;
                int resultSleep = -1;
                int resultFood = -1;
                float resultWater = -1f;
                double resultSpO2 = -1d;

                for (Map.Entry<Integer, BasicHttpResponse> apiResponse : responseListByDate) {
                    BasicHttpResponse response = apiResponse.getValue();
                    String bodyString;
                    // An exception while reading, parsing or handling one response is logged and
                    // skips only that type; later types of the same date still run.
                    try {

                        bodyString = response.getBodyAsString();
                        // Keys come from the RESPONSE_TYPE constants added in
                        // transferInBackground, so each response reaches exactly one case.
                        switch (apiResponse.getKey()) {

                            case RESPONSE_TYPE_STEPS:

                                ActivityIntradaySteps steps = new Gson().fromJson(bodyString, ActivityIntradaySteps.class);
                                // Each handler returns a pair of (changed, value); the value is
                                // kept even when unchanged so the results lists can show it.
                                Map.Entry<Boolean, Integer> stepsResult = handleStepResponse(queriedDate, steps);
                                if (stepsResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultSteps = stepsResult.getValue();
                                break;

                            case RESPONSE_TYPE_ACTIVITIES:

                                ActivityLog activities = new Gson().fromJson(bodyString, ActivityLog.class);
                                Map.Entry<Boolean, Integer> actResult = handleActivityResponse(queriedDate, activities);
                                if (actResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultActivities = actResult.getValue();
                                break;

                            case RESPONSE_TYPE_DISTANCE:

                                ActivityIntradayDistance distance = new Gson().fromJson(bodyString, ActivityIntradayDistance.class);
                                Map.Entry<Boolean, Double> distResult = handleDistanceResponse(queriedDate, distance);
                                if (distResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultDistance = distResult.getValue();
                                break;

                            case RESPONSE_TYPE_HEART_RATE:

                                HeartRateIntraday heartRate = new Gson().fromJson(bodyString, HeartRateIntraday.class);
                                Map.Entry<Boolean, Integer> heartResult = handleHeartResponse(queriedDate, heartRate);
                                if (heartResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultHeartRate = heartResult.getValue();
                                break;

                            case RESPONSE_TYPE_WEIGHT:

                                WeightLog weightLog = new Gson().fromJson(bodyString, WeightLog.class);
                                Map.Entry<Boolean, Double> weightResult = handleWeightResponse(queriedDate, weightLog);
                                if (weightResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultWeight = weightResult.getValue();
                                break;

                            case RESPONSE_TYPE_FAT:

                                FatLog fatLog = new Gson().fromJson(bodyString, FatLog.class);
                                Map.Entry<Boolean, Double> fatResult = handleFatResponse(queriedDate, fatLog);
                                if (fatResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultFat = fatResult.getValue();
                                break;

                            case RESPONSE_TYPE_SLEEP:

                                SleepLog sleepLog = new Gson().fromJson(bodyString, SleepLog.class);
                                Map.Entry<Boolean, Integer> sleepResult = handleSleepResponse(queriedDate, sleepLog);
                                if (sleepResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultSleep = sleepResult.getValue();
                                break;

                            case RESPONSE_TYPE_FOOD:

                                FoodLog foodLog = new Gson().fromJson(bodyString, FoodLog.class);
                                Map.Entry<Boolean, Integer> foodResult = handleFoodResponse(queriedDate, foodLog);
                                if (foodResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultFood = foodResult.getValue();
                                break;

                            case RESPONSE_TYPE_WATER:

                                WaterLog waterLog = new Gson().fromJson(bodyString, WaterLog.class);
                                Map.Entry<Boolean, Float> waterResult = handleWaterResponse(queriedDate, waterLog);
                                if (waterResult.getKey()) {
                                    dataChanged = true;
                                }
                                resultWater = waterResult.getValue();
                                break;

                            case RESPONSE_TYPE_SPO2:

                                SpO2Intraday spO2 = new Gson().fromJson(bodyString, SpO2Intraday.class);
                                Map.Entry<Boolean, Double> spO2Result = handleSpO2Response(queriedDate, spO2);
                                if (spO2Result.getKey()) {
                                    dataChanged = true;
                                }
                                resultSpO2 = spO2Result.getValue();
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "AutoSync: error while processing responses", e);
                    }
                }

                // State is saved once per changed date, in date order, so an interruption later in
                // the run keeps what was recorded up to the last changed date.
                if (dataChanged) {
                    // Save latest successfully transferred date/value to preferences
                    SharedPreferences.Editor editPref = prefs.edit();
                    // All types are written, not only the changed ones, because the handlers may
                    // have moved any of these fields while processing this date.
                    editPref.putLong(context.getString(R.string.prefs_lastGoogleFitUpdate), lastGFitDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_steps_date), lastStepsDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_activity_date), lastActivityDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_distance_date), lastDistanceDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_heart_date), lastHeartRateDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_weight_date), lastWeightDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_fat_date), lastFatDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_sleep_date), lastSleepDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_water_date), lastWaterDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_food_date), lastFoodDate.getTime());
                    editPref.putLong(context.getString(R.string.prefs_autoSync_last_spo2_date), lastSpO2Date.getTime());
                    editPref.putInt(context.getString(R.string.prefs_autoSync_last_steps_value), lastStepsValue);
                    editPref.putInt(context.getString(R.string.prefs_autoSync_last_activity_value), lastActivityValue);
                    // The casts narrow the doubles for the float-only preference API; distance was
                    // already rounded to five decimals before it was stored.
                    editPref.putFloat(context.getString(R.string.prefs_autoSync_last_distance_value), (float) lastDistanceValue);
                    editPref.putInt(context.getString(R.string.prefs_autoSync_last_heart_value), lastHeartRateValue);
                    editPref.putFloat(context.getString(R.string.prefs_autoSync_last_weight_value), (float) lastWeightValue);
                    editPref.putFloat(context.getString(R.string.prefs_autoSync_last_fat_value), (float) lastFatValue);
                    editPref.putInt(context.getString(R.string.prefs_autoSync_last_sleep_value), lastSleepValue);
                    editPref.putInt(context.getString(R.string.prefs_autoSync_last_food_value), lastFoodValue);
                    editPref.putFloat(context.getString(R.string.prefs_autoSync_last_water_value), lastWaterValue);
                    editPref.putFloat(context.getString(R.string.prefs_autoSync_last_spo2_value), (float) lastSpO2Value);
                    // apply writes asynchronously, so this method does not wait for disk before
                    // the next date.
                    editPref.apply();

                    // Save actually successfully transferred data
                    resultsDate.add(queriedDate);

                    // Each enabled list gets this date's value whether or not its own type
                    // changed, using -1 or 0 when there was nothing; this keeps the lists aligned
                    // with resultsDate.
                    if (transferSteps)
                        resultsSteps.add(resultSteps);
                    if (transferActivities)
                        resultsActivities.add(resultActivities);
                    if (transferDistance)
                        resultsDistance.add(resultDistance);
                    if (transferHeartRate)
                        resultsHeartRate.add(resultHeartRate);
                    if (transferWeight)
                        resultsWeight.add(resultWeight);
                    if (transferFat)
                        resultsFat.add(resultFat);
                    if (transferSleep)
                        resultsSleep.add(resultSleep);
                    if (transferFood)
                        resultsFood.add(resultFood);
                    if (transferWater)
                        resultsWater.add(resultWater);
                    if (transferSpO2)
                        resultsSpO2.add(resultSpO2);
                }
            }
            // Autosync notifies only if some date changed; import notifies when any date returned
            // data, even with no change.
            if (notifySuccess && ((serviceType == AUTOSYNC_SERVICE && resultsDate.size() > 0) || (serviceType == IMPORT_SERVICE && resultsAllQueriedDates.size() > 0)))
                prepareNotification();
        }

        // Receives the counter as raised by every handler in this call.
        doServiceCallback(this.asyncTaskCounter);
    }

    /**
     * Takes the day's step total from the first summary entry and, when positive, scans the
     * intraday samples for the last one with steps to find its time. It uploads when the queried
     * date is on another day than lastStepsDate or the total differs from lastStepsValue. For
     * example, with 5000 stored for the same day a new total of 5000 returns (false, 5000), while
     * 5200 uploads and stores 5200. Without summary entries it returns (false, -1).
     */
    private Map.Entry<Boolean, Integer> handleStepResponse(Date queriedDate, ActivityIntradaySteps stepsData) {
        List<ActivitiesSteps> activitiesSteps = stepsData.getActivitiesSteps();
        boolean dataChanged = false;
        int result = -1;
        if (activitiesSteps.size() > 0) {
            result = activitiesSteps.get(0).getValue();
            if (result > 0) {
                // With no intraday samples, get(0) throws; handleResponses catches it and skips
                // steps for this date.
                List<IntradayDataset> dataset = stepsData.getActivitiesStepsIntraday().getDataset();
                // Starts from the first sample and keeps the last positive one in list order;
                // samples 10:00 with 0, 10:01 with 12 and 10:02 with 0 end at 10:01.
                IntradayDataset currentSetLatest = dataset.get(0);
                for (IntradayDataset data : dataset) {
                    if (data.getValue() > 0)
                        currentSetLatest = data;
                }

                // Get Googlefit Last Update Date and Time
                Date currentValueTime = new Date(0L);
                // On a parse failure the time stays Date(0), which leaves a later lastGFitDate
                // unchanged.
                try {
                    Date lastTime = timeFormatterUS.parse(currentSetLatest.getTime());
                    currentValueTime = StuffHelper.linkDateAndTime(queriedDate, lastTime);
                } catch (ParseException e) {
                    Log.e(TAG, "AutoSync: error while parsing steps last time", e);
                }

                // Remembered state is updated before the upload starts, so the next date in this
                // run compares against this one.
                if (result > 0 && (!StuffHelper.sameDay(queriedDate, lastStepsDate) || result != lastStepsValue)) {
                    dataChanged = true;
                    lastStepsValue = result;
                    lastStepsDate = queriedDate;
                    if (currentValueTime.after(lastGFitDate)) // Save the latest transferred date
                        lastGFitDate = currentValueTime;

                    // Upload data to Google Fit on background thread
                    asyncTaskCounter++;
                    // Receives the unfiltered response, not just the total.
                    new UpdateGFitSteps(queriedDate, stepsData, context, worker);
                }
            }
        }
        // The value is returned even when unchanged so the results lists can show it.
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Counts the activities whose parsed start falls on the queried day and tracks the latest end
     * among them for lastGFitDate. It uploads only that filtered list, when the count is positive
     * and either the day or the count differs from the stored state; otherwise it returns the
     * count with false.
     */
    private Map.Entry<Boolean, Integer> handleActivityResponse(Date queriedDate, ActivityLog activitiesData) {
        List<Activity> activities = activitiesData.getActivities();

        // Filter activities on queried date
        ArrayList<Activity> activitiesFiltered = new ArrayList<>();
        // Start times are normalised by formatTimeZoneString before parsing with this
        // timezone-aware pattern, which is created per call.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_date_US_with_timezone), Locale.US);

        // Stays 0 when no activity matches, giving Date(0), which leaves a later lastGFitDate
        // unchanged.
        long currentValueTime = 0L;
        for (Activity act : activities) {
            try {
                Date startDate = sdf.parse(StuffHelper.formatTimeZoneString(act.getStartTime()));
                // Activities from other days in the response are left out of both the count and
                // the upload.
                if (StuffHelper.sameDay(queriedDate, startDate)) {
                    activitiesFiltered.add(act);

                    // Find latest activity by comparing end times
                    // The end time is the parsed start in epoch milliseconds plus the duration
                    // taken as milliseconds. For example, a start at 10:00 with a duration of
                    // 1800000 ends at 10:30.
                    long endTime = startDate.getTime() + act.getDuration().intValue();
                    // Keeps the largest end seen, so the order of activities in the response does
                    // not matter.
                    if (currentValueTime < endTime)
                        currentValueTime = endTime;
                }
            } catch (ParseException e) {
                // An activity whose start cannot be parsed is left out of the count and the
                // upload.
                Log.e(TAG, "BackgroundService: error while parsing activity last time", e);
            }
        }
        Date currentValueFinal = new Date(currentValueTime);
        int result = activitiesFiltered.size();

        boolean dataChanged = false;
        // A day with no activity on it returns (false, 0) and starts no upload.
        if (result > 0 && (!StuffHelper.sameDay(queriedDate, lastActivityDate) || result != lastActivityValue)) {
            dataChanged = true;
            lastActivityDate = queriedDate;
            lastActivityValue = result;
            // Moves only forward; an older latest end leaves lastGFitDate as is.
            if (currentValueFinal.after(lastGFitDate))
                lastGFitDate = currentValueFinal;
            asyncTaskCounter++;
            // The uploader gets the filtered list, so only activities of the queried day are sent.
            new UpdateGFitActivities(queriedDate, activitiesFiltered, context, worker);
        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Same flow as steps but with a double total and rounded comparison: the first summary entry
     * gives the distance, the last intraday sample with a positive value gives the time, and an
     * upload starts when the day or the rounded value differs. Returns -1 when there are no
     * summary entries.
     */
    private Map.Entry<Boolean, Double> handleDistanceResponse(Date queriedDate, ActivityIntradayDistance distanceData) {
        List<ActivitiesDistance> activitiesDistance = distanceData.getActivitiesDistance();
        boolean dataChanged = false;
        double result = -1;
        if (activitiesDistance.size() > 0) {
            result = activitiesDistance.get(0).getValue();
            if (result > 0) {
                List<com.fitbit.api.models.activity.intradayDistance.IntradayDataset> dataset = distanceData.getActivitiesDistanceIntraday().getDataset();
                // As with steps, an empty intraday list throws here and the type is skipped for
                // this date by the catch in handleResponses.
                com.fitbit.api.models.activity.intradayDistance.IntradayDataset currentSetLatest = dataset.get(0);
                for (com.fitbit.api.models.activity.intradayDistance.IntradayDataset data : dataset) {
                    if (data.getValue() > 0d)
                        currentSetLatest = data;
                }

                // Get Googlefit Last Update Date and Time
                Date currentValueTime = new Date(0L);
                // An unparseable time leaves Date(0), so lastGFitDate stays as it was.
                try {
                    Date lastTime = timeFormatterUS.parse(currentSetLatest.getTime());
                    currentValueTime = StuffHelper.linkDateAndTime(queriedDate, lastTime);
                } catch (ParseException e) {
                    Log.e(TAG, "AutoSync: error while parsing distance last time", e);
                }

                // Round both values to 5 decimal places before comparing
                double roundedResult = Math.round(result * 100000.0) / 100000.0;
                // The stored value came back through a float, so both sides are rounded. For
                // example 3.1415926 gives 314159.26, rounds to 314159 and divides back to 3.14159;
                // the float read back from that is about 3.14159012, which rounds to the same
                // 3.14159 and counts as unchanged.
                double roundedPrefValue = Math.round(lastDistanceValue * 100000.0) / 100000.0;

                if (result > 0 && (!StuffHelper.sameDay(queriedDate, lastDistanceDate) || roundedResult != roundedPrefValue)) {
                    dataChanged = true;
                    lastDistanceDate = queriedDate;
                    // The rounded value is kept, so the next comparison and the saved preference
                    // use the same five decimals.
                    lastDistanceValue = roundedResult;
                    if (currentValueTime.after(lastGFitDate))
                        lastGFitDate = currentValueTime;
                    asyncTaskCounter++;
                    // Receives the full response, intraday data included.
                    new UpdateGFitDistance(queriedDate, distanceData, context, worker);
                }
            }
        }
        // Returns the unrounded total for the results list.
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Returns the average heart rate computed by FitHelper, or 0 without samples, but detects
     * change by the number of intraday samples. For example, with 1200 samples stored for the same
     * day, a refetch still holding 1200 counts as unchanged even if values differ, while 1260
     * samples start an upload.
     */
    private Map.Entry<Boolean, Integer> handleHeartResponse(Date queriedDate, HeartRateIntraday heartData) {
        ActivitiesHeartIntraday activitiesHeartIntraday = heartData.getActivitiesHeartIntraday();
        int datasetSize = activitiesHeartIntraday.getDataset().size();
        int result = 0;
        boolean dataChanged = false;
        if (datasetSize > 0) {
            // The average is computed only when there is at least one sample.
            result = FitHelper.getAverageHeartRate(heartData);

            // The latest time is taken from the last sample in list order, with no check that it
            // has a value.
            com.fitbit.api.models.heartRate.IntradayDataset currentSetLatest = activitiesHeartIntraday.getDataset().get(activitiesHeartIntraday.getDataset().size() - 1);
            // Get Googlefit Last Update Date and Time
            Date currentValueTime = new Date(0L);
            try {
                Date lastTime = timeFormatterUS.parse(currentSetLatest.getTime());
                currentValueTime = StuffHelper.linkDateAndTime(queriedDate, lastTime);
            } catch (ParseException e) {
                Log.e(TAG, "AutoSync: error while parsing heart rate last time", e);
            }

            // Unlike most handlers there is no positive-value test; any non-empty sample list can
            // upload.
            if (!StuffHelper.sameDay(queriedDate, lastHeartRateDate) || datasetSize != lastHeartRateValue) {
                dataChanged = true;
                lastHeartRateValue = datasetSize;
                lastHeartRateDate = queriedDate;
                if (currentValueTime.after(lastGFitDate))
                    lastGFitDate = currentValueTime;
                asyncTaskCounter++;
                // Receives the whole intraday response, not the average.
                new UpdateGFitHeartRate(queriedDate, heartData, context, worker);
            }
        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Walks every weight entry of the log and keeps the weight and time of the last one in list
     * order. An entry whose time string is 23:59:59 takes its timestamp from the date alone,
     * parsed with dateFormatterUS; others use getDateTime. An empty log returns (false, 0) and
     * uploads nothing.
     */
    private Map.Entry<Boolean, Double> handleWeightResponse(Date queriedDate, WeightLog weightData) {
        List<Weight> weight = weightData.getWeight();

        Date currentValueTime = new Date(0L);
        double result = 0d;
        // Later entries overwrite earlier ones, so with 72.5 at 07:00 then 72.1 at 21:00 the
        // result is 72.1 with the 21:00 time.
        for (Weight s : weight) {
            result = s.getWeight();
            // Get Googlefit Last Update Date and Time
            if (s.getTime().equals("23:59:59")) {
                try {
                    // A parse failure keeps the time of the previous entry, or Date(0) for the
                    // first.
                    currentValueTime = dateFormatterUS.parse(s.getDate());
                } catch (ParseException e) {
                    Log.e(TAG, "AutoSync: error while parsing weight last time", e);
                }
            } else {
                currentValueTime = s.getDateTime();
            }
        }
        boolean dataChanged = false;
        // Compared as doubles against the value widened from the stored float; with 72.1
        // remembered for the same day, 72.1 again is unchanged.
        if (result > 0 && (!StuffHelper.sameDay(queriedDate, lastWeightDate) || result != lastWeightValue)) {
            dataChanged = true;
            lastWeightValue = result;
            lastWeightDate = queriedDate;
            // An older entry time leaves lastGFitDate as is.
            if (currentValueTime.after(lastGFitDate)) // Save the latest transferred date
                lastGFitDate = currentValueTime;
            asyncTaskCounter++;
            new UpdateGFitWeight(queriedDate, weightData, context, worker); // Upload data to Google Fit on background thread
        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Same flow as weight for body fat: the last entry in list order gives the value and its time,
     * with the date-only rule for 23:59:59 entries; an empty log returns (false, 0).
     */
    private Map.Entry<Boolean, Double> handleFatResponse(Date queriedDate, FatLog fatData) {
        List<Fat> fat = fatData.getFat();

        Date currentValueTime = new Date(0);
        double result = 0d;
        // Later entries overwrite earlier ones, so only the last fat value of the day is compared
        // and shown.
        for (Fat s : fat) {
            result = s.getFat();
            // Get Googlefit Last Update Date and Time
            if (s.getTime().equals("23:59:59")) { // At 23:59:59 only the date of the entry is used
                try {
                    currentValueTime = dateFormatterUS.parse(s.getDate());
                } catch (ParseException e) {
                    Log.e(TAG, "AutoSync: error while parsing fat last time", e);
                }
            } else {
                currentValueTime = s.getDateTime();
            }
        }
        boolean dataChanged = false;
        // A zero or missing fat value never uploads, whatever the stored state.
        if (result > 0 && (!StuffHelper.sameDay(queriedDate, lastFatDate) || result != lastFatValue)) {
            dataChanged = true;
            lastFatValue = result;
            lastFatDate = queriedDate;
            if (currentValueTime.after(lastGFitDate)) // Save the latest transferred date
                lastGFitDate = currentValueTime;
            asyncTaskCounter++;
            // The whole log is passed to the uploader, not just the last value.
            new UpdateGFitFat(queriedDate, fatData, context, worker); // Upload data to Google Fit in background

        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Returns the summary's total minutes asleep and uploads when that total is positive and the
     * day or the total differs from the stored state. For lastGFitDate it takes the latest end
     * over all sleep entries, each end being the parsed start plus the duration.
     */
    private Map.Entry<Boolean, Integer> handleSleepResponse(Date queriedDate, SleepLog sleepData) {
        int result = sleepData.getSummary().getTotalMinutesAsleep();

        // The start pattern is the date resource with Locale.US, created per call.
        DateFormat dateFormatSleepUS = new SimpleDateFormat(context.getString(R.string.sdf_date_US), Locale.US);
        Calendar c = Calendar.getInstance();

        long currentValueTime = 0;
        Sleep sleep;
        for (int n = 0; n < sleepData.getSleep().size(); n++) {
            sleep = sleepData.getSleep().get(n);
            try {
                Date startDate = dateFormatSleepUS.parse(sleep.getStartTime());
                c.setTime(startDate);
                // Calendar.setTime then getTimeInMillis gives the same epoch milliseconds as
                // startDate; the duration is added to them as it stands, so a start at 23:00 with
                // 28800000 ends at 07:00.
                long endTime = c.getTimeInMillis() + sleep.getDuration();
                if (currentValueTime < endTime)
                    currentValueTime = endTime;
            } catch (ParseException e) {
                // An entry with an unparseable start does not affect the latest end.
                Log.e(TAG, "AutoSync: error while parsing sleep last time", e);
            }
        }
        // With no sleep entries this is Date(0), so lastGFitDate is left as is.
        Date currentValueFinal = new Date(currentValueTime);

        boolean dataChanged = false;
        // Two sleep entries on the same day are compared only through their total in the summary.
        if (result > 0 && (!StuffHelper.sameDay(queriedDate, lastSleepDate) || result != lastSleepValue)) {
            dataChanged = true;
            lastSleepValue = result;
            lastSleepDate = queriedDate;
            if (currentValueFinal.after(lastGFitDate)) // Save the latest transferred date
                lastGFitDate = currentValueFinal;
            asyncTaskCounter++;
            // Receives the whole log, including every sleep entry.
            new UpdateGFitSleep(queriedDate, sleepData, context, worker); // Upload data to Google Fit in background
        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Uses the number of logged foods as the value and the queried date itself as the timestamp,
     * because no time is read from the log here. An upload starts when the count is positive and
     * the day or count differs.
     */
    private Map.Entry<Boolean, Integer> handleFoodResponse(Date queriedDate, FoodLog foodData) {
        int result = foodData.getFoods().size();
        boolean dataChanged = false;
        if (result > 0 && (!StuffHelper.sameDay(queriedDate, lastFoodDate) || result != lastFoodValue)) {
            dataChanged = true;
            lastFoodValue = result;
            lastFoodDate = queriedDate;
            // Checked after lastFoodDate was set to the queried date, so this compares the queried
            // date with lastGFitDate.
            if (lastFoodDate.after(lastGFitDate)) // Save the latest transferred date
                lastGFitDate = lastFoodDate;
            asyncTaskCounter++;
            // The whole log is passed, so every food of the day is uploaded, not a count.
            new UpdateGFitFood(queriedDate, foodData, context, worker); // Upload data to Google Fit in background
        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Uses the summary's water amount as a float and, like food, the queried date as the timestamp
     * for lastGFitDate. An upload starts when the amount is positive and the day or amount
     * differs.
     */
    private Map.Entry<Boolean, Float> handleWaterResponse(Date queriedDate, WaterLog waterData) {
        float result = waterData.getSummary().getWater();
        boolean dataChanged = false;
        // Compared as floats on both sides, so a value read back from preferences matches exactly.
        if (result > 0f && (!StuffHelper.sameDay(queriedDate, lastWaterDate) || result != lastWaterValue)) {
            dataChanged = true;
            lastWaterValue = result;
            lastWaterDate = queriedDate;
            if (lastWaterDate.after(lastGFitDate)) // Save the latest transferred date
                lastGFitDate = lastWaterDate;
            asyncTaskCounter++;
            new UpdateGFitWater(queriedDate, waterData, context, worker); // Upload data to Google Fit in background
        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Returns the average SpO2 from FitHelper, or 0 without entries, but detects change by the
     * number of minute entries, like heart rate. The latest time comes from the last entry's
     * minute string, parsed with the full date-time pattern rather than combined with the queried
     * date.
     */
    private Map.Entry<Boolean, Double> handleSpO2Response(Date queriedDate, SpO2Intraday spO2Data) {
        List<SpO2Dataset> minutesData = spO2Data.getMinutes();
        int datasetSize = minutesData.size();
        double result = 0d;
        boolean dataChanged = false;
        if (datasetSize > 0) {
            result = FitHelper.getAverageSpO2(spO2Data);

            // The last entry in list order is taken as the latest, without sorting.
            SpO2Dataset currentSetLatest = minutesData.get(datasetSize - 1);

            // Get Googlefit Last Update Date and Time
            Date currentValueTime = new Date(0L);
            try {
                // On a parse failure the time stays Date(0), leaving lastGFitDate unchanged.
                currentValueTime = datetimeFormatterUS.parse(currentSetLatest.getMinute());
            } catch (ParseException e) {
                Log.e(TAG, "AutoSync: error while parsing SpO2 last time", e);
            }

            // Any non-empty list can upload; there is no positive-value test.
            if (!StuffHelper.sameDay(queriedDate, lastSpO2Date) || datasetSize != lastSpO2Value) {
                dataChanged = true;
                lastSpO2Value = datasetSize;
                lastSpO2Date = queriedDate;
                if (currentValueTime.after(lastGFitDate))
                    lastGFitDate = currentValueTime;
                asyncTaskCounter++;
                new UpdateGFitSpO2(queriedDate, spO2Data, context, worker);
            }
        }
        return new AbstractMap.SimpleEntry<>(dataChanged, result);
    }

    /**
     * Returns true only for a successful response. A 401 sets logOutError, may log out and posts
     * notification 3; a 429 sets apiLimitError and posts notification 4 only for autosync; any
     * other failure posts notification 5 with code and body. A null response or an exception gives
     * false without setting a flag.
     */
    private boolean checkResponse(BasicHttpResponse response) {
        if (response != null) {
            try {
                int responseCode = response.getStatusCode();
                // The body is read before the success check so it can go into the error message
                // below.
                String responseString = response.getBodyAsString();

                if (response.isSuccessful()) {
                    return true;
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Logout is posted to the main thread rather than run on this executor thread.
                    if (AuthenticationManager.getAuthenticationConfiguration().isLogoutOnAuthFailure()) {
                        handler.post(() -> AuthenticationManager.logout(context)); // Log out on authorization failure
                    }

                    String message = responseCode + ": authorization failure";
                    Log.e(TAG, "BackgroundTransfer: " + message);
                    // This flag ends the date loop in transferInBackground after the current date.
                    this.logOutError = true;
                    // Fixed id 3, so repeated authorization failures replace one notification
                    // instead of stacking.
                    sendNotification(context, context.getString(R.string.noti_data_request_failed_title), context.getString(R.string.noti_authorization_error), 3, NOTI_CHANNEL_ERROR, null, false);
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    // The message puts the code and the response body on separate lines for the
                    // log and the error notification.
                    String message = String.format(Locale.ENGLISH, "Error making request:" + "%s\t" + "HTTP Code:%d%s\t" + "Response Body:%s%s%s\n",
                            lineSeparator, responseCode, lineSeparator, lineSeparator, responseString, lineSeparator);
                    Log.e(TAG, "BackgroundTransfer: " + message);
                    // 429 is the rate-limit status; import runs stop quietly on it, while autosync
                    // shows an info notification.
                    if (responseCode == 429) {
                        this.apiLimitError = true;
                        if (this.serviceType == AUTOSYNC_SERVICE) {
                            sendNotification(context, context.getString(R.string.noti_data_request_info_title), context.getString(R.string.noti_api_limit_error), 4, NOTI_CHANNEL_ERROR, null, false);
                        }
                    } else {
                        // Id 5 is shared by all other failure codes, so only the latest one stays
                        // visible.
                        sendNotification(context, context.getString(R.string.noti_data_request_failed_title), "Error: " + message, 5, NOTI_CHANNEL_ERROR, null, false);
                    }
                }
            } catch (Exception e) {
                // A failure while reading the response is only logged; the type is then dropped
                // without an error flag.
                Log.e(TAG, "BackgroundTransfer response exception", e);
            }
        }
        // Reached for every case that is not a success.
        return false;
    }

    /**
     * Builds the short success text for the service type, fills an intent for ResultsActivity with
     * all results lists and the rate-limit flag, and posts notification 11 on the success channel
     * with the detail view enabled.
     */
    private void prepareNotification() {

        // Counts enabled types so the single-value text is used only when exactly one type is
        // switched on.
        int enabledTypeCount = 0;
        if (transferSteps) enabledTypeCount++;
        if (transferActivities) enabledTypeCount++;
        if (transferDistance) enabledTypeCount++;
        if (transferHeartRate) enabledTypeCount++;
        if (transferWeight) enabledTypeCount++;
        if (transferFat) enabledTypeCount++;
        if (transferSleep) enabledTypeCount++;
        if (transferFood) enabledTypeCount++;
        if (transferWater) enabledTypeCount++;
        if (transferSpO2) enabledTypeCount++;

        // Dates are formatted with the device locale, unlike the US-locale parsing of API data.
        SimpleDateFormat sdf = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(context.getString(R.string.sdf_date)), Locale.getDefault());
        String notiSuccessText;
        String notiDateText = "";

        if (serviceType == AUTOSYNC_SERVICE) {
            // With one enabled type and one changed date, exactly one of the following branches
            // matches and names that value.
            if (enabledTypeCount == 1 && resultsDate.size() == 1) {
                if (transferSteps)
                    notiDateText = String.format("%s %s", resultsSteps.get(0), context.getString(R.string.steps));
                if (transferActivities)
                    notiDateText = String.format("%s %s", resultsActivities.get(0), resultsActivities.get(0) == 1 ? context.getString(R.string.noti_word_activity) : context.getString(R.string.noti_word_activities));
                if (transferDistance)
                    notiDateText = FitHelper.getDistanceResultString(context, resultsDistance.get(0));
                if (transferHeartRate)
                    notiDateText = String.format(context.getString(R.string.noti_heart), resultsHeartRate.get(0));
                if (transferWeight)
                    notiDateText = FitHelper.getWeightResultString(context, resultsWeight.get(0));
                if (transferFat)
                    notiDateText = String.format("%s %% %s", resultsFat.get(0), context.getString(R.string.noti_word_fat));
                // Minutes split into hours and rest: 425 minutes give 425 % 60 = 5 and (425 - 5) /
                // 60 = 7, so 7 h 5 min.
                if (transferSleep)
                    notiDateText = String.format("%s h %s min %s", (resultsSleep.get(0) - resultsSleep.get(0) % 60) / 60, resultsSleep.get(0) % 60, context.getString(R.string.noti_word_sleep));
                if (transferFood)
                    notiDateText = String.format("%s %s", resultsFood.get(0), context.getString(R.string.noti_word_food));
                if (transferWater)
                    notiDateText = String.format("%s %s", FitHelper.getWaterResultString(context, resultsWater.get(0)), context.getString(R.string.noti_word_water));
                if (transferSpO2)
                    notiDateText = String.format(context.getString(R.string.noti_spo2), resultsSpO2.get(0));

                // The success text resource receives the formatted date and the single value text.
                notiSuccessText = String.format(context.getString(R.string.noti_autoSync_success_text), sdf.format(resultsDate.get(0)), notiDateText);
            } else if (resultsDate.size() == 1) {
                // One date but several types: only the date is shown, the values appear in the
                // detail view.
                notiSuccessText = sdf.format(resultsDate.get(0));
            } else if (resultsDate.size() < 4) {
                // Two or three dates are joined as a list: with three the loop adds the first date
                // followed by a comma, then the last two joined by &; with two the loop runs zero
                // times.
                notiSuccessText = "";
                for (int n = 0; n < resultsDate.size() - 2; n++) {
                    notiSuccessText = notiSuccessText + sdf.format(resultsDate.get(n)) + ", ";
                }
                notiSuccessText = notiSuccessText + String.format("%s & %s", sdf.format(resultsDate.get(resultsDate.size() - 2)), sdf.format(resultsDate.get(resultsDate.size() - 1)));
            } else {
                // Four or more dates are shown as a range from first to last, relying on the list
                // being in request order.
                notiSuccessText = String.format("%s - %s", sdf.format(resultsDate.get(0)), sdf.format(resultsDate.get(resultsDate.size() - 1)));
            }
        } else if (serviceType == IMPORT_SERVICE) {
            // Import texts use every queried date, changed or not, since the import notification
            // rule also uses that list.
            if (resultsAllQueriedDates.size() == 1) {
                notiSuccessText = sdf.format(resultsAllQueriedDates.get(0));
            } else {
                notiSuccessText = String.format("%s - %s", sdf.format(resultsAllQueriedDates.get(0)), sdf.format(resultsAllQueriedDates.get(resultsAllQueriedDates.size() - 1)));
            }
        } else {
            notiSuccessText = "";
        }

        // The results lists are added as Serializable extras; ResultsActivity is opened only from
        // this notification.
        Intent resultsIntent = new Intent(context, ResultsActivity.class);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_dates), resultsDate);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_steps), resultsSteps);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_activities), resultsActivities);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_distance), resultsDistance);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_heartRate), resultsHeartRate);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_spo2), resultsSpO2);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_sleep), resultsSleep);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_weight), resultsWeight);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_fat), resultsFat);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_food), resultsFood);
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_water), resultsWater);
        // Lets the results view know the run stopped on the rate limit.
        resultsIntent.putExtra(context.getString(R.string.extra_name_results_apiLimitError), apiLimitError);

        // Id 11 is only used for success, so a later run's success replaces the previous one.
        sendNotification(context, generateServiceString(context.getString(R.string.noti_x_success_title)), notiSuccessText, 11, BackgroundDataTransfer.NOTI_CHANNEL_SUCCESS, resultsIntent, true);
    }

    /**
     * Posts one notification. On Android O and later it first creates the channel, low importance
     * for the success channel and default for any other, naming it with the service name. When
     * showDetails is set and some date changed, an HTML detail text of all results replaces the
     * plain big text. Error notifications open StartActivity, success opens the given intent.
     */
    private void sendNotification(Context context, String title, String text, int notiId, String channelId, Intent activityIntent, boolean showDetails) {

        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance;
        // Channels exist only from Android O on; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId.equals(BackgroundDataTransfer.NOTI_CHANNEL_SUCCESS)) {
                importance = NotificationManager.IMPORTANCE_LOW;
            } else {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            CharSequence channelName;
            // The same id comparison decides both importance and name, so a channel is either the
            // success or the error channel.
            if (channelId.equals(BackgroundDataTransfer.NOTI_CHANNEL_SUCCESS))
                channelName = generateServiceString(context.getString(R.string.noti_x_success_channel_name));
            else
                channelName = generateServiceString(context.getString(R.string.noti_x_error_channel_name));

            NotificationChannel notiChannel = new NotificationChannel(channelId, channelName, importance);
            notiChannel.setDescription(channelName.toString());
            // Called on every notification; the channel is created with the importance chosen
            // here.
            notiManager.createNotificationChannel(notiChannel);
        }

        // Auto-cancel removes the notification when tapped; the plain big text is the default
        // style, replaced below when details are shown.
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.fittofit_green, null))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text));

        // Create Detail String for Result Notification
        if (showDetails && resultsDate.size() > 0) {
            // Generate the final results string
            String resultString = FitHelper.createResultString(context, resultsDate, resultsSteps, resultsActivities, resultsDistance, resultsHeartRate, resultsSpO2, resultsSleep, resultsWeight, resultsFat, resultsFood, resultsWater);

            // Remove <br/> tag from last element
            resultString = resultString.substring(0, resultString.lastIndexOf("<br/>"));

            // The short text is shown bold above the per-date results, separated by an empty line.
            String notiBigText = String.format("<b>%s</b><br/><br/>%s", text, resultString);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            // fromHtml turns the <b> and <br/> tags into styled text.
            style.setBigContentTitle(title).bigText(StuffHelper.fromHtml(notiBigText));
            notiBuilder.setStyle(style);
        }

        PendingIntent detailIntent;
        // Request code 0 is used for both targets.
        if (activityIntent != null)
            detailIntent = PendingIntent.getActivity(context, 0, activityIntent, StuffHelper.getDefaultIntentFlag());
        else
            detailIntent = PendingIntent.getActivity(context, 0, new Intent(context, StartActivity.class), StuffHelper.getDefaultIntentFlag());

        notiBuilder.setContentIntent(detailIntent);
        // Posting with an id already shown replaces that notification.
        notiManager.notify(notiId, notiBuilder.build());
    }

    /**
     * taskCount is the task count for both service types. finishAutoSync or finishImport runs
     * first. The target is then chosen by the exact runtime class of context, not instanceof, with
     * the worker as fallback; if nothing matches, no callback is made.
     */
    private void doServiceCallback(int taskCount) {

        if (serviceType == AUTOSYNC_SERVICE) {
            // lastGFitDate is the value after all handlers ran, or the constructor value on the
            // early-exit paths.
            AutoSyncFunction.finishAutoSync(context, lastGFitDate);

            // Depending on what class called this method, do the correct callback
            if (context.getClass() == AutoSyncJobService.class) {
                AutoSyncJobService autoSyncJobService = (AutoSyncJobService) context;
                autoSyncJobService.callbackAutoSync(jobParams, taskCount);
            } else if (context.getClass() == AutoSyncForegroundService.class) {
                AutoSyncForegroundService autoSyncForegroundService = (AutoSyncForegroundService) context;
                autoSyncForegroundService.callbackAutoSync(taskCount);
            } else if (this.worker != null) {
                // For autosync the worker is cast to AutoSyncWorkerService, so a worker of another
                // class would fail here.
                AutoSyncWorkerService autoSyncWorkerService = (AutoSyncWorkerService) worker;
                autoSyncWorkerService.callbackAutoSync(completer, taskCount);
            }

        } else if (serviceType == IMPORT_SERVICE) {
            // finishImport gets every date that returned any data, changed or not.
            ImportServiceFunction.finishImport(context, resultsAllQueriedDates);

            // Depending on what class called this method, do the correct callback
            if (context.getClass() == ImportJobService.class) {
                ImportJobService importJobService = (ImportJobService) context;
                importJobService.callbackImportService(jobParams, taskCount);
            } else if (context.getClass() == ImportForegroundService.class) {
                ImportForegroundService importForegroundService = (ImportForegroundService) context;
                importForegroundService.callbackImportService(taskCount);
            } else if (this.worker != null) {
                // For import the worker is cast to ImportWorkerService; the completer is passed
                // along with the task count.
                ImportWorkerService importWorkerService = (ImportWorkerService) worker;
                importWorkerService.callbackImportService(completer, taskCount);
            }
        }
    }

    /**
     * Fills the first %s of a resource pattern with the autosync or import name, so one string
     * resource serves both services; for any other serviceType the name is empty.
     */
    private String generateServiceString(String input) {
        // Generate the string containing the service name and replace in the string
        String serviceName = "";

        if (serviceType == AUTOSYNC_SERVICE) {
            serviceName = context.getString(R.string.autosync_name);
        } else if (serviceType == IMPORT_SERVICE) {
            serviceName = context.getString(R.string.import_name);
        }

        // String.format uses the device default locale here, and input must contain a format
        // specifier for the name to appear.
        return String.format(input, serviceName);
    }
}

/*
 * Fetches one calendar day of a single kind of Fitbit Web API data: the activity list, per-minute
 * steps, distance and heart rate, weight and body-fat logs, sleep, food and water. Every method
 * runs the same sequence: format the date with a pattern read from string resources, put it into
 * the endpoint URL, pass the current access token and the endpoint's scopes to
 * APIUtils.validateToken, then build and execute a signed request. The methods share no state. Any
 * exception from validation, building or the network is logged under one tag and ends in a null
 * return, so callers must check for null before reading a response.
 */
package meldetix.fittofit.services.autosync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fitbit.api.APIUtils;
import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.authentication.Scope;
import com.fitbit.fitbitcommon.network.BasicHttpRequest;
import com.fitbit.fitbitcommon.network.BasicHttpResponse;

import meldetix.fittofit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All members are static; the class is used only as a holder of request helpers.
 */
public class AutoSyncDataRequests {
    /**
     * One log tag shared by every failure message below, so all request errors can be filtered
     * together.
     */
    private static final String TAG = "FitToFit";

    /**
     * Returns the activity list ending at the close of the given day, or null on any exception.
     */
    @Nullable
    public static BasicHttpResponse getFitbitActivities(Context context, Date date) {
        Date dateTime;
        // Moves the given instant to 23:59:59 of its own day in the device's default time zone, so
        // beforeDate covers activities started at any hour of that day. For example, 10:15 becomes
        // 23:59:59 on the same date. Milliseconds keep their input value.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        dateTime = calendar.getTime();

        // Uses the resource pattern that includes a time part, unlike the date-only pattern in the
        // other methods, because beforeDate takes a timestamp. Locale.US keeps the digits and
        // separators independent of the device language.
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI_with_time), Locale.US).format(dateTime);
        // The query asks for newest first, from offset 0, at most 20 entries. Activities older
        // than the twentieth before that timestamp are not returned by this call.
        String uriString = String.format("https://api.fitbit.com/1/user/-/activities/list.json?beforeDate=%s&sort=desc&offset=0&limit=20", dateString);
        // Both scopes are validated, even though the URL is an activities endpoint.
        Scope[] scopes = new Scope[]{Scope.activity, Scope.heartrate};

        try {
            // Validation runs before the request is built, so a failure here skips the network
            // call and falls through to the catch.
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();
        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit activity data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns per-minute steps for one day, or null on failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitSteps(Context context, Date date) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class between
        // callers.
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        // The same date fills both the start and end slots, which limits the intraday series to
        // that single day at 1-minute detail.
        String uriString = String.format("https://api.fitbit.com/1/user/-/activities/steps/date/%s/%s/1min.json", dateString, dateString);
        Scope[] scopes = new Scope[]{Scope.activity};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit step data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns per-minute distance for one day, built the same way as the steps request, or null on
     * failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitDistance(Context context, Date date) {
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        String uriString = String.format("https://api.fitbit.com/1/user/-/activities/distance/date/%s/%s/1min.json", dateString, dateString);
        Scope[] scopes = new Scope[]{Scope.activity};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit distance data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns per-minute heart rate for one day, or null on failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitHeartRate(Context context, Date date) {
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        // Unlike steps and distance, this endpoint gives the range as a start date plus a period
        // of 1d, which covers the same single day.
        String uriString = String.format("https://api.fitbit.com/1/user/-/activities/heart/date/%s/1d/1min.json", dateString);
        // Only the heartrate scope is checked here, while the activity list checks both activity
        // and heartrate.
        Scope[] scopes = new Scope[]{Scope.heartrate};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit heart rate data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns the weight log entries for one day, or null on failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitWeight(Context context, Date date) {
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        String uriString = String.format("https://api.fitbit.com/1/user/-/body/log/weight/date/%s.json", dateString);
        Scope[] scopes = new Scope[]{Scope.weight};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit weight data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns the body-fat log for one day, or null on failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitFat(Context context, Date date) {
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        String uriString = String.format("https://api.fitbit.com/1/user/-/body/log/fat/date/%s.json", dateString);
        // Fat shares the weight scope with the weight log.
        Scope[] scopes = new Scope[]{Scope.weight};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit fat data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns the sleep log for one day, or null on failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitSleep(Context context, Date date) {
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        // This URL uses API version 1.2, while every other request here uses version 1.
        String uriString = String.format("https://api.fitbit.com/1.2/user/-/sleep/date/%s.json", dateString);
        Scope[] scopes = new Scope[]{Scope.sleep};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit sleep data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns the food log for one day, or null on failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitFood(Context context, Date date) {
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        String uriString = String.format("https://api.fitbit.com/1/user/-/foods/log/date/%s.json", dateString);
        Scope[] scopes = new Scope[]{Scope.nutrition};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit food data request manually. Date: " + dateString, e);
        }
        return null;
    }

    /**
     * Returns the water log for one day, or null on failure.
     */
    @Nullable
    public static BasicHttpResponse getFitbitWater(Context context, Date date) {
        String dateString = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US).format(date);
        String uriString = String.format("https://api.fitbit.com/1/user/-/foods/log/water/date/%s.json", dateString);
        // Water is validated against the same nutrition scope as food.
        Scope[] scopes = new Scope[]{Scope.nutrition};

        try {
            APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
            BasicHttpRequest request = AuthenticationManager.createSignedRequest()
                    .setContentType("Application/json")
                    .setUrl(uriString)
                    .build();

            return request.execute();

        } catch (Exception e) {
            Log.e(TAG, "Error during execute Fitbit water data request manually. Date: " + dateString, e);
        }
        return null;
    }
}

/*
 * Builds the access settings for the two fitness services from six preference flags (activity,
 * heart, sleep, body, nutrition and SpO2 data), each of which defaults to true when it has never
 * been stored. configureFitbit turns the flags into Fitbit scopes and pairs them with client
 * credentials. It gets those credentials as Base64 text from native getters, which come from a
 * library loaded once per class initialization. getFitnessOptions and getDataTypeList read the
 * same flags on their own and turn them into Google Fit permissions and a list of data types to
 * import. The Google account lookup reuses those options, so all three methods follow whatever the
 * flags say at the moment of the call.
 */
package meldetix.fittofit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.fitbit.authentication.AuthenticationConfiguration;
import com.fitbit.authentication.AuthenticationConfigurationBuilder;
import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.authentication.ClientCredentials;
import com.fitbit.authentication.Scope;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.HealthDataTypes;

import meldetix.fittofit.R;

import java.util.ArrayList;
import java.util.List;

/** This class provides configuration parameter for the authentication purpose */
public class AuthenticationHelper {

    static {
        // Runs on first use of the class, before any static method body, so the native getters
        // below are bound before configureFitbit calls them; if the library cannot be found, class
        // initialization fails with an error.
        System.loadLibrary("keys");
    }

    /**
     * Configures the {@link AuthenticationManager} to create a hand shake with Fitbit
     *
     * @param context the context of the calling class
     */
    public static void configureFitbit(Context context) {

        // get the client data to initialize a handshake
        String client_id = new String(Base64.decode(getClientId(), Base64.DEFAULT));
        // Each native getter yields Base64 text; decoding with DEFAULT and building the String
        // from the raw bytes uses the platform default charset, so the decoded bytes must be valid
        // text in that charset.
        String client_secret = new String(Base64.decode(getClientSecret(), Base64.DEFAULT));
        String redirect_url = new String(Base64.decode(getRedirectUrl(), Base64.DEFAULT));
        String EncryptionKey = new String(Base64.decode(getSecureKey(), Base64.DEFAULT));


        // The decoded id, secret and redirect URL are passed in that order; the decoded key is
        // only handed to the configuration builder below.
        ClientCredentials credentials = new ClientCredentials(client_id, client_secret, redirect_url);

        // get the preferences to check which data should be exported
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //set Scopes
        List<Scope> scopeList = new ArrayList<>();
        // settings and profile are requested unconditionally, while each remaining scope depends
        // on one flag.
        scopeList.add(Scope.settings);
        scopeList.add(Scope.profile);

        // Example: if only the sleep flag is stored as false, the list becomes settings, profile,
        // activity, heartrate, weight, nutrition, oxygen_saturation, which is seven scopes.
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_activity_data), true))
            scopeList.add(Scope.activity);
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_heart_data), true))
            scopeList.add(Scope.heartrate);
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_sleep_data), true))
            scopeList.add(Scope.sleep);
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_body_data), true))
            scopeList.add(Scope.weight);
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_nutrition_data), true))
            scopeList.add(Scope.nutrition);
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_spo2_data), true))
            scopeList.add(Scope.oxygen_saturation);

        // Converts the list into the array form that addRequiredScopes takes; its length equals
        // the list size, so no empty slots are left.
        Scope[] scopes = scopeList.toArray(new Scope[scopeList.size()]);

        AuthenticationConfigurationBuilder builder = new AuthenticationConfigurationBuilder();
        // The token lifetime is given in seconds: 365 × 24 × 3600 = 31536000.
        builder.setClientCredentials(credentials)
                .setEncryptionKey(EncryptionKey)
                .addRequiredScopes(scopes)
                .setTokenExpiresIn(31536000L); // 31536000 == 365 Days

        AuthenticationConfiguration configuration = builder.build();
        // The built configuration is handed to AuthenticationManager together with the context, so
        // scope choices made after this call only take effect when it is called again.
        AuthenticationManager.configure(context, configuration);
    }

    /**
     * This method returns the account used for last login with google
     *
     * @param context App context
     * @return account used for last login with google
     */
    public static GoogleSignInAccount getGoogleAccount(Context context) {

        // The returned account is looked up against options built from the current flags, so
        // turning a data group on or off changes which permissions the account is checked for.
        return GoogleSignIn.getAccountForExtension(context, getFitnessOptions(context));
    }

    /**
     * This method returns the fitness options - which data is allowed to be exported
     *
     * @param context App context
     * @return fitness options
     */
    public static FitnessOptions getFitnessOptions(Context context) {

        // The builder collects one read entry and one write entry for every data type that an
        // enabled flag allows.
        FitnessOptions.Builder fitnessOptions = FitnessOptions.builder();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The activity group is the largest: seven data types, four raw and three aggregate, give
        // fourteen entries when the flag is true.
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_activity_data), true)) {
            // TYPE_ACTIVITY_SEGMENT
            fitnessOptions
                    .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
            // AGGR_STEP
                    .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
            // AGGR_DISTANCE
                    .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
            // AGGR_CALORIES
                    .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
            // STEP
                    .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                    // DISTANCE
                    .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                    // CALORIES
                    .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE);
        }

        // This if has no braces, so it guards only the single chained statement below it; a new
        // statement added under it would run whatever the flag says.
        if(prefs.getBoolean(context.getString(R.string.prefs_preselect_heart_data), true))
            // TYPE_HEART_RATE_BPM
            fitnessOptions
                    .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE);

        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_sleep_data), true))
            // TYPE_SLEEP_SEGMENT
            fitnessOptions
                    .addDataType(DataType.TYPE_SLEEP_SEGMENT, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_SLEEP_SEGMENT, FitnessOptions.ACCESS_WRITE);

        // Weight and body fat percentage share one flag, the same body flag that selects the
        // weight scope in configureFitbit.
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_body_data), true))
            // TYPE_WEIGHT
            fitnessOptions
                    .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
            // FAT PERCENTAGE
                    .addDataType(DataType.TYPE_BODY_FAT_PERCENTAGE, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_BODY_FAT_PERCENTAGE, FitnessOptions.ACCESS_WRITE);

        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_nutrition_data), true))
            // TYPE_NUTRITION
            fitnessOptions
                    .addDataType(DataType.TYPE_NUTRITION, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_NUTRITION, FitnessOptions.ACCESS_WRITE)
            // TYPE_HYDRATION
                    .addDataType(DataType.TYPE_HYDRATION, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_HYDRATION, FitnessOptions.ACCESS_WRITE);

        // Oxygen saturation comes from HealthDataTypes rather than DataType, matching the type
        // that getDataTypeList adds for the same flag.
        if(prefs.getBoolean(context.getString(R.string.prefs_preselect_spo2_data), true))
            //TYPE_OXYGEN_SATURATION
            fitnessOptions
                    .addDataType(HealthDataTypes.TYPE_OXYGEN_SATURATION, FitnessOptions.ACCESS_READ)
                    .addDataType(HealthDataTypes.TYPE_OXYGEN_SATURATION, FitnessOptions.ACCESS_WRITE);


        // If every flag is false, the builder is built with no data types added at all.
        return fitnessOptions.build();
    }

    /**
     * This method returns a list of data types that should be imported
     *
     * @param context App context
     * @return data types that should be imported
     */
    public static List<DataType> getDataTypeList(Context context) {

        // The list follows the same order of flag checks as getFitnessOptions, and each entry is a
        // type that getFitnessOptions grants for the same flag.
        List<DataType> dataTypes = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With all flags at their default of true, the list holds 7 + 1 + 1 + 2 + 2 + 1 = 14
        // types; an empty list is returned when every flag is false.
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_activity_data), true)) {
            dataTypes.add(DataType.TYPE_ACTIVITY_SEGMENT);
            dataTypes.add(DataType.AGGREGATE_STEP_COUNT_DELTA);
            dataTypes.add(DataType.AGGREGATE_DISTANCE_DELTA);
            dataTypes.add(DataType.AGGREGATE_CALORIES_EXPENDED);
            dataTypes.add(DataType.TYPE_STEP_COUNT_DELTA);
            dataTypes.add(DataType.TYPE_DISTANCE_DELTA);
            dataTypes.add(DataType.TYPE_CALORIES_EXPENDED);
        }

        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_heart_data), true))
            dataTypes.add(DataType.TYPE_HEART_RATE_BPM);

        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_sleep_data), true))
            dataTypes.add(DataType.TYPE_SLEEP_SEGMENT);

        // The body flag adds two types together, so neither can be imported without the other.
        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_body_data), true)) {
            dataTypes.add(DataType.TYPE_WEIGHT);
            dataTypes.add(DataType.TYPE_BODY_FAT_PERCENTAGE);
        }

        if (prefs.getBoolean(context.getString(R.string.prefs_preselect_nutrition_data), true)) {
            dataTypes.add(DataType.TYPE_NUTRITION);
            dataTypes.add(DataType.TYPE_HYDRATION);
        }

        if(prefs.getBoolean(context.getString(R.string.prefs_preselect_spo2_data), true)) {
            dataTypes.add(HealthDataTypes.TYPE_OXYGEN_SATURATION);
        }

        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        return dataTypes;
    }

    /**
     * These four are implemented in the library loaded by the static block, and each returns
     * Base64 text that configureFitbit decodes before use.
     */
    public static native String getClientId();
    public static native String getClientSecret();
    public static native String getRedirectUrl();
    public static native String getSecureKey();
}

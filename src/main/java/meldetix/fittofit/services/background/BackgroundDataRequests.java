package meldetix.fittofit.services.background;

import android.content.Context;
import android.util.Log;

import com.fitbit.api.APIUtils;
import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.authentication.AuthenticationManager;
import com.fitbit.authentication.Scope;
import com.fitbit.fitbitcommon.network.BasicHttpResponse;

import meldetix.fittofit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Provides manual Fitbit data calls (outside of the API library helper functions)
 */
public class BackgroundDataRequests
{

	private static final String TAG = "FitToFit";


	/**
	 * Get up to 20 Fitbit activities started before the end of the provided date
	 */
	public static BasicHttpResponse getFitbitActivities(Context context, Date date)
	{
		// Set the time to 23:59:59 of the provided date
		Calendar dateTimeCal = Calendar.getInstance();
		// Only hour, minute and second are overwritten, so the milliseconds of the given date stay
		// as they are.
		dateTimeCal.setTime(date);
		dateTimeCal.set(Calendar.HOUR_OF_DAY, 23);
		dateTimeCal.set(Calendar.MINUTE, 59);
		dateTimeCal.set(Calendar.SECOND, 59);
		Date dateTime = dateTimeCal.getTime();
		// Locale.US keeps the digits in the query string independent of the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI_with_time), Locale.US);
		String dateString = sdf.format(dateTime);
		// Fetch up to 20 Fitbit activities, older as 'date'. And sort descending.
		String url = String.format("https://api.fitbit.com/1/user/-/activities/list.json?beforeDate=%s&sort=desc&offset=0&limit=20", dateString);

		// First try with HR scope included
		Scope[] scopes = new Scope[]{Scope.activity, Scope.heartrate};
		// This first check only asks whether the heart rate scope was granted. Its result decides
		// which scopes the real request validates against.
		try
		{
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), Scope.heartrate);
		}
		catch (Exception e)
		{
			if (e instanceof MissingScopesException)
			{
				// Heart rate scope is missing, fall back to the activity scope only
				scopes = new Scope[]{Scope.activity};
			}
			else
			{
				// On any other error both scopes stay selected. The validation below then runs
				// again, and if it fails the method returns null.
				Log.e(TAG, "Error while checking required scopes in BackgroundDataRequests", e);
			}
		}

		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit activity data request manually. Date: " + dateString, e);
			// Any failure, including missing scopes and request errors, gives null rather than an
			// exception. Callers must check for null.
			return null;
		}
	}


	/**
	 * Get all step data for the specified date
	 */
	public static BasicHttpResponse getFitbitSteps(Context context, Date date)
	{
		// A new formatter is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		// The same date as start and end limits the series to that single day, at one-minute
		// resolution.
		String url = String.format("https://api.fitbit.com/1/user/-/activities/steps/date/%s/%s/1min.json", dateString, dateString);

		Scope[] scopes = new Scope[]{Scope.activity};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit step data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all distance data for the specified date
	 */
	public static BasicHttpResponse getFitbitDistance(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		// The same date as start and end limits the series to that single day, at one-minute
		// resolution.
		String url = String.format("https://api.fitbit.com/1/user/-/activities/distance/date/%s/%s/1min.json", dateString, dateString);

		Scope[] scopes = new Scope[]{Scope.activity};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit distance data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all heart rate data for the specified date
	 */
	public static BasicHttpResponse getFitbitHeartRate(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		// The "1d" period starts at the given date, so only that day is returned, at one-minute
		// detail.
		String url = String.format("https://api.fitbit.com/1/user/-/activities/heart/date/%s/1d/1min.json", dateString);

		Scope[] scopes = new Scope[]{Scope.heartrate};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit heart rate data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all weight data for the specified date
	 */
	public static BasicHttpResponse getFitbitWeight(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		String url = String.format("https://api.fitbit.com/1/user/-/body/log/weight/date/%s.json", dateString);

		Scope[] scopes = new Scope[]{Scope.weight};
		try
		{
			// Do all needed checks before executing the weight request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit weight data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all body fat data for the specified date
	 */
	public static BasicHttpResponse getFitbitFat(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		String url = String.format("https://api.fitbit.com/1/user/-/body/log/fat/date/%s.json", dateString);

		// Body fat is read under the weight scope, the same scope as weight data.
		Scope[] scopes = new Scope[]{Scope.weight};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit fat data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all sleep data for the specified date
	 */
	public static BasicHttpResponse getFitbitSleep(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		// Sleep is read from API version 1.2, while the other requests here use version 1.
		String url = String.format("https://api.fitbit.com/1.2/user/-/sleep/date/%s.json", dateString);

		Scope[] scopes = new Scope[]{Scope.sleep};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit sleep data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all food data for the specified date
	 */
	public static BasicHttpResponse getFitbitFood(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		String url = String.format("https://api.fitbit.com/1/user/-/foods/log/date/%s.json", dateString);

		Scope[] scopes = new Scope[]{Scope.nutrition};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit food data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all water data for the specified date
	 */
	public static BasicHttpResponse getFitbitWater(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		String url = String.format("https://api.fitbit.com/1/user/-/foods/log/water/date/%s.json", dateString);

		// Water is read under the nutrition scope, the same scope as food.
		Scope[] scopes = new Scope[]{Scope.nutrition};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit water data request manually. Date: " + dateString, e);
			return null;
		}
	}


	/**
	 * Get all SpO2 data for the specified date
	 */
	public static BasicHttpResponse getFitbitSpO2(Context context, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sdf_fitbitAPI), Locale.US);
		String dateString = sdf.format(date);
		String url = String.format("https://api.fitbit.com/1/user/-/spo2/date/%s/all.json", dateString);

		// SpO2 needs its own oxygen saturation scope. Without it the validation fails and null is
		// returned.
		Scope[] scopes = new Scope[]{Scope.oxygen_saturation};
		try
		{
			// Do all needed checks before executing the request
			APIUtils.validateToken(context, AuthenticationManager.getCurrentAccessToken(), scopes);
			// Execute the request manually
			return AuthenticationManager.createSignedRequest().setContentType("application/json").setUrl(url).build().execute();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during execute Fitbit SpO2 data request manually. Date: " + dateString, e);
			return null;
		}
	}

}

/*
 * Loads a day's Fitbit water log through an Android loader and passes the outcome either to a
 * DataTransferActivity callback or into a TextView on ReadDataActivity. The constructor starts the
 * loader. The loader manager then calls onCreateLoader and later onLoadFinished, which sorts the
 * result into success, logout or failure. Authorization problems sign the user out and restart at
 * StartActivity, while other failures pass a null log onward.
 */
package meldetix.fittofit.functions.water;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.fitbit.api.exceptions.MissingScopesException;
import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.nutrition.water.WaterLog;
import com.fitbit.api.services.NutritionService;
import com.fitbit.authentication.AuthenticationManager;

import meldetix.fittofit.R;
import meldetix.fittofit.activities.functions.ReadDataActivity;
import meldetix.fittofit.activities.main.DataTransferActivity;
import meldetix.fittofit.activities.main.StartActivity;
import meldetix.fittofit.util.FitHelper;

import java.util.Date;

public class RequestFitbitWater implements LoaderManager.LoaderCallbacks <ResourceLoaderResult <WaterLog>> {

	private static final String TAG = "FitToFit";

	private final TextView	resultView;
	private final Context	context;
	private final Date		date;

	private Activity	activityContext;

	public RequestFitbitWater(final Context context, final Date date, final int LOADER_ID) {
		this(context, date, LOADER_ID, null);
	}

	public RequestFitbitWater(final Context context, final Date date, final int LOADER_ID, final TextView resultView) {
		this.context = context;
		this.date = date;
		this.resultView = resultView;

		// Class equality is used instead of instanceof, so a subclass of either activity matches
		// neither branch; the constructor then returns before any loader starts, and no callback
		// ever happens.
		if (context.getClass() == DataTransferActivity.class) {
			activityContext = (DataTransferActivity) context;
		} else if (context.getClass() == ReadDataActivity.class) {
			activityContext = (ReadDataActivity) context;
		} else {
			return;
		}

		// Destroying an existing loader with this id first makes initLoader create a fresh one for
		// this date instead of reusing the old loader and its cached result.
		if (activityContext.getLoaderManager().getLoader(LOADER_ID) != null) {
			activityContext.getLoaderManager().destroyLoader(LOADER_ID);
		}

		activityContext.getLoaderManager().initLoader(LOADER_ID, null, this).forceLoad();
	}

	@Override
	public Loader <ResourceLoaderResult <WaterLog>> onCreateLoader(final int id, final Bundle args) {
		return NutritionService.getWaterLogLoader(activityContext, date);
	}

	@Override
	public void onLoadFinished(final Loader <ResourceLoaderResult <WaterLog>> loader, final ResourceLoaderResult <WaterLog> result) {
		if (result.isSuccessful()) {
			doCallback(result.getResult(), false);
		} else {
			final String message = "Error while requesting Fitbit water data. Date: " + date.getTime();

			// Only these three result types are handled; any other type leaves the request without
			// a callback.
			switch (result.getResultType()) {
			case LOGGED_OUT:
				Log.e(TAG, message);
				Toast.makeText(context, context.getString(R.string.warning_authorization_failure), Toast.LENGTH_LONG).show();
				doLogout();
				break;

			case EXCEPTION:
				Log.e(TAG, message, result.getException());
				if (result.getException() instanceof MissingScopesException) {
					Toast.makeText(context, context.getString(R.string.warning_missing_scopes), Toast.LENGTH_LONG).show();
					doLogout();
				} else {
					doCallback(null, false);
				}
				break;

			case ERROR:
				Log.e(TAG, message + ". Error message: " + result.getErrorMessage());
				// The flag is true only for HTTP status 429 (Too Many Requests); every other error
				// response passes false.
				doCallback(null, (result.getResponseCode() == 429));
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader <ResourceLoaderResult <WaterLog>> loader) { }

	/**
	 * A null result means the request failed. DataTransferActivity receives the date, the log and
	 * the rate-limit flag. On ReadDataActivity the flag is ignored and the view shows the
	 * formatted daily total, or "-1" on failure; a null view gets nothing.
	 */
	private void doCallback(final WaterLog result, final boolean isTooManyRequestsError) {
		if (context.getClass() == DataTransferActivity.class) {
			((DataTransferActivity) context).callbackFitbitWater(date, result, isTooManyRequestsError);
		} else if (context.getClass() == ReadDataActivity.class) {
			if (resultView != null) {
				if (result != null) {
					final float water = FitHelper.getFormattedWater(context, result.getSummary().getWater());
					resultView.setText(String.format("%s %s", water, FitHelper.getWaterUnitString(context)));
				} else {
					resultView.setText("-1");
				}
			}
		}
	}

	/**
	 * Signs out of Fitbit, opens StartActivity and finishes the current activity so that the user
	 * starts again from authorization.
	 */
	private void doLogout() {
		AuthenticationManager.logout(context);

		/* Reset Activity  */
		final Intent intent = new Intent(context, StartActivity.class);
		context.startActivity(intent);

		if (context.getClass() == DataTransferActivity.class) {
			((DataTransferActivity) context).finish();
		} else if (context.getClass() == ReadDataActivity.class) {
			((ReadDataActivity) context).finish();
		}
	}
}

package meldetix.fittofit.functions.water;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.FitHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Reads one day's aggregated Google Fit hydration and shows it in the given view, or "-1" when the
 * read fails.
 */
public class RequestGFitWater {

	private static final String TAG = "FitToFit";

	private final ExecutorService	executor = Executors.newSingleThreadExecutor();
	private final TextView			tvGFit;
	private final Context			context;

	public RequestGFitWater(final Date date, final TextView tvGFit, final Context context) {
		this.context = context;
		this.tvGFit = tvGFit;

		requestWaterData(date);
	}

	/**
	 * Reads the hydration data of the given day from the Google Fit history on the worker thread
	 * and shows the result.
	 *
	 * @param date The day to load the data from.
	 */
	private void requestWaterData(final Date date) {
		// The request is built and sent on the single worker thread. The Task listeners take no
		// executor, so they run on the main thread, where touching the view is allowed.
		executor.execute(() -> {
			final DataReadRequest readRequest = queryFitnessData(date);

			Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
					.readData(readRequest)
					.addOnSuccessListener(dataReadResponse -> {
						final float water = printData(dataReadResponse);
						updateWater(water);
					})
					.addOnFailureListener(e -> {
						Log.e(TAG, "There was a problem reading the water data.", e);
						updateWater(-1);
					});
		});
		executor.shutdown();
	}

	private void updateWater(final float water) {
		if (tvGFit != null) {
			// -1 is only the failure marker. A day without data reads as 0 and is shown as zero.
			if (water == -1.0F) {
				tvGFit.setText("-1");
			} else {
				// Google Fit stores hydration in liters. Scaling by 1000 gives the unit the Fitbit
				// summary uses, e.g. 0.25 becomes 250.
				final float value = FitHelper.getFormattedWater(context, water * 1000.0F);
				tvGFit.setText(String.format("%s %s", value, FitHelper.getWaterUnitString(context)));
			}
		}
	}

	/**
	 * Builds a {@link DataReadRequest} for the aggregated hydration of the given day.
	 *
	 * @return The {@link DataReadRequest}.
	 */
	private DataReadRequest queryFitnessData(final Date date) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The range runs from local midnight to the same wall-clock time the next day. On a
		// daylight-saving change this is 23 or 25 hours, still one bucket.
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		long startTime = cal.getTimeInMillis();

		cal.add(Calendar.DATE, 1);
		long endTime = cal.getTimeInMillis();

		return new DataReadRequest.Builder()
				.aggregate(DataType.TYPE_HYDRATION)
				.bucketByTime(1, TimeUnit.DAYS)
				.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
				.build();
	}

	/**
	 * Returns the value of the first data set in the response, or 0 if there is none.
	 *
	 * @param dataReadResult The response of the read request.
	 */
	private float printData(final DataReadResponse dataReadResult) {
		/*
		 * If the DataReadRequest object specified aggregated data, dataReadResult will be returned
		 * as buckets containing DataSets, instead of just DataSets.
        */
		if (dataReadResult.getBuckets().size() > 0) {
			// Only the first data set of the first bucket is used. The one-day range and one-day
			// bucket yield at most one bucket.
			for (final Bucket bucket : dataReadResult.getBuckets()) {
				final List <DataSet> dataSets = bucket.getDataSets();
				for (final DataSet dataSet : dataSets) {
					return dumpDataSet(dataSet);
				}
			}
		} else if (dataReadResult.getDataSets().size() > 0) {
			for (final DataSet dataSet : dataReadResult.getDataSets()) {
				return dumpDataSet(dataSet);
			}
		}
		return 0.0F;
	}

	/* Returns the first field value of the first data point, or 0 if there is none. */
	private float dumpDataSet(final DataSet dataSet) {
		for (final DataPoint dp : dataSet.getDataPoints()) {
			for (final Field field : dp.getDataType().getFields()) {
				// Takes the first field, which for hydration is the volume.
				return dp.getValue(field).asFloat();
			}
		}
		return 0.0F;
	}
}

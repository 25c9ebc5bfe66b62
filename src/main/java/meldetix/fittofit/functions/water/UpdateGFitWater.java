/*
 * Writes a day's Fitbit water log into the Google Fit history as hydration data points and reports
 * the outcome through StuffHelper.doCallbackGFit. An empty log reports success at once without
 * contacting Google Fit. Otherwise a single worker thread builds the data set, which also records
 * its time range in two fields. It then sends an update request covering that range, and the
 * completion listener passes the result on.
 */
package meldetix.fittofit.functions.water;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import com.fitbit.api.models.nutrition.water.Water;
import com.fitbit.api.models.nutrition.water.WaterLog;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import meldetix.fittofit.util.AuthenticationHelper;
import meldetix.fittofit.util.StuffHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UpdateGFitWater {

	private static final String TAG = "FitToFit";

	private final ExecutorService	executor = Executors.newSingleThreadExecutor();
	/**
	 * Null when the three-argument constructor is used; it is handed unchanged to the callback
	 * helper.
	 */
	private final ListenableWorker	worker;
	private final String			logInfo;
	private final Context			context;
	/**
	 * Filled by updateFitnessData and read right after it when the update request is built, so
	 * that call must come first.
	 */
	private long					dataSetStartTime;
	private long					dataSetEndTime;

	public UpdateGFitWater(final Date date, final WaterLog result, final Context context) {
		this(date, result, context, null);
	}

	public UpdateGFitWater(final Date date, final WaterLog result, final Context context, final ListenableWorker worker) {
		this.context = context;
		this.worker = worker;

		logInfo = "Water (date: " + date.getTime() + "): ";

		if (result.getWater().isEmpty()) {
			doCallback(date, true);
		} else {
			insertWaterData(date, result);
		}
	}

	/**
	 * Creates a {@link DataSet} from the water log, sends it as an update to the Google Fit
	 * history and reports whether it succeeded.
	 */
	private void insertWaterData(final Date date, final WaterLog result) {
		executor.execute(() -> {
			final DataSet dataSet = updateFitnessData(date, result);

			final DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
					.setDataSet(dataSet)
					.setTimeInterval(dataSetStartTime, dataSetEndTime, TimeUnit.MILLISECONDS)
					.build();

			Fitness.getHistoryClient(context, AuthenticationHelper.getGoogleAccount(context))
					.updateData(updateRequest)
					.addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							Log.i(TAG, logInfo + "Data insert was successful!");
						} else {
							Log.e(TAG, logInfo + "There was a problem inserting the dataset.", task.getException());
						}

						// Runs after both success and failure, so a callback follows every
						// attempted update.
						doCallback(date, task.isSuccessful());
					});
		});
		// Shutdown only stops new tasks; the insert already submitted still runs, so each instance
		// performs one update.
		executor.shutdown();
	}

	private void doCallback(final Date date, final boolean isSuccessful) {
		StuffHelper.doCallbackGFit(context, worker, date, isSuccessful);
	}

	private DataSet updateFitnessData(final Date date, final WaterLog result) {
		Log.i(TAG, logInfo + "Creating a new data update request.");

		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The local day's 06:00 is the first slot. Milliseconds are cleared too, so the date's own
		// milliseconds don't shift the timestamps.
		cal.set(Calendar.HOUR_OF_DAY, 06);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);

		final DataSource source = new DataSource.Builder()
				.setAppPackageName(context)
				.setDataType(DataType.TYPE_HYDRATION)
				.setStreamName(TAG + " - water")
				.setType(DataSource.TYPE_RAW)
				.build();

		final DataSet.Builder builder = DataSet.builder(source);
		long start = 0;
		long end = 0;

		for (final Water water : result.getWater()) {
			/* Entries are placed five minutes apart, starting at 06:00 */
			final long startTime = cal.getTimeInMillis();

			// The amount is divided by 1000, so an entry of 250 becomes a volume of 0.25.
			DataPoint point = DataPoint.builder(source)
					.setField(Field.FIELD_VOLUME, (water.getAmount().floatValue() / 1000.0F))
					.setTimestamp(startTime, TimeUnit.MILLISECONDS)
					.build();

			// A point the builder rejects is logged and dropped, but it still occupies its
			// five-minute slot and extends the time range.
			try {
				builder.add(point);
			} catch (final IllegalArgumentException e) {
				Log.e(TAG, String.format("%s start: %s, value: %s", logInfo, startTime, water.getAmount()), e);
			}

			// Zero marks that no start has been set yet. Slots only move forward, so three entries
			// give points at 06:00, 06:05 and 06:10, and the range becomes 06:00 to 06:10; a
			// single entry gives a start equal to the end.
			if (start == 0 || startTime < start) {
				start = startTime;
			}

			if (startTime > end) {
				end = startTime;
			}

			cal.add(Calendar.MINUTE, 5);
		}

		dataSetStartTime = start;
		dataSetEndTime = end;

		return builder.build();
	}
}

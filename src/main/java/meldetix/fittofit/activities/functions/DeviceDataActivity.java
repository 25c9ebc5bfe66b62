package meldetix.fittofit.activities.functions;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fitbit.api.loaders.ResourceLoaderResult;
import com.fitbit.api.models.device.Device;
import com.fitbit.api.services.DeviceService;

import meldetix.fittofit.R;
import meldetix.fittofit.util.StuffHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class:
 * Loads the user's Fitbit devices and shows their type, version, last sync time and battery level.
 */
public class DeviceDataActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ResourceLoaderResult<Device[]>> {

    private static final String TAG = "FitToFit";

    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat dateFormatterUS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_data);

        //Init date formats
        dateFormatter = new SimpleDateFormat(StuffHelper.generateLocaleDatePattern(getString(R.string.sdf_lastSyncTracker)), Locale.getDefault());
        // Locale.US fixes month and day names, so parsing the last sync time does not depend on
        // the device language.
        dateFormatterUS = new SimpleDateFormat(getString(R.string.sdf_date_US), Locale.US);

        // forceLoad starts a fresh fetch even when loader 2 already holds a result.
        getLoaderManager().initLoader(2, null, this).forceLoad();
    }

    @Override
    public Loader<ResourceLoaderResult<Device[]>> onCreateLoader(int i, Bundle bundle) {
        return DeviceService.getUserDevicesLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<ResourceLoaderResult<Device[]>> resourceLoaderResultLoader,
                               ResourceLoaderResult<Device[]> deviceResourceLoaderResult) {
        // Failed loads leave the result view unchanged and show no message.
        if(deviceResourceLoaderResult.isSuccessful())
            printResult(deviceResourceLoaderResult.getResult());
    }

    @Override
    public void onLoaderReset(Loader<ResourceLoaderResult<Device[]>> resourceLoaderResultLoader) {

    }

    /**
     * If the load was successful print the devices type, version, last sync time and battery level
     * @param result The result from the ResourceLoaderResult which contains the devices information as device array
     */
    private void printResult(Device[] result) {
        //String-Builder for output
        TextView textViewResults = findViewById(R.id.textViewTrackerResults);
        StringBuilder stringBuilder = new StringBuilder();

        //If no devices found print string in results text view
        if(result.length == 0) stringBuilder.append(getString(R.string.no_device));

        //Append the information of each device in new lines
        for (Device device : result) {
            stringBuilder.append(String.format("%s: %s\n", getString(R.string.device_typ), device.getType()));
            stringBuilder.append(String.format("%s: %s\n", getString(R.string.device_version), device.getDeviceVersion()));
            try {
                // If parsing fails, only the sync line is left out; type, version and battery
                // still print.
                Date lastSyncDate = dateFormatterUS.parse(device.getLastSyncTime());
                stringBuilder.append(String.format("%s: %s\n", getString(R.string.device_lastSync), dateFormatter.format(lastSyncDate)));
            } catch (ParseException e) {
                Log.e(TAG, "Error while parsing device last sync time", e);
            }
            // The trailing blank line separates one device from the next.
            stringBuilder.append(String.format("%s: %s\n\n", getString(R.string.device_battery), device.getBattery()));
        }
        //Set the string builders content
        textViewResults.setText(stringBuilder.toString());
    }
}

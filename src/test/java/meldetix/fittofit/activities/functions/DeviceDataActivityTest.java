/*
 * Checks the Fitbit device screen against the local Fitbit server. devicesShown holds the screen's
 * AsyncTask work on a paused executor, builds the activity, runs exactly one queued task and then
 * idles the main looper, so the loaded text is in the view before it is read. The tests cover two
 * devices from the test account, an account with no devices, and an account whose requests are all
 * refused.
 */
package meldetix.fittofit.activities.functions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceDataActivityTest extends AppTestBase {

    @Test
    public void showsTypeVersionLastSyncAndBatteryOfEachDevice() throws Exception {
        startFitbit();
        loginFitbit();

        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Each device prints four lines followed by a blank line; the last-sync day is local, as
        // daysAgo gives it.
        assertEquals("Type: TRACKER\nVersion: Inspire 3\nLast sync: " + day.format(daysAgo(1)) + ", 9:15 PM\nBattery: High\n\n"
                + "Type: SCALE\nVersion: Aria\nLast sync: " + day.format(daysAgo(3)) + ", 7:00 AM\nBattery: Low\n\n", devicesShown());
    }

    @Test
    public void anAccountWithoutDevicesSaysSoAndAFailedRequestShowsNothing() throws Exception {
        startFitbit("{\"profile\": {}, \"devices\": [], \"days\": {}}");
        loginFitbit();
        // With no devices, the screen shows only the no_device text.
        assertEquals(app.getString(R.string.no_device), devicesShown());

        // Every request is refused with 401: the screen stays empty
        fitbit.stop();
        startFitbit("{\"profile\": {}, \"devices\": [], \"days\": {}, \"tokens\": []}");
        assertEquals("", devicesShown());
    }

    /** Opens the devices screen, runs its loader to the end and returns what the screen shows. */
    private String devicesShown() {
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        DeviceDataActivity activity = Robolectric.buildActivity(DeviceDataActivity.class).setup().get();
        // Asserts that opening the screen queues exactly one background task.
        assertEquals(1, loads.runAll());
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.textViewTrackerResults)).getText().toString();
    }
}

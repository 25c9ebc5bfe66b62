/*
 * Checks that a TimePreference, once attached to a screen, replaces an unparsable stored time with
 * an HH:mm value and writes that value back to the default shared preferences.
 */
package meldetix.fittofit.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.test.core.app.ApplicationProvider;

import meldetix.fittofit.MyApp;
import meldetix.fittofit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimePreferenceTest {

    @Test
    public void unparsableStoredTimeIsReplacedByTheCurrentTimeAndPersisted() {
        MyApp app = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The key holds a value that is not a time before the preference exists.
        prefs.edit().putString("remind_time", "not a time").commit();

        ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.AppTheme);
        TimePreference preference = new TimePreference(themed);
        preference.setKey("remind_time");
        PreferenceScreen screen = new PreferenceManager(themed).createPreferenceScreen(themed);
        // Adding the preference to a screen attaches it to a PreferenceManager; that is when it
        // reads its stored value and replaces the bad one.
        screen.addPreference(preference);

        String stored = prefs.getString("remind_time", null);
        // On failure the stored value becomes the message; on success it must be two digits, a
        // colon and two digits, and equal to the preference's text.
        assertTrue(stored, stored.matches("\\d\\d:\\d\\d"));
        assertEquals(preference.getText(), stored);
    }
}

/*
 * Runs once when the application process starts and, only if the saved color theme preference
 * selects the custom value, applies dynamic colors with an overlay style to the app's activities.
 */
package meldetix.fittofit;

import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;

public class MyApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference falls back to COLOR_THEME_APP, so dynamic colors stay off until the
        // custom value is stored; it is read only here at startup.
        String colorTheme = prefs.getString(getString(R.string.prefs_color_theme), "COLOR_THEME_APP");
        if(colorTheme.equals("COLOR_THEME_CUSTOM")) {
            DynamicColors.applyToActivitiesIfAvailable(
                    this,
                    new DynamicColorsOptions.Builder()
                            .setThemeOverlay(R.style.AppTheme_DynamicOverlay)
                            .build()
            );
        }
    }
}

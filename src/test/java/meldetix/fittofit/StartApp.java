/*
 * Starts the app under Robolectric the way the launcher would and prints what the first screen
 * shows. A Fitbit server loaded from a file on disk is started first and published as
 * fitbit.api.url. The launcher activity is resolved from the manifest's launch intent, then built
 * and set up. printTexts walks the window's views and prints every non-empty text.
 */
package meldetix.fittofit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

import standin.fitbit.FitbitWebApiServer;

/**
 * The start command's host, not a test (README, "Start"): starts the app under Robolectric from its
 * manifest's launcher activity, with the Fitbit Web API replacement serving stubs/fitbit-account.json
 * on loopback, and prints the texts that the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FitbitWebApiServer server = FitbitWebApiServer.start(Path.of("stubs/fitbit-account.json"));
        System.setProperty("fitbit.api.url", server.getBaseUrl());
        try {
            Context app = ApplicationProvider.getApplicationContext();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Taking the class from the launch intent keeps this in line with whatever the
            // manifest marks as launcher.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("== " + launcher.getSimpleName());
            printTexts(activity.getWindow().getDecorView());
        } finally {
            // The server stops even when building the activity throws.
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // An invisible view is skipped with everything below it, so only what a user could see is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

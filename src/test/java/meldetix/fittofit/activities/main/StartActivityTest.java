/*
 * Checks StartActivity's routing. Without a Fitbit login it shows the intro, and its buttons start
 * either the sign-in or the preselection screen. With a login it starts MainActivity and finishes
 * itself. Each step builds the next activity from the Intent the previous one started, because
 * Robolectric only records started Intents and does not launch them.
 */
package meldetix.fittofit.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fitbit.authentication.SignInActivity;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;
import meldetix.fittofit.activities.settings.PreselectDataActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTestBase {

    @Test
    public void launcherLoginSignsInThroughTheStandInAndOpensTheMainScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        clickText(start, R.string.button_login);
        Intent signIn = shadowOf(start).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // Building SignInActivity from the recorded Intent is the step that completes the login in
        // this test.
        SignInActivity signInActivity = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();

        // The sign-in returns to the start screen, whose logged-in check goes on to MainActivity
        Intent back = shadowOf(signInActivity).getNextStartedActivity();
        StartActivity again = Robolectric.buildActivity(StartActivity.class, back).setup().get();
        // The rebuilt start screen is now logged in, so it goes straight on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introOffersPreselectionAndALoggedInUserSkipsTheScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(app.getString(R.string.intro_text), ((TextView) start.findViewById(R.id.textViewIntroduction)).getText().toString());
        assertFalse(start.isFinishing());
        clickText(start, R.string.button_preselect);
        assertEquals(PreselectDataActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // The login between the two builds is the only change, and it turns the intro into a
        // redirect that finishes the screen.
        loginFitbit();
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}

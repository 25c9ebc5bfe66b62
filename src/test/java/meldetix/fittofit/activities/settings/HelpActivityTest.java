/*
 * Builds HelpActivity and checks that the help text view shows its text with the markup turned
 * into plain line breaks, by matching the opening words and the AutoSync section.
 */
package meldetix.fittofit.activities.settings;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import meldetix.fittofit.AppTestBase;
import meldetix.fittofit.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpActivityTest extends AppTestBase {

    @Test
    public void showsTheHelpTextWithItsMarkupRendered() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        String shown = ((TextView) help.findViewById(R.id.textViewHelp)).getText().toString();
        assertTrue(shown, shown.startsWith("Transfer\nSign in to Fitbit and Google Fit"));
        assertTrue(shown, shown.contains("\n\nAutoSync\nCopies new data in the background"));
    }
}

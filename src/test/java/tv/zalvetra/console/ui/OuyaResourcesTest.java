/*
 * Tests the localization-debug string mutation, which is driven by two system properties. One
 * turns every character into X; the other multiplies string length, padding with characters from
 * the start of the string. The mutation applies to direct calls, getString, inflated layouts and
 * fragment views. After each property change the static xxxMode cache is cleared so the next call
 * reads the properties again; the After method clears both properties and the cache.
 */
package tv.zalvetra.console.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.zalvetra.console.util.R;

@RunWith(RobolectricTestRunner.class)
public class OuyaResourcesTest {

    /**
     * Inflates the password dialog layout from a fragment, to show that fragment views are mutated
     * too.
     */
    public static class PasswordFragment extends OuyaFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_wifi_password, container, false);
        }
    }

    private static void debug(String xxx, String multiplier) {
        System.setProperty("LOC_XXX", xxx);
        System.setProperty("LOC_MULTIPLIER", multiplier);
        // Clearing the cached mode makes the next mutation read the new properties.
        OuyaResources.xxxMode = null;
    }

    @After
    public void reset() {
        System.clearProperty("LOC_XXX");
        System.clearProperty("LOC_MULTIPLIER");
        OuyaResources.xxxMode = null;
    }

    @Test
    public void xxxModeReplacesEveryCharacterOfStringsViewsAndFragments() {
        debug("1", "1");
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Six characters, space included, become six X's.
        assertEquals("XXXXXX", OuyaResources.mutateString("Hi you"));
        assertEquals("XXXXXXX", new OuyaResources(activity, activity.getResources()).getString(R.string.connect_allcaps));

        View dialog = OuyaResources.inflate(activity.getLayoutInflater(), R.layout.dialog_wifi_password);
        // Inflated text and hints are mutated as well: seven characters on the button, eight in
        // the hint.
        assertEquals("XXXXXXX", ((TextView) dialog.findViewById(R.id.ok_button)).getText().toString());
        assertEquals("XXXXXXXX", ((EditText) dialog.findViewById(R.id.password_edit)).getHint().toString());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, new PasswordFragment()).commit();
        controller.start().resume();
        TextView cancel = (TextView) controller.get().findViewById(R.id.cancel_button);
        // The fragment's inflated cancel button shows its text as X's.
        assertEquals("XXXXXX", cancel.getText().toString());
    }

    @Test
    public void lengthModePadsWithTheStartOfTheString() {
        debug("0", "1.5");
        // 10 × 1.5 = 15, so the first five characters are appended. "OK" grows to three
        // characters, "OKO".
        assertEquals("abcdefghijabcde", OuyaResources.mutateString("abcdefghij"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("OKO", new OuyaResources(app, app.getResources()).getString(R.string.ok));
        debug("0", "3");
        // A multiplier of 3 repeats the whole string three times.
        assertEquals("abcabcabc", OuyaResources.mutateString("abc"));
        debug("1", "2");
        // With both modes on, "ab" is doubled to four characters and every one becomes X.
        assertEquals("XXXX", OuyaResources.mutateString("ab"));
    }

    @Test
    public void stringsStayWhenDebuggingIsOff() {
        debug("0", "0.5");
        // With X mode off and a multiplier of 0.5, debugging reports off and strings come back
        // unchanged.
        assertFalse(OuyaResources.doLocalizationDebugging());
        assertEquals("Hi", OuyaResources.mutateString("Hi"));
    }
}

/*
 * Sets up a fake device, opens the network setup activity on it, and prints what ends up on
 * screen. The test first prepares the host: it makes media sources open, registers an ethernet
 * service, loads the Wi-Fi scan results and sends a connectivity change. It then builds the
 * activity with the chosen screen extra and advances the main looper's clock before printing
 * anything. Output comes from the activity's current fragment, a recursive walk of the shown
 * views, the legend's private labels read by reflection, and the latest dialog if it is still
 * showing.
 */
package tv.zalvetra.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import tv.zalvetra.Host;
import tv.zalvetra.console.ui.ControllerButtonLegend;
import tv.zalvetra.stubs.EthernetService;

/**
 * Starts NetworkSetupActivity under Robolectric, the host, on the screen named by -Dscreen
 * (network, wifi or test), with the device's Wi-Fi networks read from the file named by -Dnetworks
 * (one "SSID,capabilities,level" a line), and prints what the screen shows after eleven seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSetupStart {
    /**
     * BUTTONS and GLYPHS are parallel arrays: the key code at index i is printed with the glyph at
     * the same index, so both must keep the same length and order; for example KEYCODE_BUTTON_A at
     * index 1 prints as "O".
     */
    private static final int[] BUTTONS = {KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_R2};
    private static final String[] GLYPHS = {"L2", "O", "U", "Y", "A", "L3", "R3", "R2"};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.configureMedia();
        // The service is registered on the application's base context, so
        // getSystemService("ethernet") returns this object for the application.
        Host.registerSystemService(app, "ethernet", new EthernetService(false, null, null));
        List<ScanResult> networks = new ArrayList<ScanResult>();
        String file = System.getProperty("networks");
        // Without -Dnetworks the loop runs over an empty list and the scan holds no networks. Only
        // lines with exactly three comma-separated fields are used, so an SSID that contains a
        // comma drops its line; "Home,[WPA2-PSK],-50" gives SSID Home, capabilities [WPA2-PSK] and
        // level -50, and a level that is not a number throws.
        for (String line : file == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(file))) {
            String[] fields = line.split(",");
            if (fields.length == 3) {
                // The BSSID ends in the count of networks added so far, so the first is
                // 02:00:00:00:00:00 and the second ends in 01; every network reports the same
                // frequency, 2412.
                networks.add(ShadowScanResult.newInstance(fields[0], "02:00:00:00:00:0" + networks.size(), fields[1],
                        Integer.parseInt(fields[2].trim()), 2412));
            }
        }
        // The scan results are set before the activity is built, so a screen that reads them
        // during setup already finds them.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);
        // The broadcast is sticky, so a receiver registered later by a screen still gets it when
        // it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent intent = new Intent(app, NetworkSetupActivity.class)
                .putExtra(NetworkSetupActivity.EXTRA_SCREEN, System.getProperty("screen", "network"));
        // setup() drives the activity through creation to a resumed, visible state, so onCreate
        // has already picked the first screen from the extra.
        NetworkSetupActivity activity = Robolectric.buildActivity(NetworkSetupActivity.class, intent).setup().get();
        // The main looper is paused under Robolectric; idleFor moves its clock eleven seconds
        // ahead and runs every message due in that span, including delayed work the screen posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        // getScreen returns the fragment in the activity's container; if there is none, this line
        // throws.
        System.out.println("Screen: " + activity.getScreen().getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        ControllerButtonLegend legend = activity.getButtonLegend();
        for (int i = 0; i < BUTTONS.length; i++) {
            if (legend.isButtonVisible(BUTTONS[i])) {
                System.out.println("Legend: " + GLYPHS[i] + " " + label(legend, BUTTONS[i]));
            }
        }
        // The latest dialog may belong to any screen, and it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Depth first in child order, so the texts come out in layout order. A TextView that is hidden
     * or empty prints nothing and is not descended into.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Reads the legend's private mButtons, a SparseArray keyed by key code, and then the entry's
     * text field. Renaming either field makes this throw NoSuchFieldException, and a button with
     * no entry throws on entry.getClass().
     */
    private static Object label(ControllerButtonLegend legend, int button) throws Exception {
        Field buttons = ControllerButtonLegend.class.getDeclaredField("mButtons");
        buttons.setAccessible(true);
        Object entry = ((SparseArray<?>) buttons.get(legend)).get(button);
        Field text = entry.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return text.get(entry);
    }
}

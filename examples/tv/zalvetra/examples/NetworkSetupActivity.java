package tv.zalvetra.examples;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tv.zalvetra.console.ui.ConnectionTestFragment;
import tv.zalvetra.console.ui.ControllerButtonLegend;
import tv.zalvetra.console.ui.NetworkSettingsFragment;
import tv.zalvetra.console.ui.NetworkSetupInterface;
import tv.zalvetra.console.ui.WifiSetupFragment;

/**
 * The caller's part of the library's network setup screens: an activity that holds the button
 * legend, hands key-ups to the screen, and switches between the screens as they ask. The extra
 * EXTRA_SCREEN names the first screen: "network", "wifi" or "test".
 */
public class NetworkSetupActivity extends Activity implements NetworkSetupInterface {
    public static final String EXTRA_SCREEN = "screen";

    private ControllerButtonLegend legend;
    private OnKeyListener keyListener;
    private boolean cameFromWifi;
    private final int containerId = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        legend = new ControllerButtonLegend(this);
        root.addView(legend);
        setContentView(root);

        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        if ("wifi".equals(screen)) {
            switchToWifiScreen(false);
        } else if ("test".equals(screen)) {
            switchToConnectionTestScreen();
        } else {
            switchToNetworkScreen(false);
        }
    }

    private void show(Fragment screen) {
        // The screen left behind must not keep the keys or the legend; the new one sets its own.
        keyListener = null;
        legend.setVisibleButtons();
        getFragmentManager().beginTransaction().replace(containerId, screen).commit();
    }

    public Fragment getScreen() {
        return getFragmentManager().findFragmentById(containerId);
    }

    @Override
    public ControllerButtonLegend getButtonLegend() {
        return legend;
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (keyListener != null && keyListener.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void switchToConnectionTestScreen() {
        show(new ConnectionTestFragment());
    }

    /** @param failed true when the connection test failed after this screen */
    @Override
    public void switchToWifiScreen(boolean failed) {
        cameFromWifi = true;
        WifiSetupFragment wifi = new WifiSetupFragment();
        if (failed) {
            wifi.failedToConnect();
        }
        show(wifi);
    }

    /** @param failed true when the connection test failed after this screen */
    @Override
    public void switchToNetworkScreen(boolean failed) {
        cameFromWifi = false;
        NetworkSettingsFragment network = new NetworkSettingsFragment();
        if (failed) {
            network.navigateBackToNetworkSetup(true);
        }
        show(network);
    }

    /** The connection test failed: back to the screen that led to it, showing the failure. */
    @Override
    public void failedToConnect() {
        if (cameFromWifi) {
            switchToWifiScreen(true);
        } else {
            switchToNetworkScreen(true);
        }
    }
}

/*
 * Drives the network setup example activity through its network, Wi-Fi and connection-test
 * screens, using Robolectric's Wi-Fi and connectivity shadows. Setup gives five scan results, two
 * of them with the same name in different case. Each test starts the activity on the screen named
 * in an intent extra. It then advances the main looper in fixed amounts so timers and polls fire,
 * and presses controller buttons through onKeyUp. Ethernet is shown by registering an "ethernet"
 * system service and an active Ethernet network info. Tests that need the server check to pass
 * open the socket returned by Host.serveVendorHosts for the duration of the check.
 */
package tv.zalvetra.console.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import tv.zalvetra.Host;
import tv.zalvetra.console.util.R;
import tv.zalvetra.examples.NetworkSetupActivity;
import tv.zalvetra.stubs.EthernetService;

@RunWith(RobolectricTestRunner.class)
public class NetworkSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ActivityController<NetworkSetupActivity> controller;
    private NetworkSetupActivity activity;

    @Before
    public void setUpDevice() {
        Host.configureMedia();
        // "HomeNet" and "homenet" differ only in case and security, and the scan test expects just
        // one entry for that name.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                network("HomeNet", "[WPA2-PSK-CCMP][ESS]"), network("homenet", "[ESS]"), network("Cafe", "[ESS]"),
                network("Office", "[WEP][ESS]"), network("Corp", "[WPA2-EAP-CCMP][ESS]"))));
    }

    private static ScanResult network(String ssid, String capabilities) {
        // All results share one BSSID, a level of -50 and a frequency of 2412, so only the name
        // and capabilities vary.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, 2412);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void start(String screen) {
        Intent intent = new Intent(app, NetworkSetupActivity.class).putExtra(NetworkSetupActivity.EXTRA_SCREEN, screen);
        // The intent carries the screen name, and setup() runs the activity through create, start
        // and resume.
        controller = Robolectric.buildActivity(NetworkSetupActivity.class, intent).setup();
        activity = controller.get();
        // 100 ms lets work posted during startup run before the test looks at views.
        idle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void keyUp(int keyCode) {
        // Only key up is sent, since the screens react on it. The codes used are Android's 96 (A),
        // 99 (X) and 100 (Y).
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(100);
    }

    private void ethernet(EthernetService.Config config, DhcpInfo dhcp) {
        Host.registerSystemService(app, "ethernet", new EthernetService(true, config, dhcp));
        // An active connected Ethernet network info makes the activity report Ethernet, not Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void ethernetShowsItsAddressesAndAnUnreachableServer() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0101A8C0;
        dhcp.dns1 = 0x08080808;
        ethernet(new EthernetService.Config("dhcp", null, null, null, null), dhcp);
        // Sent as sticky, so the activity receives the current connectivity state as soon as it
        // registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        start("network");
        assertEquals("ETHERNET", text(R.id.connection_type));
        assertEquals("192.168.1.20", text(R.id.ip_address));
        assertEquals("255.255.255.0", text(R.id.subnet_mask));
        assertEquals("192.168.1.1", text(R.id.router));
        assertEquals("8.8.8.8", text(R.id.dns));
        assertEquals(View.GONE, activity.findViewById(R.id.best_performance).getVisibility());
        assertTrue(activity.getButtonLegend().isButtonVisible(KeyEvent.KEYCODE_BUTTON_Y));

        // After 10.5 s with no server listening, the error view shows the servers-unreachable
        // text.
        idle(10500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(app.getString(R.string.ouya_servers_unreachable_body), text(R.id.error));

        // Y on the Ethernet screen opens the system Ethernet settings.
        keyUp(100);
        assertEquals("android.settings.ETHERNET_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // A manual configuration with null DHCP info must show the configured static addresses.
        ethernet(new EthernetService.Config("manual", "10.0.0.5", "255.0.0.0", "10.0.0.1", "10.0.0.2"), null);
        start("network");
        assertEquals("10.0.0.5", text(R.id.ip_address));
        assertEquals("255.0.0.0", text(R.id.subnet_mask));
        assertEquals("10.0.0.1", text(R.id.router));
        assertEquals("10.0.0.2", text(R.id.dns));
    }

    @Test
    public void wifiShowsItsNameAndSignal() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        // A full signal reads "Excellent". The best-performance hint shows for Wi-Fi, while the
        // Ethernet test above expects it gone.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        start("network");
        assertEquals("WI-FI", text(R.id.connection_type));
        assertTrue(text(R.id.network_name).contains("HomeNet"));
        assertEquals("Excellent", text(R.id.signal_strength));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.best_performance).getVisibility());

        // Y on the Wi-Fi network screen moves to the Wi-Fi setup screen.
        keyUp(100);
        assertTrue(activity.getScreen() instanceof WifiSetupFragment);
    }

    /** The console's platform reports no network name while Wi-Fi is not connected. */
    @Implements(WifiInfo.class)
    public static class ShadowDisconnectedWifiInfo extends ShadowWifiInfo {
        @Implementation
        protected String getSSID() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowDisconnectedWifiInfo.class)
    public void noNetworkPollsThenSwitchesToWifi() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"HomeNet\"";
        // A saved network plus an empty SSID means Wi-Fi is set up but not connected; the screen
        // waits, then switches to Wi-Fi setup.
        wifi.addNetwork(saved);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        start("network");
        idle(2000);
        assertTrue(activity.getScreen() instanceof NetworkSettingsFragment);
        // Pause and resume partway through must not restart or stop the polling. The screen stays
        // after 2 s more and switches only within the following 4 s.
        controller.pause().resume();
        idle(2000);
        assertTrue(activity.getScreen() instanceof NetworkSettingsFragment);
        idle(4000);
        assertTrue("polling goes on after a pause", activity.getScreen() instanceof WifiSetupFragment);
    }

    private List<ScanResult> listed() {
        ListView list = (ListView) activity.findViewById(R.id.wifi_list);
        List<ScanResult> shown = new ArrayList<ScanResult>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((ScanResult) list.getAdapter().getItem(i));
        }
        return shown;
    }

    private void choose(String ssid) {
        ListView list = (ListView) activity.findViewById(R.id.wifi_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every entry whose SSID matches exactly, so case matters.
            if (listed().get(i).SSID.equals(ssid)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private WifiConfiguration connectWithPassword(String ssid, String password) throws InterruptedException {
        choose(ssid);
        // A secured network opens a password dialog, and OK submits the typed text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        dialog.findViewById(R.id.ok_button).performClick();
        return configured();
    }

    private WifiConfiguration configured() throws InterruptedException {
        final String failure = app.getString(R.string.wifi_connect_failure);
        // No network really joins, so each attempt ends with the connect-failure dialog. The test
        // then requires exactly one configured network, even after several earlier attempts.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith(failure), 20000));
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        return networks.get(0);
    }

    @Test
    public void scanListsOneEntryPerNetworkSortedAndRescans() {
        start("wifi");
        List<String> ssids = new ArrayList<String>();
        for (ScanResult result : listed()) {
            ssids.add(result.SSID + " " + result.capabilities);
        }
        // One entry per name, sorted by SSID; the lowercase duplicate does not appear.
        assertEquals("[Cafe [ESS], Corp [WPA2-EAP-CCMP][ESS], HomeNet [WPA2-PSK-CCMP][ESS], Office [WEP][ESS]]", ssids.toString());

        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(network("Library", "[ESS]"))));
        // X rescans, and the list is rebuilt from the new results only.
        keyUp(99);
        assertEquals("Library", listed().get(0).SSID);
        assertEquals(1, listed().size());
    }

    @Test
    public void scanThatFindsNothingTimesOutAndLetsGoOfItsReceiver() {
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        start("wifi");
        // With no results, after 10.5 s the none-found message shows.
        idle(10500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_none_found).getVisibility());
        controller.pause();
        // After pause, no receiver for scan results is left registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void choosingANetworkAddsItsConfiguration() throws InterruptedException {
        start("wifi");
        // Wi-Fi is reported disconnected, so every attempt below ends in the failure dialog.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        choose("Cafe");
        WifiConfiguration open = configured();
        assertEquals("\"Cafe\"", open.SSID);
        // An open network gets key management NONE.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        WifiConfiguration psk = connectWithPassword("HomeNet", "secret pass");
        assertTrue(psk.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // A passphrase is stored in quotes, while a 64-character hex key is stored as it is.
        assertEquals("\"secret pass\"", psk.preSharedKey);
        String hexKey = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertEquals(hexKey, connectWithPassword("HomeNet", hexKey).preSharedKey);

        // Ten hex digits are kept raw as a WEP key, while five characters are stored in quotes.
        assertEquals("0123456789", connectWithPassword("Office", "0123456789").wepKeys[0]);
        assertEquals("\"abcde\"", connectWithPassword("Office", "abcde").wepKeys[0]);

        choose("Corp");
        AlertDialog eap = (AlertDialog) ShadowDialog.getLatestDialog();
        // An EAP network cannot be set up here, so the app explains this and sends the user to the
        // system Wi-Fi settings.
        assertEquals(app.getString(R.string.wifi_going_to_advanced_settings), shadowOf(eap).getMessage().toString());
        eap.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectedNetworkLeadsToTheConnectionTest() throws Exception {
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start("wifi");
        choose("Cafe");
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.waitFor(() -> !progress.isShowing(), 20000));
        // The progress dialog closes while the error view is still invisible, so the server check
        // does not block the screen.
        assertEquals("the screen is not held while the server is checked", View.INVISIBLE, activity.findViewById(R.id.error).getVisibility());
        // Five more seconds with no server show the unreachable message.
        idle(5000);
        assertEquals(app.getString(R.string.ouya_servers_unreachable_body), text(R.id.error));

        try (ServerSocket server = Host.serveVendorHosts()) {
            choose("Cafe");
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            final String success = app.getString(R.string.wifi_connect_success);
            // Each poll idles the looper 20 ms so the connect and server check can move on, until
            // a success dialog appears.
            assertTrue(Host.waitFor(() -> {
                idle(20);
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && success.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
            }, 20000));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The success dialog is titled with the network's SSID, and its positive button opens the
        // connection test.
        assertEquals("Cafe", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.getScreen() instanceof ConnectionTestFragment);
        keyUp(99);
        keyUp(100);
        // Y is not offered on the connection-test screen.
        assertFalse(activity.getButtonLegend().isButtonVisible(KeyEvent.KEYCODE_BUTTON_Y));
    }

    @Test
    public void reachableServerFinishesTheConnectionTest() throws Exception {
        final List<Runnable> checks = new ArrayList<Runnable>();
        // Captures AsyncTask work without running it, so the test decides when the server check
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        try (ServerSocket server = Host.serveVendorHosts()) {
            start("test");
            idle(2500);
            // The check only runs now, after the first poll.
            checks.get(0).run();
            // Gives the finished check 500 ms to report back, after which the activity sets
            // RESULT_OK and finishes.
            idle(500);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionTestStartsAgainOnResume() {
        start("test");
        idle(2000);
        // Paused at 2 s into the test, with 6 s passing while paused.
        controller.pause();
        idle(6000);
        controller.resume();
        idle(2500);
        // 2.5 s after resume no dialog has appeared, so the earlier 2 s were not carried over.
        assertEquals("the new test has its own five seconds", null, ShadowDialog.getLatestDialog());
        idle(5000);
        // By 7.5 s after resume the new test has timed out and shows the no-network dialog.
        assertEquals(app.getString(R.string.update_no_network_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void unreachableServerLeadsBackToRetry() {
        start("test");
        // After 8 s with no server, the connection test shows the no-network dialog.
        idle(8000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_no_network_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        assertTrue(activity.getScreen() instanceof NetworkSettingsFragment);
        // Retrying goes back to network settings with the unplug-cable hint and offers A.
        assertEquals(app.getString(R.string.unplug_ethernet_cable), text(R.id.error));
        assertTrue(activity.getButtonLegend().isButtonVisible(KeyEvent.KEYCODE_BUTTON_A));
        // A (96) starts the connection test again.
        keyUp(96);
        assertTrue(activity.getScreen() instanceof ConnectionTestFragment);
        keyUp(100);
    }
}

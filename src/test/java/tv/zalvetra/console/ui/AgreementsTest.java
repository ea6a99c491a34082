/*
 * Tests the agreement check and its web view dialog against a local HTTP server. The server picks
 * a free port and answers 200 only for the default and German marketplace pages, and 404 for every
 * other path. Its URL goes into the server URL system property that the code under test reads. The
 * listener writes each callback into a shared list, and tests compare that list's string form.
 * Dialog tests wait for the page URL to load, then fire page-finished by hand. One test uses a
 * shadow web view with fixed content height and scale to check D-pad scrolling, key repeat, raw
 * HTML loading and the metric written on dismiss.
 */
package tv.zalvetra.console.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import tv.zalvetra.Host;
import tv.zalvetra.console.util.R;
import tv.zalvetra.metrics.MetricsUtil;
import tv.zalvetra.stubs.MetricsProvider;

@RunWith(RobolectricTestRunner.class)
public class AgreementsTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity and an
     * empty callback list.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Callback log read through toString, e.g. "[declined]" or "[accepted {\"marketplace\":1}]".
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Captured before any test changes the default locale, so stopServer can restore it and a
     * German or French default cannot leak into later tests.
     */
    private final Locale locale = Locale.getDefault();
    private HttpServer server;
    private String serverUrl;

    /**
     * Records the JSON passed on acceptance, so tests can see which agreement version was
     * recorded.
     */
    private final AgreementsChecker.AgreementAcceptedListener listener = new AgreementsChecker.AgreementAcceptedListener() {
        public void onAccepted(JSONObject latestAgreementsData) {
            heard.add("accepted " + latestAgreementsData);
        }

        public void onDeclined() {
            heard.add("declined");
        }
    };

    @Before
    public void startServer() throws Exception {
        Host.configureMedia();
        // Port 0 lets the OS choose a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only these two paths succeed, so a locale with no page of its own must fall back to
            // the plain page.
            boolean known = path.equals("/agreements/marketplace.html") || path.equals("/agreements/marketplace.de.html");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(known ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        // Read after start, once the bound port is known.
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("OUYA_SERVER_URL", serverUrl);
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("OUYA_SERVER_URL");
        Locale.setDefault(locale);
    }

    private static WebView webView(WebViewDialog dialog) {
        return (WebView) dialog.findViewById(R.id.web_view);
    }

    /** Waits for the dialog to resolve its page off the main thread and load it. */
    private static String loadedUrl(WebViewDialog dialog) throws InterruptedException {
        // Waits with a limit of 10000 until the shadow reports a loaded URL.
        Host.waitFor(() -> shadowOf(webView(dialog)).getLastLoadedUrl() != null, 10000);
        return shadowOf(webView(dialog)).getLastLoadedUrl();
    }

    private static void finishPage(WebViewDialog dialog) {
        WebView view = webView(dialog);
        // Robolectric renders nothing, so the dialog's own web view client is told directly that
        // the last loaded URL has finished; in these tests this is what enables the accept button.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void acceptedVersionsNeedNoDialog() throws Exception {
        // The accepted version 3 equals the required version 3, so no dialog opens and true comes
        // back. The listener receives only the marketplace key, without the required-version key.
        JSONObject file = new JSONObject("{\"marketplace\":3,\"marketplace_required_version\":3}");
        assertTrue(AgreementsChecker.showAgreements(activity, listener, file));
        assertEquals("[accepted {\"marketplace\":3}]", heard.toString());
    }

    @Test
    public void acceptingRecordsTheRequiredVersion() throws Exception {
        // With null data nothing counts as accepted, so a dialog opens and false comes back.
        assertFalse(AgreementsChecker.showAgreements(activity, listener, null));
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        assertEquals("Marketplace Agreement", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        View ok = dialog.findViewById(R.id.continue_button);
        assertEquals("ACCEPT", ((TextView) ok).getText().toString());
        // Accept stays disabled until the agreement page has finished loading.
        assertFalse(ok.isEnabled());

        assertEquals(serverUrl + "/agreements/marketplace.html", loadedUrl(dialog));
        finishPage(dialog);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // With no prior data, accepting records marketplace version 1.
        assertEquals("[accepted {\"marketplace\":1}]", heard.toString());
    }

    @Test
    public void decliningEndsInOnDeclined() throws Exception {
        // Accepted version 1 is below required version 2, so the dialog opens and cancel can be
        // pressed.
        AgreementsChecker.showAgreements(activity, listener, new JSONObject("{\"marketplace\":1,\"marketplace_required_version\":2}"));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertEquals("[declined]", heard.toString());
    }

    @Test
    public void localizedPageIsUsedWhenTheServerHasIt() throws Exception {
        // The server has a German page, so it is used; French has no page, its request gets 404,
        // and the plain page is loaded instead.
        Locale.setDefault(Locale.GERMAN);
        AgreementsChecker.showAgreements(activity, listener, null);
        assertEquals(serverUrl + "/agreements/marketplace.de.html", loadedUrl((WebViewDialog) ShadowDialog.getLatestDialog()));

        Locale.setDefault(Locale.FRENCH);
        AgreementsChecker.showAgreements(activity, listener, null);
        assertEquals(serverUrl + "/agreements/marketplace.html", loadedUrl((WebViewDialog) ShadowDialog.getLatestDialog()));
    }

    /** The page as the renderer lays it out: 2000 pixels tall at scale 1. */
    @Implements(WebView.class)
    public static class ShadowRenderedWebView extends ShadowWebView {
        @Implementation
        protected int getContentHeight() {
            // With the view held at 500 pixels tall, this content height allows a scroll offset of
            // at most 1500.
            return 2000;
        }

        @Implementation
        protected float getScale() {
            return 1f;
        }
    }

    /** Sizes the web view 500 pixels tall, as its renderer, which sets the view's frame, would. */
    private static void setHeight(WebView view) throws Exception {
        // View.getHeight is mBottom minus mTop, so setting mBottom to top plus 500 gives a height
        // of 500 without a layout pass.
        Field bottom = View.class.getDeclaredField("mBottom");
        bottom.setAccessible(true);
        bottom.setInt(view, view.getTop() + 500);
    }

    @Test
    @Config(shadows = ShadowRenderedWebView.class)
    public void webViewDialogScrollsRepeatsKeysAndLogsItsMetric() throws Exception {
        // Registers the metrics provider under its authority, so the row the dialog inserts can be
        // queried at the end.
        Robolectric.setupContentProvider(MetricsProvider.class, MetricsUtil.AUTHORITY);
        // "help_page" is the metric name checked in the final query.
        WebViewDialog dialog = new WebViewDialog(activity, "help_page", R.string.marketplace_title, true, null, null);
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel_button).getVisibility());
        dialog.loadUrl(serverUrl + "/help.html");
        finishPage(dialog);
        WebView view = webView(dialog);
        setHeight(view);
        // 500 / 5 gives a step of 100 pixels per key press.
        int step = view.getHeight() / 5;
        assertTrue(step > 0);

        long now = SystemClock.uptimeMillis();
        KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
        // At the top, UP is still consumed but the offset stays at 0.
        assertTrue(dialog.onKeyDown(up.getKeyCode(), up));
        assertEquals(0, view.getScrollY());
        dialog.onKeyUp(up.getKeyCode(), up);

        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        dialog.onKeyDown(down.getKeyCode(), down);
        assertEquals(step, view.getScrollY());
        // Advancing past the repeat timeout plus four repeat delays lets the held DOWN key repeat.
        // Three steps (300) is the floor, which leaves room for timing slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getKeyRepeatTimeout() + 4 * ViewConfiguration.getKeyRepeatDelay()));
        assertTrue("the held key repeats", view.getScrollY() >= 3 * step);
        dialog.onKeyUp(down.getKeyCode(), down);
        int released = view.getScrollY();
        // After key up, a further second must not move the view, so repeats have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(released, view.getScrollY());

        // Twenty more steps of 100 would pass the end, so the offset stops at 2000 - 500 = 1500.
        for (int i = 0; i < 20; i++) {
            dialog.onKeyDown(down.getKeyCode(), down);
            dialog.onKeyUp(down.getKeyCode(), down);
        }
        assertEquals("the last offset stays within the content", 2000 - 500, view.getScrollY());

        // The page is handed over as it is, not read as URL-encoded text.
        String html = "<p style=\"color:#ffffff\">100% agreed</p>";
        dialog.loadHtml(html);
        // The percent sign and '#' would be altered if the data were read as URL-encoded, so an
        // exact match shows the page was passed through unchanged.
        assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);

        dialog.dismiss();
        // Runs work posted to the main looper on dismiss, including the metric write, before the
        // provider is queried.
        shadowOf(Looper.getMainLooper()).idle();
        Cursor metric = activity.getContentResolver().query(Uri.parse(MetricsUtil.CONTENT_URI), new String[] {"name", "data"}, null, null, null);
        assertTrue(metric.moveToNext());
        assertEquals("help_page", metric.getString(0));
        // The data must be the loaded URL followed by numeric load and view times.
        assertTrue(metric.getString(1), metric.getString(1).matches("url=" + serverUrl + "/help.html loadTime=[0-9.]+ viewTime=[0-9.]+"));
        metric.close();
    }
}

/*
 * Exercises small utilities under Robolectric. IoUtil reads streams and files and writes files in
 * UTF-8. DebugTimer measures and logs only when the DEBUG system property is set. Typefaces caches
 * fonts per name. OuyaServerChecker reports whether a server answers. Files go into a temporary
 * folder, and the DEBUG property is cleared afterwards so that other tests run without it.
 */
package tv.zalvetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.zalvetra.Host;
import tv.zalvetra.console.util.OuyaServerChecker;
import tv.zalvetra.console.widgets.util.Typefaces;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Gives each test a fresh directory that is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ioUtilReadsStreamsAndFiles() throws Exception {
        byte[] text = "a\r\nbé\n".getBytes(StandardCharsets.UTF_8);
        // Without the flag, line breaks are dropped: "a\r\nbé\n" reads as "abé". With true, each
        // line ends in "\n", so "\r\n" becomes "\n". The two-byte é decodes intact.
        assertEquals("abé", IoUtil.convertStreamToString(new ByteArrayInputStream(text)));
        assertEquals("a\nbé\n", IoUtil.convertStreamToString(new ByteArrayInputStream(text), true));

        File file = new File(folder.getRoot(), "f.txt");
        IoUtil.writeStringToFile("first", file);
        // The second write replaces the first instead of appending.
        IoUtil.writeStringToFile("ünïcode\nline", file);
        assertEquals("ünïcode\nline", IoUtil.readFileToString(file));
        // A missing file reads as an empty string instead of throwing.
        assertEquals("", IoUtil.readFileToString(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void debugTimerTimesAndLogsOnlyInDebugMode() throws InterruptedException {
        DebugTimer quiet = new DebugTimer("quiet");
        quiet.start();
        Thread.sleep(50);
        quiet.end().log();
        // Without DEBUG, the timer reports zero even after 50 ms and logs nothing.
        assertEquals(0f, quiet.timeInSeconds(), 0f);
        assertTrue(ShadowLog.getLogsForTag("DebugTimer").isEmpty());

        System.setProperty("DEBUG", "1");
        try {
            DebugTimer timer = new DebugTimer("load");
            timer.start();
            Thread.sleep(50);
            timer.end().log();
            assertTrue(timer.timeInSeconds() >= 0.05f);
            // Taking get(0) works because the quiet timer above logged nothing under this tag.
            assertEquals("[load] took " + timer.timeInSeconds(), ShadowLog.getLogsForTag("DebugTimer").get(0).msg);
        } finally {
            System.clearProperty("DEBUG");
        }
    }

    @Test
    public void typefacesLoadTtfWhenNoOtfAndCache() {
        Context context = RuntimeEnvironment.getApplication();
        // The same Typeface instance on both calls shows that the second call is served from the
        // cache.
        assertSame(Typefaces.getInstance().getFont(context, "Effra-Bold"), Typefaces.getInstance().getFont(context, "Effra-Bold"));
        try {
            Typefaces.getInstance().getFont(context, "No-Such-Font");
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it.
            throw new AssertionError("a missing font throws");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void serverCheckerReportsWhetherTheServerAnswers() throws Exception {
        OuyaServerChecker unreachable = new OuyaServerChecker();
        // get() blocks until the background check finishes, so getResult is read only after it has
        // been set.
        unreachable.execute().get();
        assertFalse(unreachable.getResult());

        // try-with-resources closes the server socket afterwards, so later tests see no server.
        try (ServerSocket server = Host.serveVendorHosts()) {
            OuyaServerChecker reachable = new OuyaServerChecker();
            reachable.execute().get();
            assertTrue(reachable.getResult());
        }
    }
}

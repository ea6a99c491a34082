/*
 * Checks that metrics are written to the metrics provider as a name plus a data string joined from
 * key/value arguments, and that logging with no provider registered does not fail. Seconds since
 * the last input are read back from the provider against the system clock.
 */
package tv.zalvetra.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import tv.zalvetra.stubs.MetricsProvider;

@RunWith(RobolectricTestRunner.class)
public class MetricsUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logsNameAndJoinedPairsToTheProvider() {
        Robolectric.setupContentProvider(MetricsProvider.class, MetricsUtil.AUTHORITY);
        // The four arguments pair up as keys and values, joined as key=value with spaces: "pkg=a
        // n=2".
        MetricsUtil.logMetric(context, MetricsUtil.METRIC_APP_LAUNCH, "pkg", "a", "n", "2");
        MetricsUtil.logMetric(context, MetricsUtil.METRIC_SEARCH);

        Cursor c = context.getContentResolver().query(Uri.parse(MetricsUtil.CONTENT_URI), new String[] {"name", "data"}, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("app_launch", c.getString(0));
        assertEquals("pkg=a n=2", c.getString(1));
        assertTrue(c.moveToNext());
        // A metric logged with no arguments has empty data.
        assertEquals("", c.getString(1));
        assertFalse(c.moveToNext());
        c.close();

        try {
            // A lone key with no value is rejected with a runtime exception.
            MetricsUtil.logMetric(context, MetricsUtil.METRIC_SEARCH, "odd");
            throw new AssertionError("an odd number of args throws");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void missingProviderIsOnlyLogged() {
        // No provider is registered in this test, so the call must return without throwing.
        MetricsUtil.logMetric(context, MetricsUtil.METRIC_APP_LAUNCH, "pkg", "a");
    }

    @Test
    public void secondsSinceLastInputComeFromTheProvider() {
        MetricsProvider provider = Robolectric.setupContentProvider(MetricsProvider.class, MetricsUtil.AUTHORITY);
        // -1 is reported before any input; after one input and a 5 s clock advance the result is
        // 5.
        assertEquals(-1, MetricsUtil.getSecondsSinceLastInput(context));
        provider.reportInput();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(5, MetricsUtil.getSecondsSinceLastInput(context));
    }
}

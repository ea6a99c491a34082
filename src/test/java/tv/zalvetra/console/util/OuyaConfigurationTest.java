/*
 * Checks that configuration loads a properties file and then a server JSON file from internal
 * storage into System properties, that server values override local ones, and that unknown keys
 * are skipped. Observers are notified when the server config is updated, and removing it brings
 * back local and default values. The getters parse their property with per-setting fallbacks.
 */
package tv.zalvetra.console.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zalvetra.console.util.OuyaConfiguration.Config;
import tv.zalvetra.util.IoUtil;

@RunWith(RobolectricTestRunner.class)
public class OuyaConfigurationTest {

    /**
     * The settings live in JVM-wide System properties, which would leak into the next test without
     * being cleared.
     */
    @After
    public void clearSettings() {
        for (Config config : Config.values()) {
            System.clearProperty(config.name());
        }
    }

    private static void writeConfig(String name, String text) {
        IoUtil.writeStringToFile(text, new File(FileUtils.getInternalStorageDirectory(), name));
    }

    @Test
    public void loadsLocalPropertiesThenServerConfigAndNotifiesObservers() {
        // NOT_A_SETTING is not a Config name, so load must skip it; the check follows after the
        // load.
        writeConfig("ouya_config.properties", "DEBUG=1\nLOC_XXX=1\nNOT_A_SETTING=5\n");
        // The server file sets LOC_XXX to "0", over the local "1", and adds a numeric
        // ATTRACT_LOOP_TIMEOUT.
        writeConfig("ouya_config.server.json", "{\"LOC_XXX\":\"0\",\"ATTRACT_LOOP_TIMEOUT\":30}");
        final AtomicInteger notified = new AtomicInteger();
        OuyaConfiguration.addConfigUpdateObserver(new OuyaConfiguration.ConfigUpdateObserver() {
            @Override
            public void onConfigUpdated() {
                notified.incrementAndGet();
            }
        });

        OuyaConfiguration.load();
        assertTrue(OuyaConfiguration.debug());
        assertFalse("the server value wins", OuyaConfiguration.loc_xxx());
        assertEquals(30, OuyaConfiguration.attractLoopTimeout());
        assertNull(System.getProperty("NOT_A_SETTING"));
        // Loading the files notifies no observer; only the server update that follows does.
        assertEquals(0, notified.get());

        OuyaConfiguration.updateServerConfig("{\"OUYA_SERVER_URL\":\"http://127.0.0.1:1\"}");
        assertEquals("http://127.0.0.1:1", OuyaConfiguration.getServerURL());
        assertTrue(notified.get() > 0);

        // Dropping the server config falls back to the default server URL and to the local file's
        // LOC_XXX of 1.
        OuyaConfiguration.removeServerConfig();
        assertEquals("https://gateway.console-vendor.example", OuyaConfiguration.getServerURL());
        assertTrue("the local value is back", OuyaConfiguration.loc_xxx());
    }

    @Test
    public void malformedServerConfigChangesNothing() {
        writeConfig("ouya_config.properties", "");
        // The truncated JSON is rejected as a whole, so DEBUG stays off with an empty local file.
        writeConfig("ouya_config.server.json", "{\"DEBUG\":\"1\", broken");
        OuyaConfiguration.load();
        assertFalse(OuyaConfiguration.debug());
    }

    @Test
    public void gettersApplyTheirRules() {
        System.setProperty("LOC_MULTIPLIER", "2.5");
        assertEquals(2.5f, OuyaConfiguration.loc_multiplier(), 0f);
        System.setProperty("LOC_MULTIPLIER", "4");
        // 4 is outside the range the getter accepts, so it falls back to 1, as it does for the
        // non-numeric "abc".
        assertEquals(1f, OuyaConfiguration.loc_multiplier(), 0f);
        System.setProperty("LOC_MULTIPLIER", "abc");
        assertEquals(1f, OuyaConfiguration.loc_multiplier(), 0f);

        // With KIOSK_MODE unset the passed default of true is returned; once set, only the exact
        // string "1" counts as on.
        assertTrue(OuyaConfiguration.booleanConfigEnabled(Config.KIOSK_MODE, true));
        System.setProperty("KIOSK_MODE", "true");
        assertFalse("only \"1\" is on", OuyaConfiguration.booleanConfigEnabled(Config.KIOSK_MODE, true));
        assertTrue(OuyaConfiguration.agreementsEnabled());
        assertEquals(900, OuyaConfiguration.getSessionUpdateDelay());

        System.setProperty("BTC_PARAMS_APP", "x");
        try {
            // This getter parses with no fallback, so "x" surfaces as a NumberFormatException.
            OuyaConfiguration.getBtcParams_App();
            throw new AssertionError("a non-numeric value throws");
        } catch (NumberFormatException expected) {
        }
    }
}

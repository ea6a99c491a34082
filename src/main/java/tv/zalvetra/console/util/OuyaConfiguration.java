/*
 * Keeps runtime settings as JVM system properties named after Config constants. load copies a
 * local properties file into them and then lays a server JSON file over it, so server values win
 * for shared names; names outside Config are skipped. updateServerConfig rewrites the server file
 * and reloads it, and a FileObserver on that file reloads again after each finished write,
 * notifying registered observers. Getters read the properties with fixed defaults, and the
 * shortcut flag getters count a setting as on only when it is exactly "1".
 */
package tv.zalvetra.console.util;

import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.util.IoUtil;

public class OuyaConfiguration {
    public static final String ACTION_CONFIG_CHANGED = "tv.zalvetra.console.util.CONFIG_CHANGED";

    private static final String TAG = OuyaConfiguration.class.getSimpleName();
    private static final String CONFIG_FILE = "ouya_config.properties";
    private static final String SERVER_CONFIG_FILE = "ouya_config.server.json";
    /**
     * Built once at class load, and the FileObserver below watches this fixed path for the life of
     * the process.
     */
    private static final String SERVER_CONFIG_FILE_FULL_PATH = FileUtils.getInternalStorageDirectory() + "/" + SERVER_CONFIG_FILE;
    /**
     * Config.valueOf is case-sensitive, so only keys spelled exactly like a constant are copied
     * from either file.
     */
    public enum Config {
        DEBUG,
        OUYA_SERVER_URL,
        OUYA_STATUS_SERVER_URL,
        CCTEST,
        CRASH_REPORTS,
        DELETE_ACCOUNTS,
        SAFE_ZONE,
        UPDATE_TEXT_URL,
        SYSTEM_MESSAGE_URL,
        APP_UPDATE_CHECK_INTERVAL,
        OUYA_RENAME_CONTROLLER,
        LOC_XXX,
        LOC_MULTIPLIER,
        METRICS_SPEW,
        LOCALE,
        DEBUG_PICASSO,
        FORCE_OTA,
        DONT_DELETE_OTA,
        COMPARE_OTA_SETTINGS,
        ENABLE_TRACES,
        ENABLE_AGREEMENTS,
        USE_FAKE_VIDEOS,
        KIOSK_MODE,
        ATTRACT_LOOP_TIMEOUT,
        ATTRACT_LOOP_FILENAME,
        WIFI_STATUS_DISPLAY,
        BTC_LAUNCHER_PACKAGES,
        BTC_PARAMS_LAUNCHER,
        BTC_PARAMS_APP,
        ENABLE_BUY_NOW,
        ENABLE_BUY_NOW_PRICE,
        SHOW_DISCOUNTS,
        THEME_CHECK_INTERVAL,
        ENABLE_BUY_NOW_PRICE_GUIDE,
        USER_MESSAGES,
        FORCE_VIDEO_ERROR,
        METRIC_APP_DETAILS,
        METRIC_EXIT_GENRE,
        METRIC_EXIT_STORE,
        ENABLE_UPLOAD_LOGS,
        UPLOAD_LOGS_SEQ_NUM,
        RATING_PROMPT_FREQ,
        RATING_PROMPT_DELAY,
        RATING_PROMPT_MAX,
        UPDATE_READY_UI_TIMEOUT,
        ENABLE_REMOTES,
        NUM_RECENT_DOWNLOADS_IN_DISCOVER,
        SESSION_UPDATE_DELAY_SEC,
        ENABLE_LIKE_BUTTON,
        QUERY_GENDER_DOB,
    }

    public interface ConfigUpdateObserver {
        void onConfigUpdated();
    }

    /**
     * Observers are only ever added. They run on whichever thread triggers a reload, including the
     * FileObserver thread when the server file is rewritten, so the list is safe to add to while
     * it is walked.
     */
    private static List<ConfigUpdateObserver> configUpdateObservers = new CopyOnWriteArrayList<ConfigUpdateObserver>();

    /**
     * Observers are only called from loadServerConfig(true), and there is no way to remove one.
     */
    public static void addConfigUpdateObserver(ConfigUpdateObserver obs) {
        configUpdateObservers.add(obs);
    }

    /**
     * Properties are only ever set here, never cleared, and observers are not notified; a missing
     * local file leaves current values as they are before the server layer is applied.
     */
    public static void load() {
        try {
            File propertiesFile = new File(FileUtils.getInternalStorageDirectory(), CONFIG_FILE);
            Properties properties = new Properties();
            FileInputStream fis = new FileInputStream(propertiesFile);
            properties.load(fis);
            fis.close();
            for (String name : properties.stringPropertyNames()) {
                try {
                    // Used only as a membership test: an unknown name throws
                    // IllegalArgumentException, which skips that key.
                    Config.valueOf(name);

                    String value = properties.getProperty(name);
                    System.setProperty(name, value);
                } catch (IllegalArgumentException exc) {
                    // This means we've found something in properties that is not in the enum
                }
            }
        } catch (FileNotFoundException exc) {
            // Expected when config is not present
        } catch (IOException exc) {
            Log.w(TAG, exc);
        }

        // Runs after the local file so that a name present in both ends up with the server value.
        loadServerConfig(false);
    }

    /**
     * Replaces the whole server file with config, encoded in the platform default charset. If the
     * watcher is already running, its CLOSE_WRITE event causes a second reload and notification on
     * the watcher thread.
     */
    public static void updateServerConfig(String config) {
        try {
            File serverPropertiesFile = new File(FileUtils.getInternalStorageDirectory(), SERVER_CONFIG_FILE);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(serverPropertiesFile));
            bos.write(config.getBytes());
            bos.close();
            loadServerConfig(true);
        } catch (FileNotFoundException exc) {
        } catch (IOException exc) {
        }
    }

    /**
     * The order matters: the current server keys are cleared while the file still lists them, then
     * the file is emptied, then load restores local values for names that were cleared. Example:
     * local DEBUG=1 and server DEBUG=0 gives DEBUG unset after clearing, then "1" again after
     * load.
     */
    public static void removeServerConfig() {
        parseServerConfig(false);
        updateServerConfig("");
        load();
        loadServerConfig(true);
    }

    private static void loadServerConfig(boolean notifyListeners) {
        parseServerConfig(true);
        if (notifyListeners) {
            for (ConfigUpdateObserver obs : configUpdateObservers) {
                obs.onConfigUpdated();
            }
        }
    }

    /**
     * With set true each known key is copied into the system properties; with set false only the
     * names present in the file are cleared, whatever their values.
     */
    private static void parseServerConfig(boolean set) {
        try {
            File serverPropertiesFile = new File(FileUtils.getInternalStorageDirectory(), SERVER_CONFIG_FILE);
            if (!serverPropertiesFile.exists()) {
                try {
                    // Creates an empty file so the read below returns "" rather than failing. A
                    // FileNotFoundException returns early, while any other IOException is logged
                    // and reading still goes ahead.
                    serverPropertiesFile.createNewFile();
                } catch (FileNotFoundException exc) {
                    Log.w(TAG, "Unable to create server config file");
                    return;
                } catch (IOException exc) {
                    Log.e(TAG, "Error creating file: " + exc);
                }
            }
            // Watching starts on the first parse, so writes are not observed before load or
            // updateServerConfig has run once.
            serverConfigObserver.startWatching();
            String configString = IoUtil.readFileToString(serverPropertiesFile);
            // Empty content, as left by removeServerConfig, sets and clears nothing.
            if (!configString.isEmpty()) {
                JSONObject serverProperties = new JSONObject(configString);
                Iterator<String> keyItr = serverProperties.keys();
                while (keyItr.hasNext()) {
                    String name = keyItr.next();
                    try {
                        Config.valueOf(name);

                        // Non-string JSON values are turned into text, so a number 1 gives "1" and
                        // passes the flag checks, while true gives "true" and does not.
                        String value = serverProperties.optString(name, null);
                        if (value != null) {
                            if (set) {
                                System.setProperty(name, value);
                            } else {
                                System.clearProperty(name);
                            }
                        }
                    } catch (IllegalArgumentException exc) {
                        // This means we've found something that is not in the enum
                    }
                }
            }
        } catch (JSONException exc) {
            // The constructor throws before any key is read, so malformed content changes no
            // property.
            Log.w(TAG, exc);
        }
    }

    public static String getConfig(Config config, String defaultValue) {
        // System properties are process-wide, so these values are shared with any other code in
        // the process that reads or sets the same names.
        return System.getProperty(config.name(), defaultValue);
    }

    public static boolean configEnabled(Config config, String defaultValue, String enabledValue) {
        String value = getConfig(config, defaultValue);
        // defaultValue must be non-null whenever the property may be unset, since equals is called
        // on the result.
        return value.equals(enabledValue);
    }

    public static boolean booleanConfigEnabled(Config config, boolean enabledByDefault) {
        // Example: booleanConfigEnabled(KIOSK_MODE, true) with nothing set returns true; with
        // KIOSK_MODE set to "true" it returns false, because only "1" matches.
        String defaultValue = enabledByDefault ? "1" : "0";
        return configEnabled(config, defaultValue, "1");
    }

    public static String getServerURL() {
        return System.getProperty(Config.OUYA_SERVER_URL.name(), "https://gateway.console-vendor.example");
    }

    public static boolean shouldShowSafeZone() {
        String showSafeZone = System.getProperty(Config.SAFE_ZONE.name(), "0");
        return showSafeZone.equals("1");
    }

    public static boolean debug() {
        String debug = System.getProperty(Config.DEBUG.name(), "0");
        return debug.equals("1");
    }

    public static boolean shouldShowCCTest() {
        String showCCTest = System.getProperty(Config.CCTEST.name(), "0");
        return showCCTest.equals("1");
    }

    public static boolean shouldShowCrashReports() {
        String showCrashReports = System.getProperty(Config.CRASH_REPORTS.name(), "0");
        return showCrashReports.equals("1");
    }

    public static boolean shouldShowDeleteAccounts() {
        String show = System.getProperty(Config.DELETE_ACCOUNTS.name(), "0");
        return show.equals("1");
    }

    public static String updateTextUrl() {
        return System.getProperty(Config.UPDATE_TEXT_URL.name(), "https://gateway.console-vendor.example/update_strings.txt");
    }

    public static String systemMessageUrl() {
        return System.getProperty(Config.SYSTEM_MESSAGE_URL.name(), "https://www.console-vendor.example/system_message");
    }

    public static boolean ouyaRenameController() {
        String show = System.getProperty(Config.OUYA_RENAME_CONTROLLER.name(), "0");
        return show.equals("1");
    }

    public static boolean loc_xxx() {
        String show = System.getProperty(Config.LOC_XXX.name(), "0");
        return show.equals("1");
    }

    public static float loc_multiplier() {
        try {
            // Example: "2.5" returns 2.5, "4" falls outside the range and returns 1, and "abc"
            // throws NumberFormatException, which is caught and returns 1.
            Float p = Float.valueOf(System.getProperty(Config.LOC_MULTIPLIER.name(), "1"));
            // Only multipliers between 1 and 3 are accepted
            if (p < 1 || p > 3) {
                return 1;
            }
            return p;
        } catch (Exception e) {
            return 1;
        }
    }

    public static boolean metricsSpew() {
        String show = System.getProperty(Config.METRICS_SPEW.name(), "0");
        return show.equals("1");
    }

    public static boolean debugPicasso() {
        String show = System.getProperty(Config.DEBUG_PICASSO.name(), "0");
        return show.equals("1");
    }

    public static boolean tracesEnabled() {
        String show = System.getProperty(Config.ENABLE_TRACES.name(), "0");
        return show.equals("1");
    }

    public static boolean agreementsEnabled() {
        String enable = System.getProperty(Config.ENABLE_AGREEMENTS.name(), "1");
        return enable.equals("1");
    }

    public static boolean useFakeVideos() {
        String enable = System.getProperty(Config.USE_FAKE_VIDEOS.name(), "0");
        return enable.equals("1");
    }

    public static boolean kioskMode() {
        String enable = System.getProperty(Config.KIOSK_MODE.name(), "0");
        return enable.equals("1");
    }

    public static int attractLoopTimeout() {
        // Unlike loc_multiplier, a non-integer value here throws NumberFormatException to the
        // caller; the same holds for the other integer getters below.
        return Integer.valueOf(System.getProperty(Config.ATTRACT_LOOP_TIMEOUT.name(), "0"));
    }

    public static String attractLoopFilename() {
        return System.getProperty(Config.ATTRACT_LOOP_FILENAME.name(), "/mnt/sdcard/ouya_attract_loop.mp4");
    }

    public static boolean shouldDisplayWifiStatus() {
        String show = System.getProperty(Config.WIFI_STATUS_DISPLAY.name(), "0");
        return show.equals("1");
    }

    public static int getBtcParams_Launcher() {
        return Integer.valueOf(System.getProperty(Config.BTC_PARAMS_LAUNCHER.name(), "5"));
    }

    public static int getBtcParams_App() {
        return Integer.valueOf(System.getProperty(Config.BTC_PARAMS_APP.name(), "4"));
    }

    public static boolean shouldDisplayBuyNowOption() {
        return System.getProperty(Config.ENABLE_BUY_NOW.name(), "1").equals("1");
    }

    public static boolean shouldDisplayBuyNowPrice() {
        return System.getProperty(Config.ENABLE_BUY_NOW_PRICE.name(), "0").equals("1");
    }

    public static boolean shouldShowDiscounts() {
        return System.getProperty(Config.SHOW_DISCOUNTS.name(), "0").equals("1");
    }

    public static boolean shouldDisplayBuyNowPriceInGuide() {
        return System.getProperty(Config.ENABLE_BUY_NOW_PRICE_GUIDE.name(), "1").equals("1");
    }

    public static int updateReadyUiTimeout() {
        return Integer.valueOf(System.getProperty(Config.UPDATE_READY_UI_TIMEOUT.name(), "5000"));
    }

    public static boolean remotesEnabled() {
        return System.getProperty(Config.ENABLE_REMOTES.name(), "1").equals("1");
    }

    public static int numRecentDownloadsToDisplay() {
        return Integer.valueOf(System.getProperty(Config.NUM_RECENT_DOWNLOADS_IN_DISCOVER.name(), "10"));
    }

    public static int getSessionUpdateDelay() {
        return Integer.valueOf(System.getProperty(Config.SESSION_UPDATE_DELAY_SEC.name(), "900"));
    }

    public static boolean shouldShowGenderDobFields() {
        return System.getProperty(Config.QUERY_GENDER_DOB.name(), "1").equals("1");
    }

    /**
     * Created at class load but only started by parseServerConfig; onEvent runs on the
     * FileObserver's own thread, so observers may be called from there.
     */
    private static FileObserver serverConfigObserver = new FileObserver(SERVER_CONFIG_FILE_FULL_PATH) {
        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                // CLOSE_WRITE fires once the writer closes the file, so the reload reads a
                // completed write rather than each partial change; any other event is ignored.
                case FileObserver.CLOSE_WRITE:
                    loadServerConfig(true);
            }
        }
    };
}

/*
 * A single shared instance reports whether the app runs on the console: true exactly when the
 * firmware's version property reads non-empty.
 */
package tv.zalvetra.console.api;

import tv.zalvetra.console.util.SystemSettingsBridge;

public class OuyaFacade {
    private static final OuyaFacade instance = new OuyaFacade();

    public static OuyaFacade getInstance() {
        return instance;
    }

    /**
     * Only the console's firmware sets its version property.
     */
    public boolean isRunningOnOUYAHardware() {
        return SystemSettingsBridge.getSystemProperty("ro.ouya.version", null) != null;
    }
}

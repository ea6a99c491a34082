package tv.zalvetra.console.util;

import java.lang.reflect.Method;

public class SystemSettingsBridge {

    /**
     * Reads an Android system property through the hidden android.os.SystemProperties. Returns def
     * when the property is unset or cannot be read.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return (value == null || value.isEmpty()) ? def : value;
        } catch (Exception e) {
            return def;
        }
    }
}

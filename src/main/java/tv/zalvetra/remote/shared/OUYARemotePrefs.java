/*
 * A preferences store name and its two keys, one for the enabled flag and one for the device name.
 */
package tv.zalvetra.remote.shared;

public class OUYARemotePrefs {

    public static final String REMOTE_PREFS = "remote_prefs";
    
    public static final String PREF_ENABLED = "enabled";
    
    public static final String PREF_DEVICE_NAME = "device_name";

}

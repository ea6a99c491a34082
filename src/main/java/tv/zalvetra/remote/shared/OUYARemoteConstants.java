/*
 * Intent actions that enable, disable or rename the remote server and report that it started or
 * stopped, the extra key carrying the new device name, and the server's TCP port.
 */
package tv.zalvetra.remote.shared;

public class OUYARemoteConstants {

    public static final String ACTION_SERVER_DISABLE  = "tv.zalvetra.remote.server.DISABLE";
    public static final String ACTION_SERVER_ENABLE   = "tv.zalvetra.remote.server.ENABLE";

    public static final String ACTION_SERVER_STARTED  = "tv.zalvetra.remote.server.STARTED";
    public static final String ACTION_SERVER_STOPPED  = "tv.zalvetra.remote.server.STOPPED";

    public static final String ACTION_SET_DEVICE_NAME = "tv.zalvetra.remote.server.SET_DEVICE_NAME";
    public static final String EXTRA_DEVICE_NAME = "deviceName";
    
    public static final int SERVER_TCP_PORT = 38672;

}

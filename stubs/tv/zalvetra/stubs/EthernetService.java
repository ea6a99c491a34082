/*
 * Stand-in for the console firmware's hidden "ethernet" system service (a device), with the
 * members that NetworkSettingsFragment and WifiSetupFragment call by reflection. The host
 * registers it under the name "ethernet" and sets the link it reports.
 */
package tv.zalvetra.stubs;

import android.net.DhcpInfo;

public class EthernetService {

    /** The saved interface configuration: "dhcp" or "manual" with static addresses. */
    public static class Config {
        private final String connectMode;
        private final String ipAddress;
        private final String netMask;
        private final String routeAddr;
        private final String dnsAddr;

        public Config(String connectMode, String ipAddress, String netMask, String routeAddr, String dnsAddr) {
            this.connectMode = connectMode;
            this.ipAddress = ipAddress;
            this.netMask = netMask;
            this.routeAddr = routeAddr;
            this.dnsAddr = dnsAddr;
        }

        public String getConnectMode() {
            return connectMode;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public String getNetMask() {
            return netMask;
        }

        public String getRouteAddr() {
            return routeAddr;
        }

        public String getDnsAddr() {
            return dnsAddr;
        }
    }

    private final boolean deviceUp;
    private final Config savedConfig;
    private final DhcpInfo dhcpInfo;

    public EthernetService(boolean deviceUp, Config savedConfig, DhcpInfo dhcpInfo) {
        this.deviceUp = deviceUp;
        this.savedConfig = savedConfig;
        this.dhcpInfo = dhcpInfo;
    }

    public boolean isEthDeviceUp() {
        return deviceUp;
    }

    public Config getSavedEthConfig() {
        return savedConfig;
    }

    public DhcpInfo getDhcpInfo() {
        return dhcpInfo;
    }
}

/*
 * Holds the VPN's fixed TUN settings together with the proxy URL and running flag, all in one
 * shared instance. getMtu, getLocalIp and getDnsTtl return constants, addProxy replaces the stored
 * proxy URL, and onVpnStart and onVpnStop set or clear vpnRunning.
 */
package cn.callebex.n2ping.core.proxy;

import android.content.Context;

/** TUN settings of the VPN and the proxy the TCP relay may use. */
public class ProxyConfig {
    public static final ProxyConfig instance = new ProxyConfig();
    public String proxyUrl;
    public boolean vpnRunning;
    /**
     * Prefix length 32 makes this a single host address that covers only 10.8.0.2.
     */
    private final IpAddress localIp = new IpAddress("10.8.0.2", 32);

    public static class IpAddress {
        public String address;
        public int prefixLength;

        public IpAddress(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    public int getMtu() {
        return 1500;
    }

    public IpAddress getLocalIp() {
        return localIp;
    }

    public int getDnsTtl() {
        return 60;
    }

    public void addProxy(String url) {
        proxyUrl = url;
    }

    public void onVpnStart(Context context) {
        vpnRunning = true;
    }

    public void onVpnStop(Context context) {
        vpnRunning = false;
    }
}

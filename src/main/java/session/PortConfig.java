/*
 * Per-flow state kept in PortConfigRegistry: remote address and port, last activity time in
 * nanoseconds, send counters, host name and a bypass flag.
 */
package session;

/** NAT entry of one app TCP flow, keyed by the app's source port. */
public class PortConfig {
    public int remoteIp;
    public short remotePort;
    public long lastNanoTime;
    public int packetSent;
    public long bytesSent;
    public String remoteHost;
    public boolean bypass;
}

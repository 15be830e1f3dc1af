// Stand-in for stealthcopter AndroidNetworkTools' ping.PingResult (JitPack only, not served).
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingResult {
    public final InetAddress ia;
    public boolean isReachable;
    public float timeTaken;

    public PingResult(InetAddress ia) {
        this.ia = ia;
    }
}

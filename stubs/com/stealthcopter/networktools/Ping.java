// Stand-in for stealthcopter AndroidNetworkTools' Ping (JitPack only, not served): one timed reachability probe.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;

import java.io.IOException;
import java.net.InetAddress;

public class Ping {
    private final String address;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    /** Resolves the host (an unknown host throws) and times one echo, 1 s at most. */
    public PingResult doPing() throws IOException {
        PingResult result = new PingResult(InetAddress.getByName(address));
        long start = System.nanoTime();
        result.isReachable = result.ia.isReachable(1000);
        result.timeTaken = (System.nanoTime() - start) / 1e6f;
        return result;
    }
}

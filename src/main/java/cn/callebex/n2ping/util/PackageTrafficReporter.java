/*
 * Collects traffic per package from addTraffic calls made on any thread, and a single scheduler
 * thread drains them with flush. start must run before anything is reported, and stop ends the
 * schedule and discards the totals. Each flush removes the packages it sends, so the next period
 * starts from zero.
 */
package cn.callebex.n2ping.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

/**
 * Per-package traffic totals: "package_used" when a package is first seen, and the totals as
 * "package_traffic_count" every 300 s.
 */
public class PackageTrafficReporter {
    private static final PackageTrafficReporter instance = new PackageTrafficReporter();
    /**
     * Maps a package name to {uplink, downlink} totals since the last flush.
     */
    private final Map<String, long[]> totals = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;

    public static PackageTrafficReporter getInstance() {
        return instance;
    }

    public synchronized void start() {
        // The guard keeps repeated start calls to one schedule.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // The first flush comes 300 s after start, and each later flush 300 s after the
            // previous one ends.
            scheduler.scheduleWithFixedDelay(this::flush, 300, 300, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        // Totals not yet flushed are discarded rather than reported.
        totals.clear();
    }

    public void addTraffic(String pkg, long up, long down) {
        if (pkg.isEmpty()) {
            return;
        }
        long[] total = totals.get(pkg);
        if (total == null) {
            // A package counts as new again once a flush has removed it, so "package_used" is sent
            // on its first traffic in every period.
            totals.put(pkg, total = new long[2]);
            // The country is an empty string until CallebexCore.mUserIpInfo is set.
            AppLogUtil.Companion.reportPackageUsed(pkg, CallebexCore.mUserIpInfo == null ? "" : CallebexCore.mUserIpInfo.getCountry());
        }
        total[0] += up;
        total[1] += down;
    }

    void flush() {
        try {
            JSONObject data = new JSONObject();
            for (String pkg : totals.keySet()) {
                // remove takes the entry out, so traffic after this point starts a fresh total for
                // the next period.
                long[] total = totals.remove(pkg);
                data.put(pkg, new JSONObject().put("uplink_traffic", total[0]).put("downlink_traffic", total[1]));
            }
            // Nothing is sent in a period with no traffic.
            if (data.length() > 0) {
                AppLogUtil.Companion.reportPackageTraffic(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

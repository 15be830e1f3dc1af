/*
 * Sums uplink and downlink bytes per flow and, once started, sends the totals as one batch from a
 * single background thread, then forgets them. recordTraffic merges each sample into a counter
 * keyed by flow group, ip, port and protocol, and remembers the latest sample per ip and port so
 * that updateTraffic can supply the flow details for later byte counts. start and stop also start
 * and stop PackageTrafficReporter, and stop discards counts that have not been sent.
 */
package cn.callebex.n2ping.util;

import android.util.Log;

import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.TrafficInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.json.JSONException;

/**
 * Collects traffic per flow and reports a batch every 300 seconds. Per-process totals are
 * forwarded to PackageTrafficReporter.
 */
public class TrafficReporter {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance.
     */
    private static volatile TrafficReporter instance = null;
    private TrafficReporter() {
        pendingCounters = new ConcurrentHashMap<>();
        trafficInfoByKey = new ConcurrentHashMap<>();
    }
    
    public static TrafficReporter getInstance() {
        if (instance == null) {
            synchronized (TrafficReporter.class) {
                if (instance == null) {
                    instance = new TrafficReporter();
                }
            }
        }
        return instance;
    }

    private String reportId;
    private int reportType;
    private boolean started = false;
    private ScheduledExecutorService scheduler;
    /**
     * Both maps are concurrent because flushCounters runs on the scheduler thread while
     * recordTraffic runs on the caller's thread.
     */
    private final Map pendingCounters;
    private final Map trafficInfoByKey;

    private void flushCounters() {
        if (pendingCounters.isEmpty()) {
            return;
        }
        List list = new ArrayList();
        // Removing each key while iterating hands its counter to this batch; samples that arrive
        // after a removal start a fresh counter for the next batch.
        for (String key : (Set<String>) pendingCounters.keySet()) {
            TrafficCounter acc = (TrafficCounter) pendingCounters.remove(key);
            if (acc != null) {
                list.add(acc.buildReport());
            }
        }
        if (!list.isEmpty()) {
            WebAPI.reportTrafficGroup(reportId, reportType, list, new CallebexWebAPI.CallebexCallback() {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    // The reply is decoded with TextCodec only for this debug log; nothing else
                    // reads it.
                    Log.d("TrafficReporter", "report success: " + TextCodec.decode(result));
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                }
            });
        }
    }

    public void start(String reportId, int type) {
        // A repeat start only swaps reportId and type for later batches and schedules no second
        // task.
        if(started){
            this.reportId = reportId;
            this.reportType = type;
            return;
        }
        this.reportId = reportId;
        this.reportType = type;
        this.started = true;
        PackageTrafficReporter.getInstance().start();
        // stop nulls the scheduler, so a start after stop creates a new executor; the first flush
        // comes 300 seconds after start.
        if(scheduler == null || scheduler.isShutdown()){
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                TrafficReporter.this.flushCounters();
            }
        },300,300, TimeUnit.SECONDS);
    }

    public void stop() {
        this.started = false;
        if(scheduler != null){
            scheduler.shutdown();
            scheduler = null;
        }
        // Clearing both maps drops unsent counts and the ip_port lookups, so updateTraffic finds
        // nothing until recordTraffic stores new samples.
        pendingCounters.clear();
        trafficInfoByKey.clear();
        PackageTrafficReporter.getInstance().stop();
    }

    public void recordTraffic(TrafficInfoBean info) throws JSONException {
        if(info == null){
            return;
        }
        if(info.getIp() != null){
            // Only samples with an ip are kept for updateTraffic, keyed as ip_port; a later sample
            // for the same pair replaces the earlier one.
            trafficInfoByKey.put(info.getIp()+"_"+ info.getPort(), info);
        }
        // A null field becomes "null" in the key, so samples that lack the same field still share
        // one counter.
        String key = info.getFlow_group() + "_" + info.getIp() + "_" + info.getPort() + "_" + info.getProtocol();
        // ConcurrentHashMap runs compute atomically per key, so concurrent samples for one flow
        // are not lost.
        pendingCounters.compute(key, new BiFunction<String, TrafficCounter, TrafficCounter>() {
            @Override
            public TrafficCounter apply(String key, TrafficCounter existing) {
                if (existing == null) {
                    // The first sample supplies the counter's flow details and is then added like
                    // every later sample, so its bytes count once.
                    existing = new TrafficCounter(info);
                }
                existing.accumulate(info);
                return existing;
            }
        });
        // Without a process name the traffic is still counted here but not passed to
        // PackageTrafficReporter.
        String pkg = info.getProcess();
        if(pkg != null) {
            PackageTrafficReporter.getInstance().addTraffic(pkg, info.getUplink_traffic(), info.getDownlink_traffic());
        }
    }
    /**
     * Only the byte counts change; flow details come from the remembered sample, and unknown ip
     * and port pairs are ignored.
     */
    public void updateTraffic(String ip, int port, long up, long down) throws JSONException {
        String key = ip+ "_"+ port;
        TrafficInfoBean info = (TrafficInfoBean) trafficInfoByKey.get(key);
        if(info != null){
            TrafficInfoBean newInfo = new TrafficInfoBean();
            newInfo.setFlow_group(info.getFlow_group());
            newInfo.setFlow_offset(info.getFlow_offset());
            newInfo.setMatching_rule(info.getMatching_rule());
            newInfo.setProcess(info.getProcess());
            newInfo.setDomain(info.getDomain());
            newInfo.setIp(info.getIp());
            newInfo.setPort(info.getPort());
            newInfo.setProtocol(info.getProtocol());
            newInfo.setUplink_traffic(up);
            newInfo.setDownlink_traffic(down);
            this.recordTraffic(newInfo);
        }
    }

    private static class TrafficCounter {
        long uplinkBytes = 0;
        long downlinkBytes = 0;
        final TrafficInfoBean info;

        TrafficCounter(TrafficInfoBean base) {
            this.info = base;
        }

        void accumulate(TrafficInfoBean delta) {
            this.downlinkBytes += delta.getDownlink_traffic();
            this.uplinkBytes += delta.getUplink_traffic();
        }

        TrafficInfoBean buildReport() {
            TrafficInfoBean report = new TrafficInfoBean();
            report.setFlow_group(info.getFlow_group());
            report.setFlow_offset(info.getFlow_offset());
            report.setMatching_rule(info.getMatching_rule());
            report.setProcess(info.getProcess());
            report.setDomain(info.getDomain());
            report.setIp(info.getIp());
            report.setPort(info.getPort());
            report.setProtocol(info.getProtocol());
            report.setDownlink_traffic(downlinkBytes);
            report.setUplink_traffic(uplinkBytes);
            // Rates are average bytes per second over the 300-second period, e.g. 3000 downlink
            // bytes give 10; integer division drops any remainder.
            report.setDownlink_rate(downlinkBytes / 300);
            report.setUplink_rate(uplinkBytes / 300);
            return report;
        }
    }
}

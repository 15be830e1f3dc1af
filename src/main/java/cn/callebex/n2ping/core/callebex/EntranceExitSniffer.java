/*
 * Measures delay and loss through every pair of relay entrance and exit over UDP, picks the best
 * pair, stores it in CallebexCore and uploads the results. startProbing sends one
 * EntranceProbeThread per entrance. On a good reply, that thread calls probeExits, which starts
 * one ExitProbeThread per exit. Each good exit reply adds an OptimalEntranceExit to the shared
 * candidates list. A Timer task, built in the constructor, polls that list under its lock and
 * sorts it once its rule is met. It then records the first entry as optimal and uploads all
 * candidates. The second constructor is a re-probe variant that also reports the path switch later
 * on the main looper.
 */
package cn.callebex.n2ping.core.callebex;

import util.core.JsonDecoder;
import util.core.DebugLog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.ExportReport;
import cn.callebex.n2ping.util.AppInfoUtil;
import cn.callebex.n2ping.util.FileLogger;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;

import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.UdpHeader;

import net.SocketUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Construction only starts the checking timer; no packet is sent until startProbing is called, and
 * the first timer tick runs 1000 ms after construction whether or not probing has begun.
 */
public class EntranceExitSniffer {


    /**
     * Used only by the first constructor's task. With its fixed 1000 ms period, rounds 1 to 6 fall
     * about 1 s to 6 s after construction, and the seventh tick cancels the timer.
     */
    private int maxRounds = 6;              // 最终收敛判定
    /**
     * Incremented once per tick while holding the candidates lock, so it counts timer ticks, not
     * replies.
     */
    private int checkRound = 0;             // 当前收敛探测轮次
    /**
     * Only the second constructor uses this, both as its tick interval and to size
     * remainingRetries; the first constructor schedules at a fixed 1000 ms.
     */
    private int period = 200;               // 探测轮次间隔
    /**
     * Integer division gives 5000 / 200 = 25 ticks. Changing period changes this budget too, e.g.
     * 300 would give 16.
     */
    int remainingRetries = 5000/period;
    //    上一次出入口IP+port
    List oldPath = new ArrayList<String[]>();
    //    上一次出入口dns路径
    List oldDnsPath = new ArrayList<String[]>();
    //    切换后出入口路径
    List newPath = new ArrayList<String[]>();
    //    DNS路径
    List newDnsPath = new ArrayList<String[]>();

    /**
     * These group values, exitId and flowLevel take no part in probing; ExitProbeThread copies
     * them into every candidate it builds.
     */
    int groupId;
    int groupUpRate;
    int groupDownRate;
    int exitId;
    int flowLevel;
    /**
     * Written by many ExitProbeThreads and read, sorted and indexed by the timer task; every
     * access in this class holds the monitor of this list.
     */
    List candidates; // <OptimalEntranceExit>
    String groupName;
    /**
     * Each element is read for the keys ip, ports (an array of ints), delay and ent_group.
     */
    JSONArray entrances;
    /**
     * Each element is read for addr in "N-M" form, nat and exit_group.
     */
    JSONArray exits;

    /**
     * Each task cancels its own timer once it has a result or runs out of rounds or retries.
     */
    Timer checkTimer=null;
    TimerTask checkTask = null;
    Context context;

    /**
     * Set only by the second constructor and copied into the export reports that it submits.
     */
    long triggerTime;
    long receiveTime;

    /**
     * Set only by the first constructor; the second one leaves it null, and startProbing passes it
     * on as it is.
     */
    String ipArrive;

    /**
     * Collects replies for up to six one-second rounds. A result is taken early once the reply
     * count reaches entrances times exits, e.g. 2 entrances and 3 exits need 6 candidates. An exit
     * with a malformed addr never produces a reply, so that full count is not reached and the
     * round-6 branch decides instead. If no candidate has arrived by round 6, the seventh tick
     * cancels the timer and nothing is recorded or uploaded. isDns picks whether the winner goes
     * to addDnsOptimal or addOptimal.
     */
    public EntranceExitSniffer(Boolean isDns, Context mContext, JSONArray mEntrance, JSONArray mExits, int m_id, int flowLevel, String m_groupName, int m_groupId, int m_group_up_rate, int m_group_down_rate, String m_ip_arrive) {
        context = mContext;
        entrances = mEntrance;
        exits = mExits;
        exitId = m_id;
        this.flowLevel = flowLevel;
        candidates = new ArrayList<OptimalEntranceExit>();
        groupName = m_groupName;
        groupId = m_groupId;
        groupUpRate = m_group_up_rate;
        groupDownRate = m_group_down_rate;
        ipArrive = m_ip_arrive;
        checkTimer = new Timer();
        checkTask = new TimerTask() {
            @Override
            public void run() {
                // Same monitor ExitProbeThread takes when adding, so a late reply cannot be
                // appended while the list is being sorted or read.
                synchronized (candidates) {
                    checkRound++;
                    if (checkRound > maxRounds) { // 超过最大探测轮次
                        checkTimer.cancel();
                        return;
                    } else {
                        // The product is computed from the array sizes at tick time; probing
                        // removes ports but never entrances or exits, so it stays fixed.
                        if (candidates.size() >= mEntrance.size() * mExits.size()) { // 所有出入口对都回复了
                            OptimalEntranceExit.TotalDelayComparator comparator = new OptimalEntranceExit.TotalDelayComparator();
                            Collections.sort(candidates, comparator);
                            // The sort leaves the list non-empty here, so get(0) is safe; the
                            // order is whatever TotalDelayComparator defines, and the first
                            // element is taken as the winner.
                            OptimalEntranceExit first = (OptimalEntranceExit) candidates.get(0);
                            if(isDns){
                                CallebexCore.addDnsOptimal(first);
                            }else {
                                    CallebexCore.addOptimal(first);
                            }
                            reportPaths(candidates,context, isDns);
                            FileLogger.getInstance().write("最优出入口EntranceIP:" + first.getEntranceIP() + " ExitNat:" + first.getExitNat());
                            checkTimer.cancel();
                        } else if (!candidates.isEmpty()) {
                            // Partial results are used only on the last allowed round, giving slow
                            // pairs the full window before settling for the replies that did
                            // arrive.
                            if(checkRound == maxRounds) {
                                OptimalEntranceExit.TotalDelayComparator comparator = new OptimalEntranceExit.TotalDelayComparator();
                                Collections.sort(candidates, comparator);
                                OptimalEntranceExit first = (OptimalEntranceExit) candidates.get(0);
                                if(isDns){
                                    CallebexCore.addDnsOptimal(first);
                                }else {
                                        CallebexCore.addOptimal(first);
                                }
                                reportPaths(candidates , context,isDns);
                                FileLogger.getInstance().write("最优出入口EntranceIP:" + first.getEntranceIP() + " ExitNat:" + first.getExitNat());
                                checkTimer.cancel();
                            }
                        }
                    }
                }
            }
        };
        // First run after 1000 ms, then every 1000 ms until a branch cancels the timer.
        checkTimer.schedule(checkTask,1000, 1000);
        Log.d(SnifferService.TAG, "EntranceExitSniffer: mCheckTimer.schedule");
    }

    /**
     * Re-probe variant. Every 200 ms it takes the first non-empty state of candidates as final
     * instead of waiting for all pairs. The winner depends on which replies arrived by that tick.
     * isExit chooses between the entrance-switch report path and the exit-switch report path. When
     * the 25-tick budget runs out, it instead submits a failure report with switch time 0 and an
     * empty new path.
     */
    public EntranceExitSniffer(long triggerTime, long receiveTime, boolean isExit, Boolean isDns,Context mContext, JSONArray mEntrance, JSONArray mExits, int m_id, int flowLevel, String m_groupName, int m_groupId, int m_group_up_rate, int m_group_down_rate, long m_group_actual_up_rate) {
        context = mContext;
        entrances = mEntrance;
        exits = mExits;
        exitId = m_id;
        this.flowLevel = flowLevel;
        candidates = new ArrayList<OptimalEntranceExit>();
        groupName = m_groupName;
        groupId = m_groupId;
        groupUpRate = m_group_up_rate;
        groupDownRate = m_group_down_rate;
        this.triggerTime = triggerTime;
        this.receiveTime = receiveTime;
        checkTimer = new Timer();
        checkTask = new TimerTask() {
            @Override
            public void run() {
                // The delayed reports below are posted to the main looper, so this timer thread
                // keeps ticking.
                synchronized (candidates) {

                    // With 25 retries, ticks 1 to 25 count it down to 0, and tick 26 takes this
                    // branch, at 1000 + 25 * 200 = 6000 ms after construction.
                    if (remainingRetries <= 0) { // 重试次数用完
                        checkTimer.cancel();
                        CallebexCore.appIsDuringResniffer = false;
                        FileLogger.getInstance().write("EntranceExitSniffer266：重新探测失败");
                        ExportReport report = new ExportReport();
                        report.setMac(AppInfoUtil.getAndroidId());
                        report.setUid(Integer.parseInt(BaseInfo.uid));
                        // The query id is read from preferences under "eventId", falling back to
                        // "-1" when it was never stored.
                        String query_id = N2pingApplication.preferences.getString("eventId", "-1");
                        report.setQuery_id(query_id);
                        report.setFlow_id(CallebexCore.app_flow_id);
                        report.setTrigger_time(triggerTime);
                        report.setReceive_time(receiveTime);
                        report.setSwitch_time(0L);
                        // The old path is the live CallebexCore list itself, not a snapshot like
                        // the ones taken in the switch branches below.
                        report.setOld_path(CallebexCore.app_OptimalEntranceExit);
                        List paths = new ArrayList();
                        report.setNew_path(paths);
                        WebAPI.submitExportReport(report, new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onSuccess(String data) {
                                super.onSuccess(data);
                                FileLogger.getInstance().write("EntranceExitSniffer281：重新探测失败，上报接口成功" + data);
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                super.onError(ex, isOnCallback);
                                FileLogger.getInstance().write("EntranceExitSniffer287：重新探测失败，上报接口失败" + ex.toString());
                            }
                        });
                    }
                    remainingRetries--;

                    // Unlike the first constructor, any single reply ends the search, so the
                    // result is only the best among pairs answered by this tick.
                    if (!candidates.isEmpty()) {
                            checkTimer.cancel();
                            OptimalEntranceExit.TotalDelayComparator comparator = new OptimalEntranceExit.TotalDelayComparator();
                            Collections.sort(candidates, comparator);
                            OptimalEntranceExit first = (OptimalEntranceExit) candidates.get(0);
                            // The store runs while this task holds the monitor of
                            // CallebexCore.app_OptimalEntranceExit, nested inside the candidates
                            // lock.
                            synchronized (CallebexCore.app_OptimalEntranceExit) {
                                if(isDns){
                                    CallebexCore.addDnsOptimal(first);
                                }else {
                                    CallebexCore.addOptimal(first);
                                }
                            }
                            String id_group_name = first.getId_group_name();
                            // Entrance switch: the flag is cleared at once, while the report waits
                            // on the main looper.
                            if (!isExit) {
                                // Captured now, so the report carries the moment of the switch
                                // rather than the moment it is sent.
                                long switchTime = System.currentTimeMillis();
                                // addAll copies the current elements into this instance's lists,
                                // so the delayed report shows the paths as they stood at the
                                // switch even if CallebexCore's lists change meanwhile.
                                oldPath.addAll(CallebexCore.app_last_OptimalEntranceExit);
                                oldDnsPath.addAll(CallebexCore.app_last_dns_OptimalEntranceExit);
                                newPath.addAll(CallebexCore.app_OptimalEntranceExit);
                                newDnsPath.addAll(CallebexCore.app_dns_OptimalEntranceExit);
                                CallebexCore.appIsDuringResniffer = false;
                                Handler handler = new Handler(Looper.getMainLooper());
                                Runnable r = new Runnable() {
                                    public void run() {
                                        reportSwitch(false, id_group_name, m_group_actual_up_rate, switchTime, oldPath, oldDnsPath, newPath, newDnsPath,"");
                                    }
                                };
                                // nextInt(280) yields 0 to 279, plus 20 gives 20 to 299 seconds;
                                // e.g. 0 gives 20000 ms and 279 gives 299000 ms.
                                handler.postDelayed(r, (new Random().nextInt(280) + 20) * 1000);

                                // Removing the group name under that set's own monitor marks this
                                // group as no longer changing its path.
                                synchronized (CallebexCore.app_change_path_SS_groupname) {
                                    CallebexCore.app_change_path_SS_groupname.remove(id_group_name);
                                }
                                FileLogger.getInstance().write("EntranceExitSniffer363：入口切换");
                            }else{
                                // Each exit re-probe lowers the shared SnifferService.groupCount,
                                // and only the one that brings it to 0 reports. E.g. with a count
                                // of 3, three sniffers see 2, 1 and 0, and only the third posts
                                // the report.
                                int times =  decrementSnifferCount();
                                FileLogger.getInstance().write("EntranceExitSniffer367：出口切换times："+ times);
                                if(times == 0){
                                    long switchTime = System.currentTimeMillis();
                                    oldPath.addAll(CallebexCore.app_last_OptimalEntranceExit);
                                    oldDnsPath.addAll(CallebexCore.app_last_dns_OptimalEntranceExit);
                                    newPath.addAll(CallebexCore.app_OptimalEntranceExit);
                                    newDnsPath.addAll(CallebexCore.app_dns_OptimalEntranceExit);
                                    // Read now because the runnable executes up to 299 s later,
                                    // when CallebexCore.app_eventId may hold another value.
                                    String app_eventId = CallebexCore.app_eventId;
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    Runnable r = new Runnable() {
                                        public void run() {
                                            /**上报切换结果*/
                                            CallebexCore.appIsDuringResniffer = false;
                                            ExportReport report = new ExportReport();
                                            report.setMac(AppInfoUtil.getAndroidId());
                                            report.setUid(Integer.parseInt(BaseInfo.uid));
                                            report.setFlow_id(CallebexCore.app_flow_id);
                                            report.setTrigger_time(triggerTime);
                                            report.setReceive_time(receiveTime);
                                            report.setSwitch_time(switchTime);
                                            String query_id = N2pingApplication.preferences.getString("eventId", "-1");
                                            report.setQuery_id(query_id);
                                            report.setOld_path(oldPath);
                                            report.setNew_path(newPath);
                                            WebAPI.submitExportReport(report, new CallebexWebAPI.CallebexCallback() {
                                                @Override
                                                public void onSuccess(String data) {
                                                    super.onSuccess(data);
                                                    FileLogger.getInstance().write("EntranceExitSniffer398：出口切换上报成功" + data);
                                                }

                                                @Override
                                                public void onError(Throwable ex, boolean isOnCallback) {
                                                    super.onError(ex, isOnCallback);
                                                    FileLogger.getInstance().write("EntranceExitSniffer398：出口切换上报失败" + ex.toString());
                                                }
                                            });
                                            // The exit report sends an empty group name and passes
                                            // the event id captured at switch time.
                                            reportSwitch(true,"", m_group_actual_up_rate, switchTime, oldPath, oldDnsPath, newPath, newDnsPath,app_eventId);
                                        }
                                    };
                                    handler.postDelayed(r, (new Random().nextInt(280) + 20) * 1000);
                                }
                            }
                        // Uploads the whole sorted candidate list, not only the winner.
                        reportPaths(candidates , context,isDns);
                        FileLogger.getInstance().write("最优出入口EntranceIP:" + first.getEntranceIP() + " ExitNat:" + first.getExitNat());
                    }
                }
            }
        };
        // First run after 1000 ms, then every period ms (200) until the task cancels itself.
        checkTimer.schedule(checkTask,1000, period);
    }

    /**
     * Pre-decrement returns the new value, so the caller sees 0 exactly when this call took the
     * count from 1 to 0.
     */
    final synchronized int decrementSnifferCount() {
        return (--SnifferService.groupCount);
    }

    public void reportPaths(List mCandidates, Context mContext, boolean isDns) {
        uploadPaths(mCandidates, mContext, isDns);
    }

    /**
     * m_eventId receives the winner's group name from the entrance branch and "" from the exit
     * branch. The reply body is decoded and logged, and an error is silently ignored.
     */
    public void reportSwitch(boolean isExit, String m_eventId,long m_group_actual_up_rate, long switchTime, List oldPath, List oldDnsPath, List newPath, List newDnsPath, String app_eventId) {
        WebAPI.reportPathSwitch(WebAPI.buildPathSwitchPayload(isExit, m_eventId, m_group_actual_up_rate, switchTime, oldPath, oldDnsPath, newPath, newDnsPath, app_eventId), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                org.json.JSONObject ret = JsonDecoder.decodeJson(result);
                DebugLog.logString("reportSwitch response", ret.toString());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }
        });
    }

    /**
     * An empty port list means nothing to probe. Otherwise a random start index is chosen, e.g. 4
     * ports give an index from 0 to 3. The array itself is handed to the thread, which may remove
     * ports from it on failure.
     */
    public void probeEntrance(int m_delay, String entrance_ip, JSONArray m_port, String ent_group, String ip_arrive) {
        if (m_port.size() < 1)
            return;
        int p_i = new Random().nextInt(m_port.size());
        new EntranceProbeThread(300, entrance_ip, m_port, p_i, m_delay, ent_group, ip_arrive).start();
    }

    /**
     * Called from an EntranceProbeThread once its entrance has answered, so it runs on that thread
     * and fans out one ExitProbeThread per usable exit. An addr such as "3-17" gives p1 = 3 and p2
     * = 17, and NetUtils.combineExitCode merges them. An addr without exactly two parts, or with a
     * non-integer part, skips that exit. A JSONException ends the loop, so the exits after it are
     * not probed.
     */
    public void probeExits(String entrance_ip, int entrancePort, long aPartDelay, String ent_group, String ip_arrive) {
        Log.d(SnifferService.TAG, "StartB: m_exits.size:" + this.exits.size());
        try {
            for (int i = 0; i < exits.size(); i++) {
                JSONObject subExit = this.exits.getJSONObject(i);
                String exit_code = subExit.getString("addr");
                String exit_nat = subExit.getString("nat");
                int p1, p2;
                try {
                    String[] exitNumbers = exit_code.split("-");
                    if (exitNumbers.length != 2)
                        continue;
                    p1 = Integer.parseInt(exitNumbers[0]);
                    p2 = Integer.parseInt(exitNumbers[1]);
                } catch (Exception e) {
                    continue;
                }

                // The combined exit number, flow id, flow level, NAT and entrance IP travel as the
                // JSON payload of the exit probe.
                int exitNumber = NetUtils.combineExitCode(p1, p2);
                SnifferBean bean = new SnifferBean();
                bean.setFlow_id(CallebexCore.app_flow_id);
                bean.setFlow_level(flowLevel);
                bean.setExit(exitNumber);
                bean.setNat_ip(exit_nat);
                bean.setTarget_ip(entrance_ip);
                String payload = JSON.toJSONString(bean);
                Log.d(SnifferService.TAG, "StartB: i:" + (i + 1) + " ++++++");
                // Request type 300 is sent to the entrance IP and port that answered, and the
                // A-part delay measured there is carried along.
                ExitProbeThread B2Thread = new ExitProbeThread(300, payload, entrance_ip, entrancePort, aPartDelay, exit_code, exit_nat, ent_group, subExit.getString("exit_group"), ip_arrive);
                B2Thread.start();
                FileLogger.getInstance().write("entranceIp:" + entrance_ip + "\n" + "entrancePort:" + entrancePort + "\n" + "aPartDelay:" + aPartDelay + "\n" + "exitCode:" + exit_code + "\n" + "exitNat:" + exit_nat + "\n");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An entrance whose ports key is missing is skipped. An empty ports array, however, breaks out
     * of the loop, so no later entrance in the array is probed.
     */
    public void startProbing() {
        try {
            Log.d(SnifferService.TAG, "StartA: m_entrance.size:" + this.entrances.size());
            for (int i = 0; i < entrances.size(); i++) {
                JSONObject entrance = this.entrances.getJSONObject(i);
                String entrance_ip = entrance.getString("ip");
                JSONArray m_port = entrance.getJSONArray("ports");
                if (m_port != null) {
                    if (m_port.size() == 0)
                        break;
                    int m_delay = entrance.getIntValue("delay");
                    Log.d(SnifferService.TAG, "StartA: i:" + (i + 1) + " ----");
                    String ent_group = entrance.getString("ent_group");
                    probeEntrance(m_delay, entrance_ip, m_port, ent_group, ipArrive);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Probes one port of one entrance on its own thread and, on a receive failure, hands over to a
     * fresh thread with another port.
     */
    public class EntranceProbeThread extends Thread {
        private int retryLimit;
        private String entranceIp;
        private int aDelayBase;
        private JSONArray ports;
        private int portIndex;
        private String entGroup;
        private String ipArrive;

        public EntranceProbeThread(int retry, String ip, JSONArray ports, int index, int delay, String ent_group, String m_ip_arrive) {
            retryLimit = retry;
            entranceIp = ip;
            this.ports = ports;
            this.portIndex = index;
            aDelayBase = delay;
            entGroup = ent_group;
            ipArrive = m_ip_arrive;
        }

        /**
         * Ephemeral local port, 2 s receive timeout. A type-100 request is sent, and a type-101
         * reply with code 0 yields the A-part delay as round trip plus the entrance's configured
         * delay, e.g. 35 + 10 = 45 ms.
         */
        @Override
        public void run() {
            DatagramSocket dSocket = null;
            try {
                dSocket =new DatagramSocket(0);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                dSocket.setSoTimeout(2000); //SO_TIMEOUT
            } catch (SocketException e) {
                e.printStackTrace();
            }
            int portInt = 0;
            try {
                portInt = this.ports.getIntValue(portIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            InetSocketAddress addrNat = new InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(entranceIp)), portInt);
            CallebexPacket request = new CallebexPacket();
            request.Header.type = 100; // 探测入口
            request.data = "{\"token\":\"wwwyyy\"}";
            // The length field counts the 8 header bytes plus data.length(), the number of chars
            // in the payload string.
            request.Header.tLength = request.data.length() + 8;
            ByteBuffer sendBuffer = ByteBuffer.allocate(200);
            request.toBytes(sendBuffer);
            // Only tLength bytes of the 200-byte buffer go into the datagram, so no trailing zeros
            // are sent.
            sendBuffer.limit(request.Header.tLength);
            DatagramPacket sendPacket = new DatagramPacket(sendBuffer.array(), 0, request.Header.tLength);
            sendPacket.setSocketAddress(addrNat);

            // Taken before the send, so the round trip includes the time spent sending.
            long timeStart = System.currentTimeMillis();
            try {
                if (SocketUtils.protector != null) {
                    SocketUtils.protect(dSocket);
                }
                dSocket.send(sendPacket);
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
            try {
                byte[] receiveBuffer = new byte[200];
                IpPacket ipHeader = new IpPacket(receiveBuffer, 0);
                ipHeader.initHeader();
                UdpHeader udpHeader = new UdpHeader(receiveBuffer, 20);
                ByteBuffer byteBuffer = ByteBuffer.wrap(receiveBuffer);
                // The reply is received at offset 28 of the array, leaving room for a 20-byte IP
                // and an 8-byte UDP header in front. The slice maps its index 0 to byte 28, so
                // fromBytes parses the payload from position 0.
                byteBuffer.position(28);
                ByteBuffer buffer = byteBuffer.slice();
                // 172 = 200 - 28, the room left after the header offset.
                DatagramPacket tPacket = new DatagramPacket(receiveBuffer,28, 172);
                tPacket.setLength(172);
                dSocket.receive(tPacket);
                buffer.clear();
                // clear() then limit() restricts parsing to the bytes actually received.
                buffer.limit(tPacket.getLength());
                try {
                    CallebexPacket ackpkt = CallebexPacket.fromBytes(buffer);
                    // An unparsable reply ends this thread without trying another port.
                    if (ackpkt == null)
                        return;
                    if (ackpkt.Header.type == 101) {
                        JSONObject obj = JSON.parseObject(ackpkt.data);
                        int code = obj.getIntValue("code");
                        if (code == 0) {
                            long rtt = System.currentTimeMillis() - timeStart;
                            long aPartDelay = rtt + aDelayBase;
                            Log.d(SnifferService.TAG, "A段正常:aPartDealy:" + aPartDelay);
                            probeExits(entranceIp, portInt, aPartDelay, this.entGroup, this.ipArrive);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
//                去掉失败端口，换一个端口重试
                ports.remove(portIndex);
                // Each failure shrinks the array by one, so retries stop after at most as many
                // attempts as there were ports.
                if(ports.size() < 1){
                    FileLogger.getInstance().write("A段探测所有端口失败entranceIp:"+entranceIp);
                }else {
                    int p_i = new Random().nextInt(ports.size());
                    // Reparsing from its JSON text gives the new thread its own array, so its
                    // removals do not touch the one it was copied from.
                    JSONArray m_port = JSON.parseArray(ports.toJSONString());
                    new EntranceProbeThread(300, entranceIp, m_port, p_i, aDelayBase, entGroup, ipArrive).start();
                }
            } finally {
                dSocket.close();
            }

        }
    }

    /**
     * Sends one link probe through an entrance toward a single exit and turns a successful reply
     * into a candidate.
     */
    public class ExitProbeThread extends Thread {
        private int requestType;
        private long aPartDelay;
        private String exitNat;
        private String payload;
        private String ip;
        private int port;
        private String exitCode;
        private String entGroup;
        private String exitGroup;
        private String ipArrive;


        public ExitProbeThread(int type, String payload, String ip, int port, long aPartDelay, String exitCode, String exitNat, String ent_group, String exit_group, String m_ip_arrive) {
            this.requestType = type;
            this.payload = payload;
            this.ip = ip;
            this.port = port;
            this.aPartDelay = aPartDelay;
            this.exitCode = exitCode;
            this.exitNat = exitNat;
            this.entGroup = ent_group;
            this.exitGroup = exit_group;
            this.ipArrive = m_ip_arrive;
        }

        @Override
        public void run() {
            DatagramSocket dSocket = null;
            try {
                dSocket =new DatagramSocket(0);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                dSocket.setSoTimeout(4000); //SO_TIMEOUT
            } catch (SocketException e) {
                e.printStackTrace();
            }
            InetSocketAddress addrNat = new InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(ip)), port);
            CallebexPacket request = new CallebexPacket();
            request.Header.type = requestType; // 链路探测请求
            request.data = payload;
            request.Header.tLength = request.data.length() + 8;
            ByteBuffer sendBuffer = ByteBuffer.allocate(500);
            request.toBytes(sendBuffer);
            sendBuffer.limit(request.Header.tLength);
            DatagramPacket sendPacket = new DatagramPacket(sendBuffer.array(), 0, request.Header.tLength);
            sendPacket.setSocketAddress(addrNat);
            try {
                if (SocketUtils.protector != null) {
                    SocketUtils.protect(dSocket);
                }
                dSocket.send(sendPacket);
                try {
                    // The same packet is sent twice, 50 ms apart. Only one receive follows, so the
                    // second send is just another chance to get a reply, and any extra reply is
                    // never read.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dSocket.send(sendPacket);
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
            try {
                byte[] receiveBuffer = new byte[500];
                IpPacket ipHeader = new IpPacket(receiveBuffer, 0);
                ipHeader.initHeader();

                UdpHeader udpHeader = new UdpHeader(receiveBuffer, 20);
                ByteBuffer byteBuffer = ByteBuffer.wrap(receiveBuffer);
                byteBuffer.position(28);
                ByteBuffer buffer = byteBuffer.slice();

                // 472 = 500 - 28, matching the offset left for the IP and UDP headers, as in the
                // entrance probe.
                DatagramPacket tPacket = new DatagramPacket(receiveBuffer,28, 472);
                tPacket.setLength(472);
                dSocket.receive(tPacket);

                buffer.clear();
                buffer.limit(tPacket.getLength());
                try {
                    CallebexPacket ackpkt = CallebexPacket.fromBytes(buffer);
                    if (ackpkt == null)
                        return;
//                    进入到这说明成功回复
                    if (ackpkt.Header.type == 301) {
                        JSONObject obj = JSON.parseObject(ackpkt.data);
                        int code = obj.getIntValue("code");
                        if (code == 0) {
                            // The reported delay is divided by 1000 in integer math, e.g. 40500
                            // becomes 40.
                            long b_delay = obj.getLongValue("delay") / 1000L;//换成毫秒
                            int total_count = obj.getIntValue("total_count");//发送udp包数量
                            int reply_count = obj.getIntValue("reply_count");//回包数量
                            // This scales the delay by 2 minus the reply fraction, penalising
                            // loss. E.g. 40 ms with 8 of 10 answered gives 40 * 1.2 = 48 ms, while
                            // full replies leave it at 40 * 1.0. The cast truncates any fraction.
                            b_delay = (long) (b_delay * (1 - (float) reply_count / total_count + 1));
                            OptimalEntranceExit candObj = new OptimalEntranceExit();
                            // This is the percentage of probes answered (8 of 10 gives 80).
                            // A total_count of 0 throws ArithmeticException here.
                            // The inner catch then drops the reply, so no candidate is added.
                            int reply_rate = reply_count * 100 / total_count;
                            candObj.setaPartDelay(aPartDelay);
                            candObj.setbPartDelay(b_delay);
                            candObj.setbPartLost(100 - reply_rate);
                            // Below 60 percent replies, e.g. 5 of 10, the B delay is forced to
                            // 2000 ms in both the candidate and the total. bPartLost still records
                            // the real 50 percent loss.
                            if (reply_rate < 60) {
                                candObj.setbPartDelay(2000L);
                                b_delay = 2000;
                            }
                            // The entrance step counts only one reply, so no loss is measured for
                            // it.
                            candObj.setaPartLost(0);
                            candObj.setId(exitId);
                            candObj.setId_group_name(groupName);
                            candObj.setFlow_level(flowLevel);
                            // This sum is what the ranking uses, e.g. 45 + 48 = 93 ms, or 45 +
                            // 2000 = 2045 ms for a lossy pair.
                            candObj.setTotalDelay(aPartDelay + b_delay);
                            candObj.setEntranceIP(ip);
                            candObj.setEntrancePort(port);
                            candObj.setExitCode(exitCode);
                            candObj.setExitNat(exitNat);
                            candObj.setGroup_id(groupId);
                            candObj.setGroup_up_rate(groupUpRate);
                            candObj.setGroup_down_rate(groupDownRate);
                            candObj.setEnt_group(entGroup);
                            candObj.setExit_group(exitGroup);
                            candObj.setIp_arrive(ipArrive);
                            // This takes the same lock as the timer task, so a candidate is never
                            // added during a sort.
                            synchronized (candidates) {
                                candidates.add(candObj);
                            }
                            Log.d(SnifferService.TAG, "B段正常：bPartDelay:" + b_delay + "\n" + "entrance_ip:" + ip + "\n" + "m_entrancePort:" + port + "\n" + "m_exitCode:" + exitCode + "\n" + "m_exitNat: " + exitNat + "\n");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
                FileLogger.getInstance().write("超时：entrance_ip:" + ip + "\n" + "m_entrancePort:" + port + "\n" + "m_exitCode:" + exitCode + "\n" + "m_exitNat: " + exitNat + "\n");
            } finally {
                dSocket.close();
            }
        }
    }
    /**
     * Builds the batch payload from the given list and the isDns flag, logs the decoded reply on
     * success, and logs errors before passing them to the default callback handling.
     */
    void uploadPaths(List pathList, Context context, boolean isDns) {
        WebAPI.reportPathBatch(WebAPI.buildPathReportPayload(pathList, context, isDns), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                org.json.JSONObject ret = JsonDecoder.decodeJson(result);
                DebugLog.logString("uploadPath response", ret.toString());
                LogUtils.iTag("Upload paths success", ret.toString());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtils.iTag("Upload paths error", ex.toString());
                super.onError(ex, isOnCallback);
            }
        });
    }

}

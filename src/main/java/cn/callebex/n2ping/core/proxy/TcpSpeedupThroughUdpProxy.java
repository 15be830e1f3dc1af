/*
 * Carries TCP packets over UDP. forwardPacket wraps an outgoing IP packet in a tunnel header with
 * route fields and sends it to an entrance address, and reader tasks unwrap the replies and write
 * the inner IP/TCP packet back through SocketUtils. Each of the three UDP sockets (default, source
 * group, destination group) is read by its own task on a three-thread pool started by start().
 * Replies on the source-group socket feed per-server byte counters for ports 80 and 443. A server
 * that passes the download threshold within the check window joins a big-traffic set, and
 * forwardPacket then sends later traffic for it through the destination group; any reader that
 * exits closes all three sockets.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.TrafficReporter;

import com.blankj.utilcode.util.LogUtils;
import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.TcpPacket;
import netcodec.UdpHeader;
import net.SocketUtils;

import org.json.JSONException;

public class TcpSpeedupThroughUdpProxy {
    /**
     * The sockets are opened by the field initializers, which is where the SocketException can
     * come from.
     */
    public TcpSpeedupThroughUdpProxy() throws SocketException {
    }

    /**
     * Each task reads its socket field when it runs, so a socket already nulled by closeSockets
     * ends that loop at once. Only the source-group reader passes true, so only it updates the
     * traffic counters.
     */
    private void initReaderTasks() {
        defaultSocketReader = new Runnable() {
            @Override
            public void run() {
                readLoop(defaultSocket, false);
            }
        };
        srcGroupSocketReader = new Runnable() {
            @Override
            public void run() {
                readLoop(srcGroupSocket, true);
            }
        };
        dstGroupSocketReader = new Runnable() {
            @Override
            public void run() {
                readLoop(dstGroupSocket, false);
            }
        };
    }

    private void handleUdpPacket(DatagramSocket socket, IpPacket outerIp, UdpHeader outerUdp, CallebexPacket udpPacket, ByteBuffer buf, int packetLen, boolean isFromSrc) throws JSONException {
        // inner IP/TCP packet behind the tunnel header
        IpPacket ip = new IpPacket(outerIp.data, 36);
        // 56 = 36 + 20, so the TCP header is read as following a 20-byte inner IP header.
        TcpPacket tcpHeader = new TcpPacket(outerIp.data, 56);
        // Only replies from the source-group socket are counted, so the plain HashMap counters are
        // written by that one reader thread; the sets are synchronized because forwardPacket reads
        // them from other threads.
        if (CallebexCore.bigTrafficChange80443Bean.isOpen() && isFromSrc) {
            try {
                tcpHeader.getDestinationPort();
                // The reply's source is the remote server, so counters are keyed by server address
                // and port, matching the destination checks in forwardPacket.
                long ipLong = ip.getSourceIpLong();
                int srcPort = tcpHeader.getSourcePort();
                if (lastCheckTime == 0) {
                    lastCheckTime = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - lastCheckTime) / 1000 > CallebexCore.bigTrafficChange80443Bean.getCheckTime()) {
                    portTraffic80.clear();
                    portTraffic443.clear();
                    lastCheckTime = System.currentTimeMillis();
                }
                if (srcPort == 80) {
                    // Adds the inner header's own total length, read before it is overwritten
                    // below; e.g. 900000 counted plus a 1500-byte packet gives 901500, and the
                    // address joins the set once this reaches getPortDownTraffic.
                    int nowTraffic = (portTraffic80.get(ipLong) == null ? 0 : (int) portTraffic80.get(ipLong)) + ip.getTotalLength();
                    portTraffic80.put(ipLong, nowTraffic);
                    if (nowTraffic >= CallebexCore.bigTrafficChange80443Bean.getPortDownTraffic()) {
                        bigTrafficIp80Set.add(ipLong);
                        LogUtils.iTag("AddIpTo80BigTrafficSet", "TCP:80 mBigTrafficIp80Set.add ipLong:" + ipLong + " ipString:" + NetUtils.ipToString(ipLong));
                        Log.d("12321IpQuery", "TCP:80 mBigTrafficIp80Set.add ipLong:" + ipLong + " ipString:" + NetUtils.ipToString(ipLong));
                    }
                } else if (srcPort == 443) {
                    int nowTraffic = (portTraffic443.get(ipLong) == null ? 0 : (int) portTraffic443.get(ipLong)) + ip.getTotalLength();
                    portTraffic443.put(ipLong, nowTraffic);
                    if (nowTraffic >= CallebexCore.bigTrafficChange80443Bean.getPortDownTraffic()) {
                        bigTrafficIp443Set.add(ipLong);
                        LogUtils.iTag("AddIpTo443BigTrafficSet", "TCP:443 mBigTrafficIp443Set.add ipLong:" + ipLong + " ipString:" + NetUtils.ipToString(ipLong));
                        Log.d("12321IpQuery", "TCP:443 mBigTrafficIp443Set.add ipLong:" + ipLong + " ipString:" + NetUtils.ipToString(ipLong));
                    }
                }
            } catch (Exception e) {
                Log.d("12321", e.toString());
            }
        }
        // The datagram length minus the 8 tunnel-header bytes before the inner packet (36 = 28 +
        // 8), e.g. 1508 received bytes give 1500.
        ip.setTotalLength(packetLen - 8);

        /** statistic traffic **/
        TrafficReporter.getInstance().updateTraffic(NetUtils.ipToString(ip.getSourceIpLong()), tcpHeader.getSourcePortInt(), 0L, ip.getTotalLength());

        SocketUtils.writeTcpPacket(ip, tcpHeader, true);
    }

    private void readLoop(DatagramSocket socket, boolean isFromSrc) {
        try {
            // Each reader owns its buffer and header views. Data lands at offset 28, leaving room
            // for outer IP and UDP headers in front.
            byte[] datagramBuffer = new byte[4000];
            IpPacket outerIp = new IpPacket(datagramBuffer, 0);
            outerIp.initHeader();

            UdpHeader outerUdp = new UdpHeader(datagramBuffer, 20);
            ByteBuffer buf = ByteBuffer.wrap(datagramBuffer);
            buf.position(28);
            buf = buf.slice();

            DatagramPacket datagram = new DatagramPacket(datagramBuffer, 28, datagramBuffer.length - 28);
            while (socket != null && !socket.isClosed()) {
                // Reset because receive shrinks the length to that of the last datagram.
                datagram.setLength(datagramBuffer.length - 28);
                socket.receive(datagram);

                buf.clear();
                buf.limit(datagram.getLength());

                try {
                    CallebexPacket udpPacket = CallebexPacket.fromBytes(buf);
                    if (udpPacket != null)
                        handleUdpPacket(socket, outerIp, outerUdp, udpPacket, buf, datagram.getLength(), isFromSrc);
                } catch (Exception e) {
                    // A bad datagram is logged and reported, and the loop goes on.
                    e.printStackTrace();
                    reportError(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            // Closing all three sockets makes the other readers' blocked receive calls throw, so
            // the three loops stop together.
            closeSockets();
        }
    }

    /**
     * Only ports 80 and 443 can be big traffic; any other port gives false. Every call is logged.
     */
    boolean isBigTraffic(Long ip, int port) {
        boolean flag = false;
        if (port == 80) {
            flag = bigTrafficIp80Set.contains(ip);
        } else if (port == 443) {
            flag = bigTrafficIp443Set.contains(ip);
        }
        if (flag) {
            LogUtils.iTag("IsBigTraffic", "ip:" + ip);
        } else {
            LogUtils.iTag("NotBigTraffic", "ip:" + ip);
        }
        return flag;
    }

    public void forwardPacket(IpPacket ip, TcpPacket tcp, int length, int ruleId, int groupId) {
        CallebexPacket udpPacket = new CallebexPacket();
        // A fresh 3000-byte buffer per call, so concurrent callers share no buffer.
        ByteBuffer buff = ByteBuffer.allocate(3000);
        DatagramPacket packet;
        int dstPort = tcp.getDestinationPort();
        long ip_long = ip.getDestinationIpLong();
        int flow_id = groupId;
        // Traffic moves to the destination group only when the feature is on, the rule's group is
        // the source group, and the destination address and port are in a big-traffic set;
        // otherwise groupId is kept.
        if (CallebexCore.bigTrafficChange80443Bean.isOpen()) {
            if (groupId == CallebexCore.bigTrafficChange80443Bean.getSrcGroupId()) {
                if (isBigTraffic(ip_long, dstPort)) {
                    flow_id = CallebexCore.bigTrafficChange80443Bean.getDstGroupId();
                }
            }
        }
        InetSocketAddress socketAddress = buildSpeedupPacket(ip, udpPacket, buff, ruleId, flow_id);
        // Sends tLength bytes from the start of the array: the header, the fixed fields and the
        // inner packet written by buildSpeedupPacket.
        packet = new DatagramPacket(buff.array(), 0, udpPacket.Header.tLength);
        packet.setSocketAddress(socketAddress);

        // The socket is picked by the final flow id, so the reply comes back on the socket whose
        // reader handles that group; any other group uses the default socket.
        if (flow_id == CallebexCore.bigTrafficChange80443Bean.getSrcGroupId()) {
            try {
                if (SocketUtils.protect(srcGroupSocket)) {
                    srcGroupSocket.send(packet);
                    LogUtils.iTag("TCP_IpQuery", "1");
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        } else if (flow_id == CallebexCore.bigTrafficChange80443Bean.getDstGroupId()) {
            try {
                if (SocketUtils.protect(dstGroupSocket)) {
                    dstGroupSocket.send(packet);
                    LogUtils.iTag("TCP_BigTraffic", "2");
                    Log.d("12321IpRequest", "TCP mBigTrafficUdpSocket.send(speedupPacket);");
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        } else {
            try {
                if (SocketUtils.protect(defaultSocket)) {
                    defaultSocket.send(packet);
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Returns the entrance to send to and fills buf. With no entrances, or an exit code that '-'
     * does not split into exactly two parts, it returns an empty host with port 0 and leaves buf
     * unwritten. E.g. "12-3" gives exit id 12 and level 3; a non-numeric part throws
     * NumberFormatException.
     */
    InetSocketAddress buildSpeedupPacket(IpPacket ip, CallebexPacket udpPacket, ByteBuffer buf, int ruleId, int group_id) {
        InetSocketAddress targetAddress = null;

        if (CallebexCore.app_OptimalEntranceExit.isEmpty())
            return new InetSocketAddress("", 0);

        // pick the entrance/exit of the group, else the first one
        OptimalEntranceExit optimalEntranceExit = null;
        for (int i = 0; i < CallebexCore.app_OptimalEntranceExit.size(); i++) {
            if (CallebexCore.app_OptimalEntranceExit.get(i).getGroup_id() == group_id) {
                optimalEntranceExit = CallebexCore.app_OptimalEntranceExit.get(i);
                break;
            }
        }
        if (optimalEntranceExit == null)
            optimalEntranceExit = CallebexCore.app_OptimalEntranceExit.get(0);

        String EntranceIP = optimalEntranceExit.getEntranceIP();
        int EntrancePort = optimalEntranceExit.getEntrancePort();
        String ExitCodes = optimalEntranceExit.getExitCode();
        String ExitNat = optimalEntranceExit.getExitNat();
        int flow_level = optimalEntranceExit.getFlow_level();
        int group_up_rate = optimalEntranceExit.getGroup_up_rate();
        int group_down_rate = optimalEntranceExit.getGroup_down_rate();

        String[] exitCodeParts = ExitCodes.split("-");
        if (exitCodeParts.length != 2)
            return new InetSocketAddress("", 0);
        int exitId = Integer.parseInt(exitCodeParts[0]);
        int exitLevel = Integer.parseInt(exitCodeParts[1]);

        targetAddress = new InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(EntranceIP)), EntrancePort);

        udpPacket.Header.type = 400;
        int exitIdLevel = NetUtils.combineExitCode(exitId, exitLevel);
        byte[] exitIdLevelBytes = new byte[4];
        NetUtils.writeInt(exitIdLevelBytes, 0, exitIdLevel);
        byte[] up_rate = new byte[2];
        byte[] down_rate = new byte[2];
        // A group rate of 0 falls back to the global limit; values above 32767 wrap when cast to
        // short.
        if (group_up_rate == 0)
            group_up_rate = CallebexCore.m_up_limit;
        if (group_down_rate == 0)
            group_down_rate = CallebexCore.m_down_limit;
        NetUtils.writeShort(up_rate, 0, ((short) (group_up_rate)));
        NetUtils.writeShort(down_rate, 0, ((short) (group_down_rate)));

        byte[] proxy_flow_id_array = new byte[4];
        // The group id plus the app-wide flow id, written as 4 unsigned bytes.
        NetUtils.writeUInt32(proxy_flow_id_array, 0, group_id + CallebexCore.app_flow_id);

        byte[] flow_level_array = new byte[1];
        flow_level_array[0] = (byte) flow_level;

        // Cut or zero-padded to the 20 bytes of the field.
        byte[] exit_nat = Arrays.copyOf(ExitNat.getBytes(), 20);

        // 41 is the 33 bytes of fields appended below (4 + 2 + 2 + 4 + 1 + 20) plus 8, e.g. a
        // 60-byte IP packet gives 101. It is set before toBytes so that the header carries it.
        udpPacket.Header.tLength = ip.getTotalLength() + 41;

        udpPacket.toBytes(buf);
        buf.put(exitIdLevelBytes, 0, 4);
        buf.put(up_rate, 0, 2);
        buf.put(down_rate, 0, 2);
        buf.put(proxy_flow_id_array, 0, 4);
        buf.put(flow_level_array, 0, 1);
        buf.put(exit_nat, 0, 20);
        buf.put(ip.data, 0, ip.getTotalLength());
        // Caps the buffer at the datagram length; forwardPacket reads the backing array directly.
        buf.limit(udpPacket.Header.tLength);

        return targetAddress;
    }

    /**
     * The tasks must be built before they are submitted, because execute rejects a null Runnable.
     */
    public void start() {
        initReaderTasks();
        executor.execute(defaultSocketReader);
        executor.execute(srcGroupSocketReader);
        executor.execute(dstGroupSocketReader);
    }

    /**
     * Synchronized because every reader calls it as it exits; the null checks make later calls
     * no-ops.
     */
    public synchronized void closeSockets() {
        if (defaultSocket != null) {
            defaultSocket.close();
            defaultSocket = null;
        }
        if (srcGroupSocket != null) {
            srcGroupSocket.close();
            srcGroupSocket = null;
        }
        if (dstGroupSocket != null) {
            dstGroupSocket.close();
            dstGroupSocket = null;
        }
    }

    /**
     * Sends the exception text with the user id to the client-log endpoint; both callbacks only
     * defer to the base class.
     */
    void reportError(Exception e) {
        WebAPI.reportClientLog(WebAPI.buildFeedbackPayload(BaseInfo.uid, "TCP line 83" + e.toString()), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable th, boolean isOnCallback) {
                super.onError(th, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }
        });
    }

    /**
     * One thread per socket reader.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private Runnable defaultSocketReader;
    private Runnable srcGroupSocketReader;
    private Runnable dstGroupSocketReader;

    /**
     * Server address (Long) to bytes counted in the current window, for replies from port 80; the
     * next map does the same for port 443.
     */
    private HashMap portTraffic80 = new HashMap();
    private HashMap portTraffic443 = new HashMap();
    /**
     * Addresses whose port-80 traffic passed the threshold; read by forwardPacket on the sending
     * threads.
     */
    private Set bigTrafficIp80Set = Collections.synchronizedSet(new HashSet());
    private Set bigTrafficIp443Set = Collections.synchronizedSet(new HashSet());
    /**
     * Start of the current counting window in ms; 0 until the first counted reply.
     */
    private long lastCheckTime = 0;

    /**
     * Ephemeral local ports; each socket both sends its group's packets and receives the replies,
     * so replies reach the reader bound to it.
     */
    private DatagramSocket defaultSocket = new DatagramSocket(0);
    private DatagramSocket srcGroupSocket = new DatagramSocket(0);
    private DatagramSocket dstGroupSocket = new DatagramSocket(0);
}

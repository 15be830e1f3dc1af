/*
 * Relays UDP traffic between the VPN tunnel and relay entrances. Outgoing app packets are wrapped
 * in an entrance header and sent on one of four sockets, picked by destination group. Each
 * socket's receiver thread unwraps replies, reassembles inner IPv4 fragments and writes the result
 * back through SocketUtils.writeUdpPacket. Replies on speedupSocket feed per-port peer and byte
 * counts that promote busy ports into bigTrafficPorts, and replies on ipQuerySocket feed
 * per-address byte totals for source ports 80 and 443; the forward methods read these sets to move
 * matching flows from a source group to a destination group. start() launches the receive loops
 * and the fragment cleanup timer, stop() closes every socket and so ends the loops, and the
 * fragments map is shared by the receiver threads and CleanupTask under its own monitor.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.core.service.HijackVpnService;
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
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import netcodec.IpFragment;
import netcodec.FragmentBuffer;
import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.UdpHeader;
import net.SocketUtils;

public class UdpForwarder {

    /**
     * Set to true by stop(); nothing in this class reads it.
     */
    public boolean stopped;

    /**
     * Four sockets bound to ephemeral local ports. The forward methods choose one per packet, and
     * the receiver started on a socket decides which detection handlePacket runs on datagrams
     * received there.
     */
    private DatagramSocket mainSocket;
    private DatagramSocket ipQuerySocket;
    private DatagramSocket speedupSocket;
    private DatagramSocket bigTrafficSocket;
    /**
     * Built by createReceivers(); each one runs receiveLoop on a single socket for its thread's
     * whole life.
     */
    private Runnable normalReceiver;
    private Runnable ipQueryReceiver;
    private Runnable speedupReceiver;
    private Runnable bigTrafficReceiver;

    /**
     * Ports promoted to big-traffic. An app source port listed here moves a flow from the P2P
     * source group to its destination group. Entries are only added in this class, never removed.
     */
    private HashSet<Integer> bigTrafficPorts = new HashSet<>();
    /**
     * For each inner destination port, the distinct inner source addresses seen on speedupSocket.
     * Unlike portPacketSizes it is not cleared when the check window restarts, so peer counts keep
     * growing across windows.
     */
    private HashMap<Integer, HashSet<Long>> portIpSets = new HashMap<Integer, HashSet<Long>>();
    /**
     * Sum of inner IP total lengths per port within the current window; cleared when the window
     * expires.
     */
    private HashMap<Integer, Integer> portPacketSizes = new HashMap<Integer, Integer>();
    /**
     * Start of the P2P check window in milliseconds; 0 means no packet has opened a window yet.
     */
    private long portCheckStartTime = 0;

    /**
     * For each remote address, the bytes received from its UDP port 80 or 443 in the current
     * window; both maps are cleared together.
     */
    private HashMap<Long, Integer> ip80PacketSizes = new HashMap<Long, Integer>();
    private HashMap<Long, Integer> ip443PacketSizes = new HashMap<Long, Integer>();
    /**
     * Remote addresses whose port 80 or 443 traffic crossed the threshold in some window; read by
     * isBigTrafficIp and never cleared here.
     */
    private HashSet<Long> bigTrafficIp80 = new HashSet<>();
    private HashSet<Long> bigTrafficIp443 = new HashSet<>();
    /**
     * Start of the shared 80/443 window in milliseconds; 0 means not started.
     */
    private long ip80443CheckStartTime = 0;

    /**
     * Ports that reached the required peer count. A port still needs its window byte total to
     * reach the threshold before it joins bigTrafficPorts.
     */
    private HashSet<Integer> bigTrafficPortCandidates = new HashSet<>();
    /**
     * Partly received fragment groups keyed by inner IP identification. handlePacket and
     * CleanupTask access it only while holding this map's monitor, because receiver threads and
     * the timer thread use it concurrently.
     */
    public HashMap<Long, FragmentBuffer> fragments = new HashMap<>();// 分段数据段
    /**
     * Four threads, one per receive loop; each loop blocks its thread until its socket closes.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Both stay null until startCleanupTimer runs, and cancelCleanupTimer nulls them again so the
     * timer can be restarted.
     */
    TimerTask cleanupTask = null;
    Timer cleanupTimer = null;

    /**
     * Port 0 lets the system pick a free local port for each socket; failing to bind any of them
     * aborts construction with SocketException.
     */
    public UdpForwarder() throws SocketException {
        this.mainSocket = new DatagramSocket(0);
        this.ipQuerySocket = new DatagramSocket(0);
        this.speedupSocket = new DatagramSocket(0);
        this.bigTrafficSocket = new DatagramSocket(0);
    }

    /**
     * Only speedupSocket's loop sets the P2P flag and only ipQuerySocket's loop sets the 80/443
     * flag, so the loops on mainSocket and bigTrafficSocket just unwrap and forward.
     */
    private void createReceivers() {
        this.normalReceiver = new Runnable() {
            @Override
            public void run() {
                receiveLoop(mainSocket, false, false);
            }
        };
        this.ipQueryReceiver = new Runnable() {
            @Override
            public void run() {
                receiveLoop(ipQuerySocket, false, true);
            }
        };
        this.speedupReceiver = new Runnable() {
            @Override
            public void run() {
                receiveLoop(speedupSocket, true, false);
            }
        };
        this.bigTrafficReceiver = new Runnable() {
            @Override
            public void run() {
                receiveLoop(bigTrafficSocket, false, false);
            }
        };
    }

    /**
     * Handles one datagram already placed in outerIp.data at offset 28. The inner IPv4 header sits
     * at 36 and its UDP header at 56, so packetLength - 8 is the inner IP length and packetLength
     * - 28 is what follows the inner IP header. For example, a 1508-byte datagram carries a
     * 1500-byte inner packet with 1480 bytes after its header. The method first updates
     * big-traffic statistics, then either writes the inner packet straight to the tunnel or stores
     * it as a fragment and reassembles once the group is complete.
     */
    private void handlePacket(IpPacket outerIp, UdpHeader outerUdp, CallebexPacket callebexHeader,
                              ByteBuffer callebexBuffer, int packetLength, boolean isBigTrafficP2p, boolean isBigTrafficIp80443)
            throws JSONException {
        IpPacket innerIp = new IpPacket(outerIp.data, 36);
        UdpHeader innerUdp = new UdpHeader(outerIp.data, 56);

        //region 大流量端口判断
        if (CallebexCore.bigTrafficChangeBean.isOpen() && isBigTrafficP2p) {
            // P2P detection counts distinct peers and bytes per local port of replies; desIp here
            // is the inner source address, the remote peer. Example with getPortIps() = 3 and
            // getPortDownTraffic() = 100000: port 6000 becomes a candidate after replies from
            // three different addresses, and joins bigTrafficPorts once its window total reaches
            // 100000 bytes.
            try {
                int desPort = innerUdp.getDestinationPort();
                long desIp = innerIp.getSourceIpLong();

                // Reuses the stored set when there is one; the put below then stores either that
                // same set or the new one.
                HashSet<Long> ips = new HashSet<>();
                if (portIpSets.get(desPort) != null)
                    ips = portIpSets.get(desPort);
                ips.add(desIp);
                portIpSets.put(desPort, ips);
                if (ips.size() >= CallebexCore.bigTrafficChangeBean.getPortIps()) {
                    bigTrafficPortCandidates.add(desPort);
                }

                //判断是否要清零数据
                if (portCheckStartTime == 0) {
                    // The first counted packet opens the window.
                    portCheckStartTime = System.currentTimeMillis();
                    LogUtils.iTag("P2P", "Start System.currentTimeMillis()=" + portCheckStartTime);
                } else if ((System.currentTimeMillis() - portCheckStartTime) / 1000 > CallebexCore.bigTrafficChangeBean.getCheckTime()) {
                    // Elapsed time goes through integer division by 1000, so with getCheckTime() =
                    // 60 the totals reset on the first packet at least 61 seconds after the window
                    // opened. Only byte totals reset, not peer sets or candidates.
                    LogUtils.iTag("P2P", "mPortToPackageSize.clear();");
                    StringBuilder sb = new StringBuilder();
                    for (Integer key : portPacketSizes.keySet()) {
                        sb.append(key).append("->").append(portPacketSizes.get(key)).append("\n");
                    }
                    LogUtils.iTag("P2P", "mPortToPackageSize\n" + sb);
                    portPacketSizes.clear();
                    portCheckStartTime = System.currentTimeMillis();
                    LogUtils.iTag("P2P", "Clear System.currentTimeMillis()=" + portCheckStartTime);
                }

                //对端口的总流量进行统计
                int temSizeInPort = innerIp.getTotalLength();
                // A port seen for the first time in the window starts from 0. The sum includes
                // this packet, so a single large packet can reach the threshold.
                int hasSize = (portPacketSizes.get(desPort) != null) ? portPacketSizes.get(desPort) : 0;

                portPacketSizes.put(desPort, (temSizeInPort + hasSize));
                StringBuilder sb = new StringBuilder();
                for (Integer key : portPacketSizes.keySet()) {
                    sb.append(key).append("->").append(portPacketSizes.get(key)).append("\n");
                }
                LogUtils.iTag("P2P", "Judge mPortToPackageSize\n" + sb);
                //region 判断端口是不是我们要加速的端口
                if ((temSizeInPort + hasSize) >= CallebexCore.bigTrafficChangeBean.getPortDownTraffic()) {
                    // Byte volume alone is not enough; the port must also have reached the peer
                    // count.
                    if (bigTrafficPortCandidates.contains(desPort)) {
                        this.bigTrafficPorts.add(desPort);

                        LogUtils.iTag("P2PPortSetAdd", "desPort:" + desPort);
                        Log.d("12321", "addPort:" + desPort + "  totalSize: " + (temSizeInPort + hasSize) + "   mP2pPortSet size: " + this.bigTrafficPorts.size());
                    }
                }
                //endregion
            } catch (Exception ex) {
                // Failures in detection are only logged, so the packet is still forwarded below.
                Log.d("12321", ex.toString());
            }
        }
        //endregion
        else if (CallebexCore.bigTrafficChange80443Bean.isOpen() && isBigTrafficIp80443) {
            // 80/443 detection for replies on ipQuerySocket. The inner source port shows whether
            // the remote side used 80 or 443, and bytes are counted per remote address in separate
            // maps that share one window. With getPortDownTraffic() = 50000, an address that sends
            // 50000 bytes from port 443 within a window is added to bigTrafficIp443; other source
            // ports are ignored.
            try {
                int desPort = innerUdp.getDestinationPort();
                long desIp = innerIp.getSourceIpLong();
                int srcPort = innerUdp.getSourcePort();

                // Same window rule as the P2P check: both maps reset together once the elapsed
                // whole seconds exceed getCheckTime().
                if (ip80443CheckStartTime == 0) {
                    ip80443CheckStartTime = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - ip80443CheckStartTime) / 1000 > CallebexCore.bigTrafficChange80443Bean.getCheckTime()) {
                    ip80PacketSizes.clear();
                    ip443PacketSizes.clear();
                    ip80443CheckStartTime = System.currentTimeMillis();
                }

                if (srcPort == 80) {
                    //对端口的总流量进行统计
                    int temSizeInPort = innerIp.getTotalLength();
                    int hasSize = (ip80PacketSizes.get(desIp) != null) ? ip80PacketSizes.get(desIp) : 0;
                    ip80PacketSizes.put(desIp, (temSizeInPort + hasSize));

                    if ((temSizeInPort + hasSize) >= CallebexCore.bigTrafficChange80443Bean.getPortDownTraffic()) {
                        bigTrafficIp80.add(desIp);
                        LogUtils.iTag("IpQuery", "UDP:80 mBigTrafficIp80Set.add ipLong:" + desIp + " ipString:" + NetUtils.ipToString(desIp));
                        Log.d("12321IpQuery", "UDP:80 mBigTrafficIp80Set.add ipLong:" + desIp + " ipString:" + NetUtils.ipToString(desIp));
                    }
                } else if (srcPort == 443) {
                    //对端口的总流量进行统计
                    int temSizeInPort = innerIp.getTotalLength();
                    int hasSize = (ip443PacketSizes.get(desIp) != null) ? ip443PacketSizes.get(desIp) : 0;
                    ip443PacketSizes.put(desIp, (temSizeInPort + hasSize));

                    if ((temSizeInPort + hasSize) >= CallebexCore.bigTrafficChange80443Bean.getPortDownTraffic()) {
                        bigTrafficIp443.add(desIp);
                        LogUtils.iTag("IpQuery", "UDP:443 mBigTrafficIp443Set.add ipLong:" + desIp + " ipString:" + NetUtils.ipToString(desIp));
                        Log.d("12321IpQuery", "UDP:443 mBigTrafficIp443Set.add ipLong:" + desIp + " ipString:" + NetUtils.ipToString(desIp));
                    }
                }
            } catch (Exception ex) {
                Log.d("12321", ex.toString());
            }
        }

        innerIp.getTotalLength();
        // Fragment fields of the inner header. The offset field counts 8-byte units, so a field
        // value of 185 means byte 1480 after the IP header.
        long identifier = innerIp.getIdentification();
        int df = innerIp.getDontFragmentFlag();
        int mf = innerIp.getMoreFragmentsFlag();
        int offset = innerIp.getFragmentOffset();
        int flagOffset = offset * 8;//乘以8，是因为在ipv4协议头里使用的单位是8位组，规定以方便分片偏移量使用。
        // Only DF clear with MF set is a non-final fragment; every other case enters here. Inside,
        // DF and MF both clear with a known identification is treated as a last fragment. DF set,
        // or MF clear with no stored group, is sent on as one packet.
        if (df != 0 || mf != 1) {
            if (df == 0 && mf == 0) {
                synchronized (fragments) {//同步数据区，防止在自动回收线程调用时造成错误删除
                    if (fragments.containsKey(identifier)) {//最后一个分片
                        FragmentBuffer fragmentBuffer = fragments.get(identifier);
                        // Bytes after the inner IP header. They are stored at flagOffset + 20
                        // because the reassembled buffer starts with the first fragment's 20-byte
                        // header.
                        int lastLength = packetLength - 28;
                        // A group whose fragmentSize is not positive, or a fragment that would
                        // overflow the 5000-byte reassembly buffer, is ignored. This also keeps
                        // the division below from dividing by zero, and the group stays until
                        // CleanupTask expires it.
                        if (fragmentBuffer.fragmentSize <= 0 || !fitsReassembly(fragmentBuffer, flagOffset + 20, lastLength)) {
                            return;
                        }
                        // Assumes every earlier fragment carries fragmentSize bytes: with
                        // fragmentSize 1480 and flagOffset 2960 the last index is 2, so the group
                        // expects 3 fragments.
                        int lastFragmentIndex = flagOffset / fragmentBuffer.fragmentSize;
                        fragmentBuffer.fragmentCount = lastFragmentIndex + 1;
                        IpFragment fragment = new IpFragment();
                        fragment.offset = flagOffset + 20;
                        fragment.length = lastLength; //分离出我们需要转发的udp数据
                        byte[] sdata = new byte[fragment.length];
                        //从第56位（跳过了第一个分片头）开始拷贝完整数据出来
                        System.arraycopy(outerIp.data, 56, sdata, 0, fragment.length);
                        fragment.data = sdata;
                        fragmentBuffer.fragmentList.add(fragment);
                        // The count only becomes known now, so earlier fragments may already fill
                        // the list; if they all arrived before this one, reassembly happens here.
                        if (fragmentBuffer.fragmentList.size() >= fragmentBuffer.fragmentCount) {//收集齐所有分片
                            //对分片进行整合
                            reassemble(identifier, fragmentBuffer);
                        }
                        // Returns even when the group is incomplete; later fragments complete it
                        // in the non-final branch below.
                        return;
                    }
                }
            }
            // 非分片包（或找不到分片组的尾片）直接写回
            innerIp.setTotalLength(packetLength - 8);
            SocketUtils.writeUdpPacket(innerIp, innerUdp, true);
            String sourceIp = NetUtils.ipToString(innerIp.getSourceIpLong());
            int port = innerUdp.getSourcePortInt();
            TrafficReporter.getInstance().updateTraffic(sourceIp, port, 0, innerIp.getTotalLength());
            return;
        }
        // Non-final fragment: DF clear, MF set.
        synchronized (fragments) {
            if (fragments.containsKey(identifier)) {//已有分片组，继续添加
                FragmentBuffer fragmentBuffer = fragments.get(identifier);
                // The first fragment (offset 0) keeps its IP header, so it holds 20 more bytes
                // than later ones.
                int fragmentLength = (flagOffset == 0) ? packetLength - 8 : packetLength - 28;
                // A rejected fragment is dropped; the group stays for CleanupTask to expire.
                if (!fitsReassembly(fragmentBuffer, flagOffset + 20, fragmentLength)) {
                    return;
                }
                IpFragment fragment = new IpFragment();
                fragment.offset = flagOffset == 0 ? 0 : flagOffset + 20;
                byte[] sdata = new byte[fragmentLength];
                if (flagOffset == 0) {//首分片，连同ip头一起保存
                    // Clearing the flags and refreshing the checksum in place, before the copy,
                    // gives the reassembled packet a header that no longer marks it as a fragment.
                    innerIp.clearFragmentFlags();
                    innerIp.updateHeaderChecksum();
                    fragment.length = packetLength - 8;
                    //从第36位开始拷贝包含ip头的完整数据出来
                    System.arraycopy(outerIp.data, 36, sdata, 0, fragment.length);
                } else {
                    fragment.length = packetLength - 28;//分离出我们需要转发的udp数据
                    //从第56位（跳过了第一个分片头）开始拷贝完整数据出来
                    System.arraycopy(outerIp.data, 56, sdata, 0, fragment.length);
                }

                fragment.data = sdata;
                fragmentBuffer.fragmentList.add(fragment);
                // The group is complete only when the list size equals the count set by the last
                // fragment.
                if (fragmentBuffer.fragmentList.size() == fragmentBuffer.fragmentCount) {//收集齐最后一片分段
                    //对分片进行重组
                    reassemble(identifier, fragmentBuffer);
                }
            } else {//新的分片组
                // New group: fragmentSize records this fragment's bytes after the IP header, later
                // used to turn the last fragment's offset into a count. A 1508-byte datagram gives
                // payloadLength 1480 and fullLength 1500.
                int payloadLength = packetLength - 28;
                int fullLength = packetLength - 8;
                int fragmentLength = (flagOffset == 0) ? fullLength : payloadLength;
                if (!fitsReassembly(null, flagOffset + 20, fragmentLength)) {
                    return;
                }
                FragmentBuffer fragmentBuffer = new FragmentBuffer();
                fragmentBuffer.fragmentSize = payloadLength;
                IpFragment fragment = new IpFragment();
                fragment.offset = flagOffset == 0 ? 0 : flagOffset + 20;
                byte[] sdata = new byte[fragmentLength];
                if (flagOffset == 0) {
                    innerIp.clearFragmentFlags();
                    innerIp.updateHeaderChecksum();
                    fragment.length = fullLength;
                    //从第36位开始拷贝包含ip头的完整数据出来
                    System.arraycopy(outerIp.data, 36, sdata, 0, fragment.length);
                } else {
                    fragment.length = payloadLength;
                    //从第56位（跳过了第一个分片头）开始拷贝完整数据出来
                    System.arraycopy(outerIp.data, 56, sdata, 0, fragment.length);
                }
                fragment.data = sdata;
                fragmentBuffer.fragmentList.add(fragment);

                if (!fragments.containsKey(identifier))
                    fragments.put(identifier, fragmentBuffer);
            }
        }
    }

    /**
     * Uses one 4000-byte array per thread. Each datagram lands at offset 28 (up to 3972 bytes), so
     * the first 28 bytes form an outer IPv4 and UDP header built by initHeader, and every view
     * below points at fixed positions. The slice shares the array from 28, so its position 0 is
     * the datagram's first byte.
     */
    private void receiveLoop(DatagramSocket datagramSocket, boolean isSpeedup, boolean isIpQuery) {
        try {
            byte[] receiveData = new byte[4000];
            IpPacket outerIpPacket = new IpPacket(receiveData, 0);
            outerIpPacket.initHeader();
            UdpHeader outerUdpHeader = new UdpHeader(receiveData, 20);
            ByteBuffer callebexBuffer = ByteBuffer.wrap(receiveData);
            callebexBuffer.position(28);

            ByteBuffer callebexByteBuffer = callebexBuffer.slice();

            DatagramPacket datagramPacket = new DatagramPacket(receiveData, 28, 3972);

            while (datagramSocket != null && !datagramSocket.isClosed()) {

                // receive shrinks the packet length to the size of the last datagram, so it is
                // reset before each call.
                datagramPacket.setLength(3972);
                datagramSocket.receive(datagramPacket);

                CallebexPacket callebexPacket;
                callebexByteBuffer.clear();
                // Limiting the slice to the received length keeps fromBytes from reading bytes
                // left over from a longer earlier datagram.
                callebexByteBuffer.limit(datagramPacket.getLength());
                try {
                    callebexPacket = CallebexPacket.fromBytes(callebexByteBuffer);
                    // A null parse skips the datagram without stopping the loop.
                    if (callebexPacket == null)
                        continue;
                    int packetLength = datagramPacket.getLength();
                    handlePacket(outerIpPacket, outerUdpHeader, callebexPacket, callebexByteBuffer, packetLength, isSpeedup, isIpQuery);
                } catch (Exception ex) {
                    // Per-packet errors are printed and the loop keeps receiving.
                    ex.printStackTrace(System.err);
                }
            }
        } catch (Exception ex) {
            // Reached when receive throws, for example after stop() closes the socket.
            ex.printStackTrace(System.err);
        } finally {
            // stop() closes all four sockets, so one loop ending ends the others too. Its null
            // checks let the repeated calls from each loop skip sockets that are already closed.
            stop();
        }
    }

    /**
     * Accepts a fragment only if it is 1 to 2000 bytes long, starts at or after 0 and ends by byte
     * 5000, the size of reassemble's buffer. The group's stored lengths plus this one must also
     * stay within 5000. Example: a 1480-byte fragment at offset 2980 ends at 4460 and fits, but at
     * offset 3540 it would end at 5020 and be rejected. A null buffer or list skips the total
     * check.
     */
    private boolean fitsReassembly(FragmentBuffer fragmentBuffer, int offset, int length) {
        if (length <= 0 || length > 2000 || offset < 0 || offset + length > 5000) {
            return false;
        }
        if (fragmentBuffer == null || fragmentBuffer.fragmentList == null) {
            return true;
        }
        int total = length;
        for (IpFragment f : fragmentBuffer.fragmentList) {
            total += f.length;
        }
        return total <= 5000;
    }

    /**
     * Callers pass the remote port of an outgoing app packet, which matches the source port
     * counted on replies in handlePacket. Ports other than 80 and 443 never match.
     */
    boolean isBigTrafficIp(Long desIp, int desPort) {
        if (desPort == 80) {
            return bigTrafficIp80.contains(desIp);
        } else if (desPort == 443) {
            return bigTrafficIp443.contains(desIp);
        } else
            return false;
    }

    /**
     * Callers pass the outgoing packet's source port, which equals the destination port that
     * handlePacket counted on replies.
     */
    boolean isBigTrafficPort(int desPort) {
        return this.bigTrafficPorts.contains(desPort);
    }

    /**
     * Sorts fragments by offset and copies each into a fresh 5000-byte array at its offset. The
     * first fragment, at 0, brings the IP header, so the summed lengths give the total length:
     * 1500 + 1480 + 500 gives 3480. After writing the packet it removes the group; handlePacket
     * calls it while holding the fragments monitor.
     */
    public void reassemble(long id, FragmentBuffer fragmentBuffer) {
        FragmentBuffer.FragmentOffsetComparator comparator = new FragmentBuffer.FragmentOffsetComparator();
        Collections.sort(fragmentBuffer.fragmentList, comparator);//按偏移量对分片进行排序
        byte[] packetData = new byte[5000];
        int datalength = 0;
        for (int i = 0; i < fragmentBuffer.fragmentList.size(); i++) {
            IpFragment fragment = fragmentBuffer.fragmentList.get(i);
            System.arraycopy(fragment.data, 0, packetData, fragment.offset, fragment.length);//拷贝数据
            datalength += fragment.length;
        }

        IpPacket downIpPkt = new IpPacket(packetData, 0);

        downIpPkt.getDontFragmentFlag();
        downIpPkt.getMoreFragmentsFlag();

        UdpHeader downUdpPkt = new UdpHeader(packetData, 20);

        // Replaces the length copied from the first fragment's header, which described only that
        // fragment.
        downIpPkt.setTotalLength(datalength);

        SocketUtils.writeUdpPacket(downIpPkt, downUdpPkt, true);

        fragments.remove(id);
        fragmentBuffer.fragmentList = null;
    }

    /**
     * Stores a route entry built from entranceIP and entrancePort when none exists, then computes
     * the inner UDP checksum, wraps the packet with buildEntranceHeader and sends it on a socket
     * chosen by the final group. Only the P2P switch is applied here; the 80/443 switch is applied
     * only in forwardFromApp.
     */
    public void forwardToGroup(long entranceIP, int entrancePort, IpPacket ipPkt, UdpHeader udpPkt, int destGroup, int groupLevel) {
        String route = (String) HijackVpnService.udpRouteMap.get(entranceIP + entrancePort);
        if (route == null) {
            HijackVpnService.udpRouteMap.put(entranceIP + entrancePort, "1" + "_" + groupLevel);
            LogUtils.iTag("MAP_UDP", "key:" + entranceIP + entrancePort
                    + ", value:" + groupLevel + "-----desIp:" + NetUtils.ipToString(entranceIP) + ", destPort:" + entrancePort + ", groupId:" + groupLevel);
        }

        // The checksum has to be filled in before the inner packet bytes are copied into the
        // outgoing buffer.
        NetUtils.computeUdpChecksum(ipPkt, udpPkt);

        CallebexPacket callebexPacket = new CallebexPacket();
        ByteBuffer callebexByteBuffer = ByteBuffer.allocate(3000);

        int desGroupId = groupLevel;
        int srcPort = udpPkt.getSourcePort();
        // Example: if the P2P switch is open, groupLevel equals getSrcGroupId() and the app's
        // source port 6000 is in bigTrafficPorts, the packet goes to getDstGroupId() instead.
        if (CallebexCore.bigTrafficChangeBean.isOpen() && desGroupId == CallebexCore.bigTrafficChangeBean.getSrcGroupId() && isBigTrafficPort(srcPort)) {
            desGroupId = CallebexCore.bigTrafficChangeBean.getDstGroupId();
            LogUtils.iTag("P2PPort命中", "groupId:" + desGroupId + " DstGroupId:" + CallebexCore.bigTrafficChangeBean.getDstGroupId());
            Log.d("12321", "groupId:" + desGroupId + " DstGroupId:" + CallebexCore.bigTrafficChangeBean.getDstGroupId());
        }

        InetSocketAddress address = buildEntranceHeader(ipPkt, callebexPacket, callebexByteBuffer, desGroupId);
        int size = callebexPacket.Header.tLength;
        // The datagram is the first tLength bytes of the buffer's array, which buildEntranceHeader
        // filled from index 0.
        DatagramPacket packet = new DatagramPacket(callebexByteBuffer.array(), 0, size);
        packet.setSocketAddress(address);

        // Branches are checked in this order, so when two configured group ids are equal the
        // earlier branch wins. Both destination groups share bigTrafficSocket, while datagrams
        // received on speedupSocket and ipQuerySocket are the ones handlePacket inspects.
        if (desGroupId == CallebexCore.bigTrafficChangeBean.getSrcGroupId()) {
            try {
                // The packet is sent only when protect returns true; otherwise, or on IOException,
                // it is dropped.
                if (SocketUtils.protect(this.speedupSocket)) {
                    this.speedupSocket.send(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else if (desGroupId == CallebexCore.bigTrafficChange80443Bean.getSrcGroupId()) {
            try {
                if (SocketUtils.protect(this.ipQuerySocket)) {
                    this.ipQuerySocket.send(packet);
                    Log.d("12321IpQuery", "UDP: 2 mIpQueryUdpSocket.send(speedupPacket);");
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else if (desGroupId == CallebexCore.bigTrafficChangeBean.getDstGroupId()) {
            try {
                if (SocketUtils.protect(this.bigTrafficSocket)) {
                    this.bigTrafficSocket.send(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else if (desGroupId == CallebexCore.bigTrafficChange80443Bean.getDstGroupId()) {
            try {
                if (SocketUtils.protect(this.bigTrafficSocket)) {
                    this.bigTrafficSocket.send(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else {
            try {
                if (SocketUtils.protect(this.mainSocket)) {
                    this.mainSocket.send(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Same wrapping and socket choice as forwardToGroup. It applies the P2P port switch or, if
     * that did not fire, the 80/443 switch on the destination address and port. Example: with the
     * 80/443 switch open and destOptimalGroup equal to its source group, a packet to an address in
     * bigTrafficIp443 on port 443 is sent under that switch's destination group on
     * bigTrafficSocket.
     */
    public void forwardFromApp(IpPacket ipPkt, UdpHeader udpPkt, int datalength, int destOptimalGroup) {

        NetUtils.computeUdpChecksum(ipPkt, udpPkt);

        CallebexPacket callebexPacket = new CallebexPacket();
        ByteBuffer callebexByteBuffer = ByteBuffer.allocate(4000);

        int desGroupId = destOptimalGroup;
        int desPort = udpPkt.getDestinationPort();
        Long desIp = ipPkt.getDestinationIpLong();
        int srcPort = udpPkt.getSourcePort();

        if (CallebexCore.bigTrafficChangeBean.isOpen() && desGroupId == CallebexCore.bigTrafficChangeBean.getSrcGroupId() && isBigTrafficPort(srcPort)) {
            desGroupId = CallebexCore.bigTrafficChangeBean.getDstGroupId();
            LogUtils.iTag("P2PPort命中---来自app_UDP_Ip_Port_aimed_ViniId_map---", "groupId:" + desGroupId + " DstGroupId:" + CallebexCore.bigTrafficChangeBean.getDstGroupId());
            Log.d("12321", "groupId:" + desGroupId + " DstGroupId:" + CallebexCore.bigTrafficChangeBean.getDstGroupId());
        } else if (CallebexCore.bigTrafficChange80443Bean.isOpen() && desGroupId == CallebexCore.bigTrafficChange80443Bean.getSrcGroupId() && isBigTrafficIp(desIp, desPort)) {
            desGroupId = CallebexCore.bigTrafficChange80443Bean.getDstGroupId();
        }

        InetSocketAddress address = buildEntranceHeader(ipPkt, callebexPacket, callebexByteBuffer, desGroupId);
        int size = callebexPacket.Header.tLength;
        DatagramPacket packet = new DatagramPacket(callebexByteBuffer.array(), 0, size);
        packet.setSocketAddress(address);

        if (desGroupId == CallebexCore.bigTrafficChangeBean.getSrcGroupId()) {
            try {
                if (SocketUtils.protect(this.speedupSocket)) {
                    this.speedupSocket.send(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else if (desGroupId == CallebexCore.bigTrafficChange80443Bean.getSrcGroupId()) {
            try {
                if (SocketUtils.protect(this.ipQuerySocket)) {
                    this.ipQuerySocket.send(packet);
                    Log.d("12321IpQuery", "UDP: 1 mIpQueryUdpSocket.send(speedupPacket);");
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else if (desGroupId == CallebexCore.bigTrafficChangeBean.getDstGroupId()) {
            try {
                if (SocketUtils.protect(this.bigTrafficSocket)) {
                    this.bigTrafficSocket.send(packet);
                    Log.d("12321IpRequest", "UDP mBigTrafficUdpSocket.send(speedupPacket);");
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else if (desGroupId == CallebexCore.bigTrafficChange80443Bean.getDstGroupId()) {
            try {
                if (SocketUtils.protect(this.bigTrafficSocket)) {
                    this.bigTrafficSocket.send(packet);
                    Log.d("12321IpRequest", "UDP 80443 mBigTrafficUdpSocket.send(speedupPacket);");
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        } else {
            try {
                if (SocketUtils.protect(this.mainSocket)) {
                    this.mainSocket.send(packet);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    // 拼装入口包头
    InetSocketAddress buildEntranceHeader(IpPacket ipPkt, CallebexPacket callebexPacket, ByteBuffer bufer, int destGroup) {

        // With no entrance entries it returns an address built from an empty host and port 0,
        // without touching the buffer or tLength.
        InetSocketAddress address;
        if (CallebexCore.app_OptimalEntranceExit.isEmpty()) {
            address = new InetSocketAddress("", 0);
            return address;
        }

        // Picks the entry whose group id equals destGroup, falling back to the first entry when
        // none matches.
        OptimalEntranceExit optimalEntranceExit = null;
        for (int i = 0; i < CallebexCore.app_OptimalEntranceExit.size(); i++) {
            OptimalEntranceExit entranceExit = CallebexCore.app_OptimalEntranceExit.get(i);
            if (entranceExit.getGroup_id() == destGroup) {
                optimalEntranceExit = entranceExit;
                if (destGroup == CallebexCore.bigTrafficChangeBean.getDstGroupId()) {
                    Log.d("12321", "prepareData---- DstGroupId:" + destGroup);
                }
                break;
            }
        }
        if (optimalEntranceExit == null)
            optimalEntranceExit = CallebexCore.app_OptimalEntranceExit.get(0);

        String entranceIP = optimalEntranceExit.getEntranceIP();
        int entrancePort = optimalEntranceExit.getEntrancePort();
        String exitCode = optimalEntranceExit.getExitCode();
        String exitNat = optimalEntranceExit.getExitNat();
        int flow_level = optimalEntranceExit.getFlow_level();
        int group_up_rate = optimalEntranceExit.getGroup_up_rate();
        int group_down_rate = optimalEntranceExit.getGroup_down_rate();
        // exitCode must have exactly two "-"-separated parts, id then level, such as "12-3". Any
        // other shape returns the empty address without writing the buffer. A non-numeric part
        // makes parseInt throw NumberFormatException, which neither this method nor its callers
        // catch.
        String[] exitCodeSplitArray = exitCode.split("-");

        if (exitCodeSplitArray.length != 2) {
            address = new InetSocketAddress("", 0);
            return address;
        }

        int exitId = Integer.parseInt(exitCodeSplitArray[0]);
        int exitLevel = Integer.parseInt(exitCodeSplitArray[1]);

        // entranceIP is parsed to an int and then turned back into an InetAddress.
        address = new InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(entranceIP)), entrancePort);

        callebexPacket.Header.type = 400;

        int id_Level = NetUtils.combineExitCode(exitId, exitLevel);//合并生成id,level
        byte[] idLevelArr = new byte[4];
        NetUtils.writeInt(idLevelArr, 0, id_Level);

        byte[] byteUpRateArr = new byte[2];//上传
        byte[] byteDownRateArr = new byte[2];//下载

        // A rate of 0 in the entry falls back to the global limits. The values are then cast to
        // short, so only their low 16 bits are written.
        if (group_up_rate == 0)
            group_up_rate = CallebexCore.m_up_limit;
        if (group_down_rate == 0)
            group_down_rate = CallebexCore.m_down_limit;

        NetUtils.writeShort(byteUpRateArr, 0, (short) group_up_rate);
        NetUtils.writeShort(byteDownRateArr, 0, (short) group_down_rate);

        byte[] flowIdArr = new byte[4];
        // The group id plus the global app flow id, written as an unsigned 32-bit value.
        long flow_id = destGroup + CallebexCore.app_flow_id;
        NetUtils.writeUInt32(flowIdArr, 0, flow_id);

        byte[] levelArr = new byte[1];
        // Only the low 8 bits of flow_level are kept.
        levelArr[0] = (byte) flow_level;

        // getBytes() uses the platform default charset.
        byte[] natArr = Arrays.copyOf(exitNat.getBytes(), 20);

        // The fields put after toBytes take 4+2+2+4+1+20 = 33 bytes, so 41 covers those plus 8
        // more. A 100-byte inner packet gives tLength 141, the size the callers send.
        callebexPacket.Header.tLength = 41 + ipPkt.getTotalLength();

        // After the header come, in this fixed order, the id/level word, up rate, down rate, flow
        // id, level byte, the 20-byte NAT field and the whole inner IP packet.
        callebexPacket.toBytes(bufer);

        bufer.put(idLevelArr, 0, 4);
        bufer.put(byteUpRateArr, 0, 2);
        bufer.put(byteDownRateArr, 0, 2);
        bufer.put(flowIdArr, 0, 4);
        bufer.put(levelArr, 0, 1);
        // natArr is exitNat's bytes cut or zero-padded to 20.
        bufer.put(natArr, 0, 20);


        // Copies getTotalLength() bytes of the inner packet. Callers allocate 3000 or 4000 bytes,
        // and a put past the buffer's limit throws BufferOverflowException.
        bufer.put(ipPkt.data, 0, ipPkt.getTotalLength());
        bufer.limit(callebexPacket.Header.tLength);
        return address;
    }

    /**
     * Receivers are created before being submitted to the four-thread pool, which gives each loop
     * its own thread; the cleanup timer starts last.
     */
    public void start() {
        createReceivers();

        executor.execute(this.normalReceiver);
        executor.execute(this.ipQueryReceiver);
        executor.execute(this.speedupReceiver);
        executor.execute(this.bigTrafficReceiver);

        startCleanupTimer();
    }

    /**
     * Does nothing if a timer already exists; otherwise the first sweep runs after 1 second and
     * then every 10 seconds.
     */
    public void startCleanupTimer() {
        if (this.cleanupTimer == null) {
            this.cleanupTask = new CleanupTask();
            this.cleanupTimer = new Timer();
            this.cleanupTimer.scheduleAtFixedRate(cleanupTask, 1000, 10 * 1000);
        }
    }

    /**
     * Closing a socket makes the receive blocked in its loop throw, which ends that loop. The
     * sockets are nulled so that repeated calls skip them.
     */
    public void stop() {
        this.stopped = true;

        if (this.mainSocket != null) {
            this.mainSocket.close();
            this.mainSocket = null;
        }
        if (this.ipQuerySocket != null) {
            this.ipQuerySocket.close();
            this.ipQuerySocket = null;
        }
        if (this.speedupSocket != null) {
            this.speedupSocket.close();
            this.speedupSocket = null;
        }
        if (this.bigTrafficSocket != null) {
            this.bigTrafficSocket.close();
            this.bigTrafficSocket = null;
        }

        cancelCleanupTimer();
    }

    /**
     * Cancels both the timer and its task and nulls them, so startCleanupTimer can create new
     * ones.
     */
    public void cancelCleanupTimer() {
        if (this.cleanupTimer != null) {
            this.cleanupTimer.cancel();
            this.cleanupTimer = null;
        }

        if (this.cleanupTask != null) {
            this.cleanupTask.cancel();
            this.cleanupTask = null;
        }
    }

    /**
     * Runs on the Timer thread every 10 seconds and drops fragment groups whose createTime is more
     * than 1200 seconds old. It removes them through the iterator so the map can change while it
     * is walked. The empty catch keeps an exception from ending the Timer thread, which would stop
     * all later sweeps.
     */
    public class CleanupTask extends TimerTask {
        @Override
        public synchronized void run() {
            try {
                // Holds the same monitor as handlePacket, so a group cannot be removed while a
                // fragment is being added to it.
                synchronized (fragments) {
                    Set<Long> keys = fragments.keySet();
                    Iterator<Long> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        Long id = iterator.next();
                        FragmentBuffer fragment = fragments.get(id);
                        long age = System.currentTimeMillis() - fragment.createTime;
                        long maxAge = 1200 * 1000;
                        if (age > maxAge) {//删除超过20分钟的数据段
                            iterator.remove();
                            fragment.fragmentList = null;
                        }
                    }
                }
                // Requests a garbage collection after the sweep; the JVM may ignore the request.
                System.gc();
            } catch (Exception ex) {
            }
        }
    }
}

/*
 * Runs an Android VPN that pulls all IPv4 traffic into a TUN device and decides, packet by packet,
 * whether each flow goes to a local TCP relay, a normal proxy or an accelerated proxy group.
 * onStartCommand loads the blacklist, whitelist, DNS rules and acceleration rules from the intent
 * and clears all cached routes. onCreate starts a thread whose run method builds the interface,
 * starts every relay and proxy, then reads packets into one shared buffer that handleIpPacket
 * parses and rewrites in place. Routing choices are cached per destination in the static
 * tcpRouteMap and udpRouteMap, and per app port in PortConfigRegistry, so later packets of a flow
 * skip rule matching. Accelerated flows queue log entries in pendingLog, which a timer task sends
 * over a socket every 20 seconds, and clearing running ends the read loop and tears everything
 * down.
 */
package cn.callebex.n2ping.core.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.UI.Activity.MainActivity;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.AppConfigBean;
import cn.callebex.n2ping.bean.LogReport;
import cn.callebex.n2ping.bean.TrafficInfoBean;
import cn.callebex.n2ping.bean.UserIpInfoBean;
import cn.callebex.n2ping.core.callebex.IpData;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.proxy.DnsProxyServer;
import cn.callebex.n2ping.core.proxy.DnsSpeedupProxy;
import cn.callebex.n2ping.core.proxy.IcmpSpeedupProxy;
import cn.callebex.n2ping.core.proxy.ProxyConfig;
import cn.callebex.n2ping.core.proxy.TcpProxyServer;
import cn.callebex.n2ping.core.proxy.TcpProxyServerV2;
import cn.callebex.n2ping.core.proxy.TcpSpeedupThroughUdpProxy;
import cn.callebex.n2ping.core.proxy.UdpForwarder;
import cn.callebex.n2ping.core.proxy.UdpProxy;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.TrafficReporter;
import cn.callebex.n2ping.util.delay.AbcDelayDetect;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;

import dnsmessage.DnsMessage;
import netcodec.IcmpPacket;
import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.TcpPacket;
import netcodec.UdpHeader;
import cn.callebex.n2ping.util.TextCodec;
import net.SocketUtils;
import util.core.RecordParser;
import session.PortConfig;
import session.PortConfigRegistry;
import sniff.HostParser;

/**
 * A VpnService that is also the Runnable for its own packet thread. The public write methods near
 * the end let other components put finished packets back into the tunnel.
 */
public class HijackVpnService extends VpnService implements Runnable {


    /**
     * Intent extra keys read by onStartCommand. Their values are JSON strings that Gson turns into
     * a UserIpInfoBean and an AppConfigBean.
     */
    public static String EXTRA_USER_IP_INFO = "key_user_ip_info";
    public static String EXTRA_APP_CONFIG = "key_app_config";


    String logTag = "HijackVpnService";
    // TUN设备接口，用于读取IP包
    private ParcelFileDescriptor tunInterface;


    // 各代理服务的引用
    private TcpProxyServerV2 directTcpRelay;
    /**
     * tcpRelay receives the flows that forwardTcpDomain sends on for a domain check, while
     * directTcpRelay receives blacklisted, unmatched and cached normal TCP flows. Replies from
     * each are told apart by their source port.
     */
    private TcpProxyServer tcpRelay;
    /**
     * Accelerated TCP is carried by speedupUdpProxy. Normal DNS, accelerated DNS, normal UDP,
     * accelerated UDP and ICMP each have their own proxy object, and stopVpn stops them as one
     * group.
     */
    private TcpSpeedupThroughUdpProxy speedupUdpProxy;
    private DnsProxyServer normalDnsProxy;
    private DnsSpeedupProxy speedupDnsProxy;
    private UdpProxy normalUdpProxy;
    private UdpForwarder speedupProxy;
    private IcmpSpeedupProxy icmpProxy;
    /**
     * Route cache for UDP flows. The key is the destination IP value plus the destination port,
     * added into one long. The value has the form "type_group": type "1" sends packets to the
     * accelerated forwarder with that group id, and any other type sends them to the normal UDP
     * proxy. It is cleared on every onStartCommand.
     */
    public static HashMap udpRouteMap = new HashMap<>();

    /**
     * Route cache for TCP flows, keyed the same way as udpRouteMap. In this class "0_0" marks
     * locally relayed flows and "1_" plus a group id marks accelerated ones, while a type "2"
     * route may go through forwardTcpDomain. The removal in forwardTcpDomain locks the map itself.
     */
    public static HashMap tcpRouteMap = new HashMap<>();
    // VPN服务运行状态标志
    public static volatile boolean running = false;
    /**
     * Running byte totals shown in the main activity. addDownloadBytes and addUploadBytes only add
     * to them, and nothing in this class resets them.
     */
    private long downloadTotal;
    private long uploadTotal;
    /**
     * Queued log entries, each a LogReport in JSON followed by the separator "^^". Appends and the
     * trim after an upload both hold pendingLogLock, so entries added while a send is running are
     * kept for the next one.
     */
    public String pendingLog = "";
    private final Object pendingLogLock = new Object();
    /**
     * Replaced by a new empty list on every onStartCommand.
     */
    ArrayList sessionList;

    /**
     * Rule lists parsed from the start intent. They start as empty arrays so the loops in
     * handleIpPacket can run before any intent arrives. whiteList starts null, and
     * matchesWhiteList treats null as having no entries.
     */
    JSONArray dnsRules = new JSONArray();
    JSONArray blackList = new JSONArray();
    JSONArray ruleList = new JSONArray();
    JSONArray whiteList;
    /**
     * Limits from the intent, 0 when absent, copied into CallebexCore during onStartCommand.
     */
    int upLimit;
    int downLimit;

    private Handler mainHandler;
    /**
     * One buffer is shared by every packet read. The IP, TCP and UDP views and dnsBuffer all look
     * into it, so a packet must be fully handled before the next read overwrites it.
     */
    private byte[] packetBuffer;
    private IpPacket ipPacket;
    private TcpPacket tcpPacket;
    private UdpHeader udpPacket;
    private ByteBuffer dnsBuffer;
    private Thread vpnThread;

    /**
     * Connection used by UploadTask. It is opened lazily on the first run that finds it missing,
     * and set back to null when a send fails so the next run connects again.
     */
    Socket uploadSocket = null;

    DataOutputStream uploadStream = null;

    /**
     * Delay tester over the optimal entrance and exit list. It is started in run and stopped in
     * onDestroy.
     */
    AbcDelayDetect delayTester = new AbcDelayDetect(CallebexCore.app_OptimalEntranceExit);

    TimerTask uploadTask = null;

    Timer uploadTimer = null;

    /**
     * Write side of the TUN descriptor. closeTunInterface sets it to null, and the three write
     * methods check for null so that packets handed in after shutdown are simply not written.
     */
    private FileOutputStream tunOutput;


    /**
     * The "DortevoStopVPN" broadcast only clears running. The read loop then ends and run's finally
     * block stops the VPN.
     */
    final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setRunning(false);
        }
    };

    /**
     * Counts constructed instances and builds the packet views over the shared buffer. The TCP and
     * UDP views start at offset 20, the size of an IP header without options, and handleIpPacket
     * moves them to the real header length for each packet.
     */
    public HijackVpnService() {
        instanceCount += 1;
        mainHandler = new Handler();
        // Leaves room above common MTUs. A single read fills at most the buffer's length, so a
        // packet larger than 5000 bytes would arrive cut short.
        packetBuffer = new byte[5000];// 数据包缓冲区（MTU通常为1500，这里设置大一些）
        ipPacket = new IpPacket(packetBuffer, 0);
        tcpPacket = new TcpPacket(packetBuffer, 20);
        udpPacket = new UdpHeader(packetBuffer, 20);
        // The DNS view is a slice that starts at byte 28, which is 20 bytes of IP header plus 8 of
        // UDP header. Position 0 of the slice is therefore the first byte of the DNS message when
        // the IP header has no options.
        dnsBuffer = ByteBuffer.wrap(packetBuffer);
        dnsBuffer.position(28);
        dnsBuffer = dnsBuffer.slice();
        // SocketUtils gets this service before any socket is created. UploadTask later passes its
        // socket to SocketUtils.protect.
        SocketUtils.init(this, false);

    }

    /**
     * Blocks the calling thread, polling every 100 ms, until VpnService.prepare returns null,
     * which means the user has granted VPN permission. An interrupt does not end the wait: it is
     * printed and reported, and polling goes on.
     */
    private void waitForVpnPermission() {
        while (VpnService.prepare(HijackVpnService.this) != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                reportError(e);
            }
        }
    }

    /**
     * Binary search over records sorted by their first address, whose [first, second] ranges do
     * not overlap and include both ends. It returns the index of the record holding ip, or -1. For
     * ranges 10-20 and 30-40 and ip 35: the midpoint 0 ends at 20, which is below 35, so q becomes
     * 1; index 1 holds 35 and is returned. An empty list returns -1 at once.
     */
    public static int findIpRange(ArrayList recordList, long ip) {
        int p, q = 0, r = recordList.size() - 1;
        while (q <= r) {
            // Computing the midpoint as (r - q) / 2 + q keeps the sum of two large indices from
            // overflowing an int.
            p = (r - q) / 2 + q;
            if (ip >= ((IpData) recordList.get(p)).first && ip <= ((IpData) recordList.get(p)).second) {
                return p;
            } else if (ip < ((IpData) recordList.get(p)).first) {
                r = p - 1;
            } else {
                q = p + 1;
            }
        }
        return -1;
    }

    /**
     * True when some TCP whitelist entry that applies to all processes covers both the port and
     * the destination. Entries with a missing or empty protocol, port or process list are skipped,
     * and a null or empty whitelist gives false. Destinations are checked with matchesIpList, so
     * IP ranges and DNS-cached domains both count.
     */
    private boolean matchesWhiteList(long desIP, int desPort) {
        if (whiteList == null || whiteList.size() == 0)
            return false;
        for (int index = 0; index < whiteList.size(); ++index) {
            JSONObject white = whiteList.getJSONObject(index);
            JSONArray protocol = white.getJSONArray("protocol");
            JSONArray port = white.getJSONArray("port");
            JSONArray process = white.getJSONArray("process");
            JSONArray destination_domain = white.getJSONArray("destination_ip_domain");

            if (protocol == null || port == null || process == null
                    || protocol.size() == 0 || port.size() == 0 || process.size() == 0) {
                continue;
            }

            // Only the first process entry is read, so an entry takes part here only when that
            // entry is "*".
            if(!"*".equals(process.getString(0))) {
                continue;
            }

            boolean isCorrectProtocol = false;
            // Protocol names are compared as exact strings. Only "tcp", "TCP" or "*" pass, and a
            // name such as "Tcp" does not.
            if (protocol.contains("tcp") || protocol.contains("TCP") || protocol.contains("*")) {
                isCorrectProtocol = true;
            } else {
                isCorrectProtocol = false;
            }

            if(!isCorrectProtocol) {
                continue;
            }

            boolean isCorrectPort = matchesPort(port, desPort);
            
            if(!isCorrectPort) {
                continue;
            }

            if(matchesIpList(destination_domain, desIP)){
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized tear-down that closes the TUN device first, so nothing more is read from it or
     * written to it, then stops the relays and proxies and clears their references. The DNS, UDP
     * and ICMP proxies are created together in run, so one null check on normalDnsProxy guards the
     * whole group. A second call finds them null and skips them.
     */
    private synchronized void stopVpn() {
        // 关闭所有服务和资源
        closeTunInterface();
        if (directTcpRelay != null) {
            directTcpRelay.stop();
            directTcpRelay = null;
        }

        if (normalDnsProxy != null) {
            normalDnsProxy.stop();
            normalDnsProxy = null;
            speedupDnsProxy.stop();
            speedupDnsProxy = null;
            speedupUdpProxy.closeSockets();
            speedupUdpProxy = null;
            speedupProxy.stop();
            speedupProxy = null;
            icmpProxy.stop();
            icmpProxy = null;
            normalUdpProxy.stop();
            normalUdpProxy = null;
        }

        // Stops the traffic reporter and the service, and clears running last so any read loop
        // still in progress can end.
        TrafficReporter.getInstance().stop();

        // 停止服务并更新状态
        stopSelf();
        setRunning(false);
    }

    // 构建VPN TUN接口
    private ParcelFileDescriptor buildTunInterface() {
        Builder builder = new Builder();

        ProxyConfig proxyConfig = ProxyConfig.instance;
        int mtu = proxyConfig.getMtu();
        builder.setMtu(mtu);

        ProxyConfig.IpAddress ip = proxyConfig.getLocalIp();
        // The address is also kept as an int in localIp, because packet headers are compared and
        // rewritten as ints. The field is static, so it is shared by all instances.
        localIp = NetUtils.ipStringToInt(ip.address);
        builder.addAddress(ip.address, ip.prefixLength);
        builder.addDnsServer("114.114.114.114");
        builder.addRoute("0.0.0.0", 0);
        // 以下应用不经过VPN
        for (String packageName : new String[]{"com.tencent.mobileqq", "com.tencent.tim", "com.tencent.minihd.qq", "com.tencent.mm"}) {
            try {
                // Apps in the list bypass the tunnel. A package that is not installed throws
                // NameNotFoundException, which is only printed, so the other packages are still
                // excluded.
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The session name is the label the system shows for this VPN.
        builder.setSession("Dortevo");
        return builder.establish();
    }


    // 通过 ConnectivityManager 查找连接所属应用的包名，找不到时返回 null
    private String findProcessName(int protocol, String srcAddress, int srcPort, String dstAddress, int dstPort) {
        // Asks the system which uid owns a connection and returns the first package of that uid.
        // getConnectionOwnerUid exists only from Android 10, so on older versions uid stays -1 and
        // the result is null. Any exception also gives null. Callers treat null as an unknown
        // process, which only matches rules whose first process entry is "*".
        try {


            int uid = -1;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    Log.d(logTag, "getProcessName: 111");
                    return null;
                }
                uid = cm.getConnectionOwnerUid(protocol,
                        new InetSocketAddress(srcAddress, srcPort),
                        new InetSocketAddress(dstAddress, dstPort));
            }

            if (uid == -1) {
                Log.d(logTag, "getProcessName: 222");
                return null;
            }
            // A uid shared by several packages returns all of them, and only the first is used.
            String[] packages = this.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length < 1) {
                Log.d(logTag, "getProcessName: 333" + "packages == null?:" + (packages == null));
                return null;
            }
            return packages[0];
        } catch (Exception e) {
            Log.d(logTag, "getProcessName: 444:" + e);
            return null;
        }
    }

    /**
     * Sends an app's TCP packet to the local directTcpRelay by rewriting it in place. The
     * PortConfig keyed by the app's source port records the real destination so a relay reply can
     * be restored later. After the rewrite the source IP is the original destination, the
     * destination is localIp and the destination port is the relay's. Example: app port 40000 to D
     * port 80 becomes D port 40000 to localIp at the relay port; the source port stays as the
     * lookup key.
     */
    private void forwardTcpBlack(long desIP, int desPort, IpPacket ipPacket, TcpPacket tcpPacket, int len) throws IOException {
        short portKey = tcpPacket.getSourcePort();
        PortConfig session = PortConfigRegistry.getConfig(portKey);
        // The config is created again when the port was reused for another destination, so
        // counters from an old flow never carry over to a new one.
        if (session == null || session.remoteIp != ipPacket.getDestinationIp() || session.remotePort != tcpPacket.getDestinationPort()) {
            session = PortConfigRegistry.createConfig(portKey, ipPacket.getDestinationIp(), tcpPacket.getDestinationPort());
        }

        // Per-flow counters: time of the last packet, number of packets, and, at the end, payload
        // bytes only, with the TCP header length subtracted.
        session.lastNanoTime = System.nanoTime();
        session.packetSent++;//累计发包个数

        int tcpDataSize = ipPacket.getDataLength() - tcpPacket.getHeaderLength();
        // Marks the flow as locally relayed with "0_0" unless a route is already cached under this
        // key.
        if (tcpRouteMap.get(desIP + desPort) == null) {
            tcpRouteMap.put(desIP + desPort, "0_0");
        }

        ipPacket.setSourceIp(ipPacket.getDestinationIp());
        ipPacket.setDestinationIp(localIp);
        tcpPacket.setDestinationPort(directTcpRelay.localPort);
        // The checksum must be recomputed after the address and port rewrite, otherwise the packet
        // written back carries a checksum for the old header.
        NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
        // Writing into the tunnel delivers the packet to the relay's socket, since its destination
        // is now the device's own tunnel address.
        tunOutput.write(ipPacket.data, ipPacket.offset, len);
        session.bytesSent += tcpDataSize;//累计发包大小
    }

    /**
     * Same rewrite to directTcpRelay as forwardTcpBlack, except that the "0_0" route is recorded
     * before the session is looked up. forwardTcpDomain calls this right after removing a route,
     * so the flow is marked as locally relayed again.
     */
    private void forwardTcpDirect(String domainStr, long desIP, int desPort, IpPacket ipPacket, TcpPacket tcpPacket, int len) throws IOException {
        if (tcpRouteMap.get(desIP + desPort) == null) {
            tcpRouteMap.put(desIP + desPort, "0_0");
        }

        short portKey = tcpPacket.getSourcePort();
        PortConfig session = PortConfigRegistry.getConfig(portKey);
        if (session == null || session.remoteIp != ipPacket.getDestinationIp() || session.remotePort != tcpPacket.getDestinationPort()) {
            session = PortConfigRegistry.createConfig(portKey, ipPacket.getDestinationIp(), tcpPacket.getDestinationPort());
        }

        session.lastNanoTime = System.nanoTime();
        session.packetSent++;//累计发包个数

        int tcpDataSize = ipPacket.getDataLength() - tcpPacket.getHeaderLength();

        ipPacket.setSourceIp(ipPacket.getDestinationIp());
        ipPacket.setDestinationIp(localIp);
        tcpPacket.setDestinationPort(directTcpRelay.localPort);
        NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
        tunOutput.write(ipPacket.data, ipPacket.offset, len);
        session.bytesSent += tcpDataSize;//累计发包大小
    }

    /**
     * Same rewrite to directTcpRelay for flows whose cached route is neither accelerated nor
     * domain-checked. The bare handshake ACK, the second packet with no payload, is only logged
     * here and still forwarded, unlike in forwardTcpDomain.
     */
    private void forwardTcpNormal(boolean isNormalMode, long desIP, int desPort, IpPacket ipPacket, TcpPacket tcpPacket, int len) throws IOException {
        short portKey = tcpPacket.getSourcePort();
        PortConfig session = PortConfigRegistry.getConfig(portKey);
        if (session == null || session.remoteIp != ipPacket.getDestinationIp() || session.remotePort != tcpPacket.getDestinationPort()) {
            session = PortConfigRegistry.createConfig(portKey, ipPacket.getDestinationIp(), tcpPacket.getDestinationPort());
        }
        session.lastNanoTime = System.nanoTime();
        session.packetSent++;//累计发包个数

        int tcpDataSize = ipPacket.getDataLength() - tcpPacket.getHeaderLength();
        if (session.packetSent == 2 && tcpDataSize == 0) {
            LogUtils.iTag("gotoNormalTcpproxy", "session.PacketSent == 2 && tcpDataSize == 0");
        }

        ipPacket.setSourceIp(ipPacket.getDestinationIp());
        ipPacket.setDestinationIp(localIp);
        tcpPacket.setDestinationPort(directTcpRelay.localPort);
        NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
        tunOutput.write(ipPacket.data, ipPacket.offset, len);
        session.bytesSent += tcpDataSize;//累计发包大小
    }

    /**
     * Sends the flow to tcpRelay instead of directTcpRelay, unless the first data segment names a host
     * covered by a tcp blacklist entry for all processes. In that case the route is dropped and
     * the flow goes through forwardTcpDirect.
     */
    private void forwardTcpDomain(boolean isNormalMode, String domainStr, long desIP, int desPort, IpPacket ipPacket, TcpPacket tcpPacket, int len) throws IOException {
        short portKey = tcpPacket.getSourcePort();
        PortConfig session = PortConfigRegistry.getConfig(portKey);
        if (session == null || session.remoteIp != ipPacket.getDestinationIp() || session.remotePort != tcpPacket.getDestinationPort()) {
            session = PortConfigRegistry.createConfig(portKey, ipPacket.getDestinationIp(), tcpPacket.getDestinationPort());
        }
        session.lastNanoTime = System.nanoTime();
        session.packetSent++;//累计发包个数

        int tcpDataSize = ipPacket.getDataLength() - tcpPacket.getHeaderLength();
        if (session.packetSent == 2 && tcpDataSize == 0)
            return;//丢弃tcp握手后的第3个ACK包

        // Host sniffing runs on the first payload segment only, while bytesSent is still 0, and
        // only when that segment has more than 10 bytes.
        if (session.bytesSent == 0 && tcpDataSize > 10) {
            int offset = tcpPacket.offset + tcpPacket.getHeaderLength();
            String host = HostParser.parseHost(tcpPacket.data, offset, tcpDataSize);
            if (host != null) {
                session.remoteHost = host;


                for (int index = 0; index < blackList.size(); ++index) {
                    JSONObject black = blackList.getJSONObject(index);
                    JSONArray protocol = black.getJSONArray("protocol");
                    JSONArray port = black.getJSONArray("port");
                    JSONArray process = black.getJSONArray("process");
                    JSONArray destination_domain = black.getJSONArray("destination_ip_domain");
                    black.getJSONArray("destination_area_id");
                    black.getJSONArray("destination_isp_id");

                    if (protocol == null || port == null || process == null
                            || protocol.size() == 0 || port.size() == 0 || process.size() == 0) {
                        continue;
                    }

                    if(!"*".equals(process.getString(0))) {
                        continue;
                    }


                    boolean isCorectProtocol = false;
                    if (protocol.contains("tcp") || protocol.contains("TCP") || protocol.contains("*")) {
                        isCorectProtocol = true;
                    } else {
                        isCorectProtocol = false;
                    }

                    if(!isCorectProtocol) {
                        continue;
                    }

                    boolean isCorrectPort = matchesPort(port, desPort);
                    
                    if(!isCorrectPort) {
                        continue;
                    }

                    if (destination_domain == null || destination_domain.size() == 0) {
                        continue;
                    }

                    // matchesDomainSuffix skips IP entries, so a blacklist entry that lists only
                    // IP addresses never matches in this step.
                    if(!matchesDomainSuffix(destination_domain, host)) {
                        continue;
                    }

                    // The route is removed under the map's lock, and forwardTcpDirect then puts
                    // "0_0" back, so the next packet of the flow takes the normal route branch in
                    // handleIpPacket.
                    if (tcpRouteMap.get(desIP + desPort) != null) {
                        synchronized (tcpRouteMap) {
                            tcpRouteMap.remove(desIP + desPort);
                        }
                    }
                    forwardTcpDirect(domainStr, desIP, desPort, ipPacket, tcpPacket, len);
                    return;
                }


            }
        }

        // No blacklist hit: the packet is rewritten towards tcpRelay. Its replies come back
        // through the branch in handleIpPacket for source port tcpRelay.localPort.
        ipPacket.setSourceIp(ipPacket.getDestinationIp());
        ipPacket.setDestinationIp(localIp);
        tcpPacket.setDestinationPort(tcpRelay.localPort);
        NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
        tunOutput.write(ipPacket.data, ipPacket.offset, len);
        session.bytesSent += tcpDataSize;//累计发包大小
    }

    /**
     * Handles the first packet of an accelerated TCP flow. It caches the route as "1_" plus
     * groupId so later packets skip rule matching and go through forwardTcpSpeedup. The packet,
     * changed only in its checksum, goes to the TCP-over-UDP proxy with the rule and group ids,
     * and its length is added to the download total.
     */
    private void forwardTcpSpeedupIp(long desIP, int desPort, IpPacket ipPacket, TcpPacket tcpPacket, int len, int ruleId, int groupId) {
        addDownloadBytes(len);
        if (tcpRouteMap.get(desIP + desPort) == null) {
            tcpRouteMap.put(desIP + desPort, "1_" + groupId);
            LogUtils.iTag("MAP_TCP", "key:" + desIP + desPort + ", value:" + groupId + "-----" + "desIp:" + NetUtils.ipToString(desIP) + ", destPort:" + desPort + ", groupId:" + groupId);
        }

        NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
        speedupUdpProxy.forwardPacket(ipPacket, tcpPacket, len, ruleId, groupId);
    }

    /**
     * Handles later packets of an accelerated flow. It updates the per-port counters and, on a
     * payload segment larger than 10 bytes while bytesSent is 0, records the sniffed host and
     * queues one LogReport for upload. The route cache passes ruleId 0, so those reports carry 0
     * as the rule id.
     */
    private void forwardTcpSpeedup(IpPacket ipPacket, TcpPacket tcpPacket, int len, int ruleId, int groupId) {
        addDownloadBytes(len);
        short portKey = tcpPacket.getSourcePort();
        PortConfig session = PortConfigRegistry.getConfig(portKey);
        if (session == null || session.remoteIp != ipPacket.getDestinationIp() || session.remotePort != tcpPacket.getDestinationPort()) {
            session = PortConfigRegistry.createConfig(portKey, ipPacket.getDestinationIp(), tcpPacket.getDestinationPort());
        }
        session.packetSent++;//累计发包个数

        int tcpDataSize = ipPacket.getDataLength() - tcpPacket.getHeaderLength();
        if (session.packetSent == 2 && tcpDataSize == 0) {
            LogUtils.iTag("bug_____", "gotoSpeedupTcpProxy, session.PacketSent == 2 && tcpDataSize == 0");
        }

        if (session.bytesSent == 0 && tcpDataSize > 10) {
            //嗅探并记录Host
            int offset = tcpPacket.offset + tcpPacket.getHeaderLength();
            String host = HostParser.parseHost(tcpPacket.data, offset, tcpDataSize);
            if (host != null) {
                session.remoteHost = host;
            }

            String domainName = null;
            // The domain is looked up in the normal DNS cache first and then in the accelerated
            // one, each under its own map lock. An unknown domain is reported as an empty string.
            synchronized (DnsProxyServer.ipToDomain) {
                domainName = (String) DnsProxyServer.ipToDomain.get(ipPacket.getDestinationIpLong());
            }
            if (domainName == null) {
                synchronized (DnsSpeedupProxy.ipToDomain) {
                    domainName = (String) DnsSpeedupProxy.ipToDomain.get(ipPacket.getDestinationIpLong());
                }
            }

            // Integer.parseInt throws NumberFormatException if BaseInfo.uid is not a decimal
            // number, and the exception leaves this method.
            LogReport logReport = new LogReport(Integer.parseInt(BaseInfo.uid), CallebexCore.app_flow_id, ruleId, NetUtils.ipToString(ipPacket.getDestinationIpLong()), domainName == null ? "" : domainName, tcpPacket.getDestinationPortInt());
            String logStr = JSON.toJSONString(logReport);

            synchronized (pendingLogLock) {
                // Each entry ends with "^^". UploadTask strips the last separator before sending,
                // so the server receives entries joined by "^^".
                pendingLog += logStr + "^^";
            }
        }

        NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
        speedupUdpProxy.forwardPacket(ipPacket, tcpPacket, len, ruleId, groupId);
    }

    /**
     * Starts the upload schedule once: the first run comes 40 seconds after the call and later
     * runs every 20 seconds. A second call while the timer exists does nothing.
     */
    public void startUploadTimer() {
        if (uploadTimer == null) {
            uploadTask = new UploadTask();
            uploadTimer = new Timer();
            uploadTimer.scheduleAtFixedRate(uploadTask, 40 * 1000, 20 * 1000);
        }
    }

    /**
     * Cancels the schedule and closes the upload connection. Timer and task are set to null so
     * startUploadTimer can create them again.
     */
    public void stopUploadTimer() {
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        try {
            // Returns early when no connection was ever opened, so the stream is not touched while
            // it is null.
            if (uploadSocket == null) return;
            uploadStream.close();
            uploadSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Timer task that keeps one socket to port 9998 of the first optimal entrance and sends the
     * pending log there. run is synchronized on the task, so one task never runs twice at the same
     * time.
     */
    public class UploadTask extends TimerTask {
        @Override
        public synchronized void run() {
            if (uploadSocket == null) {
                try {
                    // With no entrance known, nothing is connected or sent, and pendingLog keeps
                    // growing until one is available.
                    if (CallebexCore.app_OptimalEntranceExit.isEmpty()) {
                        return;
                    }
                    String exitServerIP = CallebexCore.app_OptimalEntranceExit.get(0).getEntranceIP();
                    uploadSocket = new Socket(exitServerIP, 9998);
                    // The socket is passed to SocketUtils.protect right after connecting, before
                    // any data is written on it.
                    SocketUtils.protect(uploadSocket);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A failed connect leaves uploadSocket null, so this run ends and the next one
                // tries again.
                if (uploadSocket == null) {
                    return;
                }
                try {
                    uploadStream = new DataOutputStream(uploadSocket.getOutputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Nothing is sent while no entries are pending. The entries taken are dropped after a
            // send attempt even if the write failed; a failed send closes the socket, so the next
            // run connects again.
            if (pendingLog.isEmpty()) return;
            // The length is taken before sending, so only the characters that were sent are
            // trimmed later. Example: "A^^B^^" is sent as the encoded text of "A^^B" followed by
            // CRLF, then 6 characters are removed, and an entry "C^^" added in the meantime stays
            // queued.
            String pendingLogInfo = pendingLog;
            int taken = pendingLogInfo.length();
            pendingLogInfo = TextCodec.encode(pendingLogInfo.substring(0, pendingLogInfo.length() - 2)) + "\r\n";
            try {

                try {
                    uploadStream.write(pendingLogInfo.getBytes());
                    uploadStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    CloseUtils.closeIOQuietly(uploadSocket);
                    uploadSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                CloseUtils.closeIOQuietly(uploadSocket);
                uploadSocket = null;
            }
            synchronized (pendingLogLock) {
                pendingLog = pendingLog.substring(taken);
            }
        }
    }

    /**
     * Queues a LogReport for an accelerated UDP packet in the same format as the TCP path: user
     * and flow ids, rule id, destination address, the domain cached for it or an empty string, and
     * the destination port.
     */
    public void recordUdpLog(IpPacket ipPacket, UdpHeader udpPacket, int len, int ruleId) {
        String domainName = null;
        synchronized (DnsProxyServer.ipToDomain) {
            domainName = (String) DnsProxyServer.ipToDomain.get(ipPacket.getDestinationIpLong());
        }
        if (domainName == null) {
            synchronized (DnsSpeedupProxy.ipToDomain) {
                domainName = (String) DnsSpeedupProxy.ipToDomain.get(ipPacket.getDestinationIpLong());
            }
        }

        LogReport logReport = new LogReport(Integer.parseInt(BaseInfo.uid), CallebexCore.app_flow_id, ruleId, NetUtils.ipToString(ipPacket.getDestinationIpLong()), domainName == null ? "" : domainName, udpPacket.getDestinationPortInt());
        String logStr = JSON.toJSONString(logReport);
        synchronized (pendingLogLock) {
            pendingLog += logStr + "^^";
        }
    }

    /**
     * Sends the interrupt's text to the client-log endpoint with a fixed prefix. Both callbacks
     * only call the base behavior.
     */
    void reportError(InterruptedException e) {
        WebAPI.reportClientLog(WebAPI.buildFeedbackPayload(BaseInfo.uid, "TCP line 83" + e.toString()), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }
        });
    }

    /**
     * Adds to the upload total and, when the main activity exists, shows the total in KB. Example:
     * a total of 3072 bytes shows as 3.0.
     */
    public void addUploadBytes(int len) {
        uploadTotal += len;
        MainActivity mainActivity = N2pingApplication.mainActivity;
        if (mainActivity != null) {
            mainActivity.updateUpFlow(uploadTotal / 1024f);
        }
    }

    /**
     * Same as addUploadBytes for the download total.
     */
    public void addDownloadBytes(int len) {
        downloadTotal += len;
        MainActivity mainActivity = N2pingApplication.mainActivity;
        if (mainActivity != null) {
            mainActivity.updateDownloadFlow(downloadTotal / 1024f);
        }
    }

    public boolean isDomainName(String src) {
        String regEx = ".*[a-zA-Z]+.*";
        Pattern p = java.util.regex.Pattern.compile(regEx);
        return p.matcher(src).matches();
    }

    /**
     * Closes the TUN descriptor and ignores any close error. tunOutput is set to null in every
     * case, so the write methods stop writing.
     */
    public void closeTunInterface() {
        try {
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }

        } catch (Exception e) {

            // ignore
        }
        tunOutput = null;

    }

    @Override
    public void onCreate() {
        // Starts the packet thread, then sets running. run reads the flag only after waiting for
        // permission, building the interface, starting the proxies and sleeping one second.
        vpnThread = new Thread(this, "VPNServiceThread");

        vpnThread.start();
        setRunning(true);

        super.onCreate();

        // Reads the file-logging switch from preferences, deletes the current log file left by an
        // earlier run, and sets LogUtils to keep files for one day and to write them only when the
        // switch is on.
        BaseInfo.logSwitch = SPUtils.getInstance().getBoolean("log_switch", false);

        // 删除上次的日志文件
        try {
            String filePath = LogUtils.getCurrentLogFilePath();
            File logFile = new File(filePath);
            logFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.getConfig()
                .setBorderSwitch(false)
                .setLog2FileSwitch(BaseInfo.logSwitch)
                .setSaveDays(1);


    }


    @Override
    public void onDestroy() {
        // Interrupting the thread breaks its sleeps with InterruptedException, which ends run, and
        // its finally block then calls stopVpn.
        if (vpnThread != null) {
            vpnThread.interrupt();
        }
        delayTester.stop();
        SocketUtils.release();
        stopForeground(true);

        stopUploadTimer();
        super.onDestroy();
    }


    /**
     * Counts constructed service objects; only the constructor changes it.
     */
    private static int instanceCount = 0;
    /**
     * The tunnel's own address as an int, set by buildTunInterface. It is used to spot DNS queries
     * from the device and as the new destination of relayed packets.
     */
    private static int localIp;


    /**
     * Runs on every start request. It first clears both route caches and all port sessions, so
     * flows from before are matched against the rules again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        tcpRouteMap.clear();
        udpRouteMap.clear();

        //清空会话记录
        PortConfigRegistry.configs.clear();
        sessionList = new ArrayList();
        // The intent is null when the system restarts the sticky service. In that case the rules,
        // limits and foreground notification are not set up again, and the rule lists stay empty.
        if (intent != null) {

            // Listens for the "DortevoStopVPN" broadcast. From Android 13 the receiver is
            // registered as not exported, so only this app can deliver it.
            IntentFilter intf = new IntentFilter("DortevoStopVPN");


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(stopReceiver, intf);

            }
            else
            {
                registerReceiver(stopReceiver, intf, Context.RECEIVER_NOT_EXPORTED);

            }

            // A STOP extra clears running, and the rest of the intent is still parsed.
            boolean isStopped = intent.getBooleanExtra("STOP", false);
            if (isStopped) {
                setRunning(false);
            }

            // The rule lists arrive as JSON array strings under fixed extra keys and replace the
            // current lists.
            dnsRules = JSON.parseArray(intent.getStringExtra("array_dnsrules"));
            whiteList = JSON.parseArray(intent.getStringExtra("cache_white_list"));
            blackList = JSON.parseArray(intent.getStringExtra("array_blacklist"));
            ruleList = JSON.parseArray(intent.getStringExtra("array_rules"));
            upLimit = intent.getIntExtra("up_limit", 0);
            downLimit = intent.getIntExtra("down_limit", 0);


            CallebexCore.m_up_limit = upLimit;
            CallebexCore.m_down_limit = downLimit;

            String userIpInfo = intent.getStringExtra(EXTRA_USER_IP_INFO);
            String appStringConfig = intent.getStringExtra(EXTRA_APP_CONFIG);
            BaseInfo.appConfigBean = GsonUtils.fromJson(appStringConfig, AppConfigBean.class);
            BaseInfo.MD5_uid = intent.getStringExtra("BaseInfo.MD5_uid");
            CallebexCore.mUserIpInfo = GsonUtils.fromJson(userIpInfo, UserIpInfoBean.class);
            // Loads the IP records that findIpRange searches; they must be sorted by start address
            // for the binary search to work.
            CallebexCore.app_ipList = RecordParser.getRecords();

            // The service goes to the foreground with notification id 8998. From Android 8 a
            // channel is needed, here named after the package, and from Android 14 the foreground
            // service type is also given, as system exempted.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String id = getPackageName();
                NotificationChannel channel = new NotificationChannel(id, "VPN background service", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                Notification notification = new NotificationCompat.Builder(this, id).build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//api34
                    Log.d(logTag, "onStartCommand: 1");
                    startForeground(8998, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                } else {
                    Log.d(logTag, "onStartCommand: 2");
                    startForeground(8998, notification);
                }
            } else {
                Log.d(logTag, "onStartCommand: 3");
                startForeground(8998, new Notification());
            }
        }
        Log.d(logTag, "onStartCommand: 4");
        // START_STICKY is passed as the flags argument; the value returned is whatever the base
        // Service returns.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    boolean matchesIpList(JSONArray destination_domain, long desIP) {
        for (int i = 0; i < destination_domain.size(); i++) {
            String domain = destination_domain.getString(i);
            if(domain.equals("*")){
                return true;
            }
            if (!isDomainName(domain)) {
                // 支持 "起始IP-结束IP"、通配符 "*" 和单个IP
                String[] arr;
                String ip_start, ip_end;
                if (domain.contains("-")) {
                    arr = domain.split("-");
                    ip_start = arr[0];
                    ip_end = arr[1];
                } else if (domain.contains("*")) {
                    ip_start = domain.replace("*", "0");
                    ip_end = domain.replace("*", "255");
                }
                else
                {
                    ip_start=ip_end=domain;
                }
                long ip_start_long = NetUtils.ipStringToLong(ip_start);
                long ip_end_long = NetUtils.ipStringToLong(ip_end);
                if (desIP >= ip_start_long && desIP <= ip_end_long) {
                    return true;

                }
            } else {
                String domain1 = domain.replace("*.", "");

                // Each cache map is locked while it is iterated, so other threads holding the same
                // lock cannot change it in the middle of the scan.
                synchronized (DnsProxyServer.domainToIp) {//同步遍历
                    Iterator it = DnsProxyServer.domainToIp.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        if (key.contains(domain1)) {
                            long ip = (long) DnsProxyServer.domainToIp.get(key);
                            if (ip == desIP) {
                                return true;
                            }
                        }
                    }
                }

                synchronized (DnsSpeedupProxy.domainToIp) {//同步遍历
                    Iterator it = DnsSpeedupProxy.domainToIp.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        if (key.contains(domain1)) {
                            long ip = (long) DnsSpeedupProxy.domainToIp.get(key);
                            if (ip == desIP) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rule matcher used by handleIpPacket. It applies the same IP rules as matchesIpList and logs
     * which entry hit, labelled by IP protocol number: 6 TCP, 17 UDP, 1 ICMP. isBlack only chooses
     * the log text. A domain entry also matches when domainStr, the name cached for desIP,
     * contains the entry without "*.". Example: "*.game.com" with domainStr "cdn.game.com" matches
     * at once, while an empty domainStr only matches through the DNS caches.
     */
    boolean matchesRuleLog(JSONArray destination_domain, long desIP, boolean isBlack, IpPacket ipPacket, String ruleName, String ipDomain, String domainStr) {
        String logLabel = "[UNKNOWN]";
        byte protocol = ipPacket.getProtocol();
        switch (protocol) {
            case 6:
                logLabel = "[TCP]";
                break;
            case 17:
                logLabel = "[UDP]";
                break;
            case 1:
                logLabel = "[ICMP]";
                break;
            default:
                break;
        }
        String logHeader;
        if (isBlack) {
            logHeader = "" + "Black matched: ";
        } else {
            logHeader = "" + "White matched: ";
        }
        logHeader += ipDomain;
        for (int i = 0; i < destination_domain.size(); i++) {
            String domain = destination_domain.getString(i);
            if(domain.equals("*")){
                LogUtils.iTag(logLabel, logHeader + "; 命中* : " + "[*]" + "; Group name: " + ruleName);
                return true;
            }
            if (!isDomainName(domain)) {
                // 支持 "起始IP-结束IP"、通配符 "*" 和单个IP
                String[] arr;
                String ip_start, ip_end;
                if (domain.contains("-")) {
                    arr = domain.split("-");
                    ip_start = arr[0];
                    ip_end = arr[1];
                } else if (domain.contains("*")) {
                    ip_start = domain.replace("*", "0");
                    ip_end = domain.replace("*", "255");
                }
                else
                {
                    ip_start=ip_end=domain;
                }

                long ip_start_long = NetUtils.ipStringToLong(ip_start);
                long ip_end_long = NetUtils.ipStringToLong(ip_end);
                if (desIP >= ip_start_long && desIP <= ip_end_long) {
                    LogUtils.iTag(logLabel, logHeader + "; 命中ip段: " + "[" + ip_start + "-" + ip_end + "]" + "; Group name: " + ruleName);
                    return true;
                }
            } else {
                String domain1 = domain.replace("*.", "");
                if(domainStr.contains(domain1)){
                    LogUtils.i(logHeader + "; 命中域名1:" + "---domain:" + domainStr + " " + "host:" + domain1 + " " + "----domain.contains(host)" + " " + "[" + domain + "]" + "; Group name: " + ruleName);
                    return true;
                }
                synchronized (DnsProxyServer.domainToIp) {//同步遍历
                    Iterator it = DnsProxyServer.domainToIp.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        if (key.contains(domain1)) {
                            long ip = (long) DnsProxyServer.domainToIp.get(key);
                            if (ip == desIP) {
                                LogUtils.i(logHeader + "; 命中域名11: " + "[" + domain + "]" + "; Group name: " + ruleName);
                                return true;
                            }
                            if(domainStr.contains(domain1)){
                                LogUtils.i(logHeader + "; 命中域名111:" + "---domain:" + domainStr + " " + "host:" + domain1 + " " + "----domain.contains(host)" + " " + "[" + domain + "]" + "; Group name: " + ruleName);
                                return true;
                            }
                        } else if(domainStr.contains(domain1)){
                            LogUtils.i(logHeader + "; 命中域名1111:" + "---domain:" + domainStr + " " + "host:" + domain1 + " " + "----domain.contains(host)" + " " + "[" + domain + "]" + "; Group name: " + ruleName);
                            return true;
                        }
                    }
                }
                if(domainStr.contains(domain1)){
                    LogUtils.i(logHeader + "; 命中域名2:" + "---domain:" + domainStr + " " + "host:" + domain1 + " " + "----domain.contains(host)" + " " + "[" + domain + "]" + "; Group name: " + ruleName);
                    return true;
                }
                synchronized (DnsSpeedupProxy.domainToIp) {//同步遍历
                    Iterator it = DnsSpeedupProxy.domainToIp.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        if (key.contains(domain1)) {
                            long ip = (long) DnsSpeedupProxy.domainToIp.get(key);
                            if (ip == desIP) {
                                LogUtils.iTag(logLabel, logHeader + "; 命中域名22: " + "[" + domain + "]" + "; Group name: " + ruleName);
                                return true;
                            }
                            if(domainStr.contains(domain1)){
                                LogUtils.i(logHeader + "; 命中域名222:" + "---domain:" + domainStr + " " + "host:" + domain1 + " " + "----domain.contains(host)" + " " + "[" + domain + "]" + "; Group name: " + ruleName);
                                return true;
                            }
                        } else if(domainStr.contains(domain1)){
                            LogUtils.i(logHeader + "; 命中域名2222:" + "---domain:" + domainStr + " " + "host:" + domain1 + " " + "----domain.contains(host)" + " " + "[" + domain + "]" + "; Group name: " + ruleName);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches a sniffed host against domain entries only, skipping IP entries. "*.x.com" becomes
     * ".x.com", so "a.x.com" matches but the bare "x.com" does not, while an entry without a star
     * is a plain substring test.
     */
    boolean matchesDomainSuffix(JSONArray destination_domain, String host) {
        for (int i = 0; i < destination_domain.size(); i++) {
            String domain = destination_domain.getString(i);
            if (!isDomainName(domain)) {
                continue;
            }
            String domain1 = domain.replace("*.", ".");
            if(host.contains(domain1)){
                return true;
            }
        }
        return false;
    }

    /**
     * Body of the VPN thread. Permission must be granted before establish, and the TUN streams and
     * every relay and proxy must exist before the first packet is read, since handleIpPacket uses
     * them without null checks. A null interface, an exception or an interrupt all end in the
     * finally block, so stopVpn runs on every way out.
     */
    @Override
    public void run() {
        try {

            waitForVpnPermission();

            tunInterface = buildTunInterface();
            if (tunInterface == null) {
                return;
            }

            tunOutput = new FileOutputStream(tunInterface.getFileDescriptor());


            // Each relay is created with 0 as its argument. Its localPort is read later, when
            // packets are rewritten towards it and when its replies are recognized.
            directTcpRelay = new TcpProxyServerV2(0);
            directTcpRelay.start();

            tcpRelay = new TcpProxyServer(0);
            tcpRelay.start();

            speedupUdpProxy = new TcpSpeedupThroughUdpProxy();
            speedupUdpProxy.start();

            normalDnsProxy = new DnsProxyServer();
            normalDnsProxy.start();

            speedupDnsProxy = new DnsSpeedupProxy();
            speedupDnsProxy.start();

            normalUdpProxy = new UdpProxy();
            normalUdpProxy.start();

            speedupProxy = new UdpForwarder();
            speedupProxy.start();

            icmpProxy = new IcmpSpeedupProxy();
            icmpProxy.start();

            delayTester.start();

            startUploadTimer();

            TrafficReporter.getInstance().start(BaseInfo.uid, 6666);
            // ProxyConfig gets the HTTP proxy address from the application and is told the VPN has
            // started, before packets are read.
            ProxyConfig.instance.addProxy("http://" + N2pingApplication.httpProxyIp + ":" + N2pingApplication.httpProxyPort);
            ProxyConfig.instance.onVpnStart(this);
            Thread.sleep(1000);
            // 读取VPN隧道IP包
            while (running) {

                // readTunPackets returns when running clears or the stream reports its end; it is
                // called again only while running is still set.
                readTunPackets();

            }

            // Reached only when the loop ends without an exception, since exceptions jump straight
            // to the catch blocks.
            ProxyConfig.instance.onVpnStop(this);


        } catch (InterruptedException e) {
            e.printStackTrace();
            LogUtils.iTag("Exception", "line 489" + Log.getStackTraceString(e));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.iTag("Exception", "line 498" + Log.getStackTraceString(e));
        } finally {
            stopVpn();
        }
    }

    /**
     * Reads packets from the TUN descriptor into packetBuffer and handles each one on this thread.
     * A read of 0 bytes leads to a 3 ms pause before reading again, while -1 or a cleared running
     * flag ends both loops. On the way out it closes the input stream and the TUN interface.
     */
    private void readTunPackets() throws IOException, InterruptedException, JSONException {
        // A new input stream is opened on the same descriptor for each call.
        FileInputStream tunInput = new FileInputStream(tunInterface.getFileDescriptor());//在read之前便创建inputstream

        int length = 0;

        // 读取IP包循环
        while (length != -1 && running) {
            //长度为0则跳过
            while ((length = tunInput.read(packetBuffer)) > 0 && running) {
                // handleIpPacket gets the shared IP view and the number of bytes read, and must
                // finish before the next read reuses the buffer.
                handleIpPacket(ipPacket, length);
            }

            // The pause after a 0-byte read keeps the outer loop from spinning.
            Thread.sleep(3);
        }

        // 关闭tunnel file stream
        tunInput.close();

        closeTunInterface();
    }

    /**
     * A null process name never matches. An entry with "*" matches by prefix once every "*" is
     * removed, and any other entry must be equal. Example: "com.game.*" matches "com.game.client".
     */
    private boolean matchesProcess(String processName, JSONArray process) {
        if (processName == null) {
            return false;
        }
        for (int i = 0; i < process.size(); i++) {
            String name = process.getString(i);
            if (name.contains("*")) {
                // 带 "*" 的按前缀匹配
                if (processName.startsWith(name.replace("*", ""))) {
                    return true;
                }
            } else if (process.getString(i).equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes one packet read from the tunnel, working on the shared buffer in place. It finds the
     * destination's cached domain name, then branches on the IP protocol: UDP (17) goes through
     * DNS interception, the route cache, the blacklist and two rule passes; TCP (6) first tells
     * relay replies from app traffic; ICMP (1) uses the first rule. Packets of other protocols,
     * and relay replies with no session, are dropped because nothing is written.
     */
    void handleIpPacket(IpPacket ipPacket, int len) throws IOException, JSONException {
        long desIP = ipPacket.getDestinationIpLong();
        // The name comes from the normal DNS cache and then the accelerated one; an empty result
        // becomes "" so later contains checks never see null.
        String domainStr = (String) DnsProxyServer.ipToDomain.get(desIP);
        if (TextUtils.isEmpty(domainStr)) {
            domainStr = (String) DnsSpeedupProxy.ipToDomain.get(desIP);
        }
        if (TextUtils.isEmpty(domainStr)) {
            domainStr = "";
        }
        String ipInfo = "ip: " + NetUtils.ipToString(desIP);
        String ipDomain = !TextUtils.isEmpty(domainStr) ? ipInfo + "-->" + domainStr : ipInfo;
        String desIpStr = NetUtils.ipToString(desIP);
        byte protocolType = ipPacket.getProtocol();
        if (protocolType == 17) {
            UdpHeader udpPacket = this.udpPacket;
            // The UDP view is moved to the real IP header length before any UDP field is read.
            udpPacket.offset = ipPacket.getHeaderLength();
            int desPort = udpPacket.getDestinationPortInt();
            // 本机发往53端口的DNS请求
            if (ipPacket.getSourceIp() == localIp && udpPacket.getDestinationPort() == 53) {
                // Only DNS queries from the tunnel's own address to port 53 are intercepted. The
                // limit is the UDP payload length, the total length minus the 8-byte header.
                dnsBuffer.clear();
                try {
                    dnsBuffer.limit(udpPacket.getTotalLength() - 8);
                    DnsMessage dnsMessage = DnsMessage.parse(dnsBuffer);
                    // A message that fails to parse into one with a question is not handled as DNS
                    // and falls through to normal UDP routing. An exception while parsing or
                    // forwarding drops the packet.
                    if (dnsMessage != null && dnsMessage.header.questionCount > 0) {
                        String queryDomain = dnsMessage.questions[0].domain;
                        System.out.println(queryDomain);
                        // DNS rules are checked in list order and the first hit wins. A "*" entry
                        // sends every query to the accelerated DNS proxy with that rule's
                        // dns_server, and other entries match when the query name contains the
                        // entry without "*.". Example: "*.game.com" matches "api.game.com".
                        for (int index = 0; index < dnsRules.size(); index++) {
                            JSONObject dnsRule = dnsRules.getJSONObject(index);
                            JSONArray destination_domain = dnsRule.getJSONArray("destination_domain");
                            String dnsServer = dnsRule.getString("dns_server");
                            String ruleName = dnsRule.getString("name");
                            for (int i = 0; i < destination_domain.size(); i++) {
                                String domain = destination_domain.getString(i);
                                if (domain.equals("*")) {
                                    LogUtils.iTag("[DNS]", "Match: *,走加速dns；" + NetUtils.ipToString(ipPacket.getSourceIpLong()) + ":" + udpPacket.getSourcePort() + "-->" + NetUtils.ipToString(desIP) + ":" + desPort + " ,query: " + queryDomain + " ,Dns match: [" + domain + "] ,Group name: " + ruleName);
                                    addDownloadBytes(len);
                                    speedupDnsProxy.forwardQuery(ipPacket, udpPacket, dnsMessage, queryDomain, dnsServer);
                                    if (queryDomain != null && !queryDomain.isEmpty()) {
                                        AppLogUtil.Companion.reportDomainName(queryDomain, true);
                                        return;
                                    }
                                    return;
                                }
                                String domain1 = domain.replace("*.", "");
                                if (queryDomain.contains(domain1)) {
                                    LogUtils.iTag("[DNS]", "Match: " + domain1 + ",走加速dns; " + NetUtils.ipToString(ipPacket.getSourceIpLong()) + ":" + udpPacket.getSourcePort() + "-->" + NetUtils.ipToString(desIP) + ":" + desPort + " ,query: " + queryDomain + " ,Dns match: [*." + domain1 + "] ,Group name: " + ruleName);
                                    addDownloadBytes(len);
                                    speedupDnsProxy.forwardQuery(ipPacket, udpPacket, dnsMessage, queryDomain, dnsServer);
                                    if (!queryDomain.isEmpty()) {
                                        AppLogUtil.Companion.reportDomainName(queryDomain, true);
                                        return;
                                    }
                                    return;
                                }
                            }
                        }
                        // No rule matched: the query goes to the normal DNS proxy and is reported
                        // as not accelerated.
                        LogUtils.iTag("[DNS] ", "No match,走普通dns;" + NetUtils.ipToString(ipPacket.getSourceIpLong()) + ":" + udpPacket.getSourcePort() + "-->" + NetUtils.ipToString(desIP) + ":" + desPort + " ,query: " + queryDomain + " ,No match");
                        normalDnsProxy.forwardQuery(ipPacket, udpPacket, dnsMessage);
                        if (queryDomain != null && !queryDomain.isEmpty()) {
                            AppLogUtil.Companion.reportDomainName(queryDomain, false);
                            return;
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            // 已记录路由的UDP连接
            long routeKey = desIP + desPort;
            String route = (String) udpRouteMap.get(routeKey);
            if (route != null) {
                String[] parts = route.split("_");
                // A "1" route sends the packet to the accelerated forwarder for its group and
                // reports its size as traffic. Any other route sends it to the normal UDP proxy
                // with the payload length.
                if (parts[0].equals("1")) {
                    int groupId = Integer.parseInt(parts[1]);
                    speedupProxy.forwardFromApp(ipPacket, udpPacket, len, groupId);
                    LogUtils.iTag("UDP_onSpeedupUDPRequestReceived", " desIP:" + desIP + ", desPort:" + desPort + ", desIpStr:" + desIpStr + ", groupId:" + groupId + ",domainStr:" + domainStr);
                    TrafficReporter.getInstance().updateTraffic(desIpStr, desPort, ipPacket.getTotalLength(), 0L);
                    return;
                }
                normalUdpProxy.forward(ipPacket, udpPacket, udpPacket.getTotalLength() - 8);
                LogUtils.iTag("UDP_onNormalUDPRequestReceived", " desIP:" + desIP + ", desPort:" + desPort + ", desIpStr:" + desIpStr + ",domainStr:" + domainStr);
                return;
            }
            // The owner process is looked up only for flows without a cached route, since it needs
            // a call into the system.
            String processName = findProcessName(17, NetUtils.ipToString(ipPacket.getSourceIpLong()), udpPacket.getSourcePortInt(), NetUtils.ipToString(ipPacket.getDestinationIpLong()), udpPacket.getDestinationPortInt());
            // 黑名单
            for (int index = 0; index < blackList.size(); index++) {
                JSONObject black = blackList.getJSONObject(index);
                String name = black.getString("name");
                JSONArray protocol = black.getJSONArray("protocol");
                JSONArray port = black.getJSONArray("port");
                JSONArray process = black.getJSONArray("process");
                JSONArray destination_domain = black.getJSONArray("destination_ip_domain");
                JSONArray destination_area_id = black.getJSONArray("destination_area_id");
                JSONArray destination_isp_id = black.getJSONArray("destination_isp_id");
                // An entry applies when its protocol, port and process lists are non-empty, it
                // allows UDP and the port matches. With a known process name, a first entry of "*"
                // or a listed name must match; with an unknown one, only entries whose first
                // process is "*" apply.
                if (protocol != null && port != null && process != null && protocol.size() != 0
                        && port.size() != 0 && process.size() != 0 && ((processName == null
                        || "*".equals(process.getString(0)) || matchesProcess(processName, process))
                        && (processName != null || "*".equals(process.getString(0)))
                        && (protocol.contains("udp") || protocol.contains("UDP") || protocol.contains("*"))
                        && matchesPort(port, desPort))) {
                    // Entries that list destination IPs or domains match through matchesRuleLog.
                    // Entries without them match when findIpRange finds the destination in the IP
                    // records and both its area id and ISP id are listed. A hit sends the packet
                    // to the normal UDP proxy.
                    if (destination_domain != null) {
                        if (destination_domain.size() != 0 && matchesRuleLog(destination_domain, desIP, true, ipPacket, name, ipDomain, domainStr)) {
                            normalUdpProxy.registerAndForward(desIP, desPort, ipPacket, udpPacket, udpPacket.getTotalLength() - 8);
                            LogUtils.iTag("[UDP]", "Black matched: " + ipDomain + "; 命中domain：" + destination_domain + ", domainStr:" + domainStr);
                            return;
                        }
                    } else {
                        LogUtils.iTag("[UDP]", "Black list null");
                        if (destination_area_id != null && destination_isp_id != null && destination_area_id.size() != 0
                                && destination_isp_id.size() != 0) {
                            ArrayList app_ipList = CallebexCore.app_ipList;
                            int rangeIndex = findIpRange(app_ipList, desIP);
                            if (rangeIndex != -1) {
                                int areaId = ((IpData) app_ipList.get(rangeIndex)).area;
                                int ispId = ((IpData) app_ipList.get(rangeIndex)).isp;
                                if (destination_area_id.contains(areaId) && destination_isp_id.contains(ispId)) {
                                    LogUtils.iTag("[UDP]", "Black matched: " + ipDomain + "; 命中IP段：" + app_ipList.get(rangeIndex));
                                    normalUdpProxy.registerAndForward(desIP, desPort, ipPacket, udpPacket, udpPacket.getTotalLength() - 8);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // 加速规则：按IP段或域名匹配
            for (int index = 0; index < ruleList.size(); index++) {
                // First rule pass, over rules that list destination IPs or domains. The first
                // match sends the packet to its group on the accelerated forwarder, queues a log
                // entry and records a traffic entry with the packet length as uplink.
                JSONObject rule = ruleList.getJSONObject(index);
                int ruleId = rule.getIntValue("id");
                String groupName = rule.getString("group_name");
                int groupId = rule.getIntValue("group_id");
                JSONArray protocol = rule.getJSONArray("protocol");
                JSONArray port = rule.getJSONArray("port");
                JSONArray process = rule.getJSONArray("process");
                JSONArray destination_domain = rule.getJSONArray("destination_ip_domain");
                rule.getJSONArray("destination_area_id");
                rule.getJSONArray("destination_isp_id");
                if (protocol != null && port != null && process != null && protocol.size() != 0
                        && port.size() != 0 && process.size() != 0 && destination_domain != null) {
                    // A known process that the rule does not list, on a rule whose first entry is
                    // not "*", skips the rule before the costlier checks.
                    if (processName != null && (!"*".equals(process.getString(0)) && !matchesProcess(processName, process))) {
                        continue;
                    }
                    if ((processName != null || "*".equals(process.getString(0))) && (protocol.contains("udp")
                            || protocol.contains("UDP") || protocol.contains("*")) && matchesPort(port, desPort)
                            && destination_domain.size() != 0 && matchesRuleLog(destination_domain, desIP, false, ipPacket, groupName, ipDomain, domainStr)) {
                        addDownloadBytes(len);
                        speedupProxy.forwardToGroup(desIP, desPort, ipPacket, udpPacket, len, groupId);
                        recordUdpLog(ipPacket, udpPacket, len, ruleId);
                        TrafficInfoBean bean = new TrafficInfoBean();
                        bean.setFlow_offset(groupId);
                        bean.setFlow_group(groupId);
                        bean.setMatching_rule(groupName);
                        bean.setProcess(processName == null ? "" : processName);
                        bean.setDomain(domainStr);
                        bean.setIp(NetUtils.ipToString(desIP));
                        bean.setPort(desPort);
                        bean.setProtocol("UDP");
                        bean.setDownlink_traffic(0L);
                        bean.setUplink_traffic(len);
                        TrafficReporter.getInstance().recordTraffic(bean);
                        return;
                    }
                }
            }
            // 加速规则：按IP库（地区、运营商）匹配
            for (int index = 0; index < ruleList.size(); index++) {
                // Second rule pass, run only when nothing matched the first: rules with no
                // destination IPs or domains but with area and ISP ids, matched through the IP
                // records.
                JSONObject rule = ruleList.getJSONObject(index);
                int ruleId = rule.getIntValue("id");
                String groupName = rule.getString("group_name");
                int groupId = rule.getIntValue("group_id");
                JSONArray protocol = rule.getJSONArray("protocol");
                JSONArray port = rule.getJSONArray("port");
                JSONArray process = rule.getJSONArray("process");
                JSONArray destination_domain = rule.getJSONArray("destination_ip_domain");
                JSONArray destination_area_id = rule.getJSONArray("destination_area_id");
                JSONArray destination_isp_id = rule.getJSONArray("destination_isp_id");
                if (protocol != null && port != null && process != null && protocol.size() != 0
                        && port.size() != 0 && process.size() != 0 && destination_area_id != null && ((processName
                        == null || "*".equals(process.getString(0)) || matchesProcess(processName, process))
                        && (processName != null || "*".equals(process.getString(0)))
                        && (protocol.contains("udp") || protocol.contains("UDP") || protocol.contains("*"))
                        && matchesPort(port, desPort) && destination_domain == null && destination_isp_id != null
                        && destination_area_id.size() != 0 && destination_isp_id.size() != 0)) {
                    ArrayList app_ipList = CallebexCore.app_ipList;
                    int rangeIndex = findIpRange(app_ipList, desIP);
                    if (rangeIndex != -1) {
                        int areaId = ((IpData) app_ipList.get(rangeIndex)).area;
                        int ispId = ((IpData) app_ipList.get(rangeIndex)).isp;
                        if (destination_area_id.contains(areaId) && destination_isp_id.contains(ispId)) {
                            LogUtils.iTag("[UDP]", "White matched: " + ipDomain + "; 命中IP库：" + app_ipList.get(rangeIndex));
                            addDownloadBytes(len);
                            speedupProxy.forwardToGroup(desIP, desPort, ipPacket, udpPacket, len, groupId);
                            recordUdpLog(ipPacket, udpPacket, len, ruleId);
                            TrafficInfoBean bean = new TrafficInfoBean();
                            bean.setFlow_offset(groupId);
                            bean.setFlow_group(groupId);
                            bean.setMatching_rule(groupName);
                            bean.setProcess(processName == null ? "" : processName);
                            bean.setDomain(domainStr);
                            bean.setIp(NetUtils.ipToString(desIP));
                            bean.setPort(desPort);
                            bean.setProtocol("UDP");
                            bean.setDownlink_traffic(0L);
                            bean.setUplink_traffic(len);
                            TrafficReporter.getInstance().recordTraffic(bean);
                            return;
                        }
                    }
                }
            }
            // Unmatched UDP goes to the normal UDP proxy.
            LogUtils.iTag("[UDP]", "No matched: " + ipDomain);
            normalUdpProxy.registerAndForward(desIP, desPort, ipPacket, udpPacket, udpPacket.getTotalLength() - 8);
            return;
        } else if (protocolType == 6) {
            TcpPacket tcpPacket = this.tcpPacket;
            // The TCP view is moved to the real IP header length for this packet.
            tcpPacket.offset = ipPacket.getHeaderLength();
            int desPort = tcpPacket.getDestinationPortInt();
            // Packets whose source port is the directTcpRelay port are replies from that local relay.
            // The destination port is the app's original source port, which is the key of its
            // PortConfig. If no config exists, the packet is dropped.
            if (tcpPacket.getSourcePort() == directTcpRelay.localPort) {
                // 本地中继返回的数据，还原后写回TUN
                PortConfig session = PortConfigRegistry.getConfig(tcpPacket.getDestinationPort());
                if (session != null) {
                    // The reply is made to look as if it came from the original destination: its
                    // source becomes the address the relay replied to, its source port the
                    // remembered remote port, and its destination localIp. Its size counts as
                    // upload.
                    ipPacket.setSourceIp(ipPacket.getDestinationIp());
                    tcpPacket.setSourcePort(session.remotePort);
                    ipPacket.setDestinationIp(localIp);
                    NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
                    tunOutput.write(ipPacket.data, ipPacket.offset, len);
                    addUploadBytes(len);
                    return;
                }
            } else {
                // A packet whose source port is neither relay's is new traffic from an app.
                if (tcpPacket.getSourcePort() != tcpRelay.localPort) {
                    // 已记录路由的TCP连接
                    String route = (String) tcpRouteMap.get(desPort + desIP);
                    // The key adds port and IP in the opposite order to where routes are cached;
                    // addition gives the same value either way.
                    if (route != null) {
                        String[] parts = route.split("_");
                        // A "2" route goes through forwardTcpDomain only when the port is not 443,
                        // proxy mode is 1 and the whitelist matches. Otherwise it reaches the
                        // checks below and, since it is not "1", forwardTcpNormal.
                        if (parts[0].equals("2") && (desPort != 443 && (N2pingApplication.proxyMode == 1 && matchesWhiteList(desIP, desPort)))) {
                            forwardTcpDomain(true, desIpStr, desIP, desPort, ipPacket, tcpPacket, len);
                            LogUtils.iTag("gotoNormalTcpProxy80", "desIp:" + desIP + ",desPort:" + desPort + ", desIPStr:" + desIpStr + ",domainStr:" + domainStr);
                            return;
                        }
                        if (parts[0].equals("1")) {
                            int groupId = Integer.parseInt(parts[1]);
                            LogUtils.iTag("gotoSpeedupTcpProxy", "desIp:" + desIP + ",desPort:" + desPort + ", desIPStr:" + desIpStr + ",groupId:" + groupId
                                    + ",domainStr:" + domainStr);
                            // The cached route holds no rule id, so 0 is passed.
                            forwardTcpSpeedup(ipPacket, tcpPacket, len, 0, groupId);
                            TrafficReporter.getInstance().updateTraffic(desIpStr, desPort, ipPacket.getTotalLength(), 0L);
                            return;
                        }
                        LogUtils.iTag("gotoNormalTcpProxy", "desIp:" + desIP + ",desPort:" + desPort + ", desIPStr:" + desIpStr + ",domainStr:" + domainStr);
                        forwardTcpNormal(true, desIP, desPort, ipPacket, tcpPacket, len);
                        return;
                    }
                    String processName = findProcessName(6, NetUtils.ipToString(ipPacket.getSourceIpLong()), tcpPacket.getSourcePortInt(), NetUtils.ipToString(ipPacket.getDestinationIpLong()), tcpPacket.getDestinationPortInt());
                    // 黑名单
                    for (int index = 0; index < blackList.size(); index++) {
                        JSONObject black = blackList.getJSONObject(index);
                        String name = black.getString("name");
                        JSONArray protocol = black.getJSONArray("protocol");
                        JSONArray port = black.getJSONArray("port");
                        JSONArray process = black.getJSONArray("process");
                        JSONArray destination_domain = black.getJSONArray("destination_ip_domain");
                        black.getJSONArray("destination_area_id");
                        black.getJSONArray("destination_isp_id");
                        // Blacklist test as in the UDP path but for TCP. Only entries that list
                        // destination IPs or domains count, and area and ISP ids are not checked
                        // here. A hit relays the flow locally.
                        if (protocol != null && port != null && process != null && protocol.size() != 0
                                && port.size() != 0 && process.size() != 0 && ((processName == null
                                || "*".equals(process.getString(0)) || matchesProcess(processName, process))
                                && (processName != null || "*".equals(process.getString(0))) && (protocol.contains("tcp")
                                || protocol.contains("TCP") || protocol.contains("*")) && matchesPort(port, desPort)
                                && destination_domain != null && destination_domain.size() != 0
                                && matchesRuleLog(destination_domain, desIP, true, ipPacket, name, ipDomain, domainStr))) {
                            forwardTcpBlack(desIP, desPort, ipPacket, tcpPacket, len);
                            LogUtils.iTag("[TCP]", "Black matched: " + ipDomain + "; 命中Domain：" + destination_domain + ", domainStr:" + domainStr);
                            return;
                        }
                    }
                    // 加速规则：按IP段或域名匹配
                    for (int index = 0; index < ruleList.size(); index++) {
                        JSONObject rule = ruleList.getJSONObject(index);
                        int ruleId = rule.getIntValue("id");
                        String groupName = rule.getString("group_name");
                        int groupId = rule.getIntValue("group_id");
                        JSONArray protocol = rule.getJSONArray("protocol");
                        JSONArray port = rule.getJSONArray("port");
                        JSONArray process = rule.getJSONArray("process");
                        JSONArray destination_domain = rule.getJSONArray("destination_ip_domain");
                        rule.getJSONArray("destination_area_id");
                        rule.getJSONArray("destination_isp_id");
                        // First TCP rule pass, with the same process, protocol, port and
                        // destination tests as the UDP one. forwardTcpSpeedupIp caches the route,
                        // so later packets of the flow take the cached branch above.
                        if (protocol != null && port != null && process != null && protocol.size() != 0
                                && port.size() != 0 && process.size() != 0 && destination_domain != null && ((processName
                                == null || ("*".equals(process.getString(0)) || matchesProcess(processName, process))) && ((processName
                                != null || "*".equals(process.getString(0))) && (protocol.contains("tcp")
                                || protocol.contains("TCP") || protocol.contains("*")) && matchesPort(port, desPort)
                                && destination_domain.size() != 0 && matchesRuleLog(destination_domain, desIP, false, ipPacket, groupName, ipDomain, domainStr)))) {
                            forwardTcpSpeedupIp(desIP, desPort, ipPacket, tcpPacket, len, ruleId, groupId);
                            TrafficInfoBean bean = new TrafficInfoBean();
                            bean.setFlow_offset(groupId);
                            bean.setFlow_group(groupId);
                            bean.setMatching_rule(groupName);
                            bean.setProcess(processName == null ? "" : processName);
                            bean.setDomain(domainStr);
                            bean.setIp(NetUtils.ipToString(desIP));
                            bean.setPort(desPort);
                            bean.setProtocol("TCP");
                            bean.setDownlink_traffic(0L);
                            bean.setUplink_traffic(len);
                            TrafficReporter.getInstance().recordTraffic(bean);
                            return;
                        }
                    }
                    // 加速规则：按IP库（地区、运营商）匹配
                    for (int index = 0; index < ruleList.size(); index++) {
                        JSONObject rule = ruleList.getJSONObject(index);
                        int ruleId = rule.getIntValue("id");
                        String groupName = rule.getString("group_name");
                        int groupId = rule.getIntValue("group_id");
                        JSONArray protocol = rule.getJSONArray("protocol");
                        JSONArray port = rule.getJSONArray("port");
                        JSONArray process = rule.getJSONArray("process");
                        JSONArray destination_domain = rule.getJSONArray("destination_ip_domain");
                        JSONArray destination_area_id = rule.getJSONArray("destination_area_id");
                        JSONArray destination_isp_id = rule.getJSONArray("destination_isp_id");
                        // Second TCP rule pass, over rules with no destination IPs or domains but
                        // with area and ISP ids, run only when nothing matched the first pass.
                        if (protocol != null && port != null && process != null && protocol.size() != 0
                                && port.size() != 0 && process.size() != 0 && destination_area_id != null) {
                            if (processName != null && (!"*".equals(process.getString(0)) && !matchesProcess(processName, process))) {
                                continue;
                            }
                            if ((processName != null || "*".equals(process.getString(0))) && (protocol.contains("tcp")
                                    || protocol.contains("TCP") || protocol.contains("*")) && matchesPort(port, desPort)
                                    && destination_domain == null && destination_isp_id != null && destination_area_id.size() != 0
                                    && destination_isp_id.size() != 0) {
                                ArrayList app_ipList = CallebexCore.app_ipList;
                                int rangeIndex = findIpRange(app_ipList, desIP);
                                if (rangeIndex != -1) {
                                    int areaId = ((IpData) app_ipList.get(rangeIndex)).area;
                                    int ispId = ((IpData) app_ipList.get(rangeIndex)).isp;
                                    if (destination_area_id.contains(areaId) && destination_isp_id.contains(ispId)) {
                                        LogUtils.iTag("[TCP]", "White matched: " + ipDomain + "; 命中IP库：" + app_ipList.get(rangeIndex));
                                        forwardTcpSpeedupIp(desIP, desPort, ipPacket, tcpPacket, len, ruleId, groupId);
                                        TrafficInfoBean bean = new TrafficInfoBean();
                                        bean.setFlow_offset(groupId);
                                        bean.setFlow_group(groupId);
                                        bean.setMatching_rule(groupName);
                                        bean.setProcess(processName == null ? "" : processName);
                                        bean.setDomain(domainStr);
                                        bean.setIp(NetUtils.ipToString(desIP));
                                        bean.setPort(desPort);
                                        bean.setProtocol("TCP");
                                        bean.setDownlink_traffic(0L);
                                        bean.setUplink_traffic(len);
                                        TrafficReporter.getInstance().recordTraffic(bean);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    LogUtils.iTag("[TCP]", "No matched: " + ipDomain);
                    // Unmatched TCP is relayed locally through directTcpRelay, exactly as a blacklist
                    // hit is.
                    forwardTcpBlack(desIP, desPort, ipPacket, tcpPacket, len);
                    return;
                }
                // 本地TCP中继返回的数据，还原后写回TUN
                PortConfig session = PortConfigRegistry.getConfig(tcpPacket.getDestinationPort());
                // Replies from tcpRelay are restored in the same way as directTcpRelay replies, but they
                // are not added to the upload total.
                if (session != null) {
                    ipPacket.setSourceIp(ipPacket.getDestinationIp());
                    tcpPacket.setSourcePort(session.remotePort);
                    ipPacket.setDestinationIp(localIp);
                    NetUtils.computeTcpChecksum(ipPacket, tcpPacket);
                    tunOutput.write(ipPacket.data, ipPacket.offset, len);
                    return;
                }
            }
        } else if (protocolType == 1) {
            // ICMP 使用第一条加速规则
            if (ruleList.size() > 0) {
                // With no rules nothing is written, so ICMP packets are dropped. The other fields
                // read from the rule are not used.
                JSONObject rule = ruleList.getJSONObject(0);
                int ruleId = rule.getIntValue("id");
                String groupName = rule.getString("group_name");
                rule.getJSONArray("protocol");
                rule.getJSONArray("port");
                rule.getJSONArray("process");
                rule.getJSONArray("destination_ip_domain");
                rule.getJSONArray("destination_area_id");
                rule.getJSONArray("destination_isp_id");
                icmpProxy.sendPacket(ipPacket, len, ruleId, groupName);
            }
        }
    }

    /**
     * Each entry is "start-end" with both ends included, a single port, or "*" for any port.
     * Example: "1000-2000" matches 1500 and 2000 but not 2001. An entry that is neither "*" nor
     * numeric throws NumberFormatException out of this method.
     */
    boolean matchesPort(JSONArray port, int desPort) {
        for (int i = 0; i < port.size(); i++) {
            String range = port.getString(i);
            int end;
            int start;
            if (range.contains("-")) {
                String[] arr = range.split("-");
                end = Integer.parseInt(arr[1]);
                start = Integer.parseInt(arr[0]);
            } else if (!range.equals("*")) {
                end = Integer.parseInt(range);
                start = end;
            } else {
                start = 0;
                end = 0;
            }
            if (range.equals("*")) {
                return true;
            }
            if (desPort >= start && desPort <= end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes an ICMP packet into the tunnel after recomputing its checksum, using the IP total
     * length as the size. The three write methods are synchronized on the service, so calls among
     * them write one packet at a time. isUp adds the total length to the upload total, and
     * IOExceptions are only printed.
     */
    public synchronized void writePacket(IpPacket ipPacket, IcmpPacket icmpPacket, boolean isUp) {
        try {
            if (isUp) {
                addUploadBytes(ipPacket.getTotalLength());
            }
            NetUtils.computeIcmpChecksum(ipPacket, icmpPacket);
            ipPacket.getTotalLength();

            if (tunOutput != null) {
                tunOutput.write(ipPacket.data, ipPacket.offset, ipPacket.getTotalLength());
            }

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * TCP version of writePacket, recomputing the TCP checksum before writing.
     */
    public synchronized void writeTcpPacket(IpPacket ipPacket, TcpPacket tcpPacket, boolean isUp) {
        try {
            if (isUp) {
                addUploadBytes(ipPacket.getTotalLength());
            }
            NetUtils.computeTcpChecksum(ipPacket, tcpPacket);

            if (tunOutput != null) {
                tunOutput.write(ipPacket.data, ipPacket.offset, ipPacket.getTotalLength());
            }

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * UDP version of writePacket, recomputing the UDP checksum before writing.
     */
    public synchronized void writeUdpPacket(IpPacket ipPacket, UdpHeader udpPacket, boolean isUp) {
        try {
            if (isUp) {
                addUploadBytes(ipPacket.getTotalLength());
            }
            NetUtils.computeUdpChecksum(ipPacket, udpPacket);

            if (tunOutput != null) {
                tunOutput.write(ipPacket.data, ipPacket.offset, ipPacket.getTotalLength());
            }

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Sets the static running flag through an instance method, so a stop through any instance ends
     * the read loop of all of them.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }
}

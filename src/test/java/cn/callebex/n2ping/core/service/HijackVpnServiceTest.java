package cn.callebex.n2ping.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.bean.UserIpInfoBean;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.EntranceExitSniffer;
import cn.callebex.n2ping.core.proxy.ProxyConfig;
import cn.callebex.n2ping.core.proxy.TcpProxyServer;
import cn.callebex.n2ping.util.N2pingApplication;
import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.UdpHeader;
import session.PortConfigRegistry;
import stub.relay.RelayNode;
import stub.tun.ShadowTunBuilder;
import util.core.RecordParser;

/** The data path of a running acceleration, from the TUN stand-in through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HijackVpnServiceTest {
    /**
     * The TUN's own address: every packet the tests write uses it as source, and every reply must
     * use it as destination.
     */
    static final int TUN = NetUtils.ipStringToInt(ProxyConfig.instance.getLocalIp().address);
    RelayNode relay;
    HijackVpnService service;
    DatagramChannel tun;
    DatagramSocket udpEcho, dns;
    ServerSocket tcpEcho;

    static String rules(int relayPort) {
        return "[{\"id\":7,\"group_name\":\"G\",\"group_id\":1,\"group_up_rate\":0,\"group_down_rate\":0,\"traffic_level\":\"2\","
                + "\"exits\":[{\"addr\":\"1-1\",\"nat\":\"MTI3LjAwMC4wMDAuMDAx\",\"exit_group\":\"X1\"}],"
                + "\"protocol\":[\"*\"],\"port\":[\"*\"],\"process\":[\"*\"],\"destination_ip_domain\":[\"127.0.0.0-127.0.0.255\"]},"
                + "{\"id\":8,\"group_name\":\"G\",\"group_id\":1,\"group_up_rate\":0,\"group_down_rate\":0,\"traffic_level\":\"2\",\"exits\":[],"
                + "\"protocol\":[\"udp\"],\"port\":[\"*\"],\"process\":[\"*\"],\"destination_area_id\":[5],\"destination_isp_id\":[9]}]";
    }

    @Before
    public void setUp() throws Exception {
        // 9998 is the port that the log test takes over after stopping the relay; relay.logEntries
        // is where uploaded log entries are checked.
        relay = new RelayNode("127.0.0.1", 0, 9998, 0);
        BaseInfo.uid = "10001";
        CallebexCore.app_flow_id = 1000;
        CallebexCore.mUserIpInfo = new UserIpInfoBean();
        String entrance = "[{\"ip\":\"127.0.0.1\",\"ports\":[" + relay.getPort() + "],\"delay\":5,\"ent_group\":\"E1\"}]";
        // Only the first rule's exits array is taken for probing.
        JSONArray exits = JSONArray.parseArray(rules(0)).getJSONObject(0).getJSONArray("exits");
        CallebexCore.app_OptimalEntranceExit.clear();
        CallebexCore.app_dns_OptimalEntranceExit.clear();
        // One sniffer for rule 7 in group G and one flagged true for the DNS list; the loop waits
        // up to five seconds, but only for the DNS list.
        new EntranceExitSniffer(false, RuntimeEnvironment.getApplication(), JSONArray.parseArray(entrance), exits, 7, 2, "G", 1, 0, 0, "").startProbing();
        new EntranceExitSniffer(true, RuntimeEnvironment.getApplication(), JSONArray.parseArray(entrance), exits, 1, 1, "DNS", 0, 0, 0, "").startProbing();
        for (int i = 0; i < 50 && CallebexCore.app_dns_OptimalEntranceExit.isEmpty(); i++) Thread.sleep(100);
        RecordParser.getRecords().clear();
        RecordParser.parseLine(NetUtils.ipStringToLong("127.0.2.0") + "\t" + NetUtils.ipStringToLong("127.0.2.255") + "\t5\t9");

        udpEcho = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.53"));
        tcpEcho = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));
        // Each server loop runs on its own thread until tearDown closes its socket and the
        // resulting exception ends it.
        RelayNode.thread(() -> serveUdp(udpEcho, p -> p));
        RelayNode.thread(() -> serveUdp(dns, HijackVpnServiceTest::dnsAnswer));
        // The TCP echo serves a single connection, copying back what it reads until end of stream.
        RelayNode.thread(() -> {
            try (Socket s = tcpEcho.accept()) {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[100];
                int n;
                while ((n = in.read(buf)) > 0) s.getOutputStream().write(buf, 0, n);
            } catch (Exception e) {
                // closed
            }
        });

        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null); // VPN consent given
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HijackVpnService.class)
                .putExtra("array_rules", rules(relay.getPort()))
                .putExtra("array_dnsrules", "[{\"name\":\"D\",\"destination_domain\":[\"*.game.test\"],\"dns_server\":\"127.0.0.53\"}]")
                .putExtra("array_blacklist", "[{\"name\":\"B\",\"protocol\":[\"*\"],\"port\":[\"*\"],\"process\":[\"*\"],\"destination_ip_domain\":[\"127.0.1.0-127.0.1.255\"]}]")
                .putExtra(HijackVpnService.EXTRA_USER_IP_INFO, "{\"country\":\"Local\"}")
                .putExtra(HijackVpnService.EXTRA_APP_CONFIG, "{}");
        service = Robolectric.buildService(HijackVpnService.class, intent).create().startCommand(0, 1).get();
        // Waits up to five seconds for the service to build its TUN, then makes the channel
        // non-blocking so that await can poll it.
        for (int i = 0; i < 50 && ShadowTunBuilder.driver() == null; i++) Thread.sleep(100);
        tun = ShadowTunBuilder.driver();
        tun.configureBlocking(false);
        Thread.sleep(1200); // the service starts reading one second after the TUN is up
    }

    @After
    public void tearDown() throws Exception {
        // Same order as in stickyRestartWithoutIntentKeepsCarryingPackets: running and driver are
        // cleared, then the zero packet is written, then onDestroy runs.
        HijackVpnService.running = false;
        ShadowTunBuilder.driver = null;
        if (tun != null) tun.write(ByteBuffer.wrap(new byte[20]));
        if (service != null) service.onDestroy();
        // relay::stop is wrapped as a Closeable so that one loop closes everything; the null
        // checks cover a setUp that failed partway.
        for (java.io.Closeable c : new java.io.Closeable[]{relay::stop, udpEcho, dns, tcpEcho}) {
            if (c != null) c.close();
        }
    }

    /**
     * Answers each datagram to its sender. answer gets a copy trimmed to the datagram's length,
     * because buf is reused for the next receive.
     */
    public static void serveUdp(DatagramSocket s, java.util.function.UnaryOperator<byte[]> answer) {
        byte[] buf = new byte[2000];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] out = answer.apply(Arrays.copyOf(buf, p.getLength()));
                s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            }
        } catch (Exception e) {
            // closed
        }
    }

    /** A stand-in DNS server: every A question is answered with 127.0.0.7. */
    public static byte[] dnsAnswer(byte[] query) {
        // The extra 16 bytes are exactly one A record with a compressed name: 2 pointer + 2 type +
        // 2 class + 4 TTL + 2 length + 4 address.
        ByteBuffer b = ByteBuffer.allocate(query.length + 16).put(query);
        // Flags 0x8180 mark a response with recursion desired and available; bytes 6–7, the answer
        // count, become 1.
        b.put(2, (byte) 0x81).put(3, (byte) 0x80).putShort(6, (short) 1);
        // 0xC00C points back to offset 12, the question name; then type A, class IN, TTL 60, and a
        // 4-byte address.
        b.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[]{127, 0, 0, 7});
        return b.array();
    }

    /**
     * Lays out a 20-byte IPv4 header, headerLength bytes of transport header, then the payload,
     * with the source always TUN. Only the two ports are written into the transport header, plus
     * the UDP length for protocol 17; a 4-byte UDP payload gives 20 + 8 + 4 = 32 bytes and a UDP
     * length of 12. With headerLength 0 (ICMP) the port bytes overwrite the start of the payload.
     */
    public static IpPacket packet(int protocol, int srcPort, String dst, int dstPort, int headerLength, byte[] payload) {
        IpPacket ip = new IpPacket(new byte[20 + headerLength + payload.length], 0);
        ip.initHeader();
        ip.setProtocol((byte) protocol);
        ip.setTotalLength(ip.data.length);
        ip.setSourceIp(TUN);
        ip.setDestinationIp(NetUtils.ipStringToInt(dst));
        ByteBuffer.wrap(ip.data, 20, 4).putShort((short) srcPort).putShort((short) dstPort);
        if (protocol == 17) new UdpHeader(ip.data, 20).setTotalLength(8 + payload.length);
        System.arraycopy(payload, 0, ip.data, 20 + headerLength, payload.length);
        return ip;
    }

    static byte[] tcp(int srcPort, String dst, int dstPort, int seq, int ack, int flags, byte[] payload) {
        IpPacket ip = packet(6, srcPort, dst, dstPort, 20, payload);
        // 0x50 sets the data offset to 5 words (20 bytes); the flags byte lands at packet offset
        // 33, and the window is 65535. The tests use 0x02 (SYN) and 0x18 (PSH|ACK).
        ByteBuffer.wrap(ip.data, 24, 16).putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535);
        return ip.data;
    }

    public static byte[] dnsQuery(String name) {
        // Header: ID 0x1234, flags 0x0100 (recursion desired), one question; putInt(0) zeroes the
        // answer count and the authority count. The additional count stays zero from allocation.
        // "a.game.test" encodes as 1 a 4 game 4 test 0, followed by type A and class IN; after the
        // 12-byte header and the 4 bytes after the name, 48 bytes remain for the name.
        ByteBuffer b = ByteBuffer.allocate(64).putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) b.put((byte) label.length()).put(label.getBytes());
        b.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return Arrays.copyOf(b.array(), b.position());
    }

    IpPacket await(Predicate<IpPacket> match) throws Exception {
        return await(tun, match);
    }

    /** The next packet the service writes to the TUN that matches, within 15 s. */
    public static IpPacket await(DatagramChannel tun, Predicate<IpPacket> match) throws Exception {
        // Each non-blocking read returns at most one packet, or 0 when none is waiting.
        // Non-matching packets are dropped, so anything written meanwhile for another test step is
        // lost.
        ByteBuffer buf = ByteBuffer.allocate(5000);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            buf.clear();
            if (tun.read(buf) > 0) {
                IpPacket ip = new IpPacket(Arrays.copyOf(buf.array(), buf.position()), 0);
                if (match.test(ip)) return ip;
            } else {
                Thread.sleep(5);
            }
        }
        throw new AssertionError("no packet from the service");
    }

    public static int port(IpPacket ip, int at) {
        // at 0 reads the source port and at 2 the destination port; the mask makes the value
        // unsigned.
        return ByteBuffer.wrap(ip.data, 20 + at, 2).getShort() & 0xFFFF;
    }

    static String payload(IpPacket ip, int headerLength) {
        // The length comes from the IP total length, so bytes past the packet's end in the array
        // are ignored.
        return new String(ip.data, 20 + headerLength, ip.getTotalLength() - 20 - headerLength);
    }

    static boolean checksumOk(IpPacket ip) {
        // computeUdpChecksum runs on a clone, and the check passes only if the clone still equals
        // the original byte for byte.
        byte[] copy = ip.data.clone();
        IpPacket again = new IpPacket(copy, 0);
        NetUtils.computeUdpChecksum(again, new UdpHeader(copy, 20));
        return Arrays.equals(copy, ip.data);
    }

    @Test
    public void udpTcpAndPingComeBackThroughTheRelay() throws Exception {
        // DNS split (a rule domain through the relay: AccelerationTest): any other straight to the server asked
        tun.write(ByteBuffer.wrap(packet(17, 41001, "127.0.0.53", 53, 8, dnsQuery("plain.test")).data));
        IpPacket answer = await(ip -> ip.getProtocol() == 17 && port(ip, 2) == 41001);
        assertEquals("127.0.0.53", NetUtils.ipToString(answer.getSourceIpLong()));
        assertTrue(checksumOk(answer));

        // UDP to a rule address: tunnelled (type 400) and answered by the echo server
        tun.write(ByteBuffer.wrap(packet(17, 41002, "127.0.0.2", udpEcho.getLocalPort(), 8, "ping".getBytes()).data));
        IpPacket echo = await(ip -> ip.getProtocol() == 17 && port(ip, 2) == 41002);
        assertEquals("ping", payload(echo, 8));
        assertEquals(udpEcho.getLocalPort(), port(echo, 0));
        assertEquals(TUN, echo.getDestinationIp());
        assertTrue(checksumOk(echo));
        assertTrue(relay.frameTypes.contains(400));

        // TCP through the relay: handshake, then bytes echoed back
        int echoPort = tcpEcho.getLocalPort();
        tun.write(ByteBuffer.wrap(tcp(41003, "127.0.0.2", echoPort, 100, 0, 0x02, new byte[0])));
        IpPacket synAck = await(ip -> ip.getProtocol() == 6 && port(ip, 2) == 41003);
        // Byte 33 must hold SYN|ACK (0x12), and bytes 28–31 must hold the acknowledgement 101, our
        // sequence number 100 plus one.
        assertEquals(0x12, synAck.data[33]);
        assertEquals(101, ByteBuffer.wrap(synAck.data, 28, 4).getInt());
        // The data segment acknowledges the server's initial sequence number plus one and is sent
        // with PSH|ACK.
        int serverSeq = ByteBuffer.wrap(synAck.data, 24, 4).getInt() + 1;
        tun.write(ByteBuffer.wrap(tcp(41003, "127.0.0.2", echoPort, 101, serverSeq, 0x18, "hello tcp".getBytes())));
        // More than 40 bytes (20 IP + 20 TCP) picks the first segment that carries data.
        IpPacket data = await(ip -> ip.getProtocol() == 6 && ip.getTotalLength() > 40);
        assertEquals("hello tcp", payload(data, 20));

        // ping through the relay
        byte[] echoRequest = {8, 0, 0, 0, 0, 1, 0, 1, 'p', 'i', 'n', 'g'};
        IpPacket icmp = packet(1, 0, "127.0.0.1", 0, 0, echoRequest);
        // packet() zeroed the first four ICMP bytes when it wrote the port fields, so the echo
        // request is copied in again: type 8, code 0, id 1, seq 1, then "ping".
        System.arraycopy(echoRequest, 0, icmp.data, 20, echoRequest.length);
        tun.write(ByteBuffer.wrap(icmp.data));
        IpPacket pong = await(ip -> ip.getProtocol() == 1);
        // Type 0 is an echo reply; "ping" follows its 8-byte ICMP header.
        assertEquals(0, pong.data[20]);
        assertEquals("ping", payload(pong, 8));

        // traffic counts moved, and the connection log reaches the log collector
        Field up = HijackVpnService.class.getDeclaredField("uploadTotal");
        // uploadTotal is private and is read by reflection. UploadTask runs on the test thread,
        // and the first log entry must name the echo address as dst_ip.
        up.setAccessible(true);
        assertTrue(up.getLong(service) > 0);
        service.new UploadTask().run();
        for (int i = 0; i < 50 && relay.logEntries.isEmpty(); i++) Thread.sleep(100);
        assertTrue(relay.logEntries.get(0).contains("\"dst_ip\":\"127.0.0.2\""));
    }

    @Test
    public void routeChoiceByRule() throws Exception {
        int echoPort = udpEcho.getLocalPort();
        DatagramSocket direct = new DatagramSocket(0, InetAddress.getByName("127.0.1.2"));
        RelayNode.thread(() -> serveUdp(direct, p -> p));
        // blacklisted: straight to the target through UdpProxy
        tun.write(ByteBuffer.wrap(packet(17, 42000, "127.0.1.2", direct.getLocalPort(), 8, "direct".getBytes()).data));
        IpPacket back = await(ip -> port(ip, 2) == 42000);
        assertEquals("direct", payload(back, 8));
        // The map key is ipStringToLong of the destination plus the port, written the same way
        // here. "0_0" is the value for the blacklisted direct route and "1_1" the value for
        // acceleration through group 1.
        assertEquals("0_0", HijackVpnService.udpRouteMap.get(NetUtils.ipStringToLong("127.0.1.2") + direct.getLocalPort()));
        // rule by address range, and rule by area/ISP record: accelerated through group 1
        tun.write(ByteBuffer.wrap(packet(17, 42001, "127.0.0.2", echoPort, 8, "fast".getBytes()).data));
        await(ip -> port(ip, 2) == 42001);
        assertEquals("1_1", HijackVpnService.udpRouteMap.get(NetUtils.ipStringToLong("127.0.0.2") + echoPort));
        tun.write(ByteBuffer.wrap(packet(17, 42002, "127.0.2.9", 9, 8, "area".getBytes()).data));
        for (int i = 0; i < 50 && HijackVpnService.udpRouteMap.get(NetUtils.ipStringToLong("127.0.2.9") + 9) == null; i++) Thread.sleep(20);
        assertEquals("1_1", HijackVpnService.udpRouteMap.get(NetUtils.ipStringToLong("127.0.2.9") + 9));
        direct.close();

        // unmatched TCP is handed to the local relay, which connects to the real target
        ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.3.3"));
        tun.write(ByteBuffer.wrap(tcp(42003, "127.0.3.3", target.getLocalPort(), 1, 0, 0x02, new byte[0])));
        IpPacket syn = await(ip -> ip.getProtocol() == 6 && ip.getSourceIp() == NetUtils.ipStringToInt("127.0.3.3"));
        assertEquals(TUN, syn.getDestinationIp());
        assertEquals(42003, port(syn, 0));
        Socket app = new Socket();
        app.bind(new InetSocketAddress("127.0.3.3", 42003));
        app.connect(new InetSocketAddress("127.0.0.1", port(syn, 2)));
        Socket accepted = target.accept();
        app.getOutputStream().write("hi".getBytes());
        assertEquals('h', accepted.getInputStream().read());
        app.close();
        accepted.close();
        target.close();
    }

    @Test
    public void fragmentedReplyIsReassembled() throws Exception {
        // speedupProxy and its mainSocket are private, so reflection is used to find the UDP port
        // that receives relay frames.
        Field f = HijackVpnService.class.getDeclaredField("speedupProxy");
        f.setAccessible(true);
        Object forwarder = f.get(service);
        Field socketField = forwarder.getClass().getDeclaredField("mainSocket");
        socketField.setAccessible(true);
        int forwarderPort = ((DatagramSocket) socketField.get(forwarder)).getLocalPort();
        byte[] payload = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(); // 36 bytes: 16 + 20
        IpPacket whole = packet(17, 9000, "127.0.0.2", 43000, 8, payload);
        whole.setSourceIp(NetUtils.ipStringToInt("127.0.0.2"));
        whole.setDestinationIp(TUN);
        // The whole packet is 20 + 8 + 36 = 64 bytes. The first fragment carries the 8-byte UDP
        // header and 16 payload bytes (24 bytes); the second carries the last 20, read from offset
        // 44.
        byte[] first = Arrays.copyOf(whole.data, 20 + 24);
        byte[] second = new byte[20 + 20];
        System.arraycopy(whole.data, 0, second, 0, 20);
        System.arraycopy(whole.data, 44, second, 20, 20);
        // Both fragments share ID 77. The first has flags 0x2000, more fragments at offset 0; the
        // second has offset 3, counted in 8-byte units, so it starts at byte 24.
        ByteBuffer.wrap(first, 4, 4).putShort((short) 77).putShort((short) 0x2000);
        ByteBuffer.wrap(second, 4, 4).putShort((short) 77).putShort((short) 3);
        try (DatagramSocket entrance = new DatagramSocket()) {
            for (byte[] fragment : new byte[][]{first, second}) {
                // Frame: a 4-byte length that includes the 8-byte prefix, the type 401, then the
                // fragment, sent from a new socket to the forwarder's port.
                byte[] frame = new byte[8 + fragment.length];
                NetUtils.writeInt(frame, 0, frame.length);
                NetUtils.writeInt(frame, 4, 401);
                System.arraycopy(fragment, 0, frame, 8, fragment.length);
                entrance.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), forwarderPort));
            }
        }
        IpPacket joined = await(ip -> port(ip, 2) == 43000);
        assertEquals(new String(payload), payload(joined, 8));
        assertTrue(checksumOk(joined));
    }

    @Test
    public void exitNatShorterThanItsFieldStillCarriesEveryTunnel() throws Exception {
        String entrance = "[{\"ip\":\"127.0.0.1\",\"ports\":[" + relay.getPort() + "],\"delay\":5,\"ent_group\":\"E1\"}]";
        // a nat of 12 bytes: "127.0.0.1" without the zero padding
        JSONArray exits = JSONArray.parseArray("[{\"addr\":\"1-1\",\"nat\":\"MTI3LjAuMC4x\",\"exit_group\":\"X1\"}]");
        new EntranceExitSniffer(false, RuntimeEnvironment.getApplication(), JSONArray.parseArray(entrance), exits, 7, 2, "G", 1, 0, 0, "").startProbing();
        new EntranceExitSniffer(true, RuntimeEnvironment.getApplication(), JSONArray.parseArray(entrance), exits, 1, 1, "DNS", 0, 0, 0, "").startProbing();
        // Waits until both pair lists hold the 12-byte nat, then checks that a DNS query for a
        // rule domain, UDP, a TCP SYN and a ping each get a reply.
        for (int i = 0; i < 50 && !(CallebexCore.app_OptimalEntranceExit.size() == 1 && CallebexCore.app_OptimalEntranceExit.get(0).getExitNat().length() == 12
                && CallebexCore.app_dns_OptimalEntranceExit.get(0).getExitNat().length() == 12); i++) Thread.sleep(100);
        tun.write(ByteBuffer.wrap(packet(17, 41010, "127.0.0.53", 53, 8, dnsQuery("a.game.test")).data));
        await(ip -> ip.getProtocol() == 17 && port(ip, 2) == 41010);
        tun.write(ByteBuffer.wrap(packet(17, 41011, "127.0.0.2", udpEcho.getLocalPort(), 8, "ping".getBytes()).data));
        await(ip -> ip.getProtocol() == 17 && port(ip, 2) == 41011);
        tun.write(ByteBuffer.wrap(tcp(41012, "127.0.0.2", tcpEcho.getLocalPort(), 100, 0, 0x02, new byte[0])));
        await(ip -> ip.getProtocol() == 6 && port(ip, 2) == 41012);
        tun.write(ByteBuffer.wrap(packet(1, 0, "127.0.0.1", 0, 0, new byte[]{8, 0, 0, 0, 0, 1, 0, 1, 'p', 'i', 'n', 'g'}).data));
        await(ip -> ip.getProtocol() == 1);
    }

    @Test
    public void httpEntranceForwardsBinaryBodiesOverManyReads() throws Exception {
        // The static HTTP proxy fields point at the relay's HTTP port and are reset at the end of
        // the test.
        N2pingApplication.httpProxyIp = "127.0.0.1";
        N2pingApplication.httpProxyPort = relay.getHttpPort();
        TcpProxyServer entrance = new TcpProxyServer(0);
        entrance.start();
        ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));
        target.setSoTimeout(10000);
        Socket app = new Socket();
        app.bind(new InetSocketAddress("127.0.0.1", 0));
        // The config is registered under the app socket's local port before it connects; localPort
        // is a short, hence the mask.
        PortConfigRegistry.createConfig((short) app.getLocalPort(), 0, (short) 0);
        app.connect(new InetSocketAddress("127.0.0.1", entrance.localPort & 0xFFFF));
        app.setSoTimeout(10000);
        // ISO-8859-1 makes each char one byte; the last two bytes, 0xFF and 0x80, are not valid
        // UTF-8, so the target must receive the head byte for byte.
        byte[] head = ("POST / HTTP/1.1\r\nHost: 127.0.0.2:" + target.getLocalPort() + "\r\n\r\n\u00ff\u0080").getBytes(StandardCharsets.ISO_8859_1);
        app.getOutputStream().write(head);
        Socket in = target.accept();
        byte[] seen = new byte[head.length];
        new DataInputStream(in.getInputStream()).readFully(seen);
        assertArrayEquals(head, seen);
        uploadStallsThenAnswerComesBack(app, in); // the rest of the body comes in later reads
        for (java.io.Closeable c : new java.io.Closeable[]{app, in, target, entrance::stop}) c.close();
        N2pingApplication.httpProxyIp = null;
        N2pingApplication.httpProxyPort = 0;
    }

    /** The app sends more than the buffers on the way hold while the target waits; then the target answers. */
    static void uploadStallsThenAnswerComesBack(Socket app, Socket target) throws Exception {
        // 16 << 20 is 16,777,216 zero bytes. The write runs on its own thread because it blocks
        // once the buffers fill, and the one-second sleep lets the path stall before the target
        // reads. The same array is then filled by readFully, and "ok" must reach the app.
        byte[] body = new byte[16 << 20];
        RelayNode.thread(() -> {
            try {
                app.getOutputStream().write(body);
            } catch (IOException e) {
                // closed
            }
        });
        Thread.sleep(1000);
        new DataInputStream(target.getInputStream()).readFully(body);
        target.getOutputStream().write("ok".getBytes());
        assertEquals('o', app.getInputStream().read());
    }

    @Test
    public void localRelayReadsAgainAfterAStalledWrite() throws Exception {
        ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.3.4"));
        Socket app = new Socket();
        // Binding first fixes the app's port, so it can be the source port of the SYN; the
        // service's reply gives the relay port to connect to.
        app.bind(new InetSocketAddress("127.0.3.4", 0));
        tun.write(ByteBuffer.wrap(tcp(app.getLocalPort(), "127.0.3.4", target.getLocalPort(), 1, 0, 0x02, new byte[0])));
        IpPacket syn = await(ip -> ip.getProtocol() == 6 && ip.getSourceIp() == NetUtils.ipStringToInt("127.0.3.4"));
        app.connect(new InetSocketAddress("127.0.0.1", port(syn, 2)));
        app.setSoTimeout(10000);
        uploadStallsThenAnswerComesBack(app, target.accept());
        app.close();
        target.close();
    }

    @Test
    public void logUploadConnectsAgainAfterTheConnectionBreaks() throws Exception {
        relay.stop();
        Thread.sleep(200); // the port is free once the relay's accept thread has left
        try (ServerSocket dropper = new ServerSocket(9998, 5, InetAddress.getByName("127.0.0.1"))) {
            RelayNode.thread(() -> {
                try {
                    dropper.accept().close();
                } catch (IOException e) {
                    // closed
                }
            });
            for (int i = 0; i < 2; i++) { // the first send meets a closed peer, the second fails
                service.pendingLog = "{\"lost\":" + i + "}^^";
                service.new UploadTask().run();
                Thread.sleep(200);
            }
        }
        // A new relay takes 9998 again. Of the three pending entries only "kept" must arrive, with
        // its "^^" removed.
        relay = new RelayNode("127.0.0.1", 0, 9998, 0);
        service.pendingLog = "{\"kept\":1}^^";
        service.new UploadTask().run();
        for (int i = 0; i < 50 && relay.logEntries.isEmpty(); i++) Thread.sleep(100);
        assertEquals("[{\"kept\":1}]", relay.logEntries.toString());
    }

    @Test
    public void stickyRestartWithoutIntentKeepsCarryingPackets() throws Exception {
        HijackVpnService.running = false; // the first service ends
        tun.write(ByteBuffer.wrap(new byte[20]));
        service.onDestroy();
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(100);
        Thread.sleep(200);
        // Clearing the driver makes the wait below see the new service's TUN instead of the old
        // one.
        ShadowTunBuilder.driver = null;
        service = Robolectric.buildService(HijackVpnService.class).create().get();
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1); // the system restarts it with no intent
        for (int i = 0; i < 50 && ShadowTunBuilder.driver() == null; i++) Thread.sleep(100);
        tun = ShadowTunBuilder.driver();
        tun.configureBlocking(false);
        Thread.sleep(1200);
        // The restarted service must carry a UDP packet to the echo server and back to the TUN.
        tun.write(ByteBuffer.wrap(packet(17, 44000, "127.0.0.2", udpEcho.getLocalPort(), 8, "again".getBytes()).data));
        assertEquals("again", payload(await(ip -> port(ip, 2) == 44000), 8));
    }
}

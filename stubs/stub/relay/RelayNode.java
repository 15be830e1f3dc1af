/*
 * serveUdp copies each received datagram and passes it to handle, which records the type read at
 * byte 4. handle then answers the probes, or passes type-400 frames to the UDP, TCP or ICMP tunnel
 * by the IPv4 protocol number. Every answer goes out through send, which holds the socket's
 * monitor so that concurrent reader threads never send at once. Tunnelled flows are keyed by
 * client address plus source and destination address and port. Each flow has its own daemon reader
 * thread that wraps the target's replies in rebuilt IPv4 packets. code, replyCount and echoes are
 * read afresh for each frame, so a test sets them before sending; each answered type-500 probe
 * counts echoes down by one. stop closes every socket, which ends the reader loops.
 */
package stub.relay;

// Stand-in for the maker's relay node (entrance + exit) on a local address, answering what the app
// sends to an entrance: the A probe (type 100 -> 101), the B probe (type 300 -> 301, also the legacy
// PacketEncoder form) and the tunnel (type 400: the raw IPv4 packet after a 41-byte header). The
// tunnelled UDP, TCP and ICMP reach their real targets, which must be local (127.0.0.0/8), and the
// answers come back as [8-byte header][raw IPv4 packet]. Also the connection-log collector (TCP,
// one line of "^^"-joined entries per upload in the app's TextCodec, read with the backend stand-in's
// copy of that codec so that the node runs under plain Java) and the XOR HTTP proxy entrance.
// Frame fields use netcodec.NetUtils, as the app does. Ports are constructor arguments (0 = any);
// the backend stand-in is pointed here with BackendServer.relayHost/relayPorts/relayHttpPort.

import stub.backend.BackendServer;
import netcodec.IcmpPacket;
import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.TcpPacket;
import netcodec.UdpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayNode {
    final DatagramSocket socket;
    final ServerSocket logServer, httpServer;
    /** Decoded connection-log entries, and the tunnel/probe frame types seen, in arrival order. */
    public final List<String> logEntries = new ArrayList<>();
    public final List<Integer> frameTypes = new ArrayList<>();
    /** Set by a run: the probe replies' code, how many of 10 exit-leg packets came back, how many type-500 probes are answered. */
    public volatile int code = 0, replyCount = 10, echoes = Integer.MAX_VALUE;
    final Map<String, DatagramSocket> udpFlows = new ConcurrentHashMap<>();
    final Map<String, TcpFlow> tcpFlows = new ConcurrentHashMap<>();

    public RelayNode(String host, int port, int logPort, int httpPort) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        socket = new DatagramSocket(new InetSocketAddress(addr, port));
        logServer = new ServerSocket(logPort, 50, addr);
        httpServer = new ServerSocket(httpPort, 50, addr);
        thread(this::serveUdp);
        thread(() -> accept(logServer, this::collectLog));
        thread(() -> accept(httpServer, this::xorProxy));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
        logServer.close();
        httpServer.close();
        for (DatagramSocket s : udpFlows.values()) s.close();
        for (TcpFlow f : tcpFlows.values()) f.target.close();
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        RelayNode node = new RelayNode(host, args.length > 1 ? Integer.parseInt(args[1]) : 40000,
                args.length > 2 ? Integer.parseInt(args[2]) : 9998, args.length > 3 ? Integer.parseInt(args[3]) : 40080);
        System.out.println("[relay] udp " + host + ":" + node.getPort() + ", http proxy " + node.getHttpPort());
        Thread.currentThread().join(); // serves until the process is ended
    }

    public static void thread(Runnable r) {
        Thread t = new Thread(r, "relay");
        t.setDaemon(true);
        t.start();
    }

    void serveUdp() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] frame = Arrays.copyOf(buf, p.getLength());
                handle(frame, p.getSocketAddress(), System.nanoTime());
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    void handle(byte[] frame, SocketAddress client, long start) throws IOException {
        if (frame.length < 8) return;
        int type = NetUtils.readInt(frame, 4);
        synchronized (frameTypes) {
            frameTypes.add(type);
        }
        String json = new String(frame, 8, frame.length - 8, StandardCharsets.UTF_8);
        if (type == 100) {
            send(client, 101, ("{\"code\":" + code + "}").getBytes());
        } else if (type == 300) {
            // The exit leg is local: its delay (microseconds) is this node's own handling time.
            long micros = (System.nanoTime() - start) / 1000;
            send(client, 301, ("{\"code\":" + code + ",\"flag\":\"B\",\"delay\":" + micros + ",\"total_count\":10,\"reply_count\":" + replyCount + "}").getBytes());
        } else if (type == 500 && echoes-- > 0) {
            send(client, 501, json.getBytes());
        } else if (type == 400 && frame.length >= 41 + 20) {
            IpPacket ip = new IpPacket(Arrays.copyOfRange(frame, 41, frame.length), 0);
            if (ip.getProtocol() == 17) tunnelUdp(ip, client);
            else if (ip.getProtocol() == 6) tunnelTcp(ip, client);
            else if (ip.getProtocol() == 1) tunnelIcmp(ip, client);
        }
    }

    void send(SocketAddress client, int type, byte[] payload) throws IOException {
        byte[] out = new byte[8 + payload.length];
        NetUtils.writeInt(out, 0, out.length);
        NetUtils.writeInt(out, 4, type);
        System.arraycopy(payload, 0, out, 8, payload.length);
        DatagramPacket p = new DatagramPacket(out, out.length, client);
        synchronized (socket) {
            socket.send(p);
        }
    }

    /** A reply IPv4 packet from the target back to the app, with protocol header room. */
    static IpPacket reply(IpPacket request, int protocol, int headerLength, int dataLength) {
        IpPacket ip = new IpPacket(new byte[20 + headerLength + dataLength], 0);
        ip.initHeader();
        ip.setProtocol((byte) protocol);
        ip.setTotalLength(ip.data.length);
        ip.setSourceIp(request.getDestinationIp());
        ip.setDestinationIp(request.getSourceIp());
        return ip;
    }

    static boolean local(int ip) {
        return (ip >>> 24) == 127;
    }

    void tunnelUdp(IpPacket ip, SocketAddress client) throws IOException {
        if (!local(ip.getDestinationIp())) return;
        UdpHeader udp = new UdpHeader(ip.data, ip.getHeaderLength());
        String key = client + "|" + ip.getSourceIp() + ":" + udp.getSourcePortInt() + "|" + ip.getDestinationIp() + ":" + udp.getDestinationPortInt();
        DatagramSocket flow = udpFlows.get(key);
        if (flow == null) {
            DatagramSocket s = flow = new DatagramSocket();
            s.setSoTimeout(60000);
            udpFlows.put(key, s);
            byte[] head = Arrays.copyOf(ip.data, ip.getHeaderLength() + 8);
            thread(() -> {
                byte[] buf = new byte[65507];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        IpPacket request = new IpPacket(head, 0);
                        UdpHeader requestUdp = new UdpHeader(head, request.getHeaderLength());
                        IpPacket out = reply(request, 17, 8, p.getLength());
                        UdpHeader outUdp = new UdpHeader(out.data, 20);
                        outUdp.setSourcePort(requestUdp.getDestinationPort());
                        outUdp.setDestinationPort(requestUdp.getSourcePort());
                        outUdp.setTotalLength(8 + p.getLength());
                        System.arraycopy(buf, 0, out.data, 28, p.getLength());
                        NetUtils.computeUdpChecksum(out, outUdp);
                        send(client, 401, out.data);
                    }
                } catch (IOException e) {
                    udpFlows.remove(key);
                    s.close();
                }
            });
        }
        int offset = ip.getHeaderLength() + 8;
        flow.send(new DatagramPacket(ip.data, offset, udp.getTotalLength() - 8,
                NetUtils.toInetAddress(ip.getDestinationIp()), udp.getDestinationPortInt()));
    }

    void tunnelIcmp(IpPacket ip, SocketAddress client) throws IOException {
        int h = ip.getHeaderLength();
        if (ip.data[h] != 8 || !local(ip.getDestinationIp())) return;
        if (!NetUtils.toInetAddress(ip.getDestinationIp()).isReachable(2000)) return;
        IpPacket out = reply(ip, 1, 0, ip.getDataLength());
        System.arraycopy(ip.data, h, out.data, 20, ip.getDataLength());
        out.data[20] = 0; // echo reply, same id, sequence and data
        NetUtils.computeIcmpChecksum(out, new IcmpPacket(out.data, 20));
        send(client, 401, out.data);
    }

    /** One TCP connection of the app, ended here and carried on as a real socket to the target. */
    class TcpFlow {
        final IpPacket syn;
        final SocketAddress client;
        final Socket target;
        int sndNext = 1000, rcvNext;

        TcpFlow(IpPacket syn, SocketAddress client, Socket target) {
            this.syn = syn;
            this.client = client;
            this.target = target;
        }

        synchronized void segment(int flags, byte[] data, int len) throws IOException {
            IpPacket out = reply(syn, 6, 20, len);
            TcpPacket tcp = new TcpPacket(out.data, 20);
            TcpPacket in = new TcpPacket(syn.data, syn.getHeaderLength());
            tcp.setSourcePort(in.getDestinationPort());
            tcp.setDestinationPort(in.getSourcePort());
            ByteBuffer b = ByteBuffer.wrap(out.data, 24, 16);
            b.putInt(sndNext).putInt(rcvNext).put((byte) 0x50).put((byte) flags).putShort((short) 65535);
            System.arraycopy(data, 0, out.data, 40, len);
            sndNext += len + ((flags & 0x03) != 0 ? 1 : 0);
            NetUtils.computeTcpChecksum(out, tcp);
            send(client, 401, out.data);
        }
    }

    void tunnelTcp(IpPacket ip, SocketAddress client) throws IOException {
        int h = ip.getHeaderLength();
        TcpPacket tcp = new TcpPacket(ip.data, h);
        ByteBuffer b = ByteBuffer.wrap(ip.data, h + 4, 10);
        int seq = b.getInt();
        b.getInt();
        b.get();
        int flags = b.get() & 0xFF;
        String key = client + "|" + ip.getSourceIp() + ":" + tcp.getSourcePortInt() + "|" + ip.getDestinationIp() + ":" + tcp.getDestinationPortInt();
        TcpFlow flow = tcpFlows.get(key);
        if ((flags & 0x02) != 0) { // SYN
            if (flow != null || !local(ip.getDestinationIp())) return;
            Socket target = new Socket();
            TcpFlow f = new TcpFlow(ip, client, target);
            f.rcvNext = seq + 1;
            try {
                target.connect(new InetSocketAddress(NetUtils.toInetAddress(ip.getDestinationIp()), tcp.getDestinationPortInt()), 3000);
            } catch (IOException e) {
                f.segment(0x14, new byte[0], 0); // RST|ACK
                return;
            }
            tcpFlows.put(key, f);
            f.segment(0x12, new byte[0], 0); // SYN|ACK
            thread(() -> {
                byte[] buf = new byte[1400];
                try {
                    InputStream in = target.getInputStream();
                    int n;
                    while ((n = in.read(buf)) > 0) f.segment(0x18, buf, n); // PSH|ACK
                    f.segment(0x11, new byte[0], 0); // FIN|ACK
                } catch (IOException e) {
                    tcpFlows.remove(key);
                }
            });
            return;
        }
        if (flow == null) return;
        if ((flags & 0x04) != 0) { // RST
            tcpFlows.remove(key);
            flow.target.close();
            return;
        }
        int dataOffset = h + tcp.getHeaderLength();
        int len = ip.getTotalLength() - dataOffset;
        synchronized (flow) {
            if (seq != flow.rcvNext) {
                flow.segment(0x10, new byte[0], 0);
                return;
            }
            if (len > 0) {
                flow.target.getOutputStream().write(ip.data, dataOffset, len);
                flow.rcvNext += len;
            }
            if ((flags & 0x01) != 0) { // FIN
                flow.rcvNext++;
                flow.target.shutdownOutput();
                tcpFlows.remove(key);
            }
            if (len > 0 || (flags & 0x01) != 0) flow.segment(0x10, new byte[0], 0);
        }
    }

    interface Session {
        void serve(Socket s) throws IOException;
    }

    static void accept(ServerSocket server, Session session) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                thread(() -> {
                    try {
                        session.serve(s);
                    } catch (IOException e) {
                        // connection ended
                    }
                });
            } catch (IOException e) {
                // server closed
            }
        }
    }

    void collectLog(Socket s) throws IOException {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            List<String> entries = Arrays.asList(BackendServer.decode(line).split("\\^\\^"));
            synchronized (logEntries) {
                logEntries.addAll(entries);
            }
            System.out.println("[relay] connection log: " + entries);
        }
    }

    /** The XOR entrance: a 32-byte handshake, a 4-byte key reply, then an XOR-ed HTTP forward proxy. */
    void xorProxy(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        if (in.readNBytes(32).length < 32) return;
        byte key = 0x5A;
        byte[] keyBytes = new byte[4];
        NetUtils.writeInt(keyBytes, 0, key);
        out.write(keyBytes);
        byte[] buf = new byte[65536];
        int n = in.read(buf);
        if (n <= 0) return;
        for (int i = 0; i < n; i++) buf[i] ^= key;
        String request = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
        int scheme = request.indexOf("http://");
        int pathStart = request.indexOf('/', scheme + 7);
        java.net.URI uri = java.net.URI.create(request.substring(scheme, request.indexOf(' ', scheme)));
        // only dotted-quad loopback targets: a name is not even looked up
        if (!uri.getHost().matches("[0-9.]+") || !local(NetUtils.ipStringToInt(uri.getHost()))) return;
        Socket target = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
        byte[] origin = (request.substring(0, scheme) + request.substring(pathStart)).getBytes(StandardCharsets.ISO_8859_1);
        target.getOutputStream().write(origin);
        thread(() -> pipe(target, s, key));
        pipe(s, target, key);
    }

    static void pipe(Socket from, Socket to, byte key) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) buf[i] ^= key;
                to.getOutputStream().write(buf, 0, n);
            }
        } catch (IOException e) {
            // either side closed
        } finally {
            try {
                to.close();
                from.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}

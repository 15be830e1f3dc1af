/*
 * Relays DNS queries taken from the tunnel to their original resolver over an ordinary UDP socket,
 * and writes the replies back into the tunnel as IP/UDP packets. forwardQuery records who asked
 * under a fresh transaction id in pendingQueries and then sends the DNS payload. The receive
 * thread that start() launches parses each reply, and handleResponse matches it by id and sender,
 * rewrites A answers, restores the original id and addresses, and emits the packet. Resolved A
 * records are also stored in the static domainToIp and ipToDomain maps. pendingQueries is shared
 * between callers of forwardQuery and the receive thread, so every access to it holds its lock.
 */
package cn.callebex.n2ping.core.proxy;

import android.util.SparseArray;

import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import dnsmessage.DnsHeader;
import dnsmessage.DnsMessage;
import dnsmessage.DnsQuestion;
import dnsmessage.DnsRecord;
import dnsmessage.DnsWriter;
import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.UdpHeader;
import net.SocketUtils;

public class DnsProxyServer implements Runnable {
    /**
     * Maps an address, as the unsigned Long from firstAnswerIpLong, to the last domain whose A
     * answer gave it; writers lock on the map itself, and being static it is shared by all
     * instances.
     */
    public static HashMap ipToDomain = new HashMap();
    /**
     * Reverse of ipToDomain: a domain to the last unsigned address seen for it.
     */
    public static HashMap domainToIp = new HashMap();

    public DnsProxyServer() throws SocketException {
        // Port 0 binds an ephemeral local port; replies arrive here because the queries are sent
        // from this same socket.
        socket = new DatagramSocket(0);
    }

    /**
     * Each id is removed under the lock, so a duplicate reply finds nothing and is dropped.
     * Unknown and expired ids are also ignored, and so is a reply from any address but the one
     * its query was sent to.
     */
    private void handleResponse(IpPacket ip, UdpHeader udp, DnsMessage dnsMessage, ByteBuffer buf, SocketAddress source) {
        PendingDnsQuery pendingQuery = null;

        synchronized (pendingQueries) {
            pendingQuery = pendingQueries.get(dnsMessage.header.id);
            if (pendingQuery != null && !source.equals(new InetSocketAddress(NetUtils.toInetAddress(pendingQuery.dstIp), pendingQuery.dstPort))) {
                pendingQuery = null;
            }
            if (pendingQuery != null) {
                pendingQueries.remove(dnsMessage.header.id);
            }
        }

        if (pendingQuery == null)
            return;

        DnsHeader header = dnsMessage.header;
        if (header.questionCount > 0) {
            short answerCount = header.answerCount;
        }

        // The rewrite works in place on the receive buffer and may shorten dnsMessage.length, so
        // it must run before the lengths below are computed.
        handleDnsAnswer(ip.data, dnsMessage);

        // restore the original id and swap addresses so the reply goes back to the querier
        dnsMessage.header.setId(pendingQuery.id);
        ip.setSourceIp(pendingQuery.dstIp);
        ip.setDestinationIp(pendingQuery.srcIp);
        ip.setProtocol((byte) 17);
        // 28 is the 20-byte IP header plus the 8-byte UDP header that run() leaves room for in
        // front of the payload, e.g. 46 DNS bytes give a total length of 74.
        ip.setTotalLength(dnsMessage.length + 28);
        udp.setSourcePort(pendingQuery.dstPort);
        udp.setDestinationPort(pendingQuery.srcPort);
        udp.setTotalLength(dnsMessage.length + 8);

        SocketUtils.writeUdpPacket(ip, udp, false);
    }

    /**
     * Caller must hold the pendingQueries lock. Walks backwards because removeAt shifts later
     * entries down, so a forward walk would skip the entry after each removal. Entries older than
     * timeoutNanos are dropped, and a reply that arrives after that finds no entry.
     */
    private void cleanupExpired() {
        long now = System.nanoTime();
        for (int i = pendingQueries.size() - 1; i >= 0; i--) {
            if (now - pendingQueries.valueAt(i).timestamp > timeoutNanos) {
                pendingQueries.removeAt(i);
            }
        }
    }

    /**
     * Handles only an A question with at least one answer: the reply is cut down to one A record
     * carrying the first A address, and the pair goes into both static maps. Returns whether that
     * happened.
     */
    private boolean handleDnsAnswer(byte[] rawIp, DnsMessage dnsMessage) {
        if (dnsMessage.header.answerCount > 0) {
            DnsQuestion question = dnsMessage.questions[0];
            DnsRecord record = dnsMessage.answers[0];

            String domainAnswer = question.domain;
            if (question.type == 1) {
                // firstAnswerIp gives 0 when no answer record has type 1.
                int ip = firstAnswerIp(dnsMessage);
                writeAnswer(rawIp, dnsMessage, ip);
                long ipLong = firstAnswerIpLong(dnsMessage);
                synchronized (domainToIp) {
                    domainToIp.put(domainAnswer, ipLong);
                }
                synchronized (ipToDomain) {
                    ipToDomain.put(ipLong, domainAnswer);
                }
                LogUtils.iTag("[DNS]", "收到dnsproxy回包 domain: " + domainAnswer + "; ip: " + NetUtils.ipToString(ipLong));
                return true;
            }
        }
        return false;
    }

    private int firstAnswerIp(DnsMessage dnsMessage) {
        for (int i = 0; i < dnsMessage.header.answerCount; i++) {
            DnsRecord record = dnsMessage.answers[i];
            if (record.type == 1) {
                return NetUtils.readInt(record.data, 0);
            }
        }
        return 0;
    }

    private long firstAnswerIpLong(DnsMessage dnsMessage) {
        for (int i = 0; i < dnsMessage.header.answerCount; i++) {
            DnsRecord record = dnsMessage.answers[i];
            if (record.type == 1) {
                return NetUtils.readUnsignedInt(record.data, 0);
            }
        }
        return 0;
    }

    /**
     * Returns false for every message, so forwardQuery always goes on to forward.
     */
    private boolean isIntercepted(IpPacket ip, UdpHeader udp, DnsMessage dnsMessage) {
        DnsQuestion question = dnsMessage.questions[0];
        return false;
    }

    /**
     * Looks the type up in recordTypeNames; null when no name is stored for it.
     */
    public static String getRecordTypeName(int type) {
        return (String) recordTypeNames.get(type);
    }

    private void writeAnswer(byte[] rawIp, DnsMessage dnsMessage, int ip) {
        DnsQuestion question = dnsMessage.questions[0];
        dnsMessage.header.setAnswerCount((short) 1);
        dnsMessage.header.setAuthorityCount((short) 0);
        dnsMessage.header.setAdditionalCount((short) 0);

        // The new record starts right after the question, replacing any answer, authority and
        // additional records that followed it.
        DnsWriter writer = new DnsWriter(rawIp, question.getOffset() + question.getLength());
        // 0xC00C is a DNS compression pointer to offset 12, where the question name starts after
        // the 12-byte header.
        writer.setNamePointer((short) 0xC00C);
        writer.setType(question.type);
        writer.setDnsClass(question.dnsClass);
        writer.setTtl(ProxyConfig.instance.getDnsTtl());
        writer.setDataLength((short) 4);
        writer.setAddress(ip);
        // The 12-byte header plus the 16-byte answer (2 pointer, 2 type, 2 class, 4 TTL, 2 length,
        // 4 address) add 28 to the question.
        dnsMessage.length = question.getLength() + 28;
    }

    public void forwardQuery(IpPacket ip, UdpHeader udp, DnsMessage dnsMessage) {
        //intercept
        boolean intercepted = isIntercepted(ip, udp, dnsMessage);
        if (intercepted)
            return;

        PendingDnsQuery pendingQuery = new PendingDnsQuery();
        pendingQuery.id = dnsMessage.header.id;
        pendingQuery.timestamp = System.nanoTime();
        pendingQuery.srcIp = ip.getSourceIp();
        pendingQuery.srcPort = udp.getSourcePort();
        pendingQuery.dstIp = ip.getDestinationIp();
        pendingQuery.dstPort = udp.getDestinationPort();

        // A short wraps from 32767 to -32768; an id still pending 65536 queries later has its
        // entry replaced by put.
        this.transactionId++;

        dnsMessage.header.setId(this.transactionId);

        synchronized (pendingQueries) {
            // Expired entries are purged on each new query, under the same lock the receive thread
            // takes.
            cleanupExpired();
            pendingQueries.put(this.transactionId, pendingQuery);
        }

        InetSocketAddress remoteAddress = new InetSocketAddress(NetUtils.toInetAddress(pendingQuery.dstIp), pendingQuery.dstPort);
        DatagramPacket packet = new DatagramPacket(udp.data, udp.offset + 8, dnsMessage.length);
        packet.setSocketAddress(remoteAddress);
        try {
            // Sent only when protect succeeds; otherwise the pending entry stays until it expires.
            if (SocketUtils.protect(socket)) {
                socket.send(packet);
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    public void start() {
        m_Thread = new Thread(this, "DnsProxyThread");
        m_Thread.start();
    }

    /**
     * Closing the socket makes the receive blocked in run() throw, which ends the loop; run's
     * finally calls stop again, and the null check makes that call a no-op.
     */
    public void stop() {
        this.closed = true;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void run() {
        try {
            // Datagrams land at offset 28, so the 20-byte IP and 8-byte UDP headers can be written
            // in front of them in the same buffer and the whole packet emitted without copying.
            byte[] RECEIVE_BUFFER = new byte[3000];
            IpPacket ipHeader = new IpPacket(RECEIVE_BUFFER, 0);
            ipHeader.initHeader();

            UdpHeader udpHeader = new UdpHeader(RECEIVE_BUFFER, 20);
            ByteBuffer dnsBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
            dnsBuffer.position(28);
            dnsBuffer = dnsBuffer.slice();

            DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
            while (socket != null && !socket.isClosed()) {
                // receive shrinks the packet length to the size of the last datagram, so it is
                // reset before each call.
                packet.setLength(RECEIVE_BUFFER.length - 28);
                socket.receive(packet);

                dnsBuffer.clear();
                // Limits parsing to this datagram so bytes left over from a longer earlier reply
                // are not read.
                dnsBuffer.limit(packet.getLength());
                try {
                    DnsMessage dnsPacket = DnsMessage.parse(dnsBuffer);
                    if (dnsPacket != null) {
                        handleResponse(ipHeader, udpHeader, dnsPacket, dnsBuffer, packet.getSocketAddress());
                    }
                } catch (Exception e) {
                    // A malformed reply is logged and skipped; the loop keeps running.
                    e.printStackTrace(System.err);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            this.stop();
        }
    }

    public boolean closed;
    /**
     * Last id handed out; only forwardQuery changes it, and it does so without a lock.
     */
    private short transactionId;
    private final SparseArray<PendingDnsQuery> pendingQueries = new SparseArray<PendingDnsQuery>();
    /**
     * 10 seconds.
     */
    private final long timeoutNanos = 10 * 1000000000L;

    private static final ConcurrentHashMap recordTypeNames = new ConcurrentHashMap();
    private static final ConcurrentHashMap sharedCache = new ConcurrentHashMap();

    private Thread m_Thread;
    private DatagramSocket socket;

    /**
     * The original id and both endpoints of a forwarded query, kept so the reply can be addressed
     * back to the querier.
     */
    private static class PendingDnsQuery {
        public short id;
        public long timestamp;
        public int srcIp;
        public short srcPort;
        public int dstIp;
        public short dstPort;
    }
}

/*
 * Tests the packet helpers on hand-built byte arrays. IPv4, UDP, TCP and ICMP checksums are
 * checked by summing the covered bytes again. A DNS reply is parsed from inside a larger frame,
 * rewritten in place with DnsWriter and parsed again. HostParser is run on an HTTP request and on
 * a TLS ClientHello.
 */
package netcodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import dnsmessage.DnsMessage;
import dnsmessage.DnsWriter;
import sniff.HostParser;

public class PacketViewTest {

    /** An IPv4 packet 10.8.0.2 -> 200.1.2.3 of the given protocol with a payload after the header. */
    static IpPacket packet(int protocol, int headerLength, byte[] payload) {
        // The array holds a 20-byte IPv4 header, then headerLength bytes of transport header, then
        // the payload, and the total length is taken from the array size.
        IpPacket ip = new IpPacket(new byte[20 + headerLength + payload.length], 0);
        ip.initHeader();
        ip.setProtocol((byte) protocol);
        ip.setTotalLength(ip.data.length);
        ip.setSourceIp(NetUtils.ipStringToInt("10.8.0.2"));
        ip.setDestinationIp(NetUtils.ipStringToInt("200.1.2.3"));
        System.arraycopy(payload, 0, ip.data, 20 + headerLength, payload.length);
        return ip;
    }

    /** The one's-complement sum over a checksummed range, checksum included, is 0xFFFF. */
    static int verify(long pseudo, byte[] data, int offset, int len) {
        // The tests expect 0 from this for every range whose stored checksum is right.
        return NetUtils.checksum(pseudo, data, offset, len);
    }

    /**
     * Pseudo-header sum: each address split into its high and low 16-bit halves, plus protocol and
     * transport length. For UDP with "hello" that is 13.
     */
    static long pseudo(IpPacket ip, int protocol, int len) {
        return (ip.getSourceIpLong() >> 16) + (ip.getSourceIp() & 0xFFFF) + (ip.getDestinationIpLong() >> 16)
                + (ip.getDestinationIp() & 0xFFFF) + protocol + len;
    }

    @Test
    public void checksumsOfIpUdpTcpIcmp() {
        // Five bytes, an odd length, so each checksum must handle a trailing single byte.
        byte[] odd = "hello".getBytes();
        IpPacket ip = packet(17, 8, odd);
        UdpHeader udp = new UdpHeader(ip.data, 20);
        udp.setSourcePort((short) 40000);
        udp.setDestinationPort((short) 53);
        udp.setTotalLength(8 + odd.length);
        NetUtils.computeUdpChecksum(ip, udp);
        // The IP header checksum covers only its 20 bytes, with no pseudo header.
        assertEquals(0, verify(0, ip.data, 0, 20));
        // 13 is the 8-byte UDP header plus 5 payload bytes.
        assertEquals(0, verify(pseudo(ip, 17, 13), ip.data, 20, 13));
        assertEquals(40000, udp.getSourcePortInt());
        assertEquals("200.1.2.3", NetUtils.ipToString(ip.getDestinationIpLong()));

        ip = packet(6, 20, odd);
        TcpPacket tcp = new TcpPacket(ip.data, 20);
        // Byte 32 is TCP byte 12, the data-offset field; 0x50 means 5 words, which getHeaderLength
        // reads back as 20.
        ip.data[32] = 0x50;
        NetUtils.computeTcpChecksum(ip, tcp);
        assertEquals(20, tcp.getHeaderLength());
        // 25 is the 20-byte TCP header plus 5 payload bytes.
        assertEquals(0, verify(pseudo(ip, 6, 25), ip.data, 20, 25));

        ip = packet(1, 8, odd);
        // The first ICMP byte, type 8, is an echo request.
        ip.data[20] = 8;
        NetUtils.computeIcmpChecksum(ip, new IcmpPacket(ip.data, 20));
        // ICMP is checked with no pseudo header, over its 8 header bytes and 5 payload bytes.
        assertEquals(0, verify(0, ip.data, 20, 13));
    }

    static byte[] dnsReply() {
        ByteBuffer b = ByteBuffer.allocate(64);
        // Header: id 7, flags 0x8180 (a standard response with recursion), 1 question and 2
        // answers; the putInt(0) zeroes both the authority and additional counts.
        b.putShort((short) 7).putShort((short) 0x8180).putShort((short) 1).putShort((short) 2).putInt(0);
        // Question name a.game.test as length-prefixed labels; with its type and class the
        // question takes 17 bytes.
        b.put((byte) 1).put((byte) 'a').put((byte) 4).put("game".getBytes()).put((byte) 4).put("test".getBytes()).put((byte) 0);
        b.putShort((short) 1).putShort((short) 1);
        // CNAME answer: name pointer to offset 12, data a 2-byte pointer to offset 14, which is
        // "game.test".
        b.putShort((short) 0xC00C).putShort((short) 5).putShort((short) 1).putInt(60).putShort((short) 2).putShort((short) 0xC00E);
        b.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[]{127, 0, 0, 7});
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void dnsParseAndRewriteInPlace() {
        byte[] frame = new byte[100];
        byte[] reply = dnsReply();
        System.arraycopy(reply, 0, frame, 28, reply.length);
        // The reply sits at 28, after a 20-byte IP and 8-byte UDP header; the slice starts its DNS
        // offsets at zero.
        ByteBuffer slice = ByteBuffer.wrap(frame, 28, reply.length).slice();
        DnsMessage message = DnsMessage.parse(slice);
        assertEquals("a.game.test", message.questions[0].domain);
        // getOffset gives the position in the backing frame, 28 + 12 = 40, not in the slice.
        assertEquals(28 + 12, message.questions[0].getOffset());
        assertEquals(5, message.answers[0].type);
        assertEquals(127, message.answers[1].data[0]);

        // the proxies' rewrite: one A answer right after the question, address read and written back
        int address = NetUtils.readInt(message.answers[1].data, 0);
        message.header.setAnswerCount((short) 1);
        // Writing starts at 40 + 17 = 57, overwriting the CNAME answer with a single 16-byte A
        // answer.
        DnsWriter writer = new DnsWriter(frame, message.questions[0].getOffset() + message.questions[0].getLength());
        writer.setNamePointer((short) 0xC00C);
        writer.setType((short) 1);
        writer.setDnsClass((short) 1);
        writer.setTtl(30);
        writer.setDataLength((short) 4);
        writer.setAddress(address);
        // 12 + 17 + 16 = 45 bytes takes in only the rewritten answer, matching the answer count of
        // 1.
        DnsMessage again = DnsMessage.parse(ByteBuffer.wrap(frame, 28, 12 + 17 + 16).slice());
        assertEquals(1, again.answers.length);
        assertEquals(NetUtils.ipStringToLong("127.0.0.7"), NetUtils.readUnsignedInt(again.answers[0].data, 0));
        // 20 bytes stop partway through the question, so parsing gives null.
        assertNull(DnsMessage.parse(ByteBuffer.wrap(reply, 0, 20)));
    }

    @Test
    public void hostOfHttpAndTls() {
        // The header name is in lower case and carries a port; parseHost gives the host without
        // it.
        byte[] http = "GET / HTTP/1.1\r\nhost: a.game.test:8080\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals("a.game.test", HostParser.parseHost(http, 0, http.length));
        byte[] name = "b.game.test".getBytes();
        ByteBuffer b = ByteBuffer.allocate(200);
        // TLS ClientHello with the record and handshake lengths left at 0, one cipher suite and
        // the null compression method.
        b.put((byte) 0x16).putShort((short) 0x0301).putShort((short) 0).put((byte) 1).put(new byte[3]).putShort((short) 0x0303)
                .put(new byte[32]).put((byte) 0).putShort((short) 2).putShort((short) 0x1301).put((byte) 1).put((byte) 0)
                .putShort((short) (9 + name.length)).putShort((short) 0).putShort((short) (5 + name.length))
                .putShort((short) (3 + name.length)).put((byte) 0).putShort((short) name.length).put(name);
        assertEquals("b.game.test", HostParser.parseHost(b.array(), 0, b.position()));
    }
}

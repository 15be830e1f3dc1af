/*
 * Static helpers for IPv4 address formats, fixed-width integer encoding and the Internet checksum
 * of IP, TCP, UDP and ICMP packets. A checksum runs from a compute*Checksum method through
 * pseudoHeader (TCP and UDP only) to checksum, which sums big-endian words read by readU16. Each
 * compute* method refreshes the IP header checksum first, so callers must set lengths and
 * addresses before calling it. Mixing the little-endian readInt family and the big-endian
 * U16/BigInt family on one field gives byte-swapped values.
 */
package netcodec;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address text/number conversions, checksums and the relay-frame codec. Relay-frame fields
 * (readInt, writeInt, writeShort, writeUInt32) are little-endian, as util.core.PacketEncoder frames
 * them; IP header fields and DNS addresses (readUnsignedInt) are big-endian.
 */
public class NetUtils {

    public static String ipToString(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static int ipStringToInt(String ip) {
        String[] parts = ip.trim().split("\\.");
        int value = 0;
        for (String part : parts) {
            value = (value << 8) | (Integer.parseInt(part) & 0xFF);
        }
        return value;
    }

    public static long ipStringToLong(String ip) {
        return ipStringToInt(ip) & 0xFFFFFFFFL;
    }

    public static InetAddress toInetAddress(int ip) {
        byte[] addr = new byte[4];
        writeBigInt(addr, 0, ip);
        try {
            return InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** Exit id from an exit code "a-b": (a << 16) | b. */
    public static int combineExitCode(int a, int b) {
        // e.g. "3-7" gives (3 << 16) | 7 = 196615.
        return (a << 16) | b;
    }

    public static int readInt(byte[] data, int offset) {
        // Little-endian: bytes 01 02 03 04 give 0x04030201.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void writeUInt32(byte[] data, int offset, long value) {
        // Only the low 32 bits are written, so larger values wrap.
        writeInt(data, offset, (int) value);
    }

    public static long readUnsignedInt(byte[] data, int offset) {
        return readBigInt(data, offset) & 0xFFFFFFFFL;
    }

    static int readU16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    static void writeU16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static int readBigInt(byte[] data, int offset) {
        // Big-endian: bytes 01 02 03 04 give 0x01020304.
        return readU16(data, offset) << 16 | readU16(data, offset + 2);
    }

    static void writeBigInt(byte[] data, int offset, int value) {
        writeU16(data, offset, value >>> 16);
        writeU16(data, offset + 2, value);
    }

    /** RFC 1071 one's-complement checksum of len bytes, starting from a partial sum. */
    static int checksum(long sum, byte[] data, int offset, int len) {
        // Adds 16-bit words into a long, so carries are kept until the fold below.
        for (; len > 1; len -= 2, offset += 2) {
            sum += readU16(data, offset);
        }
        if (len > 0) {
            // An odd trailing byte counts as the high half of a word padded with zero.
            sum += (data[offset] & 0xFF) << 8;
        }
        // Folds carries back into the low 16 bits, e.g. 0x1FFFE becomes 0xFFFF, whose complement
        // is 0.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) ~sum & 0xFFFF;
    }

    private static long pseudoHeader(IpPacket ip, int protocol, int len) {
        // The pseudo header is the sum of both addresses as 16-bit halves, the protocol number and
        // the segment length. It goes into checksum as the starting sum.
        return (ip.getSourceIpLong() >> 16) + (ip.getSourceIp() & 0xFFFF) + (ip.getDestinationIpLong() >> 16)
                + (ip.getDestinationIp() & 0xFFFF) + protocol + len;
    }

    public static void computeTcpChecksum(IpPacket ip, TcpPacket tcp) {
        ip.updateHeaderChecksum();
        // TCP carries no length of its own, so the segment length is the IP total length minus the
        // IP header length.
        int len = ip.getDataLength();
        writeU16(tcp.data, tcp.offset + 16, 0);
        writeU16(tcp.data, tcp.offset + 16, checksum(pseudoHeader(ip, 6, len), tcp.data, tcp.offset, len));
    }

    public static void computeUdpChecksum(IpPacket ip, UdpHeader udp) {
        ip.updateHeaderChecksum();
        int len = udp.getTotalLength();
        writeU16(udp.data, udp.offset + 6, 0);
        int sum = checksum(pseudoHeader(ip, 17, len), udp.data, udp.offset, len);
        // A computed 0 is sent as 0xFFFF, because a UDP checksum of 0 means none was computed; in
        // one's complement the two are equal.
        writeU16(udp.data, udp.offset + 6, sum == 0 ? 0xFFFF : sum);
    }

    public static void computeIcmpChecksum(IpPacket ip, IcmpPacket icmp) {
        ip.updateHeaderChecksum();
        writeU16(icmp.data, icmp.offset + 2, 0);
        // ICMP takes no pseudo header; the sum covers the whole IP payload.
        writeU16(icmp.data, icmp.offset + 2, checksum(0, icmp.data, icmp.offset, ip.getDataLength()));
    }
}

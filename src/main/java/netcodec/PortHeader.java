/*
 * Reads and writes the two 16-bit big-endian port fields that open a TCP or UDP header. TcpPacket
 * and UdpHeader add their own fields on top.
 */
package netcodec;

/** The source and destination ports that open a TCP or UDP header; offset is absolute in data. */
public class PortHeader {
    public byte[] data;
    public int offset;

    public PortHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public short getSourcePort() {
        // A short keeps the raw 16 bits, so ports above 32767 come out negative; e.g. 50000 reads
        // as -15536, while the Int getters give 50000.
        return (short) NetUtils.readU16(data, offset);
    }

    public short getDestinationPort() {
        return (short) NetUtils.readU16(data, offset + 2);
    }

    public int getSourcePortInt() {
        return NetUtils.readU16(data, offset);
    }

    public int getDestinationPortInt() {
        return NetUtils.readU16(data, offset + 2);
    }

    public void setSourcePort(short port) {
        // A negative short writes the same two bytes as its unsigned value, since only the low 16
        // bits are stored.
        NetUtils.writeU16(data, offset, port);
    }

    public void setDestinationPort(short port) {
        NetUtils.writeU16(data, offset + 2, port);
    }
}

/*
 * Adds the UDP length at bytes 4–5. It counts the 8-byte header plus the payload and is the span
 * computeUdpChecksum sums over.
 */
package netcodec;

/** UDP header view; offset is absolute in data. */
public class UdpHeader extends PortHeader {
    public UdpHeader(byte[] data, int offset) {
        super(data, offset);
    }

    public int getTotalLength() {
        return NetUtils.readU16(data, offset + 4);
    }

    public void setTotalLength(int length) {
        NetUtils.writeU16(data, offset + 4, length);
    }
}

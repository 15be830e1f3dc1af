/*
 * Adds the TCP header length: the upper nibble of byte 12 times 4, so 0x50 gives 20.
 */
package netcodec;

/** TCP header view; offset is absolute in data. */
public class TcpPacket extends PortHeader {
    public TcpPacket(byte[] data, int offset) {
        super(data, offset);
    }

    public int getHeaderLength() {
        return ((data[offset + 12] & 0xFF) >> 4) * 4;
    }
}

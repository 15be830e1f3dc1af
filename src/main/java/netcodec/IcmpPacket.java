/*
 * Points at an ICMP message inside a shared packet array; NetUtils.computeIcmpChecksum fills its
 * checksum field.
 */
package netcodec;

/** ICMP message view: type +0, code +1, checksum +2. */
public class IcmpPacket {
    public byte[] data;
    public int offset;

    public IcmpPacket(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}

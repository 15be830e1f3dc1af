/*
 * Reads and writes IPv4 header fields in a shared packet array at offset, without copying. Lengths
 * come from the header itself: the header length from the low nibble of byte 0, the total length
 * from bytes 2–3. getDataLength is therefore valid only once both fields hold real values. The
 * address getters return signed ints; the Long variants give the unsigned value for arithmetic and
 * for NetUtils.ipToString.
 */
package netcodec;

/**
 * IPv4 header view over a shared packet buffer; fields are big-endian, relative to offset.
 */
public class IpPacket {
    public byte[] data;
    public int offset;

    public IpPacket(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    /** Writes a plain IPv4/UDP header (0x45, TTL 64, protocol 17) for replies built in place. */
    public void initHeader() {
        // Zeroes the whole 20-byte header first, so identification, flags, checksum and addresses
        // start clear. The caller must then set the lengths and addresses and call
        // updateHeaderChecksum.
        java.util.Arrays.fill(data, offset, offset + 20, (byte) 0);
        // 0x45 is version 4 with a 5-word header, so getHeaderLength gives 20.
        data[offset] = 0x45;
        data[offset + 8] = 64;
        data[offset + 9] = 17;
    }

    public int getHeaderLength() {
        // e.g. 0x46 gives 6 * 4 = 24 bytes, a header carrying options.
        return (data[offset] & 0x0F) * 4;
    }

    public int getTotalLength() {
        return NetUtils.readU16(data, offset + 2);
    }

    public void setTotalLength(int value) {
        NetUtils.writeU16(data, offset + 2, value);
    }

    public int getDataLength() {
        // e.g. a total length of 60 with a 20-byte header leaves 40 bytes of payload.
        return getTotalLength() - getHeaderLength();
    }

    public long getIdentification() {
        return NetUtils.readU16(data, offset + 4);
    }

    public int getDontFragmentFlag() {
        return (NetUtils.readU16(data, offset + 6) >> 14) & 1;
    }

    /**
     * Bytes 6–7 hold bit 14 don't-fragment, bit 13 more-fragments, and in the low 13 bits the
     * fragment offset in 8-byte units.
     */
    public int getMoreFragmentsFlag() {
        return (NetUtils.readU16(data, offset + 6) >> 13) & 1;
    }

    public int getFragmentOffset() {
        return NetUtils.readU16(data, offset + 6) & 0x1FFF;
    }

    public void clearFragmentFlags() {
        // Masking with 0x4000 keeps don't-fragment and clears more-fragments and the offset, so
        // the packet reads as unfragmented.
        NetUtils.writeU16(data, offset + 6, NetUtils.readU16(data, offset + 6) & 0x4000);
    }

    public void updateHeaderChecksum() {
        // The checksum field is zeroed first because the sum covers it.
        NetUtils.writeU16(data, offset + 10, 0);
        NetUtils.writeU16(data, offset + 10, NetUtils.checksum(0, data, offset, getHeaderLength()));
    }

    public byte getProtocol() {
        return data[offset + 9];
    }

    public void setProtocol(byte value) {
        data[offset + 9] = value;
    }

    public int getSourceIp() {
        return NetUtils.readBigInt(data, offset + 12);
    }

    public int getDestinationIp() {
        return NetUtils.readBigInt(data, offset + 16);
    }

    public long getSourceIpLong() {
        return getSourceIp() & 0xFFFFFFFFL;
    }

    public long getDestinationIpLong() {
        return getDestinationIp() & 0xFFFFFFFFL;
    }

    public void setSourceIp(int value) {
        NetUtils.writeBigInt(data, offset + 12, value);
    }

    public void setDestinationIp(int value) {
        NetUtils.writeBigInt(data, offset + 16, value);
    }
}

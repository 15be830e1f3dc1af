/*
 * Each setter writes only its own big-endian field at a fixed place after offset: name pointer +0,
 * type +2, class +4, TTL +6, data length +10, address +12. Because no setter touches another
 * field's bytes, the setters can be called in any order.
 */
package dnsmessage;

import netcodec.NetUtils;

/** Writes one 16-byte answer record in place at offset. */
public class DnsWriter {
    private final byte[] data;
    private final int offset;

    public DnsWriter(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public void setNamePointer(short value) {
        DnsMessage.writeShort(data, offset, value);
    }

    public void setType(short value) {
        DnsMessage.writeShort(data, offset + 2, value);
    }

    public void setDnsClass(short value) {
        DnsMessage.writeShort(data, offset + 4, value);
    }

    /**
     * The TTL is split into two halves, e.g. 300 (0x0000012C) is written as 00 00 01 2C.
     */
    public void setTtl(int value) {
        DnsMessage.writeShort(data, offset + 6, (short) (value >> 16));
        DnsMessage.writeShort(data, offset + 8, (short) value);
    }

    public void setDataLength(short value) {
        DnsMessage.writeShort(data, offset + 10, value);
    }

    /** Same byte order as NetUtils.readInt, which read the address from an answer. */
    public void setAddress(int value) {
        NetUtils.writeInt(data, offset + 12, value);
    }
}

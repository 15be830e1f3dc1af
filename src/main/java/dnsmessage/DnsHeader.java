/*
 * A view over the DNS header at an offset in a shared message buffer. It reads and writes
 * big-endian shorts through DnsMessage's helpers.
 */
package dnsmessage;

/** The 12-byte DNS header, read at parse time; setters write through to the message bytes. */
public class DnsHeader {
    public short id;
    public short questionCount;
    public short answerCount;
    private final byte[] data;
    private final int offset;

    public DnsHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
        // Offsets follow the header layout: id at 0, question count at 4 and answer count at 6,
        // with authority at 8 and additional at 10.
        id = DnsMessage.readShort(data, offset);
        questionCount = DnsMessage.readShort(data, offset + 4);
        answerCount = DnsMessage.readShort(data, offset + 6);
    }

    public void setId(short value) {
        id = value;
        DnsMessage.writeShort(data, offset, value);
    }

    public void setAnswerCount(short value) {
        answerCount = value;
        DnsMessage.writeShort(data, offset + 6, value);
    }

    /**
     * Authority and additional counts are not cached in fields, so only the buffer bytes change.
     */
    public void setAuthorityCount(short value) {
        DnsMessage.writeShort(data, offset + 8, value);
    }

    public void setAdditionalCount(short value) {
        DnsMessage.writeShort(data, offset + 10, value);
    }
}

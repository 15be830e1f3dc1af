/*
 * Holds one parsed question: its name, type and class, and where its bytes sit in the message
 * array, as DnsMessage.parse fills them in.
 */
package dnsmessage;

public class DnsQuestion {
    public String domain;
    public short type;
    public short dnsClass;
    int offset;
    int length;

    /** Absolute index of the question in the backing array. */
    public int getOffset() {
        return offset;
    }

    /** Encoded name length plus the 4 bytes of type and class. */
    public int getLength() {
        return length;
    }
}

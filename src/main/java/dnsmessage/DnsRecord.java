/*
 * One answer as parse keeps it: its record type and a copy of its record data.
 */
package dnsmessage;

public class DnsRecord {
    public short type;
    public byte[] data;
}

package netcodec;

/** UDP header view; offset is absolute in data. */
public class UdpHeader {
    public byte[] data;
    public int offset;

    public UdpHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public short getSourcePort() {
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
        NetUtils.writeU16(data, offset, port);
    }

    public void setDestinationPort(short port) {
        NetUtils.writeU16(data, offset + 2, port);
    }

    public int getTotalLength() {
        return NetUtils.readU16(data, offset + 4);
    }

    public void setTotalLength(int length) {
        NetUtils.writeU16(data, offset + 4, length);
    }
}

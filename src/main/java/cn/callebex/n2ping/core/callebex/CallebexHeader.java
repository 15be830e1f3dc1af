package cn.callebex.n2ping.core.callebex;

import netcodec.NetUtils;

import java.nio.ByteBuffer;

/**
 * Eight-byte header: a 4-byte tLength at offset 0, then a 4-byte type at offset 4.
 */
public class CallebexHeader {

    static final short offset_tlen = 0;
    static final short offset_type = 4;
    public static int mOffset;
    public static byte[] mData;
    public int tLength;
    public int type;

    public CallebexHeader() {
    }

    /**
     * The buffer must have an accessible backing array; reading starts at its current position.
     */
    public static CallebexHeader fromBytes(ByteBuffer buffer) {
        CallebexHeader header = new CallebexHeader(buffer.array(), buffer.arrayOffset() + buffer.position());
        header.tLength = NetUtils.readInt(mData, mOffset + offset_tlen);
        header.type = NetUtils.readInt(mData, mOffset + offset_type);
        return header;
    }

    public void toBytes(ByteBuffer buffer) {
        byte[] tLengthData = new byte[4];
        NetUtils.writeInt(tLengthData, 0, this.tLength);
        buffer.put(tLengthData);
        byte[] typeData = new byte[4];
        NetUtils.writeInt(typeData, 0, this.type);
        buffer.put(typeData);
    }

    /**
     * Sets the static mData and mOffset shared by every header, so each new header replaces them.
     */
    public CallebexHeader(byte[] data, int offset) {
        CallebexHeader.mData = data;
        CallebexHeader.mOffset = offset;
    }
}

/*
 * Reads and writes an 8-byte header made of a 4-byte int length at offset 0 and a 4-byte int type
 * at offset 4. fromBytes reads from the buffer's backing array at its current position without
 * moving that position. toBytes puts both ints into the buffer and advances its position by 8.
 */
package cn.callebex.n2ping.core.callebex;

import netcodec.NetUtils;

import java.nio.ByteBuffer;

public class CallebexHeader {

    static final short offset_tlen = 0;
    static final short offset_type = 4;
    public int mOffset;
    public byte[] mData;
    public int tLength;
    public int type;

    public CallebexHeader() {
    }

    public static CallebexHeader fromBytes(ByteBuffer buffer) {
        // buffer.array() needs an array-backed, writable buffer; a direct or read-only buffer
        // throws here. Adding arrayOffset to position finds the header inside a sliced buffer.
        CallebexHeader header = new CallebexHeader(buffer.array(), buffer.arrayOffset() + buffer.position());
        header.tLength = NetUtils.readInt(header.mData, header.mOffset + offset_tlen);
        header.type = NetUtils.readInt(header.mData, header.mOffset + offset_type);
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
     * Keeps the buffer and offset this header is read from.
     */
    public CallebexHeader(byte[] data, int offset) {
        this.mData = data;
        this.mOffset = offset;
    }
}

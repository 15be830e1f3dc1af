/*
 * Parses a datagram payload into an 8-byte CallebexHeader plus decoded text, and writes it back as
 * the header bytes followed by the text's bytes.
 */
package cn.callebex.n2ping.core.callebex;

import net.PayloadDecoder;

import java.nio.ByteBuffer;

public class CallebexPacket {

    public int Size = 8;
    public CallebexHeader Header = new CallebexHeader();
    public String data = "";

    public static CallebexPacket fromBytes(ByteBuffer buffer) {

        // Payloads shorter than the 8 header bytes give null, not a packet.
        if (buffer.limit() < 8) {
            return null;
        }
        CallebexPacket packet = new CallebexPacket();
        packet.Size = buffer.limit();
        packet.Header = CallebexHeader.fromBytes(buffer);
        // position(8) is absolute, so decoding assumes the header began at position 0.
        buffer.position(8);
        packet.data = PayloadDecoder.decode(buffer);
        return packet;
    }

    public void toBytes(ByteBuffer buffer) {
        this.Header.toBytes(buffer);
        buffer.put(this.data.getBytes());
    }
}

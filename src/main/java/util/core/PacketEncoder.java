/*
 * Frames a JSON object as an 8-byte header, total length then type, both little-endian, followed
 * by the JSON text bytes.
 */
package util.core;

import org.json.JSONObject;

public abstract class PacketEncoder {
    public static byte[] encodePacket(JSONObject data, int type) {
        //这个是小端序即相反的咯..
        byte[] dataBytes = data.toString().getBytes();
        byte[] sendBytes = new byte[8+dataBytes.length];
        // The length counts the header too: a 2-byte body "{}" gives 10, written as 0A 00 00 00.
        byte[] lengthBytes = MiscUtils.intToLittleEndianBytes(dataBytes.length+8);

        byte[] typeBytes = MiscUtils.intToLittleEndianBytes(type);
        for (int i = 0; i < lengthBytes.length; i++) {
            sendBytes[i] = lengthBytes[i];
        }
        for (int i = 0; i < typeBytes.length; i++) {
            sendBytes[i+4] = typeBytes[i];
        }
        for (int i = 0; i < dataBytes.length; i++) {
            sendBytes[i+8] = dataBytes[i];
        }

        return sendBytes;
    }
}

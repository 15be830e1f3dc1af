/*
 * Turns the unread bytes of an array-backed ByteBuffer into UTF-8 text without moving its
 * position.
 */
package net;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class PayloadDecoder {
    /** The bytes from position to limit as text. */
    public static String decode(ByteBuffer buffer) {
        return new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(), StandardCharsets.UTF_8);
    }
}

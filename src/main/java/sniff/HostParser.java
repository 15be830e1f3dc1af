/*
 * Finds the target host in the first bytes a client sends. If they start a TLS ClientHello, it
 * reads the server_name extension; otherwise it scans plain-text HTTP headers for Host. Index
 * errors from a truncated or unusual payload are caught, so the result is a host or null.
 */
package sniff;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Finds the host of a connection's first client payload: HTTP Host header or TLS SNI. */
public class HostParser {

    public static String parseHost(byte[] data, int offset, int length) {
        try {
            // 0x16 is the TLS handshake record type, and byte 5, the first byte after the 5-byte
            // record header, is 1 for ClientHello.
            if (length > 5 && data[offset] == 0x16 && data[offset + 5] == 1) {
                return parseSni(data, offset, offset + length);
            }
            // ISO-8859-1 decodes one char per byte, so no input fails to decode.
            String text = new String(data, offset, length, StandardCharsets.ISO_8859_1);
            for (String line : text.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("host:")) {
                    String host = line.substring(5).trim();
                    int colon = host.indexOf(':');
                    // The port is cut off, e.g. "Host: a.test:8080" gives "a.test".
                    return colon > 0 ? host.substring(0, colon) : host;
                }
                // A blank line ends the headers, so a Host line in the body is never matched.
                if (line.isEmpty()) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            // not a parsable request
        }
        return null;
    }

    private static int u16(byte[] data, int p) {
        return (data[p] & 0xFF) << 8 | (data[p + 1] & 0xFF);
    }

    /** TLS record (5) + handshake header (4) + version (2) + random (32), then session id, ciphers, compression, extensions. */
    private static String parseSni(byte[] data, int p, int end) {
        p += 5 + 4 + 2 + 32;
        // Each step skips one length-prefixed field: session id (1-byte length), cipher suites
        // (2-byte length), compression methods (1-byte length).
        p += 1 + (data[p] & 0xFF);
        p += 2 + u16(data, p);
        p += 1 + (data[p] & 0xFF);
        // Clamped to end, so an extensions length that claims more than the payload does not drive
        // the loop past it.
        int extEnd = Math.min(end, p + 2 + u16(data, p));
        p += 2;
        while (p + 4 <= extEnd) {
            int type = u16(data, p);
            int len = u16(data, p + 2);
            // Extension type 0 is server_name. Its data holds a 2-byte list length, a 1-byte name
            // type at p+6 (0 for a host name), a 2-byte name length at p+7 and the name from p+9.
            if (type == 0 && data[p + 6] == 0) {
                return new String(data, p + 9, u16(data, p + 7), StandardCharsets.US_ASCII);
            }
            p += 4 + len;
        }
        return null;
    }
}

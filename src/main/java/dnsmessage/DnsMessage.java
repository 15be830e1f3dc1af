/*
 * Parses a DNS message between a ByteBuffer's position and limit, recording absolute indices into
 * the backing array so callers can later patch those bytes in place, as DnsWriter does. parse
 * hands the 12-byte header to DnsHeader, whose question and answer counts size the two arrays. It
 * then walks each question and answer in order, advancing one cursor p. readName expands label
 * runs and compression pointers. readShort and writeShort give the big-endian 16-bit access that
 * DnsWriter also uses. Malformed input ends as null, whether an explicit check fails or indexing
 * throws.
 */
package dnsmessage;

import java.nio.ByteBuffer;

/** A DNS message parsed in place; offsets are absolute in the buffer's backing array. */
public class DnsMessage {
    public DnsHeader header;
    public DnsQuestion[] questions;
    public DnsRecord[] answers;
    public int length;

    /** Parses position..limit of buffer; null when shorter than a header or malformed. */
    public static DnsMessage parse(ByteBuffer buffer) {
        // array() needs an array-backed buffer; arrayOffset is added so indices stay right for a
        // slice of a larger array.
        byte[] data = buffer.array();
        int start = buffer.arrayOffset() + buffer.position();
        int end = buffer.arrayOffset() + buffer.limit();
        if (end - start < 12) {
            return null;
        }
        try {
            DnsMessage message = new DnsMessage();
            message.length = end - start;
            message.header = new DnsHeader(data, start);
            int p = start + 12;
            message.questions = new DnsQuestion[message.header.questionCount];
            for (int i = 0; i < message.questions.length; i++) {
                DnsQuestion question = new DnsQuestion();
                StringBuilder name = new StringBuilder();
                question.offset = p;
                // start is passed because compression pointers count from the message's first
                // byte, not from the array's.
                p = readName(data, p, start, end, name, 0);
                question.domain = name.toString();
                // After the name come type (+0) and class (+2); e.g. the name "a.b", encoded as 1
                // 'a' 1 'b' 0, takes 5 bytes, so the question length is 5 + 4 = 9.
                question.type = readShort(data, p);
                question.dnsClass = readShort(data, p + 2);
                p += 4;
                question.length = p - question.offset;
                message.questions[i] = question;
            }
            message.answers = new DnsRecord[message.header.answerCount];
            for (int i = 0; i < message.answers.length; i++) {
                DnsRecord record = new DnsRecord();
                // Answer names are read only to skip them; after the name come type +0, class +2,
                // TTL +4 and data length +8, 10 bytes before the record data.
                p = readName(data, p, start, end, new StringBuilder(), 0);
                record.type = readShort(data, p);
                // & 0xFFFF turns lengths above 32767 back into positive ints.
                int rdLength = readShort(data, p + 8) & 0xFFFF;
                p += 10;
                if (p + rdLength > end) {
                    return null;
                }
                record.data = new byte[rdLength];
                System.arraycopy(data, p, record.data, 0, rdLength);
                p += rdLength;
                message.answers[i] = record;
            }
            // Question type and class reads are not checked against end, so a walk that ended past
            // the limit is rejected here.
            return p > end ? null : message;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Appends the dotted name at p (following compression pointers) and returns the index after it. */
    private static int readName(byte[] data, int p, int start, int end, StringBuilder name, int depth) {
        while (true) {
            // The depth cap of 16 makes a pointer loop throw instead of recursing without end.
            if (p >= end || depth > 16) {
                throw new IllegalArgumentException("bad name");
            }
            int len = data[p] & 0xFF;
            if (len == 0) {
                return p + 1;
            }
            // Top two bits set mark a 2-byte pointer whose low 14 bits are an offset from start;
            // e.g. C0 0C points 12 bytes in, just past the header. The name ends at the pointer,
            // so the walk resumes 2 bytes on.
            if ((len & 0xC0) == 0xC0) {
                readName(data, start + ((len & 0x3F) << 8 | (data[p + 1] & 0xFF)), start, end, name, depth + 1);
                return p + 2;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            // ISO-8859-1 maps each byte to one char, so label bytes pass through unchanged.
            name.append(new String(data, p + 1, len, java.nio.charset.StandardCharsets.ISO_8859_1));
            p += len + 1;
        }
    }

    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }

    static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}

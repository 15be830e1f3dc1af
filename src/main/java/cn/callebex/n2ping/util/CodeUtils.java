/*
 * Builds a lowercase hex MD5 digest of a string and a short display id from that digest.
 */
package cn.callebex.n2ping.util;

import java.security.MessageDigest;

public abstract class CodeUtils {
    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // "%02x" keeps leading zeros, so each byte gives two digits and the digest is
                // always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // The shown user id: the first 8 hex digits of the uid's MD5, then the uid.
    public static String joinHashParts(String md5, String uid) {
        // Math.min covers a short digest: if md5 returned "" this gives the uid alone.
        return md5.substring(0, Math.min(8, md5.length())) + uid;
    }
}

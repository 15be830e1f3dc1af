/*
 * Encodes a string by flipping every byte, Base64-encoding it without padding, and adding a tag
 * for the pad count plus a leading tag followed by that many random filler characters; decode
 * reverses these steps. Both methods return an empty string on malformed input or any exception.
 */
package cn.callebex.n2ping.util;

import android.util.Base64;

import java.util.Arrays;
import java.util.Random;

public abstract class TextCodec {
    public static Random random = new Random();
    /**
     * A tag's position in this array carries its meaning: in the leading tag it is the filler
     * length, in the second tag the number of '=' pads to restore.
     */
    static String[] prefixes = new String[]{"MA","cQ","cw","Yw","Zg","dA","aA","bQ","aw","bw","Ow"};
    static String[] paddingPrefixes = new String[]{"MA","cQ","cw"};

    static String randomChars(int count){
        String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        char[] str = source.toCharArray();
        String target = "";
        for (int i = 0; i < count; i++) {
            target += str[random.nextInt(str.length)];
        }
        return target;
    }
    public static String repeatChar(int count, char ch) {
        String result = "";
        for (int i = 0; i < count; i++) result += ch;
        return result;
    }

    public static String decode(String text){
        try {
            if(text.length() < 2){
                return "";
            }
            String prefix = text.substring(0,2);
            int index = Arrays.asList(prefixes).indexOf(prefix);
            if(index == -1){
                return "";
            }
            // substring(index+2) skips the tag and index filler characters, e.g. a leading tag at
            // position 3 drops 5 characters.
            text = text.substring(index+2);
            if(text.length() < 2){
                return "";
            }
            prefix = text.substring(0,2);
            index = Arrays.asList(prefixes).indexOf(prefix);
            if(index == -1){
                return "";
            }
            text = text.substring(2);
            text = text + repeatChar(index, '=');
            int mod = text.length()%4;
            // Any length that is still not a multiple of 4 gets more '=', e.g. length 10 gets 2.
            text = text + repeatChar(mod == 0 ? 0 : 4-mod, '=');
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            for (int i = 0; i < data.length; i++) {
                // XOR with all ones flips every bit, so applying it again in encode or decode
                // restores the bytes.
                data[i] = (byte) (data[i] ^ 0xffffffff);
            }
            return new String(data);
        } catch (Exception e) {
            return "";
        }
    }

    public static String encode(String sourceText){
        try {
            byte[] data = sourceText.getBytes();
            int len = data.length;
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ 0xffffffff);
            }
            String text = Base64.encodeToString(data, Base64.NO_WRAP);
            int index = text.indexOf('=');
            String s;
            if(index != -1){
                int count = text.length() - index;
                text = text.substring(0, index);
                // Base64 output has at most two '=', so count selects index 1 or 2 of
                // paddingPrefixes, and no padding uses index 0.
                s = paddingPrefixes[count] + text;
            } else {
                s = paddingPrefixes[0] + text;
            }
            // nextInt(11) gives 0 to 10 and 0 is raised to 1, so between 1 and 10 filler
            // characters follow the leading tag.
            int count = random.nextInt(11);
            if(count == 0){
                count = 1;
            }
            s = prefixes[count] + randomChars(count) + s;
            return s;
        } catch (Exception e) {
            return "";
        }
    }
}

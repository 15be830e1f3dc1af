/*
 * Small static helpers for joining strings, packing numbers and converting ints to bytes, plus
 * copying share settings from JSON into BaseInfo fields.
 */
package util.core;

import cn.callebex.n2ping.BaseClass.BaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MiscUtils {
    public static String join(String... strings) {
        StringBuilder sb = new StringBuilder();
        // A null element is appended as the text "null".
        for (String string : strings) {
            sb.append(string);
        }
        return sb.toString();
    }

    public static int parseCombinedInt(String string) {
        // For "3-5" this gives (3 << 16) | 5 = 196613; input without a dash throws
        // ArrayIndexOutOfBoundsException.
        String[] numbers = string.split("-");
        return (Integer.parseInt(numbers[0]) << 16) | Integer.parseInt(numbers[1]);
    }

    public static void applyShareSettings(JSONObject shareSetting) {
        String share_open = null;
        try {
            share_open = shareSetting.getString("share_open");
        } catch (JSONException ex) {
            DebugLog.logException("share", ex);
        }
        // A missing share_open, or any value other than "1", turns sharing off.
        if ("1".equals(share_open)) {
            BaseInfo.share_open = true;
        } else {
            BaseInfo.share_open = false;
        }
        // The reads stop at the first missing key, so earlier fields take new values and later
        // ones keep their old values.
        try {
            BaseInfo.share_text = shareSetting.getString("share_text");
            BaseInfo.share_tips = shareSetting.getString("share_tips");
            BaseInfo.share_tips_url = shareSetting.getString("share_tips_url");
            BaseInfo.share_domain = shareSetting.getString("share_domain");
            BaseInfo.share_content_header = shareSetting.getString("share_content_header");
            BaseInfo.share_content = shareSetting.getString("share_content");
        } catch (JSONException ex) {
            DebugLog.logException("share", ex);
        }
    }
    public static byte[] intToLittleEndianBytes(int dest){
        byte[] ret = new byte[4];
        // Least significant byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
        ret[0] = (byte) (dest&0xFF);
        ret[1] = (byte) ((dest>>8)&0xFF);
        ret[2] = (byte) ((dest>>16)&0xFF);
        ret[3] = (byte) ((dest>>24)&0xFF);
        return ret;
    }




}

/*
 * Builds the parameter map for the Alipay account-auth call. It also turns any such map into a
 * key=value&... string, keeping insertion order and URL-encoding the values.
 */
package cn.callebex.n2ping.BaseClass;

import android.app.Activity;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the Alipay account-auth parameters (authV2 in BaseInfo).
 */
public class OrderInfoUtil2_0 {
    public static Activity m_act;

    public static Map<String, String> buildAuthInfoMap(String pid, String appId, String targetId, boolean rsa2) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("apiname", "com.alipay.account.auth");
        map.put("app_id", appId);
        map.put("pid", pid);
        map.put("target_id", targetId);
        map.put("scope", "kuaijie");
        // rsa2 only chooses the sign_type label; nothing here signs the string.
        map.put("sign_type", rsa2 ? "RSA2" : "RSA");
        return map;
    }

    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Keys are written raw and values are URL-encoded as UTF-8; for example {a="x y",
            // b="1"} gives a=x+y&b=1. If encoding a value throws, the raw value is appended
            // instead.
            if (sb.length() > 0) sb.append('&');
            try {
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (Exception ex) {
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }
}

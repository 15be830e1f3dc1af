// Stand-in for ByteDance AppLog (RangersAppLog, not served by a public registry): keeps the config,
// a device id made on first use, the header and profile properties, and writes each event to logcat.
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

public final class AppLog {
    private static InitConfig config;
    private static String did;
    private static String userUniqueId;
    private static boolean started;
    private static final HashMap<String, Object> header = new HashMap<>();
    private static final JSONObject profile = new JSONObject();

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        if (did == null) {
            did = UUID.randomUUID().toString();
        }
        started = initConfig.autoStart;
    }

    public static void init(Context context, InitConfig initConfig, Activity activity) {
        init(context, initConfig);
    }

    public static void start() {
        started = true;
    }

    public static String getDid() {
        return did == null ? "" : did;
    }

    /**
     * Ignored here, since no event ever leaves the device; the real AppLog uses this switch to
     * encrypt and compress the event data it uploads.
     */
    public static void setEncryptAndCompress(boolean enable) {
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static void setHeaderInfo(HashMap<String, Object> info) {
        header.putAll(info);
    }

    public static void profileSet(JSONObject properties) {
        try {
            for (java.util.Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profile.put(key, properties.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onEventV3(String event) {
        onEventV3(event, null);
    }

    public static void onEventV3(String event, JSONObject params) {
        if (started && config != null && config.logger != null) {
            config.logger.log("event " + event + " " + params + " did=" + did + " user=" + userUniqueId + " header=" + header, null);
        }
        Log.d("AppLog", "event " + event + " " + params);
    }
}

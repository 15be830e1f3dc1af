/*
 * Process-wide holder. host is read and written directly, while getParams hands out the one shared
 * JSONObject itself, so every caller sees values added through putParam.
 */
package settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APM report settings: the collector host (null keeps the AppLog defaults) and the dynamic params.
 */
public abstract class AppSettings {
    public static String host;
    private static final JSONObject params = new JSONObject();

    public static JSONObject getParams() {
        return params;
    }

    public static void putParam(String key, String value) throws JSONException {
        params.put(key, value);
    }
}

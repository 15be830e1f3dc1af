/*
 * Groups a key, a parameter map and raw bytes into one mutable value with public fields.
 */
package app.net.body;

import java.util.Map;

public class RequestPayload {
    public String key;
    public Map params;
    public byte[] data;

    public RequestPayload(String key, Map params, byte[] data) {
        this.key = key;
        this.params = params;
        this.data = data;
    }
}

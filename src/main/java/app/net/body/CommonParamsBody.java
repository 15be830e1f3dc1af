/*
 * Holds one part body made of a type string, a parameter map and a common-params string. When the
 * given common params are null or empty, the constructor stores a small placeholder JSON object
 * instead.
 */
package app.net.body;

import android.text.TextUtils;

import com.bytedance.retrofit2.mime.TypedOutput;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonParamsBody implements TypedOutput {
    public final String type;
    public final String commonParams;
    /**
     * Only params stays mutable after construction; type and commonParams are fixed once the
     * constructor returns.
     */
    public Map params;

    public CommonParamsBody(String type, String commonParams, Map params) {
        this.type = type;
        this.params = params;
        if (TextUtils.isEmpty(commonParams)) {
            // fall back to a placeholder JSON body when no common params are given
            JSONObject common = new JSONObject();
            try {
                common.put("defaultData", "none commonParams");
            } catch (JSONException e) {
            }
            this.commonParams = common.toString();
            return;
        }
        this.commonParams = commonParams;
    }
}

// Stand-in for the Alipay SDK AuthTask (the Alipay SDK is not served by Maven Central). There is no
// Alipay app here: authV2 answers with the auth code a run has given (AuthTask.authCode), and when it
// has given none the user is taken to have left the authorisation ("6001").
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    public static String authCode;

    public AuthTask(Activity activity) {
    }

    /** Authorises with the server-made auth info; blocks like the real SDK, so callers run it off the main thread. */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        // This call never blocks and ignores showLoading; the real SDK waits while the user
        // answers in the Alipay app or page.
        boolean given = authCode != null && authInfo != null && !authInfo.isEmpty();
        result.put("resultStatus", given ? "9000" : "6001");
        result.put("result", given ? "success=true&auth_code=" + authCode + "&result_code=200" : "");
        result.put("memo", given ? "" : "authorisation cancelled");
        return result;
    }
}

// Stand-in for the Alipay SDK PayTask (the Alipay SDK is not served by Maven Central). There is no
// Alipay app or cashier here, so every payment ends unpaid: the buyer leaves the cashier ("6001").
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import com.alipay.sdk.util.H5PayResultModel;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    static final String CANCELLED = "6001";

    public PayTask(Activity activity) {
    }

    /** Pays an order string; blocks like the real SDK, so callers run it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // orderInfo and showLoading are ignored and the call returns at once, whereas the real SDK
        // waits while its cashier is shown to the buyer.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", CANCELLED);
        result.put("result", "");
        result.put("memo", "payment cancelled");
        return result;
    }

    /** Takes over Alipay's H5 cashier pages (hosts under alipay.com); other links are left to the page. */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) return false;
        new Thread(() -> callback.onPayResult(new H5PayResultModel(CANCELLED, ""))).start();
        return true;
    }
}

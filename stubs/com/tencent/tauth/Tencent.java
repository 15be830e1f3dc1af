// Stand-in for QQ Connect's Tencent (com.tencent.tauth, not served by Maven Central). There is no QQ
// app here: login() hands the listener the authorisation a run has given (Tencent.authorization, a
// JSON object with "openid" and "access_token"), and refuses with an error when it has given none.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Tencent {
    public static JSONObject authorization;
    private final String appId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * The flag is ignored in this stub, unlike the QQ SDK, which does not work until it has been
     * set to true.
     */
    public static void setIsPermissionGranted(boolean granted) {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        final JSONObject given = authorization;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (given == null) {
                listener.onError(new UiError(-1, "no QQ authorisation given", appId));
            } else {
                accessToken = given.optString("access_token");
                listener.onComplete(given);
            }
        });
        return 0;
    }

    /** login() answers at once, so no result of another activity is left to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}

// Stand-in for Aliyun's face verification SDK (not served by Maven Central). There is no camera or
// face here: verify() answers with the response a run has given (ZIMFacade.nextResponse, used once),
// and refuses when it has given none. Each outcome is kept by certify id (ZIMResponse.outcomes),
// where the backend's certify query reads it.
package com.aliyun.aliyunface.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class ZIMFacade {
    public static ZIMResponse nextResponse;
    ZIMFacade(Context context) {
    }

    /** The device facts the server's certify/init call wants, as JSON. */
    public static String getMetaInfos(Context context) {
        try {
            return new JSONObject().put("deviceType", "android").put("appName", context.getPackageName())
                    .put("deviceModel", Build.MODEL).put("osVersion", Build.VERSION.RELEASE).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public void verify(String certifyId, boolean useMsgBox, ZIMCallback callback) {
        ZIMResponse response = nextResponse;
        nextResponse = null;
        if (response == null) {
            response = new ZIMResponse();
            response.code = 1003;
            response.reason = "no face given";
        }
        final ZIMResponse answer = response;
        ZIMResponse.outcomes.put(certifyId, answer.code);
        new Handler(Looper.getMainLooper()).post(() -> callback.response(answer));
    }
}

/*
 * Wraps xUtils HTTP so every request goes through send. get rewrites the WeChat API host before
 * issuing a GET, and fetchPublicIp is a GET on one fixed lookup URL. Callers pass a
 * CallebexCallback subclass, whose empty methods let them override only the events they need.
 * CallbackAndResolveData also unwraps the code/data envelope.
 */
package cn.callebex.n2ping.util;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

import cn.callebex.n2ping.BaseClass.BaseString;
import util.core.JsonDecoder;

/**
 * Sends requests through xUtils from any thread; xUtils calls every callback back on the main thread.
 */
public abstract class CallebexWebAPI {
    public static class CallebexCallback implements Callback.CommonCallback<String> {
        @Override
        public void onSuccess(String result) {
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }

    /**
     * Hands the reply's "data" to onGetData when its code is 0.
     */
    public static class CallbackAndResolveData extends CallebexCallback {
        @Override
        public void onSuccess(String result) {
            com.alibaba.fastjson.JSONObject json = JsonDecoder.decodeFastJson(result);
            // A reply that does not decode, has a nonzero code or lacks a data object is dropped
            // without any call, so {"code":1} or {"code":0} alone never reaches onGetData.
            if (json != null && json.getIntValue("code") == 0 && json.getJSONObject("data") != null) {
                onGetData(json.getJSONObject("data"));
            }
        }

        public void onGetData(com.alibaba.fastjson.JSONObject data) {
        }
    }

    /**
     * Returns the Cancelable so a caller can abort the request before its callback runs.
     */
    public static Callback.Cancelable send(HttpMethod method, RequestParams params, CallebexCallback callback) {
        return x.http().request(method, params, callback);
    }

    /** A plain GET; the body is handed over as it came. */
    public static Callback.Cancelable get(String url, CallebexCallback callback) {
        return send(HttpMethod.GET, new RequestParams(url.replace("https://api.weixin.qq.com/", BaseString.WX_API)), callback);
    }

    /** Plain JSON with "proto" ("ipv4"/"ipv6") of the address the request came from. */
    public static void fetchPublicIp(CallebexCallback callback) {
        get(BaseString.IP_LOOKUP[3], callback);
    }
}

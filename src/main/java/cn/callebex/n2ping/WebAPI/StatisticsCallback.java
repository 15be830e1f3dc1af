/*
 * Handles a web API reply. When the reply's "code" field is 0, it saves the string at data.code
 * into the private "callebex_n2ping" preferences under key "code". Errors, cancellation and
 * completion need no handling.
 */
package cn.callebex.n2ping.WebAPI;

import util.core.DebugLog;
import util.core.JsonDecoder;

import android.content.Context;
import android.content.SharedPreferences;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.util.CallebexWebAPI;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * On code 0, stores data.code under key "code" in the "callebex_n2ping" preferences.
 */
public class StatisticsCallback extends CallebexWebAPI.CallebexCallback {
    @Override
    public void onSuccess(String result) {
        JSONObject rep = JsonDecoder.decodeJson(result);
        try {
            // A missing or non-integer field throws JSONException, which is caught below and
            // logged under the tag "login".
            int code = rep.getInt("code");
            if(code == 0) {
                JSONObject data = rep.getJSONObject("data");
                String token = data.getString("code");
                SharedPreferences preferences = BaseInfo.app_ctx.getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("code", token);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
        }catch (Exception e){
            DebugLog.logException("login", e );
        }
    }

    @Override
    public void onError(Throwable throwable, boolean isOnCallback) {

    }

    @Override
    public void onCancelled(Callback.CancelledException e) {

    }

    @Override
    public void onFinished() {

    }
}

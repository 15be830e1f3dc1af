/*
 * Handles the reply to a feedback-language request by opening FeedbackActivity. The constructor
 * captures the context, the page type `res` and the VPN-stop flag, which are used only when the
 * reply arrives. On reply code 0 it reads the rating text and tag list and passes them as JSON
 * strings, together with `res` and `isNeedStopVpn`. Any other code opens nothing. A missing key
 * throws JSONException, which is only printed.
 */
package cn.callebex.n2ping.UI.Activity.feedback;

import util.core.JsonDecoder;

import android.content.Context;
import android.content.Intent;

import cn.callebex.n2ping.util.CallebexWebAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OpenFeedbackCallback extends CallebexWebAPI.CallebexCallback {
    final Context context;
    final String res;
    final boolean isNeedStopVpn;

    OpenFeedbackCallback(Context context, String res, boolean isNeedStopVpn) {
        super();
        this.context = context;
        this.res = res;
        this.isNeedStopVpn = isNeedStopVpn;
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        super.onError(ex, isOnCallback);
    }

    @Override
    public void onSuccess(String result) {
        super.onSuccess(result);
        JSONObject jresult = JsonDecoder.decodeJson(result);
        try {
            int code = jresult.getInt("code");
            if(code==0) {
                JSONObject jodata = jresult.getJSONObject("result");
                // Both `result.pageLang.des_obj` and `result.tagList` are required; if either is
                // absent the throw skips `startActivity`.
                JSONObject joRatingText = jodata.getJSONObject("pageLang").getJSONObject("des_obj");
                JSONArray jaTagList = jodata.getJSONArray("tagList");

                Intent intent = new Intent(context, FeedbackActivity.class);
                intent.putExtra("joRatingText", joRatingText.toString());
                intent.putExtra("jaTagList", jaTagList.toString());
                intent.putExtra("res", res);
                intent.putExtra("isNeedStopVpn", isNeedStopVpn);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}

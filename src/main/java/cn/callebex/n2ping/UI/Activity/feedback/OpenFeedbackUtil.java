/*
 * Asks the server for the feedback page texts for the current user (`BaseInfo.uid`) and the given
 * page type. It then opens FeedbackActivity with the rating text and tag list as JSON strings plus
 * the page type. The anonymous callback captures `context` and `res`, and the activity starts only
 * when the reply code is 0. Unlike OpenFeedbackCallback, no `isNeedStopVpn` extra is put into the
 * intent.
 */
package cn.callebex.n2ping.UI.Activity.feedback;

import util.core.JsonDecoder;

import android.content.Context;
import android.content.Intent;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OpenFeedbackUtil {

    /**
     * 调用此方法打开feedback
     *
     * @param context 一个跳转Activity的入口上下文
     * @param res 页面类型
     */
    public static void openFeedback(Context context, String res){
        WebAPI.feedbackLanguage(BaseInfo.uid, res, new CallebexWebAPI.CallebexCallback() {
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
                    // A non-zero code, or a JSONException from a missing `pageLang`, `des_obj` or
                    // `tagList`, leaves the user on the current screen with only a printed stack
                    // trace.
                    if(code==0) {
                        JSONObject jodata = jresult.getJSONObject("result");
                        JSONObject joRatingText = jodata.getJSONObject("pageLang").getJSONObject("des_obj");
                        JSONArray jaTagList = jodata.getJSONArray("tagList");

                        Intent intent = new Intent(context, FeedbackActivity.class);
                        intent.putExtra("joRatingText", joRatingText.toString());
                        intent.putExtra("jaTagList", jaTagList.toString());
                        intent.putExtra("res", res);
                        context.startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}

/*
 * Decodes a login reply and copies its data fields into static BaseInfo state, persisting the
 * login token and uid through the shared preferences editor. Only code 0 is acted on; any other
 * code leaves that state untouched. All reads share one try block, so a missing required key stops
 * parsing at that point: fields set so far keep their new values and the rest keep their old ones.
 */
package cn.callebex.n2ping.util;

import util.core.JsonDecoder;
import util.core.MiscUtils;

import cn.callebex.n2ping.BaseClass.BaseInfo;

import org.json.JSONObject;

public abstract class LoginResponseParser  {
    public static void parseLoginResponse(String s){

        JSONObject rJsonObject = JsonDecoder.decodeJson(s);
        try {
            int code = rJsonObject.getInt("code");
            if(code == 0){
                JSONObject jsonObject = rJsonObject.getJSONObject("data");
                // pop_open and pop_text are only set when pop is 1 and are never reset here, so a
                // true value from an earlier login survives a later reply with pop 0.
                if(jsonObject.getInt("pop") == 1){
                    BaseInfo.pop_open = true;
                    BaseInfo.pop_text = jsonObject;
                }
                BaseInfo.uid = jsonObject.getString("uid");
                BaseInfo.region = jsonObject.getInt("region");
                BaseInfo.loginToken = jsonObject.getString("login_token");
                // Token and uid are persisted before the remaining fields are read, so they are
                // saved even if a later required key is missing.
                N2pingApplication.prefsEditor.putString("loginToken",BaseInfo.loginToken);
                N2pingApplication.prefsEditor.putString("uid",BaseInfo.uid);
                N2pingApplication.prefsEditor.apply();
                BaseInfo.user_id= jsonObject.getString("username");
                BaseInfo.user_date = jsonObject.getString("expire_date");
                BaseInfo.user_type = jsonObject.getString("package_name");
                BaseInfo.phone_number = jsonObject.getString("phone_number");
                BaseInfo.country_code = jsonObject.getInt("country_code");
                BaseInfo.nickname = jsonObject.getString("nick_name");
                BaseInfo.expired_and_pause_status = jsonObject.getInt("expired_and_pause_status");
                BaseInfo.package_pause = jsonObject.getInt("package_pause");// 套餐暂停状态

                BaseInfo.product_id = jsonObject.getString("product_id");
                BaseInfo.is_guest = jsonObject.getInt("is_guest") == 1;
                BaseInfo.mNeedBindPhone = jsonObject.getInt("need_bind_phone") == 1;
                //获取推送频道
                BaseInfo.pubnubChannel = jsonObject.getString("channel");
                BaseInfo.ad_target_user = jsonObject.getInt("ad_target_user") == 1;
                BaseInfo.is_buy = jsonObject.getInt("is_buy") == 1;
                BaseInfo.latest_act_timestamp = jsonObject.getInt("latest_act_timestamp");

                // The whole data object is handed on for share settings; placed after the reads
                // above, it runs only if they all succeeded.
                MiscUtils.applyShareSettings(jsonObject);

                /************************************ VIP 套餐过期 *********************************************/
                if(jsonObject.getInt("expired") == 1){
                    BaseInfo.expired = true;
                } else {
                    BaseInfo.expired = false;
                }
                BaseInfo.rest_traffic = jsonObject.getInt("rest_traffic");
                BaseInfo.package_id = jsonObject.getInt("package_id");
                BaseInfo.act_pop = jsonObject.getInt("act_pop") == 1;
                // act_img is required, while pop_position and pop_act use opt reads and become
                // null when absent instead of aborting the parse.
                BaseInfo.act_img = jsonObject.getJSONArray("act_img");
                BaseInfo.act_pop_positioin = jsonObject.optJSONArray("pop_position");
                BaseInfo.pop_act = jsonObject.optJSONObject("pop_act");
                // pop_score must be an object holding all five keys, because getJSONObject and
                // getInt throw when a key is missing.
                JSONObject pop_score_jsonObject = jsonObject.getJSONObject("pop_score");
                BaseInfo.popScoreImageUrl = pop_score_jsonObject.getString("image_url");
                BaseInfo.firstNice = pop_score_jsonObject.getInt("first_nice");
                BaseInfo.firstSpeed = pop_score_jsonObject.getInt("first_speed");
                BaseInfo.secondNice = pop_score_jsonObject.getInt("second_nice");
                BaseInfo.secondSpeed = pop_score_jsonObject.getInt("second_speed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

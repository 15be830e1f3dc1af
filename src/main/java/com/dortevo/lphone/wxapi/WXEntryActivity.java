/*
 * Completes WeChat sign-in for the app: the WeChat SDK delivers its result to onResp, which passes
 * the authorization code to requestAccessToken. A background thread exchanges that code for a
 * token, and handler, back on the activity's thread, fetches the WeChat profile and then either
 * links it to the signed-in account (bindAccount) or logs in with it (loginWithWechat). The
 * instance fields are filled in that order, with accessToken, unionId and openId first and
 * nickname and headImgUrl next, so each later step relies on the earlier ones having run. Results
 * leave through BaseInfo statics, SharedPreferences, broadcasts and the screen that is opened
 * next. The shared loading dialog in BaseInfo is shown by handler and dismissed on every error
 * path.
 */
package com.dortevo.lphone.wxapi;

import util.core.DebugLog;
import util.core.JsonDecoder;
import util.core.MiscUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.UI.Activity.CancelAccountActivity;
import cn.callebex.n2ping.UI.Activity.MainActivity;
import cn.callebex.n2ping.UI.Activity.NewBindPhoneActivity;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;
import cn.callebex.n2ping.util.FileLogger;
import cn.callebex.n2ping.util.LoginPrefs;
import cn.callebex.n2ping.util.PreferenceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xutils.x;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Static, so it is shared by every instance and by the network callbacks, which write progress
     * markers to it.
     */
    public static FileLogger logger = FileLogger.getInstance();
    Context context;
    Intent intent;
    public static boolean sPending;
    /**
     * Filled step by step during one sign-in: the token response sets accessToken, unionId and
     * openId, and the profile response sets nickname and headImgUrl. provider stays "wechat" and
     * is sent along with them.
     */
    String nickname, headImgUrl, accessToken, unionId, openId, provider = "wechat";

    //Wechat Service
    public void requestAccessToken(final String code) {
        // Runs the token exchange off the UI thread. The success callback touches no UI itself; it
        // posts the parsed JSON to handler with what = 1, the only value handleMessage acts on.
        new Thread() {
            @Override
            public void run() {
                // The one-time code from SendAuth.Resp is appended as is, and the reply is
                // expected to carry openid, access_token and unionid, which handleMessage reads.
                String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID" +
                        "&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code";
                CallebexWebAPI.get(url, new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        logger.write("****************ERROR");
                        // x.app() supplies an application context, so the toast does not need this
                        // activity.
                        Toast.makeText(x.app(), R.string.access_token_error, Toast.LENGTH_LONG).show();
                        final Dialog app_loading_Dialog = BaseInfo.app_loading_Dialog;
                        if (app_loading_Dialog != null) {
                            app_loading_Dialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        logger.write("****************onSuccess");
                        com.alibaba.fastjson.JSONObject response = JSON.parseObject(result);
                        Message message = new Message();
                        message.obj = response;
                        message.what = 1;
                        handler.sendMessage(message);

                    }
                });
            }
        }.start();
    }

    /**
     * Links the WeChat identity to the account already signed in. BaseInfo.uid must parse as an
     * int, or parseInt throws before any request is sent. Every outcome is reported as a
     * "BindAccount" broadcast with a boolean "state" extra; a server refusal also shows the
     * server's "info" text as a toast and carries it in "error".
     */
    void bindAccount() {
        WebAPI.linkSns(WebAPI.buildThirdAccountUidPayload(accessToken, headImgUrl, unionId, "wechat", nickname, Integer.parseInt(BaseInfo.uid), ""), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppLogUtil.Companion.reportBindWechat(false, "network");
                Intent intent = new Intent("BindAccount");
                intent.putExtra("state", false);
                sendBroadcast(intent);
            }

            @Override
            public void onSuccess(String result) {
                org.json.JSONObject response = JsonDecoder.decodeJson(result);
                try {
                    // Code 0 is the only success value; any other code counts as refused.
                    if (response.getInt("code") == 0) {
                        AppLogUtil.Companion.reportBindWechat(true, "");
                        Intent intent = new Intent("BindAccount");
                        intent.putExtra("state", true);
                        sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("BindAccount");
                        intent.putExtra("state", false);
                        String msg = response.getString("info");
                        ToastUtils.showLong(msg);
                        intent.putExtra("error", msg);
                        sendBroadcast(intent);

                        AppLogUtil.Companion.reportBindWechat(false, msg);
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                    // A reply without "code" or "info" still ends with a failed broadcast, so the
                    // listener receives a result either way.
                    sendBroadcast(new Intent("BindAccount").putExtra("state", false));
                }
            }
        });
    }


    /**
     * Signs in with the WeChat identity gathered by handleMessage. The server may answer with code
     * 0 (logged in), code 2 (phone must be bound first) or anything else (toast of its "info"). On
     * the first two this activity opens the next screen and finishes; on the last it stays open.
     */
    public void loginWithWechat() {
        // cache the third-party login data for the phone binding screen
        NewBindPhoneActivity.sAccessToken = accessToken;
        NewBindPhoneActivity.sHeadImgUrl = headImgUrl;
        NewBindPhoneActivity.sUnionId = unionId;
        NewBindPhoneActivity.sProvider = provider;
        NewBindPhoneActivity.sNickname = nickname;
        NewBindPhoneActivity.sAuthCode = "";
        NewBindPhoneActivity.sQqUnionId = BaseInfo.qq_unionid;
        NewBindPhoneActivity.sPendingFlag = 1;
        // The statics above are filled before the request because both the code 0 and code 2
        // branches can open NewBindPhoneActivity, and the code 2 path passes it no extras.
        WebAPI.unionLogin(accessToken, headImgUrl, unionId, provider, nickname, "", new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                AppLogUtil.Companion.reportLoginFailure("wechat", "network");
                Toast.makeText(
                        WXEntryActivity.this,
                        WXEntryActivity.this.getString(R.string.network_error),
                        Toast.LENGTH_LONG
                ).show();
                final Dialog app_loading_Dialog = BaseInfo.app_loading_Dialog;
                if (app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(String result) {
                // The dialog is dismissed first, so it closes whatever the response holds.
                final Dialog app_loading_Dialog = BaseInfo.app_loading_Dialog;
                if (app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                }
                // The raw body is stored before decoding, so it is kept even if parsing or a later
                // field read fails.
                PreferenceUtils.put(N2pingApplication.getAppContext(), "loginData", result);
                final org.json.JSONObject response = JsonDecoder.decodeJson(result);
                DebugLog.logString("login response", response.toString());
                try {
                    // In this branch getInt, getString, getJSONObject and getJSONArray throw
                    // org.json.JSONException when a key is absent, which lands in the catch below
                    // with a server-error toast. The opt* reads fall back to 0, -1, an empty
                    // string or null instead. Fields assigned before a failing read keep their new
                    // values.
                    if (response.getInt("code") == 0) {
                        final org.json.JSONObject data = response.getJSONObject("data");
                        // Stored only when present, so an earlier MainActivity.popMessage stays
                        // when the key is missing.
                        if (data.has("present_try_package_notify"))
                            MainActivity.popMessage = data.getString("present_try_package_notify");
                        // pop_open is only ever set to true here and never cleared, so a true from
                        // an earlier login survives a reply with pop 0.
                        if (data.getInt("pop") == 1) {
                            BaseInfo.pop_open = true;
                            BaseInfo.pop_text = data;
                        }
                        BaseInfo.uid = data.getString("uid");
                        BaseInfo.region = data.getInt("region");
                        // uid is persisted at once through the application's shared editor; apply
                        // writes it asynchronously.
                        N2pingApplication.prefsEditor.putString("uid", BaseInfo.uid);
                        N2pingApplication.prefsEditor.apply();

                        BaseInfo.loginToken = data.getString("login_token");
                        LoginPrefs.INSTANCE.setLastLoginToken(BaseInfo.loginToken);
                        BaseInfo.user_id = data.getString("username");
                        BaseInfo.user_date = data.getString("expire_date");
                        BaseInfo.user_type = data.getString("package_name");
                        BaseInfo.phone_number = data.getString("phone_number");
                        BaseInfo.country_code = data.getInt("country_code");
                        BaseInfo.nickname = data.getString("nick_name");
                        int e_p_status = data.getInt("expired_and_pause_status");
                        BaseInfo.expired_and_pause_status = e_p_status;
                        // Integer flags become booleans by comparison with 1, so any other value,
                        // 2 included, means false.
                        BaseInfo.is_guest = data.getInt("is_guest") == 1;
                        BaseInfo.package_pause = data.getInt("package_pause");
                        BaseInfo.product_id = data.getString("product_id");
                        BaseInfo.pubnubChannel = data.getString("channel");
                        BaseInfo.ad_target_user = data.getInt("ad_target_user") == 1;
                        BaseInfo.mNeedBindPhone = data.getInt("need_bind_phone") == 1;
                        BaseInfo.has_bound_phone = data.optInt("has_bound_phone") == 1;
                        BaseInfo.has_bound_wechat = data.optInt("has_bound_wechat") == 1;
                        BaseInfo.bind_wechat_popup_hour = data.optInt("bind_wechat_popup_hour");
                        MiscUtils.applyShareSettings(data);
                        if (data.getInt("expired") == 1)
                            BaseInfo.expired = true;
                        else
                            BaseInfo.expired = false;
                        BaseInfo.rest_traffic = data.getInt("rest_traffic");
                        BaseInfo.package_id = data.getInt("package_id");
                        BaseInfo.package_pause = data.getInt("package_pause");
                        BaseInfo.act_pop = data.getInt("act_pop") == 1;
                        BaseInfo.act_img = data.getJSONArray("act_img");
                        BaseInfo.act_pop_positioin = data.optJSONArray("pop_position");
                        BaseInfo.pop_act = data.optJSONObject("pop_act");
                        // pop_score is required; if it is missing, the rest of the login stops in
                        // the catch.
                        final org.json.JSONObject pop_score_data = data.getJSONObject("pop_score");
                        BaseInfo.popScoreImageUrl = pop_score_data.getString("image_url");
                        BaseInfo.firstNice = pop_score_data.getInt("first_nice");
                        BaseInfo.firstSpeed = pop_score_data.getInt("first_speed");
                        BaseInfo.secondNice = pop_score_data.getInt("second_nice");
                        BaseInfo.secondSpeed = pop_score_data.getInt("second_speed");

                        // recommend_package is optional; when it is absent, every paid_* field
                        // keeps its previous value.
                        BaseInfo.recommend_package = data.optJSONObject(
                                "recommend_package"
                        );
                        if (BaseInfo.recommend_package != null) {
                            // -1 is the fallback when user_type is missing; both -1 and 0 skip the
                            // expired-login counter below.
                            BaseInfo.paid_user_Type = BaseInfo.recommend_package.optInt(
                                    "user_type", -1
                            );
                            BaseInfo.paid_countdown = BaseInfo.recommend_package.optInt("countdown", 0);
                            if (BaseInfo.paid_user_Type != -1 && BaseInfo.paid_user_Type != 0) {
                                if (BaseInfo.expired) {
                                    //如果APP认为用户到期了
                                    String expiredLoginKeyStr = "EXPIRED_LOGIN_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale.getDefault()
                                    ));
                                    // The key carries today's date in yyyy-MM-dd form, so each day
                                    // starts its own counter at 0; for example, a stored 2 becomes
                                    // 3 after this login.
                                    int currentLoginTimes = SPUtils.getInstance().getInt(expiredLoginKeyStr, 0);
                                    SPUtils.getInstance().put(expiredLoginKeyStr, currentLoginTimes + 1);
                                }
                            }
                            org.json.JSONObject condition = BaseInfo.recommend_package.optJSONObject(
                                    "condition"
                            );
                            if (condition != null) {
                                // Missing condition keys read as 0.
                                BaseInfo.paid_package_page_times = condition.optInt("package_page_times");
                                BaseInfo.paid_buy_button_tine = condition.optInt("buy_button_times");
                                BaseInfo.paid_acce_time = condition.optInt("acce_time", 0);
                                BaseInfo.paid_login_times = condition.optInt("login_times", 0);
                            }
                            org.json.JSONObject card = BaseInfo.recommend_package.optJSONObject("card");
                            if (card != null) {
                                // Missing card keys read as empty strings.
                                BaseInfo.paid_imgUrl = card.optString("img", "");
                                BaseInfo.paid_packageId = card.optString("package_id", "");
                                BaseInfo.paid_buyTime = card.optString("buy_time", "");
                                BaseInfo.paid_log_id = card.optString("log_id", "");
                            }
                        }

                        // registered_at_timestamp and first_login are required and go to
                        // AppLogUtil for registration and login reporting.
                        int registeredAtTimestamp = data.getInt("registered_at_timestamp");
                        AppLogUtil.Companion reporter = AppLogUtil.Companion;
                        reporter.reportRegistration(
                                true, registeredAtTimestamp);

                        boolean firstLogin = data.getInt("first_login") == 1;
                        reporter.reportLogin(
                                "wechat", firstLogin, BaseInfo.uid, BaseInfo.nickname);

                        // 是否需要实名认证
                        int needVerifyRealName = data.getInt("real_name_verification");
                        // There are three outcomes. real_name_verification 0 saves an empty
                        // loginToken and opens the phone-binding screen. Any other value without a
                        // bound phone saves the token and opens the same screen. Any other value
                        // with a bound phone saves the token and opens MainActivity. Both
                        // phone-binding cases pass isShowSkip.
                        if (needVerifyRealName == 0 || !BaseInfo.has_bound_phone) {
                            if (needVerifyRealName == 0)
                                N2pingApplication.prefsEditor.putString("loginToken", "");
                            else
                                N2pingApplication.prefsEditor.putString("loginToken", BaseInfo.loginToken);
                            N2pingApplication.prefsEditor.apply();
                            Intent intent = new Intent(WXEntryActivity.this, NewBindPhoneActivity.class);
                            intent.putExtra("isShowSkip", true);
                            startActivity(intent);

                        } else {
                            N2pingApplication.prefsEditor.putString("loginToken", BaseInfo.loginToken);
                            N2pingApplication.prefsEditor.apply();
                            Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                            intent.putExtra("USER_PHONE", BaseInfo.user_id);
                            startActivity(intent);
                        }
                        // Finishing after startActivity removes this activity from the back stack,
                        // so Back does not return to it.
                        finish();
                    } else if (response.getInt("code") == 2) {
                        // context was set to this activity in onCreate. This screen gets no extras
                        // and no isShowSkip, so it relies on the statics cached at the top of
                        // loginWithWechat.
                        Intent intent = new Intent(context, NewBindPhoneActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // The activity is not finished on this path, so the user stays on its
                        // layout.
                        String info = response.getString("info");
                        Toast.makeText(WXEntryActivity.this, info, Toast.LENGTH_LONG).show();
                    }
                } catch (final Exception e) {
                    Log.getStackTraceString(e);
                    DebugLog.logException("login error", e);
                    Toast.makeText(WXEntryActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Writes the current WeChat identity to the "callebex_n2ping" preferences, with unionId under
     * "identity". commit writes synchronously, so the values are stored before bindAccount or
     * loginWithWechat starts.
     */
    public void saveUserInfo() {
        SharedPreferences sharedPreferences = getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("access_token", this.accessToken);
        editor.putString("headimgurl", this.headImgUrl);
        editor.putString("identity", this.unionId);
        editor.putString("provider", this.provider);
        editor.putString("nickname", this.nickname);
        editor.commit();
    }

    // Handles the OAuth token response on the main thread
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The cast relies on obj holding a fastjson JSONObject, which requestAccessToken
            // always sends.
            com.alibaba.fastjson.JSONObject jsonObject = (JSONObject) msg.obj;
            try {
                // The loading dialog is shown for every message before what is checked, and each
                // later error path dismisses it again.
                Dialog dialog = BaseInfo.app_loading_Dialog;
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (msg.what == 1) {
                try {
                    openId = jsonObject.getString("openid");
                    accessToken = jsonObject.getString("access_token");
                    unionId = jsonObject.getString("unionid");
                    // When the account-cancellation screen is active, only the union id is needed.
                    // It is broadcast under "GET_WECHAT_UNION_ID" and the activity finishes
                    // without fetching the profile or logging in.
                    if (CancelAccountActivity.Companion.isActive()) {
                        Intent intent = new Intent("GET_WECHAT_UNION_ID");
                        intent.putExtra("GET_WECHAT_UNION_ID", unionId);
                        context.sendBroadcast(intent);
                        final Dialog app_loading_Dialog = BaseInfo.app_loading_Dialog;
                        if (app_loading_Dialog != null) {
                            app_loading_Dialog.dismiss();
                        }
                        finish();
                    } else {
                        // Copied to BaseInfo so that code outside this activity can read the
                        // identity.
                        BaseInfo.access_token = accessToken;
                        BaseInfo.identity = unionId;
                        BaseInfo.provider = provider;
                        // The userinfo endpoint needs both the token and the openid from the
                        // previous response.
                        String query_url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
                        CallebexWebAPI.get(query_url, new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                logger.write("****************ERROR");
                                Toast.makeText(x.app(), R.string.get_wechat_user_info_error, Toast.LENGTH_LONG).show();
                                final Dialog app_loading_Dialog = BaseInfo.app_loading_Dialog;
                                if (app_loading_Dialog != null) {
                                    app_loading_Dialog.dismiss();
                                }
                            }

                            @Override
                            public void onSuccess(String result) {
                                logger.write("****************UserInfo:" + result);
                                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result);
                                nickname = jsonObject.getString("nickname");
                                headImgUrl = jsonObject.getString("headimgurl");
                                BaseInfo.nickname = nickname;
                                BaseInfo.headimgurl = headImgUrl;
                                saveUserInfo();
                                // BaseInfo.isBindAccount chooses between linking to the current
                                // account and a fresh login.
                                if (BaseInfo.isBindAccount) {
                                    bindAccount();
                                } else {
                                    loginWithWechat();
                                }

                            }
                        });
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when fastjson raises a JSONException while reading the token
                    // response.
                    Toast.makeText(x.app(), R.string.get_wechat_info_error, Toast.LENGTH_LONG).show();
                    final Dialog app_loading_Dialog = BaseInfo.app_loading_Dialog;
                    if (app_loading_Dialog != null) {
                        app_loading_Dialog.dismiss();
                    }
                }
            }
        }

    };

    /**
     * The WeChat API object lives in BaseInfo and is created and registered here only when nothing
     * earlier has done so. handleIntent then reads WeChat's launch intent and calls onReq or
     * onResp on this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is used later by handler and by the code 2 login branch.
        context = this;
        intent = getIntent();
        setContentView(R.layout.wxentry);
        if (BaseInfo.app_wx_api == null) {
            BaseInfo.app_wx_api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
            BaseInfo.app_wx_api.registerApp("YOUR_WECHAT_APP_ID");
        }
        if (BaseInfo.app_wx_api != null) {
            BaseInfo.app_wx_api.handleIntent(getIntent(), this);
        }
    }


    /**
     * setIntent makes getIntent return the newest delivery, which the SDK then dispatches the same
     * way as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (BaseInfo.app_wx_api == null) {
            BaseInfo.app_wx_api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
            BaseInfo.app_wx_api.registerApp("YOUR_WECHAT_APP_ID");
        }
        if (BaseInfo.app_wx_api != null) {
            BaseInfo.app_wx_api.handleIntent(intent, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onReq(BaseReq req) {


    }


    /**
     * Any errCode other than ERR_OK shows the share-failure toast and closes the dialog; the order
     * of labels in the switch does not matter. On ERR_OK the code from the auth response starts
     * requestAccessToken. The activity finishes in every case, while the token exchange goes on in
     * its own thread and reports through handler and BaseInfo's dialog.
     */
    @Override
    public void onResp(BaseResp resp) {

        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
        }
        logger.write(
                "*************************ERROECode" + resp.errCode);
        Log.e("eee", "*****************************************************************************************ERROECode" + resp.errCode);
        switch (resp.errCode) {
            default:
                Toast.makeText(x.app(), R.string.share_fail, Toast.LENGTH_LONG).show();
                final Dialog app_loading_Dialog = BaseInfo.app_loading_Dialog;
                if (app_loading_Dialog != null) {
                    app_loading_Dialog.dismiss();
                }
                break;
            case BaseResp.ErrCode.ERR_OK:

                logger.write("*************************odeOK" + resp.errCode);

                try {

                    // The cast is tried inside try, so any response that is not a SendAuth.Resp
                    // finishes here instead of throwing ClassCastException at the call below.
                    SendAuth.Resp sp = (SendAuth.Resp) resp;
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                    return;
                }
                requestAccessToken(((SendAuth.Resp) resp).code);
                break;
        }
        finish();
    }

}

/*
 * Startup screen that requires privacy consent, then sets the session language and app-wide state
 * and runs a chain of network calls that decides where the user goes next. initApp calls
 * fetchAppConfig, which loads startup settings into the static BaseInfo fields and, on failure,
 * retries through fallback hosts. Whether it succeeds or runs out of hosts, it then calls
 * autoLogin with the stored token. A successful token login opens MainActivity. Any other outcome
 * falls through checkLoginAndLaunch to a guest login, handled by handleLoginResponse, or to the
 * WeChat login screen. All steps share the BaseInfo statics and the N2pingApplication preferences
 * editor.
 */
package cn.callebex.n2ping.UI.Activity;

import util.core.DebugLog;
import util.core.JsonDecoder;
import util.core.MiscUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.View.PrivacyPolicyDialog;
import cn.callebex.n2ping.UI.model.MainModel;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.AppConfigBean;
import cn.callebex.n2ping.bean.UserIpInfoModel;
import cn.callebex.n2ping.util.AppInfoUtil;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.LoginPrefs;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PreferenceUtils;
import cn.callebex.n2ping.util.StatsLogger;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStartActivity extends AppCompatActivity {

    /**
     * Set in initApp. goToWechatLogin builds its Intent from this context, so it is null until
     * initApp has run.
     */
    public Context activityContext;
    /**
     * Set in initApp. fetchAppConfig reads the package name through it, so fetchAppConfig needs
     * initApp to have run first.
     */
    public Context appContext;
    /**
     * This is the index into PRE_LIST of the host in use. It persists across fetchAppConfig calls.
     */
    private int domainIndex = 0;
    String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    List items  = new ArrayList();
    /**
     * Only ever assigned true. After one request-code-1 result contains a denial, every later
     * result shows the toast as well.
     */
    boolean permissionDenied = false;
    /**
     * Callback for the guest login started in checkLoginAndLaunch. A network error reports a
     * "tourist" login failure and sends the user to WeChat login. A response body of any status
     * code is passed to handleLoginResponse, which makes the navigation choice.
     */
    private final CallebexWebAPI.CallebexCallback loginCallback = new CallebexWebAPI.CallebexCallback() {
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            super.onError(ex, isOnCallback);
            AppLogUtil.Companion.reportLoginFailure("tourist", "network");
            goToWechatLogin();
        }

        @Override
        public void onSuccess(String result) {
            super.onSuccess(result);
            handleLoginResponse(result);
        }
    };

    /**
     * Maps the system locale to one of three tags and then lets any stored language and country
     * override it. For example, zh_TW gives "zh-TW", zh_HK gives "zh-CN" because only a TW country
     * suffix is checked, and fr_FR gives "en-US".
     */
    private void initLanguage() {
        Locale loc = getResources().getConfiguration().locale;
        String language = loc.getLanguage();
        String country = loc.getCountry();

        // Matches on the language code alone, so any Chinese variant enters this branch and the
        // country then picks the script.
        if (language.contains("zh")) {
            if (country.endsWith("TW")) {
                BaseInfo.SystemLanguage = "zh-TW";
            } else {
                BaseInfo.SystemLanguage = "zh-CN";
            }
        } else {
            BaseInfo.SystemLanguage = "en-US";
        }
        // SystemLanguage was just set from one of three literals with a hyphen, so parts[1] always
        // exists here.
        String parts[] = BaseInfo.SystemLanguage.split("-");
        String detectedLanguage = parts[0];
        String detectedCountry = parts[1];
        // "".contains(s) is true only when s is empty. That happens when the key is missing and
        // the default "" is returned, or when "" was stored. In that case the detected pair is
        // saved and the locale-derived SystemLanguage stays.
        if ("".contains(N2pingApplication.preferences.getString("language", ""))) {
            N2pingApplication.prefsEditor.putString("language", detectedLanguage);
            N2pingApplication.prefsEditor.putString("country", detectedCountry);
            N2pingApplication.prefsEditor.apply();
        } else {
            // Stored values win over the device locale. With "en" and "US" saved, SystemLanguage
            // becomes "en-US" even on a zh_CN device.
            BaseInfo.SystemLanguage = N2pingApplication.preferences.getString("language", "zh") + "-" + N2pingApplication.preferences.getString("country", "CN");
        }
    }

    /**
     * 初始化App
     */
    private void initApp() {
        // Runs before the brought-to-front check, so even an instance that finishes at once
        // updates BaseInfo.SystemLanguage.
        initLanguage();
        int flags = getIntent().getFlags();
        // True when the launch Intent reordered an existing task to the front rather than starting
        // fresh. This instance then finishes without repeating startup or the login chain.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        BaseInfo.app_ctx = getApplicationContext();
        // A launch-time millisecond count rendered as a decimal string.
        BaseInfo.TARGET_ID = System.currentTimeMillis() + "";

        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            DebugLog.logException("version", e);
        }
        // versionName is stored here and refreshed again in fetchAppConfig before it is sent.
        BaseString.CLIENT_VERSION = info.versionName;
        DebugLog.logString("version", BaseString.CLIENT_VERSION);

        // Must be assigned before fetchAppConfig below, which reads appContext, and before any
        // path reaches goToWechatLogin.
        activityContext = AppStartActivity.this;
        appContext = this.getApplicationContext();

        // The flag defaults to true and is cleared before the event is sent. The install event
        // therefore fires on the first launch only, while the launch event below fires every time.
        if (N2pingApplication.preferences.getBoolean("isFirstOpen", true)) {
            N2pingApplication.prefsEditor.putBoolean("isFirstOpen", false).apply();
            StatsLogger.forwardEvent("Client Android Successful Installation Page", "install", "");
        }
        StatsLogger.forwardEvent("Client Android Launch Page", "launch", "");
        // Starts the config and login chain. Every navigation away from this screen happens inside
        // the callbacks that follow from this call.
        fetchAppConfig();
        AppLogUtil.Companion.initSdk(AppStartActivity.this, this);
        // Uses its own flag, separate from isFirstOpen, so page tracking of the install page is
        // recorded once, independently of the forwarded install event.
        if (N2pingApplication.preferences.getBoolean("isFirstOpenScreen",true)){
            N2pingApplication.prefsEditor.putBoolean("isFirstOpenScreen",false).apply();
            StatsLogger.trackPage(AppStartActivity.this,"Client Android Successful Installation Page");
        }
        StatsLogger.trackPage(AppStartActivity.this,"Client Android Launch Page");
        // 火山引擎 App Log：上报 APP 开启
        AppLogUtil.Companion.reportAppStart(BaseInfo.app_channel_name);

        // 拉取用户 IP 和地区信息
        UserIpInfoModel.INSTANCE.getMyIpInfo();
    }
    /**
     * Handles a guest-login response. Most fields are read with getX, which throws JSONException
     * when a key is missing or has the wrong type. The catch then sends the user to WeChat login,
     * and fields assigned before the throw keep their new values. Keys read with optX may be
     * absent and default to 0, null or the given fallback. On code 0 the method stores the session
     * in BaseInfo and chooses between the phone-binding screen and MainActivity.
     */
    private void  handleLoginResponse(String result){
        // Saved before the status code is checked, so even a failing response overwrites the
        // stored loginData.
        PreferenceUtils.put(N2pingApplication.getAppContext(), "loginData", result);
        JSONObject resultObj = JsonDecoder.decodeJson(result);
        try {
            int statusCode = resultObj.getInt("code");
            if (statusCode == 0) {
                JSONObject content = resultObj.getJSONObject("data");
                // MainActivity.popMessage is changed only when the key is present. Otherwise any
                // earlier value stays.
                if (content.has("present_try_package_notify")) {
                    MainActivity.popMessage = content.getString("present_try_package_notify");
                }
                MiscUtils.applyShareSettings(content);
                BaseInfo.uid = content.getString("uid");
                BaseInfo.region = content.getInt("region");
                BaseInfo.loginToken = content.getString("login_token");
                LoginPrefs.INSTANCE.setLastLoginToken(BaseInfo.loginToken);
                N2pingApplication.prefsEditor.putString("uid", BaseInfo.uid);
                N2pingApplication.prefsEditor.apply();
                // Integer flags become booleans only when equal to 1. For example, is_guest 2
                // gives false.
                BaseInfo.is_guest = content.getInt("is_guest") == 1;
                BaseInfo.is_buy = content.getInt("is_buy") == 1;
                BaseInfo.mNeedBindPhone = content.getInt("need_bind_phone") == 1;
                // optInt returns 0 for a missing key, so an absent binding flag reads as not
                // bound.
                BaseInfo.has_bound_phone = content.optInt("has_bound_phone") == 1;
                BaseInfo.has_bound_wechat = content.optInt("has_bound_wechat") == 1;
                BaseInfo.bind_wechat_popup_hour = content.optInt("bind_wechat_popup_hour");
                BaseInfo.user_id = content.getString("username");
                BaseInfo.user_date = content.getString("expire_date");
                BaseInfo.user_type = content.getString("package_name");
                BaseInfo.phone_number = content.getString("phone_number");
                BaseInfo.country_code = content.getInt("country_code");
                BaseInfo.nickname = content.getString("nick_name");
                BaseInfo.product_id = content.getString("product_id");
                BaseInfo.expired_and_pause_status = content.getInt("expired_and_pause_status");
                BaseInfo.pubnubChannel = content.getString("channel");
                BaseInfo.ad_target_user = content.getInt("ad_target_user") == 1;
                if (content.getInt("expired") == 1) {
                    BaseInfo.expired = true;
                } else {
                    BaseInfo.expired = false;
                }
                BaseInfo.rest_traffic = content.getInt("rest_traffic");
                BaseInfo.package_id = content.getInt("package_id");
                // pop_open is only ever set true here, never cleared. pop_text keeps the whole
                // data object for later display.
                if (content.getInt("pop") == 1) {
                    BaseInfo.pop_open = true;
                    BaseInfo.pop_text = content;
                }
                BaseInfo.package_pause = content.getInt("package_pause");
                BaseInfo.latest_act_timestamp = content.getInt("latest_act_timestamp");
                BaseInfo.act_pop = content.getInt("act_pop") == 1;
                // act_img is required, while pop_position and pop_act are optional and become null
                // when absent.
                BaseInfo.act_img = content.getJSONArray("act_img");
                BaseInfo.act_pop_positioin = content.optJSONArray("pop_position");
                BaseInfo.pop_act = content.optJSONObject("pop_act");
                // pop_score and its four fields are required. If any is missing, the guest login
                // ends in WeChat login.
                JSONObject popScore = content.getJSONObject("pop_score");
                BaseInfo.popScoreImageUrl = popScore.getString("image_url");
                BaseInfo.firstNice = popScore.getInt("first_nice");
                BaseInfo.firstSpeed = popScore.getInt("first_speed");
                BaseInfo.secondNice = popScore.getInt("second_nice");
                BaseInfo.secondSpeed = popScore.getInt("second_speed");
                // Paid Users
                BaseInfo.recommend_package = content.optJSONObject("recommend_package");
                MainModel.INSTANCE.updateLinkedStatus(content.optJSONObject("linked_sns"));
                if (BaseInfo.recommend_package != null) {
                    // user_type defaults to -1 when absent. The expired-login counter below runs
                    // only for types other than -1 and 0.
                    BaseInfo.paid_user_Type = BaseInfo.recommend_package.optInt("user_type", -1);
                    // Paid Users statistics - Count expired users login
                    if (BaseInfo.paid_user_Type != -1 && BaseInfo.paid_user_Type != 0) {
                        if (BaseInfo.expired) {
                            // The key is the prefix, "_" and today's date in yyyy-MM-dd form, so
                            // each day gets a fresh counter. A third expired login on one day
                            // reads 2 and stores 3.
                            String key = "EXPIRED_LOGIN_TIMES" + "_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                            int times = SPUtils.getInstance().getInt(key, 0);
                            times++;
                            SPUtils.getInstance().put(key, times);
                        }
                    }
                    // Paid Users start
                    BaseInfo.paid_countdown = BaseInfo.recommend_package.optInt("countdown", 0);
                    JSONObject condition_child = BaseInfo.recommend_package.optJSONObject("condition");
                    // If condition or card is absent, the matching paid_* fields keep whatever
                    // values they held before.
                    if (condition_child != null) {
                        BaseInfo.paid_package_page_times = condition_child.optInt("package_page_times");
                        BaseInfo.paid_buy_button_tine = condition_child.optInt("buy_button_times");
                        BaseInfo.paid_acce_time = condition_child.optInt("acce_time", 0);
                        BaseInfo.paid_login_times = condition_child.optInt("login_times", 0);
                    }
                    JSONObject card_child = BaseInfo.recommend_package.optJSONObject("card");
                    if (card_child != null) {
                        BaseInfo.paid_imgUrl = card_child.optString("img", "");
                        BaseInfo.paid_packageId = card_child.optString("package_id", "");
                        BaseInfo.paid_buyTime = card_child.optString("buy_time", "");
                        BaseInfo.paid_log_id = card_child.optString("log_id", "");
                    }
                }
                // real_name_verification 为 0 时需先绑定手机，不进入主页，并清空保存的 loginToken
                Intent intent;
                // Required. A value of 0 routes to phone binding, and any other value routes to
                // the main screen.
                int realNameVerification = content.getInt("real_name_verification");
                if (realNameVerification == 0) {
                    intent = new Intent(AppStartActivity.this, NewBindPhoneActivity.class);
                    // Storing an empty token means the next autoLogin sends an empty token instead
                    // of this session's token.
                    N2pingApplication.prefsEditor.putString("loginToken", "");
                } else {
                    intent = new Intent(AppStartActivity.this, MainActivity.class);
                    N2pingApplication.prefsEditor.putString("loginToken", BaseInfo.loginToken);
                }
                // Both registered_at_timestamp and first_login are required. A missing one throws
                // before apply() below, so the loginToken write above is left pending on the
                // shared editor.
                int registeredAtTimestamp = content.getInt("registered_at_timestamp");
                AppLogUtil.Companion.reportRegistration(true, registeredAtTimestamp);
                int isFirstLogin = content.getInt("first_login");
                AppLogUtil.Companion.reportLogin("tourist", isFirstLogin == 1, BaseInfo.uid, BaseInfo.nickname);
                // Applies the pending loginToken write from the chosen branch together with any
                // other pending edits on the shared editor.
                N2pingApplication.prefsEditor.apply();
                startActivity(intent);
                // Finishing removes the start screen, so back navigation does not return to it.
                finish();
            } else {
                // Any nonzero code is treated as a failed guest login.
                goToWechatLogin();
            }
        } catch (Exception e) {
            DebugLog.logException("login", e);
            goToWechatLogin();
        }
    }
    /**
     * Refreshes the client version, requests startup parameters from the host currently in
     * BaseString.PRE, and copies the response into BaseInfo. On failure it moves to the next
     * fallback host. Either path eventually calls autoLogin.
     */
    void fetchAppConfig() {

        //初始化基本Info
        PackageManager manager = getPackageManager();

        try {
            // Dereferences appContext, so this method must not run before initApp has assigned it.
            PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
            BaseString.CLIENT_VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();

        try {
            json.put("client_version", BaseString.CLIENT_VERSION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request body comes from WebAPI.buildClientInfoPayload().
        WebAPI.fetchStartupParameters(WebAPI.buildClientInfoPayload(),new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //  备用域名已全部尝试过，或当前为测试环境时，直接走自动登录
                if (domainIndex + 1 >= BaseString.PRE_LIST.length || BaseString.PRE.equals(BaseString.PRE_TEST)) {
                    autoLogin();
                } else { //  依次切换到下一个备用域名重试，保存当前 index 用于下一次自增
                    // Each failure moves to the next fallback host. domainIndex starts at 0 (the
                    // host PRE starts on) and is never reset, so with a three-entry PRE_LIST there
                    // are at most two retries before autoLogin. Later calls, such as the one from
                    // onRequestPermissionsResult, continue from the current index.
                    domainIndex++;
                    BaseString.PRE = BaseString.PRE_LIST[domainIndex];
                    fetchAppConfig();
                }
            }

            @Override
            public void onSuccess(String result) {
                // The parse sits in a try that catches only JSONException. Fields assigned before
                // a missing key keep their new values, later ones are skipped, and autoLogin still
                // runs.
                JSONObject resultObj = JsonDecoder.decodeJson(result);
                try {
                    JSONObject content = resultObj.getJSONObject("data");
                    BaseInfo.act_button_show = content.getInt("act_button_show");
                    // The same data object is also mapped through Gson into AppConfigBean for
                    // typed access.
                    BaseInfo.appConfigBean = GsonUtils.fromJson(content.toString(), AppConfigBean.class);
                    int heartbeatInterval = content.getInt("heartbeat_interval");

                    // The interval is persisted so it is available outside this launch's BaseInfo
                    // statics.
                    N2pingApplication.prefsEditor.putInt("heartbeat_interval", heartbeatInterval);
                    N2pingApplication.prefsEditor.apply();

                    JSONArray web_domains = content.getJSONArray("web_domains");
                    // 0 号为 PRE_H5，其后为服务端下发的域名
                    String[] domains = new String[web_domains.length() + 1];
                    domains[0] = BaseString.PRE_H5;
                    if (web_domains.length() != 0) {
                        for (int i = 0; i < web_domains.length(); i++) {
                            domains[i + 1] = web_domains.getString(i) + "/";
                        }
                    }
                    BaseInfo.ip_country_code = content.getString("country_code");
                    // The server's "unknown" becomes an empty string, so later code sees either a
                    // real code or "".
                    if (BaseInfo.ip_country_code.equals("unknown")) {
                        BaseInfo.ip_country_code = "";
                    }

                    BaseInfo.mWebDomains = domains;

                    // 启动闪屏信息
                    BaseInfo.first_screen_post = content.optJSONObject("first_screen_post");

                    // 发布设置：功能开关及推送 KEY 等
                    JSONObject publishSettings = content.optJSONObject("publish_settings");
                    // publish_settings is optional. When it is absent, the switches and keys keep
                    // their earlier values. When present, every field inside is required.
                    if (null != publishSettings) {
                        BaseInfo.export_switch = publishSettings.getInt("export_switch");
                        BaseInfo.ad_switch = publishSettings.getInt("ad_switch");
                        BaseInfo.tv_switch = publishSettings.getInt("tv_switch");
                        BaseInfo.publish_key = publishSettings.getString("publish_key");
                        BaseInfo.subscribe_key = publishSettings.getString("subscribe_key");
                        BaseInfo.secret_key = publishSettings.getString("secret_key");
                        BaseInfo.export_channel_name = publishSettings.getString("export_channel_name");
                    }
                    // ad_settings must exist. A missing ad_provider defaults to "admob", so
                    // isUseAdmob becomes true.
                    BaseInfo.isUseAdmob = content.getJSONObject("ad_settings").optString("ad_provider", "admob").equals("admob");
                    BaseInfo.feedback_star_reasons = content.getJSONArray("feedback_star_reasons");
                    BaseInfo.feedback_star_switch  = content.getInt("feedback_star_switch");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both a full and a partial parse, so login is never blocked by a
                // malformed config.
                autoLogin();
            }
        });
    }

    /**
     * Tries to resume a session with the stored loginToken, which is empty when none was saved or
     * when phone binding cleared it. Code 0 fills BaseInfo and opens MainActivity directly,
     * without the real-name check used after guest login. A network error, a nonzero code or a
     * parse exception takes the guide-flag branch.
     */
    void autoLogin() {
        WebAPI.loginWithToken(N2pingApplication.preferences.getString("loginToken", ""),new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                AppLogUtil.Companion.reportLoginFailure("auto_login", "network");
                // The first failure clears isNeedOpenGuidActivity and goes through
                // proceedToLaunch. Later failures call checkLoginAndLaunch directly, and both
                // routes end in the same method.
                if (N2pingApplication.preferences.getBoolean("isNeedOpenGuidActivity", true)) {
                    N2pingApplication.prefsEditor.putBoolean("isNeedOpenGuidActivity", false).apply();
                    proceedToLaunch();
                } else {
                    checkLoginAndLaunch();
                }
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                PreferenceUtils.put(N2pingApplication.getAppContext(), "loginData", result);
                JSONObject resultObj = JsonDecoder.decodeJson(result);
                try {
                    int statusCode = resultObj.getInt("code");
                    if (statusCode == 0) {
                        JSONObject content = resultObj.getJSONObject("data");

                        if (content.getInt("pop") == 1) {
                            BaseInfo.pop_open = true;
                            BaseInfo.pop_text = content;
                        }

                        BaseInfo.uid = content.getString("uid");
                        BaseInfo.region = content.getInt("region");
                        BaseInfo.loginToken = content.getString("login_token");
                        LoginPrefs.INSTANCE.setLastLoginToken(BaseInfo.loginToken);
                        // The refreshed token is persisted at once, before the remaining required
                        // fields are read. A later parse failure keeps the new token stored.
                        N2pingApplication.prefsEditor.putString("loginToken", BaseInfo.loginToken);
                        N2pingApplication.prefsEditor.putString("uid", BaseInfo.uid);
                        N2pingApplication.prefsEditor.apply();
                        BaseInfo.user_id = content.getString("username");
                        BaseInfo.user_date = content.getString("expire_date");
                        BaseInfo.user_type = content.getString("package_name");
                        BaseInfo.phone_number = content.getString("phone_number");
                        BaseInfo.country_code = content.getInt("country_code");
                        BaseInfo.nickname = content.getString("nick_name");
                        BaseInfo.expired_and_pause_status = content.getInt("expired_and_pause_status");
                        BaseInfo.package_pause = content.getInt("package_pause");
                        BaseInfo.product_id = content.getString("product_id");
                        BaseInfo.is_guest = content.getInt("is_guest") == 1;
                        BaseInfo.mNeedBindPhone = content.getInt("need_bind_phone") == 1;
                        BaseInfo.has_bound_phone = content.optInt("has_bound_phone") == 1;
                        BaseInfo.has_bound_wechat = content.optInt("has_bound_wechat") == 1;
                        BaseInfo.bind_wechat_popup_hour = content.optInt("bind_wechat_popup_hour");
                        BaseInfo.pubnubChannel = content.getString("channel");
                        BaseInfo.ad_target_user = content.getInt("ad_target_user") == 1;
                        BaseInfo.is_buy = content.getInt("is_buy") == 1;
                        BaseInfo.latest_act_timestamp = content.getInt("latest_act_timestamp");
                        MiscUtils.applyShareSettings(content);

                        // expired, rest_traffic and package_id are required, so a response without
                        // them goes to the fallback branch.
                        if (content.getInt("expired") == 1) {
                            BaseInfo.expired = true;
                        } else {
                            BaseInfo.expired = false;
                        }
                        BaseInfo.rest_traffic = content.getInt("rest_traffic");
                        BaseInfo.package_id = content.getInt("package_id");
                        BaseInfo.act_pop = content.getInt("act_pop") == 1;
                        BaseInfo.act_img = content.getJSONArray("act_img");
                        BaseInfo.act_pop_positioin = content.optJSONArray("pop_position");
                        BaseInfo.pop_act = content.optJSONObject("pop_act");
                        JSONObject popScore = content.getJSONObject("pop_score");
                        BaseInfo.popScoreImageUrl = popScore.getString("image_url");
                        BaseInfo.firstNice = popScore.getInt("first_nice");
                        BaseInfo.firstSpeed = popScore.getInt("first_speed");
                        BaseInfo.secondNice = popScore.getInt("second_nice");
                        BaseInfo.secondSpeed = popScore.getInt("second_speed");
                        MainModel.INSTANCE.updateLinkedStatus(content.optJSONObject("linked_sns"));
                        // Paid users begin
                        BaseInfo.recommend_package = content.optJSONObject("recommend_package");
                        if (BaseInfo.recommend_package != null) {
                            BaseInfo.paid_user_Type = BaseInfo.recommend_package.optInt("user_type", -1);
                            BaseInfo.paid_countdown = BaseInfo.recommend_package.optInt("countdown", 0);
                            // Paid Users statistics - Count expired users login
                            if (BaseInfo.paid_user_Type != -1 && BaseInfo.paid_user_Type != 0) {
                                if (BaseInfo.expired) {
                                    // Same per-day counter key as in handleLoginResponse, so guest
                                    // and token logins add to one daily total.
                                    String key = "EXPIRED_LOGIN_TIMES" + "_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                                    int times = SPUtils.getInstance().getInt(key, 0);
                                    times++;
                                    SPUtils.getInstance().put(key, times);
                                }
                            }
                            // Paid Users start
                            JSONObject condition_child = BaseInfo.recommend_package.optJSONObject("condition");
                            if (condition_child != null) {
                                BaseInfo.paid_package_page_times = condition_child.optInt("package_page_times");
                                BaseInfo.paid_buy_button_tine = condition_child.optInt("buy_button_times");
                                BaseInfo.paid_acce_time = condition_child.optInt("acce_time", 0);
                                BaseInfo.paid_login_times = condition_child.optInt("login_times", 0);
                            }
                            JSONObject card_child = BaseInfo.recommend_package.optJSONObject("card");
                            if (card_child != null) {
                                BaseInfo.paid_imgUrl = card_child.optString("img", "");
                                BaseInfo.paid_packageId = card_child.optString("package_id", "");
                                BaseInfo.paid_buyTime = card_child.optString("buy_time", "");
                                BaseInfo.paid_log_id = card_child.optString("log_id", "");
                            }
                            // PaidUsers end
                        }
                        int registeredAtTimestamp = content.getInt("registered_at_timestamp");
                        AppLogUtil.Companion.reportRegistration(true, registeredAtTimestamp);
                        // Token login always reports false for first login, unlike the guest path,
                        // which reads first_login.
                        AppLogUtil.Companion.reportLogin("auto_login", false, BaseInfo.uid, BaseInfo.nickname);
                        Intent intent = new Intent(AppStartActivity.this, MainActivity.class);
                        AppStartActivity.this.startActivity(intent);
                        // Finishing removes the start screen, so back navigation does not return
                        // to it.
                        finish();
                    } else {
                        // A nonzero code takes the same first-time guide handling as a network
                        // error.
                        if (N2pingApplication.preferences.getBoolean("isNeedOpenGuidActivity", true)) {
                            N2pingApplication.prefsEditor.putBoolean("isNeedOpenGuidActivity", false).apply();
                            proceedToLaunch();
                        } else {
                            checkLoginAndLaunch();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a missing required field, leads to the same
                    // fallback after some BaseInfo fields may already be assigned.
                    if (N2pingApplication.preferences.getBoolean("isNeedOpenGuidActivity", true)) {
                        N2pingApplication.prefsEditor.putBoolean("isNeedOpenGuidActivity", false).apply();
                        proceedToLaunch();
                    } else {
                        checkLoginAndLaunch();
                    }
                }
            }
        });
    }

    /**
     * Depends on activityContext, so it is only valid after initApp. Finishing removes the start
     * screen from the back stack.
     */
    void goToWechatLogin() {
        startActivity(new Intent(activityContext, WechatLoginActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_start);

        // The stored value defaults to false, so a fresh install shows the dialog. Confirm saves
        // consent, initializes the application's SDKs, and then runs initApp. Cancel saves false
        // and closes the activity without any startup work.
        if (!(boolean) PreferenceUtils.get(this, "is_agree_agreement", false)) {
            PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, new PrivacyPolicyDialog.ConsentListener() {
                @Override
                public void onConfirm() {
                    PreferenceUtils.put(AppStartActivity.this, "is_agree_agreement", true);
                    ((N2pingApplication) getApplication()).initSdks();
                    initApp();
                }

                @Override
                public void onCancel() {
                    PreferenceUtils.put(AppStartActivity.this, "is_agree_agreement", false);
                    AppStartActivity.this.finish();
                }
            });
            privacyPolicyDialog.show();
        } else {
            initApp();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles request code 1 only. Any entry not granted sets permissionDenied, and the toast is
     * shown once after the loop. fetchAppConfig then runs whether or not permissions were granted,
     * continuing from the current domainIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionDenied = true;
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    }
                }
                if (permissionDenied) {
                    Toast.makeText(this, getString(R.string.apply_storage_permission_failed), Toast.LENGTH_LONG).show();
                }

                fetchAppConfig();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Delegates to checkLoginAndLaunch with no extra steps.
     */
    void proceedToLaunch() {
        checkLoginAndLaunch();
    }

    /**
     * Guest login is attempted only when LoginPrefs reports a first guest login and the Android ID
     * is non-empty. For example, a null or "" ID always leads to WeChat login. The guest result is
     * handled by loginCallback.
     */
    void checkLoginAndLaunch() {
        // 允许游客登录且能取到设备 ID 时走游客登录，否则进入微信登录
        boolean needGuestLogin = LoginPrefs.INSTANCE.isFirstGuestLogin();
        String androidId = AppInfoUtil.getAndroidId();
        if (!TextUtils.isEmpty(androidId) && needGuestLogin) {
            WebAPI.guestLogin(androidId, loginCallback);
        } else {
            goToWechatLogin();
        }
    }
}

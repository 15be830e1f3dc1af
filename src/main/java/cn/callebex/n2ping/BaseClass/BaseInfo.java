/*
 * Process-wide static state for the session, account, configuration and payment, plus the
 * third-party login flow that fills much of it. authV2 checks the Alipay configuration, remembers
 * the activity and shows a loading dialog. afterSignKeyReceived runs the Alipay AuthTask on a
 * worker thread and posts the result to mHandler. On success, mHandler stores the auth code,
 * persists the login fields with saveToSharePre and calls requestUnionLogin, which sends them to
 * the server. On reply code 0 it fills the account fields and opens MainActivity. These steps
 * share app_loading_Dialog, app_ctx, m_ali_act and OrderInfoUtil2_0.m_act, which must be set
 * before the steps that use them; no field here is synchronized.
 */
package cn.callebex.n2ping.BaseClass;

import util.core.DebugLog;
import util.core.JsonDecoder;
import util.core.MiscUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.LoadingDialog;
import cn.callebex.n2ping.UI.Activity.MainActivity;
import cn.callebex.n2ping.UI.model.MainModel;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.AppConfigBean;
import cn.callebex.n2ping.util.AppInfoUtil;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PreferenceUtils;

import com.alipay.sdk.app.AuthTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseInfo {
	static final String TAG = "BaseInfo";

	/**
	 * Written by BaseFragment.setLanguage as language + "-" + country, e.g. "zh-CN" with default
	 * preferences.
	 */
	public static String SystemLanguage;


    public static Boolean isBindAccount = false;
    public static boolean mNeedBindPhone = false;
	public static String mRecommendUrl = "";
	public static String logFileUploadUrl = "";//上传log的路径
	static String mac ;
	static String os_version ;
	public static String product_id ;
	public static String user_id ;
	public static String uid ;
	public static String MD5_uid ;
	public static String item_name ;
	public static String item_category ;
	public static String item_sku ;
	public static String revenue ;
	public static String currency ;
	public static String nickname ;
	public static String user_type ;
	public static String access_token; //第三方绑定后需要的access_token
	public static String identity;
	public static String headimgurl;
	public static String provider;//为第三方绑定用户标返回的key
	public static String qq_unionid = "";//QQ登录需要传给服务器的参数
	public static String authcode;
	public static String user_date;
	public static String order;
	public static String pubnubChannel="";    //订阅的pubnub频道
	public static String pubnubTvChannel="";  //订阅的电视盒子channel
	public static String ip_country_code="";  //ip地址的国家
	public static int export_switch = 0;       //是否开启出口中转
	public static int ad_switch = 0;           //广告开关
	public static int tv_switch = 0;	       //电视开关
	public static String publish_key="";      //pubNub的publish_key
	public static String subscribe_key="";    //pubNub的subscribe
	public static String secret_key="";
	public static String export_channel_name="";
	public static String speed_test_link = "";
	public static String speed_success_ad_key;//测速成功跳转广告的key
	public static int speed_test_range_part1 = 0;
	public static int speed_test_range_part2 = 0;
	public static AppConfigBean appConfigBean = new AppConfigBean();  //配置文件，用于入口和出口配置
	public static String popScoreImageUrl="";  //好评返图url

	public static int bind_wechat_popup_hour = 0;//软件登录后多少小时弹出绑定微信号
	public static boolean has_bound_wechat = false;//微信是否绑定过
	public static boolean has_bound_phone;//是否绑定电话
	public static String share_domain;//返钱分享地址
	public static boolean share_open;//返钱开关
	public static String share_content_header;//返钱分享标题
	public static String share_content;//返钱分享内容

	public static String[] mWebDomains;
	public static int mWebDomainsIndex = 0;


    public static int expired_and_pause_status = 0;     //帐号过期和停用判断
	public static boolean is_guest=false ;	//试用账号
	public static int package_id;	//服务器套餐id
	public static String package_name = "";	//服务器套餐名字
	public static int package_level ;	//用户套餐level
	public static String traffic_used_this_month = "";	//用户套餐流量
	public static int low_speed = 0;	//用户是否限速
	public static int max_acceleration_times = 0;	//用户总加速次数
	/**
	 * Starts at -1 rather than 0, so a later value of 0 can be told apart from the initial one;
	 * paid_user_Type below uses the same -1 start.
	 */
	public static int remain_acceleration_times = -1;	//用户剩余加速次数
	public static int max_speedup_interval;
	public static boolean app_show_qq;	//用户是否可以绑定qq
	public static boolean app_censored_mode;	//审核模式
	public static boolean isEmailLogin = false;	//是否是邮箱登陆
	public static IWXAPI app_wx_api=null;
	public static String loginToken=null ;//登陆用户的token
	public static String app_channel_name;//软件分流来源
    public static int paid_user_Type = -1;
    public static String paid_imgUrl = "";
    public static String paid_packageId = "";
    public static String paid_buyTime = "";
    public static String paid_type = "";
    public static String paid_log_id = "";

	public static String package_info_url;

	public static ArrayList<String> app_list =new ArrayList<String>();
	
	/**
	 * mHandler and loginWechat show their toasts on this context, so it must be set before either
	 * runs.
	 */
	public static Context app_ctx;
	public static Activity app_pay_second_act;
	public static Activity app_pay_act;
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * The what code that afterSignKeyReceived puts on its message; mHandler only acts on this
	 * value and ignores every other one.
	 */
	private static final int SDK_AUTH_FLAG = 2;
	/**
	 * Set by authV2 and used by requestUnionLogin as the activity for its loading dialog, so
	 * authV2 must have run first.
	 */
	public static Activity m_ali_act;
	public static JSONObject obj_post;
	public static JSONObject obj_packageList;

	public static int firstSpeed;
	public static int secondSpeed;
	public static int firstNice;
	public static int secondNice;

	public static boolean pop_open=false;
	public static boolean pop_open0=false;
	public static JSONObject pop_text;
	public static String notify_text;
	
	/**
	 * requestUnionLogin only ever sets this to true, when the reply carries expired == 1.
	 */
	public static boolean expired=false;

	public static String share_text;
	public static String share_tips_url;
	public static String share_tips;

	public static int speed_down;
	public static int speed_up;
	public static int speed_up_success;
	public static int country_code;
	public static int region = 2;

	public static String RegisterMsg;
	public static boolean is_today_register=false;
	public static boolean  ad_target_user;
	public static int rest_traffic=0;

	public static JSONObject first_screen_post; //获取第一屏的数据
	public static JSONObject recommend_package;

	public static JSONArray pic_news;
	public static JSONArray artical_news;

	public static int choose_line;//用户选择的线路

	public static JSONObject pop_act;//活动弹框
	public static int act_button_show;//活动按钮
	public static JSONArray act_img;//活动图片
	public static int latest_act_timestamp;

	public static boolean act_pop;//是否有活动
	public static JSONArray act_pop_positioin;

	public static int wakeup; //是否激活

	public static String phone_number;//三网认证返回的手机号

	public static int real_name_verification;//是否实名认证

	public static int feedback_star_switch;
	public static JSONArray feedback_star_reasons;

	public static String pop_logout_url;
	public static String pop_logout_title;

	public static int paid_login_times;
	public static int paid_acce_time;
	public static int paid_package_page_times;
	public static int paid_countdown;
	public static int package_pause;
	public static int package_upgrade;
	public static int paid_buy_button_tine;
	public static boolean is_buy;

	public static boolean enable_log = false;
	public static boolean logSwitch;

	public static String GaId = "";


    public static final String APPID = "YOUR_ALIPAY_APP_ID";
    public static final String PID = "YOUR_ALIPAY_PID";
    public static final String RSA2_PRIVATE = "xxxxxxx";
    public static final String RSA_PRIVATE = "";
    /**
     * Unlike the four final values above, this one can be assigned at run time; authV2 refuses to
     * continue while it is empty.
     */
    public static String TARGET_ID = "";


    /**
     * Read once, when the class is initialized.
     */
    public static final String ANDROID_VERSION = Build.VERSION.RELEASE;


    public static boolean isUseAdmob = false;//是否使用admob广告

    public static String alikey="";

 	/**
 	 * Cache for getMac; an empty string means nothing has been computed yet.
 	 */
 	public static String app_mac="";
 	
 	public static ArrayList<String> selectAppList;



    /**
     * Builds a string of length characters, each chosen by nextInt(62) from the 62-character
     * alphabet (26 lower-case letters, 26 upper-case letters, 10 digits). A length of 0 or less
     * returns "", and getMac asks for 25.
     */
    public static String RandomString(int length) {
        Random random = new Random();

        StringBuffer sb = new StringBuffer();
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int index = 0;
        for(int i=0;i<length;i++)
        {
            index = random.nextInt(62);
            sb.append(alphabet.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Joins the two parts with "&" into the string passed to AuthTask.authV2, e.g. "a=1" and "b=2"
     * give "a=1&b=2". The blocking auth call runs on a new thread, and its result map is handed to
     * mHandler, so toasts and dialog work happen on the handler's Looper thread.
     */
    public static void afterSignKeyReceived(String AlipayControls, String PaypalControls, final Activity act)
    {
        final String orderInfo = AlipayControls + "&" + PaypalControls;

        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(act);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                // The raw result Map travels as the message object and is cast back in mHandler.
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread authThread = new Thread(authRunnable);
        authThread.start();

    }

    /**
     * 支付宝账户授权业务
     *
     * @param activity
     */
    public static void authV2(Activity activity) {
        // Stored before the checks below, so it is set even when authV2 returns early.
        m_ali_act = activity;
        // Stops if PID, APPID or TARGET_ID is empty, or if both private keys are empty. One
        // non-empty key is enough, e.g. a set RSA2_PRIVATE with an empty RSA_PRIVATE passes.
        if (TextUtils.isEmpty(PID) || TextUtils.isEmpty(APPID)
                || (TextUtils.isEmpty(RSA2_PRIVATE) && TextUtils.isEmpty(RSA_PRIVATE))
                || TextUtils.isEmpty(TARGET_ID)) {
            new AlertDialog.Builder(activity).setTitle("警告").setMessage("需要配置" + "PARTNER |APP_ID| RSA_PRIVATE"
                    + "| TARGET_ID")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                // The button only closes the warning; nothing is retried.
                                @Override
                                public void onClick(DialogInterface dialoginterface,
                                                    int i) 
                                {
                                }
                            }).show();
            return;
        }

        // 生成授权参数
        Map<String, String> authInfoMap = OrderInfoUtil2_0.buildAuthInfoMap(PID, APPID,TARGET_ID, true);
        OrderInfoUtil2_0.buildOrderParam(authInfoMap);

        // This dialog stays up until the failure branch of mHandler or requestUnionLogin dismisses
        // or replaces it.
        app_loading_Dialog = new LoadingDialog(activity);
        app_loading_Dialog.show();
    }

    /**
     * Shared by authV2, mHandler, requestUnionLogin and its callbacks, which each dismiss or
     * replace whatever dialog the field holds when they run. Only onSuccess also resets it to
     * null.
     */
    public static LoadingDialog app_loading_Dialog=null;

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes BaseInfo, so that
     * thread must already have a Looper.
     */
    @SuppressLint("HandlerLeak")
	public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(app_ctx, R.string.auth_success, Toast.LENGTH_SHORT).show();
                        // authcode and provider must be set before saveToSharePre and
                        // requestUnionLogin, because both read these static fields.
                        authcode = authResult.getAuthCode();
                        provider ="alipay";
                        saveToSharePre();
                        requestUnionLogin();
                    } else {
                        // 其他状态值则为授权失败
                        if(app_loading_Dialog!=null) {
                            app_loading_Dialog.dismiss();
                        }

                        // If the result has no auth code, String.format prints it as
                        // "authCode:null".
                        Toast.makeText(app_ctx, app_ctx.getString(R.string.auth_failed)
                                + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public static void loginWechat(Context context) {
        // app_wx_api must already be assigned. If WeChat is not installed, the method stops after
        // a toast and sends nothing.
        if (!app_wx_api.isWXAppInstalled()) {
            Toast.makeText(app_ctx, R.string.weixin_not_install, Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // Only dispatches the request; nothing in this method waits for or reads a reply.
        app_wx_api.sendReq(req);
    }
    /**
     * Returns the cached value if there is one. Otherwise it takes the Android ID, or a random
     * 25-character string if that is null or empty, and caches it for the rest of the process. The
     * cache is not persisted here, so a random value changes on the next start.
     */
    public static String getMac() {
        if (app_mac != null && !app_mac.isEmpty()){
            return app_mac;
        }
        app_mac = AppInfoUtil.getAndroidId();
        if (app_mac == null || app_mac.isEmpty()){
            app_mac = RandomString(25);
        }


        return app_mac;

    }
    /**
     * Formats each interface's hardware address as colon-separated upper-case hex and keeps only
     * the one named wlan0, returning null when there is none. For example, bytes 02 1A FF become
     * "02:1A:FF"; a negative byte such as -1 prints as "FF" because %X treats a Byte as unsigned.
     */
    private static String macAddress() throws SocketException {
        String macSerial = null;
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface iF = interfaces.nextElement();

            byte[] addr = iF.getHardwareAddress();
            // Interfaces without a hardware address are skipped, so a later interface can still
            // supply the match.
            if (addr == null || addr.length == 0) {
                continue;
            }

            StringBuilder buf = new StringBuilder();
            for (byte b : addr) {
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                // Drops the trailing colon left by the last "%02X:".
                buf.deleteCharAt(buf.length() - 1);
            }
            String mac = buf.toString();
            if (iF.getName().equals("wlan0")) {
                macSerial = mac;
            }
        }
        return macSerial;
    }

    public static String getSytemVersion(){
        // E.g. model "M1" and incremental build "42" give "M1_42".
        return Build.MODEL+ "_" +Build.VERSION.INCREMENTAL;
    }

    /**
     * Needs OrderInfoUtil2_0.m_act to be set. A field that is still null is passed as a null
     * value, which SharedPreferences treats as removing that key.
     */
    public static void saveToSharePre(){
        // commit writes synchronously on the calling thread. These keys are in the
        // "callebex_n2ping" file, not in N2pingApplication.preferences.
        SharedPreferences preferences = OrderInfoUtil2_0.m_act.getSharedPreferences("callebex_n2ping", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();// 获取编辑器
        editor.putString("access_token", access_token);
        editor.putString("headimgurl", headimgurl);
        editor.putString("identity", identity);
        editor.putString("provider", provider);
        editor.putString("nickname", nickname);
        editor.putString("authcode", authcode);
        editor.commit();
    }

    /**
     * Sends the bound third-party account fields to the server and swaps in a new loading dialog.
     * The callbacks close that dialog and, on code 0, load the account into the static fields and
     * open MainActivity.
     */
    public static void requestUnionLogin(){

        // The payload is built from the static fields at call time, so callers set authcode and
        // provider before calling.
        JSONObject json = WebAPI.buildThirdAccountBindPayload(access_token, headimgurl, "", provider, nickname, authcode, qq_unionid);
        WebAPI.unionLoginOnly(json, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                // Error path: shows a toast on OrderInfoUtil2_0.m_act and dismisses the dialog,
                // leaving the field set.
                Toast.makeText(
                        OrderInfoUtil2_0.m_act,
                        OrderInfoUtil2_0.m_act.getString(
                                R.string.error_unknown),
                        Toast.LENGTH_LONG).show();
                if (null != app_loading_Dialog) {

                    app_loading_Dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(String result) {
                // Dismisses the dialog before parsing, so it closes for every reply, including
                // non-zero codes and parse failures.
                if (null != app_loading_Dialog) {

                    app_loading_Dialog.dismiss();
                    app_loading_Dialog = null;
                }
                //保存登录数据
                PreferenceUtils.put(N2pingApplication.getAppContext(), "loginData",result);
                JSONObject jsonObject = JsonDecoder.decodeJson(result);
                DebugLog.logString("login response", jsonObject.toString());

                try {
                    // Code 0 is success; any other code shows the server's "info" text instead.
                    if (jsonObject.getInt("code") == 0) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");

                        // The get* calls throw on a missing key, which lands in the catch below.
                        // Fields assigned before that point keep their new values.
                        int pop = jsonData.getInt("pop");

                        //保存Data数据
                        if (pop == 1) {
                            pop_open = true;
                            pop_text = jsonData;
                        }
                        //获取uid
                        uid = jsonData.getString("uid");

                        N2pingApplication.prefsEditor.putString("uid", uid);
                        // apply writes in the background, while the in-memory uid is already
                        // updated.
                        N2pingApplication.prefsEditor.apply();

                        // nickname and user_id both take the server's username.
                        nickname = user_id = jsonData.getString("username");
                        user_date = jsonData.getString("expire_date");
                        user_type = jsonData.getString("package_name");
                        mNeedBindPhone = jsonData.getInt("need_bind_phone") == 1 ? true:false;
                        MainModel.INSTANCE.updateLinkedStatus(jsonData.optJSONObject("linked_sns"));
                        MiscUtils.applyShareSettings(jsonData);

                        // Reads the "expired" flag; 1 sets expired to true, and any other value
                        // leaves it unchanged.
                        int expire_date = jsonData.getInt("expired");
                        if (expire_date == 1) {
                            expired = true;
                        }
                        Intent intent = new Intent(OrderInfoUtil2_0.m_act, MainActivity.class);
                        intent.putExtra("USER_PHONE", user_id);
                        // Starts MainActivity with the username under USER_PHONE, then finishes
                        // the current activity so Back does not return to it.
                        OrderInfoUtil2_0.m_act.startActivity(intent);
                        OrderInfoUtil2_0.m_act.finish();
                    } else {

                        String info = jsonObject.getString("info");
                        Toast.makeText(OrderInfoUtil2_0.m_act, info, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    DebugLog.logException("login error", e);
                    Toast.makeText(OrderInfoUtil2_0.m_act,
                            R.string.login_failed,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Runs right after the request is issued: any open dialog is replaced with a new one on
        // m_ali_act, and that new dialog is the one the callbacks will find in the field.
        if (app_loading_Dialog != null) {
            app_loading_Dialog.dismiss();
        }
        app_loading_Dialog = new LoadingDialog(m_ali_act);
        app_loading_Dialog.show();
    }
}

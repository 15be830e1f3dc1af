/*
 * Runs the acceleration screen together with the flows around it: update checks, paid-package
 * offers, sharing, QR login and ISP line downloads. onCreate sends the app-start, package-price
 * and activity-pop requests and registers the broadcast receivers. onCreateView binds the views,
 * attaches the speedState observer, and brings back a VPN session or a paid countdown that is
 * already running. A start goes from startVpn to startAccelerationFlow, checkNetworkAndLoad and
 * requestRules, whose reply fills rules, blacklist, dnsRule and the stream limits that
 * startVpnService later packs into the VPN intent. Much of the state is shared through static
 * fields of BaseInfo and CallebexCore and through SharedPreferences keys with a date suffix, so
 * those counters start again each day.
 */
package cn.callebex.n2ping.UI.Fragment;

import util.core.DebugLog;
import util.core.JsonDecoder;
import util.NetworkChecker;
import util.core.RecordParser;
import cn.callebex.n2ping.util.TextCodec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseFragment;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.Activity.BrowserActivity;
import cn.callebex.n2ping.UI.Activity.LoadingDialog;
import cn.callebex.n2ping.UI.Activity.MainActivity;
import cn.callebex.n2ping.UI.Activity.PayActivity;
import cn.callebex.n2ping.UI.Activity.WebAuthActivity;
import cn.callebex.n2ping.UI.Activity.WechatBindActivity;
import cn.callebex.n2ping.UI.Activity.feedback.OpenFeedbackUtil;
import cn.callebex.n2ping.UI.View.ApplyPermissionDialog;
import cn.callebex.n2ping.UI.View.BannerDialog;
import cn.callebex.n2ping.UI.View.BaseConfirmDialog;
import cn.callebex.n2ping.UI.View.BindAccountDialog;
import cn.callebex.n2ping.UI.View.ChoiceDialog;
import cn.callebex.n2ping.UI.View.ConfirmDialog;
import cn.callebex.n2ping.UI.View.IdentityVerifyErrorDialog;
import cn.callebex.n2ping.UI.View.ImagePurchaseDialog;
import cn.callebex.n2ping.UI.View.InviteFriendDialog;
import cn.callebex.n2ping.UI.View.LastAcceInvestDialog;
import cn.callebex.n2ping.UI.View.PackageReferDialog;
import cn.callebex.n2ping.UI.View.PayOrDownloadDialog;
import cn.callebex.n2ping.UI.View.PayOrWatchAdDialog;
import cn.callebex.n2ping.UI.View.GoStoreDialog;
import cn.callebex.n2ping.UI.View.RateLimitedDialog;
import cn.callebex.n2ping.UI.View.StarEvaluationDialog;
import cn.callebex.n2ping.UI.model.BindAccountModel;
import cn.callebex.n2ping.UI.model.MainModel;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.WebAPI.ClientSslFactory;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.AppChecked;
import cn.callebex.n2ping.bean.BigTrafficChangeBean;
import cn.callebex.n2ping.bean.LastSpeedDetailBean;
import cn.callebex.n2ping.bean.UserIpInfoBean;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.service.HijackVpnService;
import cn.callebex.n2ping.util.AppInfoUtil;
import cn.callebex.n2ping.util.AppstartApiUtil;
import cn.callebex.n2ping.util.CustomerServiceHelper;
import cn.callebex.n2ping.util.CallebexWebAPI.CallebexCallback;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PayResult;
import cn.callebex.n2ping.util.PopUtil;
import cn.callebex.n2ping.util.PreferenceUtils;
import cn.callebex.n2ping.util.StatsLogger;
import cn.callebex.n2ping.util.UploadLogUtil;
import cn.callebex.n2ping.util.WeChatShareUtil;
import cn.callebex.n2ping.util.config.DownloadCoffeeUtil;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ServiceUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.SizeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hedgehog.ratingbar.RatingBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Drives the acceleration screen. speedState moves through 0 (stopped), 1 (speeding) and 2
 * (accelerated), and the observer set up in onCreateView redraws the view for each value. To
 * start, the rule list is fetched, SnifferService is started, and the VPN is started only when the
 * DortevoVPNSTART broadcast arrives.
 */
@SuppressLint({"SdCardPath"})
public class SpeedFragment extends BaseFragment implements OnClickListener {
    // Survey URLs filled by requestSurvey from a code 0 reply and set back to empty when the
    // request fails. They are public and static, so they keep the last reply for any reader after
    // this fragment is gone.
    public static String surveyLogin = "";
    public static String surveyPay = "";
    public static String surveyEnd = "";
    public static String surveyLogout = "";
    public static String FRAGMENT_TAG = "SpeedFragment";
    // Set from recommend_url on each code 0 rule-list reply; it stays null until the first such
    // reply.
    public static String recommendUrl;
    /**
     * isp
     */
    String ispFilePath;
    // Looked up by id in onCreateView rather than bound. It is shown or hidden by the
    // DortevoShowDownload and DortevoDismissDownload receivers and by the outcome of
    // downloadIspFile.
    RelativeLayout rlIspDownload;
    // Captured in Glide's onResourceReady inside loadImages. While a field is still null because
    // its GIF has not decoded, the speedState observer skips that play-once animation and the
    // first image stays on screen.
    GifDrawable gifSpeeding, gifSpeedAfter;
    /**
     * 加速按钮动画相关背景容器
     */
    @BindView(R.id.fl_speed_before)
    FrameLayout flSpeedBefore;
    @BindView(R.id.fl_speeding)
    FrameLayout flSpeeding;
    @BindView(R.id.fl_speed_after)
    FrameLayout flSpeedAfter;
    // Returned by ButterKnife.bind in onCreateView and released in onDestroyView; after that the
    // @BindView fields no longer point at live views.
    private Unbinder unbinder;
    // Read by AlipayOrderCallback and OrderPageCallback, which dismiss it when a reply or error
    // arrives and check it for null first.
    LoadingDialog loadingDialog;
    /**
     * 图片相关
     */
    @BindView(R.id.iv_satisfied)
    ImageView ivSatisfied;
    @BindView(R.id.iv_not_satisfied)
    ImageView ivNotSatisfied;
    @BindView(R.id.iv_speed_before)
    ImageView ivSpeedBefore;
    @BindView(R.id.iv_speeding1)
    ImageView ivSpeeding1;
    @BindView(R.id.iv_speeding2)
    ImageView ivSpeeding2;
    @BindView(R.id.iv_speed_after1)
    ImageView ivSpeedAfter1;
    @BindView(R.id.iv_speed_after2)
    ImageView ivSpeedAfter2;
    // Badge that holds the paid-offer countdown; it is made visible when paidSecondsLeft starts
    // counting and hidden when the count ends or the purchase succeeds.
    @BindView(R.id.ll_paid_time)
    LinearLayout llPaidTime;
    /**
     * apk
     */
    private String apkPath;
    /**
     * 下载apk
     */
    private String updateDir;
    // Row that animateSatisfaction fades and then sets to INVISIBLE once the user answers the
    // satisfaction question.
    @BindView(R.id.rl_cur_satisfication)
    RelativeLayout rlCurSatisfication;
    // Shared by the first-start and first-stop hints; two SPUtils flags decide which text it
    // shows, and whether it shows at all.
    @BindView(R.id.tv_guide)
    TextView tvGuide;
    @BindView(R.id.tv_paid_time)
    TextView tvPaidTime;
    /**
     * 隐藏包月购买入口
     */
    private boolean bundleHidden;
    private int speedMode;//0是全局加速,1是应用加速
    @BindView(R.id.tv_satisfied_title)
    TextView tvSatisfiedTitle;
    /**
     * 标记加速过程中是否出现连接失败
     */
    private boolean connectFailed;
    // Ad id from the latest WatchAd broadcast, sent along with the watched-ad report.
    private String adId;
    // Filled by requestRules from a code 0 rule-list reply and read by startVpnService when it
    // builds the VPN intent. vpnStartReceiver is registered only after these are set, so the VPN
    // path finds them filled.
    JSONArray rules, blacklist, dnsRule, cacheWhiteList;
    // Copied from up_stream_limit and down_stream_limit in the rule-list reply and handed to the
    // VPN service as up_limit and down_limit.
    int upStreamLimit, downStreamLimit;
    @BindView(R.id.rl_feedback)
    RelativeLayout rlFeedback;
    // setValue must run on the main thread. An observer attached with getViewLifecycleOwner
    // receives the current value again when a new view is created, so a rebuilt view redraws the
    // live state.
    private final MutableLiveData<Integer> speedState = new MutableLiveData<>(0);//0,默认, 1,加速中,2，加速完成

    // Guards the no-traffic promo in onResume so that only one is open at a time; the promo's
    // close action clears it.
    boolean promoShowing = false;
    // True when onCreateView finds HijackVpnService already running. The first speedTimerHandler
    // tick uses it once to rebuild the elapsed time from lastStartSpeedTime, then clears it.
    private boolean vpnRunning = false;

    BroadcastReceiver errorReceiver;
    private BroadcastReceiver adReceiver;
    private boolean adRewarded = false;
    private int startCount = 0;
    // Record of one session: the start time is set when state 2 is drawn, speedSampler adds speed
    // entries, and onStopSpeedClick sets the end and the flows before LastAcceInvestDialog shows
    // it.
    private LastSpeedDetailBean speedDetail = new LastSpeedDetailBean();
    // Download total at the previous sample; speedSampler subtracts it from downloadFlow to get
    // the traffic of the last interval.
    private double prevDownloadFlow = 0;
    // Running totals pushed in from outside through setDownloadFlow and setUpFlow;
    // resetSpeedCounters sets them to 0 each time state 2 is entered.
    private double downloadFlow = 0, upFlow = 0;
    // Replaced from user_ip_info in the rule-list reply, with the address overwritten by the app's
    // own IP, then passed to the VPN service as JSON.
    UserIpInfoBean userIpInfo = new UserIpInfoBean();
    // Shut down with shutdownNow in onDestroyView.
    private ExecutorService executor = Executors.newCachedThreadPool();

    // Filled by loadPackagePrice from the package block and its first price entry; the request is
    // sent only when real_name_verification is 0 at onCreate.
    String buyTime, packageId, priceUsd, priceRmb;

    // Image offer dialog opened from the countdown badge or by the type-3 offer. paidTimerHandler
    // writes each second's text into it while it exists, and paySuccess closes it and clears the
    // field.
    private ImagePurchaseDialog paidCountdownDialog;
    // One-time type-1 offer dialog; paySuccess closes it and clears the field.
    private PackageReferDialog paidPopupDialog;
    // Seconds left on the paid-offer countdown, taken from paid_countdown minutes or rebuilt from
    // PAIED_SHOW_TIME; 0 means no countdown is running.
    public int paidSecondsLeft = 0;

    // Hidden by checkBundleMode when the server reports bundle_mode 0.
    RelativeLayout rlBundleBanner;
    // Session clock: state 0 resets it to 00:00:00, and speedTimerHandler rewrites it every second
    // while a session runs.
    TextView tvTimer;
    TextView tvFirstPost;

    // Lets the highlight layout callback add the start-button highlight only on its first call.
    private boolean guideHighlighted;

    // Empty until loadAppStart succeeds. The outdated dialog and startAccelerationFlow treat an
    // empty value as having no update to fetch.
    private String newVersionUrl = "";

    // True makes the session timer count down from max_speedup_interval minutes and stop the VPN
    // at 0; false makes it count up. It is copied from BaseInfo.expired each time state 2 is
    // entered.
    private boolean countingDown;
    // Seconds on the session clock; each state-2 entry sets it to max_speedup_interval * 60 for
    // expired users and to 0 for all others.
    private int speedSeconds;

    // The DortevoShowDownload and DortevoDismissDownload broadcasts only toggle the ISP download
    // entry.
    final BroadcastReceiver showDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDownloadButton();
        }
    };

    final BroadcastReceiver dismissDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideDownloadButton();
        }
    };

    // When the fragment is created fresh, sends the start-up requests and registers the error, ad
    // and download receivers. The early return on a saved state skips all of it; onDestroy
    // unregisters each receiver in its own try, so a receiver that was never registered here
    // causes no trouble there.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored from saved state keeps its defaults and registers nothing below.
        if (savedInstanceState != null) {
            return;
        }
        speedMode = 0;
        bundleHidden = false;
        connectFailed = false;

        // loadAppStart fills newVersionUrl and CallebexCore.app_outdated, and startAccelerationFlow
        // depends on both.
        loadAppStart();
        AppstartApiUtil.request();
        // Rebuilds BaseInfo.selectAppList from the database when the stored speedMode is 1.
        loadSelectedApps();
        // Handles a failed entrance/exit probe: it logs and reports the failure, toasts, and
        // returns the UI to state 0. isFastAccelerate starts true, so only the first failure on
        // this device is counted as first_connect_failed; later ones count as connect_failed.
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("EntranceExiteError")) {
                    AppLogUtil.Companion.reportStartFailure("EntranceExiteError");
                    WebAPI.reportSpeedLog(BaseInfo.uid, "100", "出入口探测失败", "");
                    Toast.makeText(context, R.string.entranceerror, Toast.LENGTH_SHORT).show();
                    setStateStopped();
                    if (N2pingApplication.preferences.getBoolean("isFastAccelerate", true)) {
                        //判断键值是否为空，若存在为true
                        N2pingApplication.prefsEditor.putBoolean("isFastAccelerate", false);
                        N2pingApplication.prefsEditor.apply();
                        StatsLogger.forwardEvent("", "first_connect_failed", "");
                    } else {
                        StatsLogger.forwardEvent("", "connect_failed", "");
                    }
                }
            }
        };
        // From API 33 a receiver registered at runtime must say whether other apps may send to it.
        // This one is registered as exported, while the WatchAd and download receivers are
        // registered as not exported.
        IntentFilter entranceExiteError = new IntentFilter("EntranceExiteError");
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(errorReceiver, entranceExiteError, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(errorReceiver, entranceExiteError);
        }

        // Prices are requested only when BaseInfo.real_name_verification is 0 at this point.
        if (BaseInfo.real_name_verification == 0) {
            loadPackagePrice();
        }
        // The WatchAd receiver and the "index" activity pop are set up once for each freshly
        // created fragment, so each fresh creation adds one to today's index count in
        // showActivityPopup.
        registerWatchAdReceiver();
        showActivityPopup("index");
        IntentFilter filter = new IntentFilter("DortevoShowDownload");

        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(showDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(showDownloadReceiver, filter);
        }

        IntentFilter dismissFilter = new IntentFilter("DortevoDismissDownload");
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(dismissDownloadReceiver, dismissFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(dismissDownloadReceiver, dismissFilter);
        }
    }

    /**
     * 开始加速按钮的状态
     */
    private void setStateStopped() {
        speedState.setValue(0);
    }

    private void setStateSpeeding() {
        speedState.setValue(1);
    }

    // Besides moving to state 2, switches the guide to the stop hint and turns off the first-start
    // hint flag.
    private void setStateAccelerated() {
        showStopGuide();
        speedState.setValue(2);
    }

    // Goes through checkNetworkAndLoad, so an offline device ends with a toast and state 0 and no
    // request is sent.
    private void loadRules() {
        checkNetworkAndLoad();
    }

    // Fetches the rule list and, on a code 0 reply, stores the rules and starts SnifferService.
    // Code 102 sends the user to the package page, 104 and 105 show their own messages, and any
    // other code toasts the server's info. Every non-zero code sets connectFailed and returns the
    // UI to state 0.
    @SuppressLint("CheckResult")
    private void requestRules() {
        String webTime;

        // webTime is read from the hosting MainActivity. Under any other host, or with no activity
        // attached, the cast or requireActivity throws and an empty string is sent instead.
        try {
            MainActivity activity = (MainActivity) requireActivity();
            webTime = activity.webTime;
        } catch (Exception e) {
            e.printStackTrace();
            webTime = "";
        }

        WebAPI.requestRuleList(WebAPI.buildRuleListParams(BaseInfo.uid, 1, 2, webTime), new CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = JsonDecoder.decodeJson(result);
                    DebugLog.logString("speedrule", json.toString());
                    int code = json.getInt("code");
                    String info = json.getString("info");

                    if (json.getInt("code") == 0) {
                        JSONObject data = json.getJSONObject("data");
                        // getJSONArray, getInt and getString throw when a key is missing, so any
                        // absent required field jumps to the JSONException handler and stops the
                        // start. The opt* reads, such as cache_white_list and
                        // max_speedup_interval, may be absent.
                        JSONArray array_entrance = data.getJSONArray("entrance");
                        CallebexCore.app_array_entrance = array_entrance;
                        JSONArray dns_array_entrance = data.getJSONArray("dns_rule_entrance");
                        CallebexCore.app_dns_array_entrance = dns_array_entrance;
                        // The rules are kept in two forms: as a JSONArray for the VPN and sniffer
                        // intents, and as a raw string in CallebexCore.app_rules.
                        rules = data.getJSONArray("rules");
                        CallebexCore.app_rules = data.getString("rules");
                        blacklist = data.getJSONArray("blacklist");
                        dnsRule = data.getJSONArray("dns_rule");
                        cacheWhiteList = data.optJSONArray("cache_white_list");
                        upStreamLimit = data.getInt("up_stream_limit");
                        downStreamLimit = data.getInt("down_stream_limit");
                        JSONArray dnsRuleExits = data.getJSONArray("dns_rule_exits");
                        CallebexCore.app_dns_rule_exits = dnsRuleExits;
                        int dnsTrafficLevel = data.getInt("dns_rule_traffic_level");
                        CallebexCore.app_dns_rule_traffic_level = dnsTrafficLevel;

                        // The quotas go into BaseInfo for the limit dialog and are also written to
                        // preferences with apply, so they outlast a restart.
                        BaseInfo.max_acceleration_times = data.getInt("max_acceleration_times");
                        BaseInfo.remain_acceleration_times = data.getInt("remain_acceleration_times");
                        BaseInfo.max_speedup_interval = data.optInt("max_speedup_interval");
                        BaseInfo.speed_up_success = data.optInt("speed_up_success");
                        BaseInfo.notify_text = data.optString("notify_text");
                        N2pingApplication.prefsEditor.putInt("remain_acceleration_times", BaseInfo.remain_acceleration_times);
                        N2pingApplication.prefsEditor.putInt("max_acceleration_times", BaseInfo.max_acceleration_times);
                        N2pingApplication.prefsEditor.apply();

                        // flow_id is stored in CallebexCore so code outside this class can read
                        // it.
                        long flowId = data.getLong("flow_id");
                        CallebexCore.app_flow_id = flowId;

                        // A pop value of 1 hands the whole data object to PopUtil, which shows the
                        // server-driven pop-up.
                        int popCode = data.getInt("pop");
                        if (popCode == 1) {
                            PopUtil.showPop(getContext(), data);
                        }

                        recommendUrl = data.getString("recommend_url");

                        // A missing big_traffic_change key defaults to "{}", so Gson returns a
                        // bean with default fields rather than null, and the intent extra below is
                        // still set.
                        BigTrafficChangeBean bigTrafficChange = GsonUtils.fromJson(data.optString("big_traffic_change", "{}"), BigTrafficChangeBean.class);

                        BigTrafficChangeBean bigTrafficChange80443 = GsonUtils.fromJson(data.optString("big_traffic_change_80443", "{}"), BigTrafficChangeBean.class);

                        // user_ip_info is required. The address from the server is replaced by the
                        // app's own IP before it is reported, and the bean is later sent to the
                        // VPN as JSON.
                        userIpInfo = GsonUtils.fromJson(data.getJSONObject("user_ip_info").toString(), UserIpInfoBean.class);
                        userIpInfo.setAddress(N2pingApplication.appInfoData.getIp());
                        AppLogUtil.Companion.reportUserIpInfo(userIpInfo);

                        // Every list is sent as its JSON string, and the traffic level is turned
                        // into a String here, so the extras are all text apart from the two beans
                        // and the uid.
                        Intent intent = new Intent(getActivity(), SnifferService.class);
                        intent.putExtra("array_entrance", array_entrance.toString());
                        intent.putExtra("dns_array_entrance", dns_array_entrance.toString());
                        intent.putExtra("array_rules", rules.toString());
                        intent.putExtra("array_dns_exits", dnsRuleExits.toString());
                        intent.putExtra("dns_traffic_level", "" + dnsTrafficLevel);
                        intent.putExtra("big_traffic_change", bigTrafficChange);
                        intent.putExtra("big_traffic_change_80443", bigTrafficChange80443);
                        intent.putExtra("BaseInfo.uid", BaseInfo.uid);

                        // The whole data object is saved under rule_data in the app preferences.
                        PreferenceUtils.put(N2pingApplication.getAppContext(), "rule_data", data.toString());

                        // SnifferService is started first. vpnStartReceiver must be registered for
                        // DortevoVPNSTART, or the VPN is never started after sniffing finishes.
                        getActivity().startService(intent);
                        IntentFilter intentFilter1 = new IntentFilter("DortevoVPNSTART");
                        // A registration left by an earlier start is dropped first, so the receiver
                        // is registered once and DortevoVPNSTART starts the VPN once.
                        try {
                            getActivity().unregisterReceiver(vpnStartReceiver);
                        } catch (IllegalArgumentException e) {
                        }
                        if (Build.VERSION.SDK_INT >= 33) {
                            getActivity().registerReceiver(vpnStartReceiver, intentFilter1, Context.RECEIVER_EXPORTED);
                        } else {
                            getActivity().registerReceiver(vpnStartReceiver, intentFilter1);
                        }
                    } else if (json.getInt("code") == 102) {
                        AppLogUtil.Companion.reportStartFailure("rule_list_102");
                        // Remaining starts are set to 0 in memory, so later checks see the quota
                        // as used up; then the package page opens.
                        BaseInfo.remain_acceleration_times = 0;
                        setStateStopped();
                        connectFailed = true;
                        Toast.makeText(getActivity(), json.getString("info"), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getContext(), PayActivity.class);
                        intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                        startActivity(intent);
                        WebAPI.reportSpeedLog(BaseInfo.uid, "101", json.getString("info"), "");
                    } else {
                        if (code == 104) {
                            // 104 and 105 do not toast the server's info: 104 shows a fixed
                            // contact-support message, and 105 opens the identity-verification
                            // dialog with the server's info.
                            AppLogUtil.Companion.reportStartFailure("rule_list_104");
                            ToastUtils.showShort("code == 104，请联系客服");
                            setStateStopped();
                            connectFailed = true;
                        } else if (code == 105) {
                            AppLogUtil.Companion.reportStartFailure("rule_list_105");
                            new IdentityVerifyErrorDialog(getContext(), info).showPopupWindow();
                            setStateStopped();
                            connectFailed = true;
                        } else {
                            AppLogUtil.Companion.reportStartFailureDetail("rule_list_" + code, info);
                            Toast.makeText(getActivity(), json.getString("info"), Toast.LENGTH_SHORT).show();
                            connectFailed = true;
                            setStateStopped();
                            WebAPI.reportSpeedLog(BaseInfo.uid, "101", json.getString("info"), "");
                        }
                    }
                } catch (JSONException e) {
                    // A reply that parses but lacks a field ends here. The UI returns to state 0,
                    // but connectFailed is left as it was.
                    AppLogUtil.Companion.reportStartFailureDetail("rule_list_json_exception", e.toString());
                    DebugLog.logException("VPN  ", e);
                    setStateStopped();
                    ToastUtils.showShort("加速接口返回数据解析异常" + e.toString());
                    WebAPI.reportSpeedLog(BaseInfo.uid, "100", "加速接口返回数据解析异常", e.getMessage() + "\n" + e.toString());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request also broadcasts DortevoStopVPN and clears the chosen
                // entrance/exit, so a VPN left from an earlier session is stopped. The whole
                // handler sits in a try because requireActivity and getString throw once the
                // fragment is detached.
                try {
                    AppLogUtil.Companion.reportStartFailureDetail("rule_list_error", ex.toString());
                    connectFailed = true;
                    Intent intent1 = new Intent("DortevoStopVPN");
                    requireActivity().sendBroadcast(intent1);
                    CallebexCore.app_OptimalEntranceExit.clear();
                    ToastUtils.showLong(getString(R.string.toast_network_error) + ex.toString());
                    setStateStopped();
                    if (N2pingApplication.preferences.getBoolean("isFastAccelerate", true)) {
                        //判断键值是否为空，若存在为true
                        N2pingApplication.prefsEditor.putBoolean("isFastAccelerate", false);
                        N2pingApplication.prefsEditor.apply();
                        StatsLogger.forwardEvent("", "first_connect_failed", "");
                    } else {
                        StatsLogger.forwardEvent("", "connect_failed", "");
                    }
                    WebAPI.reportSpeedLog(BaseInfo.uid, "100", "加速接口请求异常", ex.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    // Runs the checks in front of a start. It first makes sure the app holds VPN consent, then
    // routes expired or unbound users to their dialogs, and otherwise calls startAccelerationFlow.
    private void startVpn() {
        // VpnService.prepare returns null when consent is already held. Otherwise an explanation
        // dialog opens, its button launches the system request with code 4444, and
        // onActivityResult calls startVpn again whatever the answer. After a refusal, prepare
        // returns an intent again and the explanation dialog comes back.
        Intent permintent = VpnService.prepare(getContext());
        if (permintent != null) {
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(getContext(), R.style.whiteDialog);
            View view = View.inflate(getContext(), R.layout.dialog_first_connect, null);
            lBuilder.setView(view);
            Button button = view.findViewById(R.id.btn_first_connect);
            AlertDialog firstConnectDialog = lBuilder.create();
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    firstConnectDialog.dismiss();
                    try {
                        startActivityForResult(permintent, 4444);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppLogUtil.Companion.reportStartFailure("vpn_permission_deny");
                        AppLogUtil.Companion.reportVpnConnection("cancel");
                        ToastUtils.showShort(getString(R.string.vpnpermissionerror) + ex.toString());
                        setStateStopped();
                    }
                }
            });
            firstConnectDialog.show();
            return;
        }
        // first_click_connect starts true and is cleared on the first pass, so the first click on
        // this device is logged apart from all later ones.
        Boolean firstClick = (Boolean) PreferenceUtils.get(getContext(), "first_click_connect", Boolean.TRUE);
        if (firstClick) {
            PreferenceUtils.put(getContext(), "first_click_connect", Boolean.FALSE);
            StatsLogger.forwardEvent("", "first_click_connect", "");
        } else {
            StatsLogger.forwardEvent("", "click_connect", "");
        }
        // Expired users who never bought get the pay-or-download choice when the download config
        // is enabled, and the start ends there.
        if (BaseInfo.expired && !BaseInfo.is_buy && N2pingApplication.appInfoData.getDownloadConfigBean().getEnable() == 1) {
            showPayOrDownloadDialog();
            return;
        }
        // Expired users go through showExpireDialog, which may still call startAccelerationFlow,
        // either through the ad path or directly for users who are not guests.
        if (BaseInfo.expired) {
            showExpireDialog();
            AppLogUtil.Companion.reportStartClick(BaseInfo.expired, BaseInfo.package_id);
        } else {
            // A buyer for whom MainModel.isAnyUnbound() returns false gets the bind-account
            // dialog, and the start stops. Each lambda opens one binding flow and returns null to
            // satisfy Kotlin's Unit return type.
            if (BaseInfo.is_buy && !MainModel.INSTANCE.isAnyUnbound()) {
                new BindAccountDialog(getContext(), () -> {
                    BindAccountModel.INSTANCE.bindAlipay(requireActivity());
                    return null;
                }, () -> {
                    BindAccountModel.INSTANCE.bindWechat(requireActivity());
                    return null;
                }, () -> {
                    BindAccountModel.INSTANCE.bindQQ(requireActivity());
                    return null;
                }, () -> {
                    BindAccountModel.INSTANCE.openBindPhone(requireActivity());
                    return null;
                }).showPopupWindow();
                return;
            }
            AppLogUtil.Companion.reportStartClick(BaseInfo.expired, BaseInfo.package_id);
            startAccelerationFlow();
        }


    }


    // Downloads the APK at apkUrl to apkPath with a progress dialog, then installs it if its
    // package name and signatures match this app. A file that fails the check is deleted and an
    // error is toasted.
    private void downloadApk(String apkUrl) {
        // The dialog is built here but shown only from onLoading, once the first progress report
        // arrives.
        ProgressDialog progressDialog = new ProgressDialog(getContext(), ProgressDialog.THEME_HOLO_LIGHT);
        // updateDir and apkPath are set by installOrDownload before it calls here; if either were
        // null, new File would throw at once.
        File dir = new File(updateDir);
        if (!dir.exists() && !dir.isDirectory()) {
            dir.mkdirs();
        }
        RequestParams params = new RequestParams(apkUrl);
        // Auto-resume continues a partial file. Auto-rename lets xUtils name the file from the
        // response, while onSuccess below looks only at apkPath and does nothing when no file is
        // found there.
        params.setAutoResume(true);
        params.setAutoRename(true);
        params.setSslSocketFactory(ClientSslFactory.createSslSocketFactory());
        params.setSaveFilePath(apkPath);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Runs on every progress report, setting up and showing the same dialog each time.
                // The (int) casts wrap for sizes over Integer.MAX_VALUE bytes.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.upgrade_applications));
                progressDialog.show();//显示进度条dialog
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }

            @Override
            public void onSuccess(final File file) {
                Toast.makeText(getContext(), getString(R.string.endDownloadTips), Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();//隐藏下载进度条dialog
                }
                File apk = new File(apkPath);
                if (!apk.exists()) {

                } else if (hasSameSigner(apk)) {
                    installApk(apk);
                } else {
                    apk.delete();
                    Toast.makeText(getContext(), getString(R.string.downloadError), Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.downloadError), Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();//隐藏下载进度条dialog
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }
        });
    }

    // Returns true only when the archive is a readable package with this app's package name and
    // the same signing certificates as the installed app. Any missing info or any exception gives
    // false.
    private boolean hasSameSigner(File apk) {
        try {
            Context context = requireContext();
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES loads the certificates of both packages. Arrays.equals then compares
            // them element by element in order, so both arrays must have the same length and the
            // same order.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || installed == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            if (!context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void installApk(File file) {
        // The file is exposed through a FileProvider content URI, and read permission is granted
        // on the intent so the installer can open it. NEW_TASK is added with addFlags after
        // setFlags so that both flags stay set.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(getContext(), "com.dortevo.lphone.fileProvider", file);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void reSniff() {
        // Only while in state 2, asks SnifferService to probe again by sending isReSniffer.
        // onResume calls this, so coming back to the screen during a session triggers a new probe.
        if (speedState.getValue() != null && speedState.getValue() == 2) {
            Intent intent = new Intent(getContext(), SnifferService.class);
            intent.putExtra("isReSniffer", true);
            getContext().startService(intent);
        }
    }

    // Loads the start-up config: logging switch, news lists, speed-test settings, first post,
    // splash time and the outdated flag. A missing key throws, and everything after it in this
    // handler is skipped.
    private void loadAppStart() {
        WebAPI.requestAppStart(WebAPI.buildAppStartParams(), new CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject json = JsonDecoder.decodeJson(result);
                DebugLog.logString("appstart", json.toString());
                try {
                    JSONObject data = json.getJSONObject("data");
                    // enable_access_log 1 turns access logging on; any other value turns it off.
                    int iEnableLog = data.getInt("enable_access_log");
                    DebugLog.logInt("logstate", iEnableLog);
                    if (iEnableLog == 1) {
                        BaseInfo.enable_log = true;
                    } else {
                        BaseInfo.enable_log = false;
                    }

                    // Both news arrays are required and are kept in BaseInfo for other screens to
                    // read.
                    JSONArray articalNews = data.getJSONArray("article");
                    JSONArray picNews = data.getJSONArray("picture_news");
                    BaseInfo.artical_news = articalNews;
                    BaseInfo.pic_news = picNews;


                    newVersionUrl = data.getString("new_version_download_url");
                    // Speed-test settings are copied into BaseInfo; a missing one skips everything
                    // after it, including the outdated check.
                    BaseInfo.speed_test_range_part1 = data.getInt("speed_test_range_part1");
                    BaseInfo.speed_test_range_part2 = data.getInt("speed_test_range_part2");
                    BaseInfo.speed_test_link = data.getString("speed_test_link");
                    // The update URL is copied to CallebexCore so code outside this class can reach
                    // it.
                    CallebexCore.app_m_new_version_download_url = newVersionUrl;
                    parsePosts(data);

                    //开屏广告时间
                    int startupPictureTime = data.getInt("startup_image_time");
                    N2pingApplication.prefsEditor.putInt("startup_image_time", startupPictureTime);
                    N2pingApplication.prefsEditor.apply();
                    // outdated 1 marks the app as outdated for startAccelerationFlow and shows a
                    // dialog that cannot be cancelled. Any other value clears the flag.
                    int noticeCode = data.getInt("outdated");
                    if (noticeCode == 1) {
                        CallebexCore.app_outdated = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.menu_update));
                        builder.setMessage(getString(R.string.app_is_out_of_date));
                        builder.setPositiveButton(getString(R.string.update_strong), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (dialogInterface != null)
                                    dialogInterface.dismiss();

                                // With no URL the button only closes the dialog. A later start
                                // attempt then ends at the no_update_url toast in
                                // startAccelerationFlow.
                                if (newVersionUrl == null || newVersionUrl.isEmpty()) {
                                    return;
                                }
                                // The store build opens the store listing; any other build
                                // installs a cached newer APK or downloads one.
                                if (BaseString.app_is_google_version) {
                                    openMarketForUpdate();
                                    return;
                                }
                                installOrDownload(newVersionUrl);
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog notice = builder.create();
                        notice.show();
                    } else {
                        CallebexCore.app_outdated = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // getString throws once the fragment is detached, so the error toast is wrapped in
                // its own try.
                try {
                    String errorTip = getString(R.string.network_error) + ":" + "Start " + ex.toString();
                    Toast.makeText(getContext(), errorTip, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 跳转到应用市场更新应用
     */
    private void openMarketForUpdate() {
        // The intent is limited to the com.android.vending package. If that app is missing,
        // startActivity throws and the exception is only printed.
        try {
            Uri uri = Uri.parse("market://details?id=" + "com.dortevo.lphone");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转到应用市场评价应用
     */
    private void openAppMarket() {
        try {
            String marketUrl = "market://details?id=" + getActivity().getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (BaseString.app_is_google_version) {
                intent.setPackage("com.android.vending");
            }
            intent.setData(Uri.parse(marketUrl));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "没有找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存最新的帖子
     */
    private void parsePosts(JSONObject json) throws JSONException {
        // Keeps the first post as BaseInfo.obj_post. getJSONArray throws when posts is missing,
        // and loadAppStart's catch then skips the splash time and the outdated check that follow
        // this call.
        JSONArray twitterData;

        int lastId = N2pingApplication.preferences.getInt("notice_id", -1);

        twitterData = json.getJSONArray("posts");
        if (twitterData != null && twitterData.length() >= 1) {
            BaseInfo.obj_post = twitterData.getJSONObject(0);
        }
    }


    private void animateSatisfaction() {
        // One 800 ms alpha animation is shared by the title and both icons. When it ends the whole
        // satisfaction row is hidden; the null check covers the views being unbound before the
        // animation ends.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);
        anim.setDuration(800);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (rlCurSatisfication != null) {
                    rlCurSatisfication.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tvSatisfiedTitle.startAnimation(anim);
        ivNotSatisfied.setAnimation(anim);
        ivSatisfied.setAnimation(anim);
    }

    private void loadImages() {
        Glide.with(this)//被上下文的activity或fragment控制
                .asGif()
                .load(R.drawable.speed_before)
                .into(ivSpeedBefore);
        // Only the two lead-in GIFs get listeners. Each is set to play once and kept in a field so
        // the observer can restart it and switch to its second image when it ends; returning false
        // lets Glide still put the drawable into the view.
        Glide.with(this)//被上下文的activity或fragment控制
                .asGif()
                .load(R.drawable.speeding_1)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Loop count 1 makes the lead-in play once, so its animation-end callback
                        // fires and the view switch in the observer can happen.
                        if (resource != null) {
                            resource.setLoopCount(1);
                            gifSpeeding = resource;
                        }
                        return false;
                    }
                })
                .into(ivSpeeding1);
        Glide.with(this)//被上下文的activity或fragment控制
                .asGif()
                .load(R.drawable.speeding_2)
                .into(ivSpeeding2);
        Glide.with(this)//被上下文的activity或fragment控制
                .asGif()
                .load(R.drawable.speed_after_1)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource != null) {
                            resource.setLoopCount(1);
                            gifSpeedAfter = resource;
                        }
                        return false;
                    }
                })
                .into(ivSpeedAfter1);
        Glide.with(this)//被上下文的activity或fragment控制
                .asGif()
                .load(R.drawable.speed_after_2)
                .into(ivSpeedAfter2);
    }


    // Starts HijackVpnService with the stored rule data after consent is held. It is called from
    // vpnStartReceiver and from onActivityResult 2222.
    private void startVpnService() {
        try {
            // lastStartSpeedTime lets a rebuilt view work out the elapsed time when it finds the
            // service already running.
            PreferenceUtils.put(N2pingApplication.getAppContext(), "lastStartSpeedTime", System.currentTimeMillis());
            // The UI enters state 2 before the service intent is built, and startAccelerateTime is
            // stored so onStopSpeedClick can measure the session length.
            setStateAccelerated();
            SPUtils.getInstance().put("startAccelerateTime", System.currentTimeMillis());

            AppLogUtil.Companion.reportStartSuccess();
            //启动VpnService
            Intent intent = new Intent(getActivity(), HijackVpnService.class);
            intent.putExtra("array_dnsrules", dnsRule.toString());
            intent.putExtra("array_blacklist", blacklist.toString());
            intent.putExtra("array_rules", rules.toString());
            intent.putExtra("up_limit", upStreamLimit);
            intent.putExtra("down_limit", downStreamLimit);
            intent.putExtra(HijackVpnService.EXTRA_USER_IP_INFO, GsonUtils.toJson(userIpInfo));
            intent.putExtra(HijackVpnService.EXTRA_APP_CONFIG, GsonUtils.toJson(BaseInfo.appConfigBean));
            intent.putExtra("BaseInfo.MD5_uid", BaseInfo.MD5_uid);
            // cache_white_list is optional in the reply, so the extra is set only when it was
            // present.
            if (cacheWhiteList != null)
                intent.putExtra("cache_white_list", cacheWhiteList.toString());
            getActivity().startService(intent);

            // Adds one to the speedTimes count in preferences, read with a default of 0.
            PreferenceUtils.put(getContext(), "speedTimes", ((Integer) PreferenceUtils.get(getContext(), "speedTimes", 0)) + 1);

            // The acce_success activity pop is shown only when the store-prompt helper's callback
            // reports false.
            GoStoreDialog.StorePromptHelper.showIfEligible(getActivity(), new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean isClosed) {
                    if (!isClosed) {
                        showActivityPopup("acce_success");
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            ToastUtils.showLong(e.toString());
            e.printStackTrace();
        }
    }

    private void stopAcceleration() {
        // Type 1 asks the server for the red packet that pops up after a stop. The VPN is then
        // stopped with the broadcast, and when log upload is on, logs are uploaded 8 s later.
        loadRedPacket(1);
        StatsLogger.forwardEvent("Client Android End Accelerate Page", "end_accelerate", "");
        stopVpn(true);
        if (BaseInfo.logSwitch) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    UploadLogUtil.uploadLog();
                }
            }, 8000);
        }
    }

    private void requestSurvey(String useragent, boolean toast) {
        StatsLogger.forwardEvent("req_survery", "req_survery", "");
        // On a code 0 reply all four survey URLs are stored. When toast is true, the login survey
        // then opens, unless its URL is empty or the string "null".contains it. The useragent
        // argument is not sent.
        WebAPI.requestSurvey(BaseInfo.uid, new CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JSONObject json = JsonDecoder.decodeJson(result);
                try {
                    // Each getString throws on a missing key, so one absent URL leaves the later
                    // fields at their old values.
                    if (json.getInt("code") == 0) {
                        JSONObject resultObj = json.getJSONObject("result");
                        surveyLogin = resultObj.getString("login");
                        surveyPay = resultObj.getString("pay");
                        surveyEnd = resultObj.getString("end");
                        surveyLogout = resultObj.getString("logout");

                        if (toast) {
                            if (TextUtils.isEmpty(surveyLogin)) {
                                return;
                            }
                            //可能返回Url为"null"的情况
                            if ("null".contains(surveyLogin)) {
                                return;
                            }
                            OpenFeedbackUtil.openFeedback(getContext(), surveyLogin);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request clears all four URLs so no old survey link is reused.
                surveyLogin = "";
                surveyPay = "";
                surveyEnd = "";
                surveyLogout = "";
                StatsLogger.forwardEvent("failed_load_survey", "failed_load_survey", "");
            }
        });
    }

    private void loadSelectedApps() {
        // The list is replaced rather than cleared. In mode 0 it stays empty; in mode 1 it holds
        // the stored package names, and a database error switches back to mode 0 with the list
        // still empty.
        BaseInfo.selectAppList = new ArrayList<>();
        speedMode = N2pingApplication.preferences.getInt("speedMode", 0);
        if (speedMode == 1) {
            try {
                List<AppChecked> apps = N2pingApplication.dbManager.findAll(AppChecked.class);
                if (apps != null) {
                    for (int i = 0; i < apps.size(); i++) {
                        BaseInfo.selectAppList.add(apps.get(i).getAppPackageName());
                    }
                }
            } catch (DbException e) {
                speedMode = 0;
                e.printStackTrace();
            }
        }
    }


    // Exposed to the payment page as the JavaScript object "client" through
    // addJavascriptInterface; the page can call only the methods marked @JavascriptInterface.
    private class JsPayBridge {
        @JavascriptInterface
        public void payFail(String msg) {
            // An empty or null message from the page falls back to the generic pay_failed text.
            if (msg != null && !msg.isEmpty()) {
                ToastUtils.showShort(msg);
            } else {
                ToastUtils.showShort(R.string.pay_failed);
            }
            Log.d("JsOperation", "payFail: ");
        }

        @JavascriptInterface
        public void paySuccess() {
            // The page calls in on the WebView's bridge thread; views and dialogs change on the
            // main thread only.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(this::paySuccess);
                return;
            }
            // A success ends every part of the paid offer: both dialogs, the badge, the countdown
            // messages and the stored PAIED_* keys, so restorePaidCountdown will not bring the
            // offer back.
            if (paidCountdownDialog != null) {
                if (paidCountdownDialog.isShowing()) {
                    paidCountdownDialog.dismiss();
                }
                paidCountdownDialog = null;
            }
            if (paidPopupDialog != null) {
                if (paidPopupDialog.isShowing()) {
                    paidPopupDialog.dismiss();
                }
                paidPopupDialog = null;
            }
            llPaidTime.setVisibility(View.GONE);
            paidSecondsLeft = 0;
            paidTimerHandler.removeCallbacksAndMessages(null);
            clearPaidPrefs();

            Log.d("JsOperation", "paySuccess: ");
            ToastUtils.showShort(R.string.pay_success);
            // The success event is tagged with the package id and buy time of the card that was
            // offered.
            WebAPI.reportStatisticsEvent("package_refer_pop_purchase_success", "purchase_success_" + BaseInfo.paid_packageId + "_" + BaseInfo.paid_buyTime);
        }
    }

    // Loads the activity pay page for the offered card in a WebView and routes its navigations to
    // the payment app or SDK. The page reports back through JsPayBridge.
    @SuppressLint({"SetJavaScriptEnabled"})
    private void openPaymentWebView() {
        // All four paid_* fields come from the card in handleRecommendPackage; if any of them is
        // empty there is no order to open.
        if (BaseInfo.paid_packageId.isEmpty() || BaseInfo.paid_buyTime.isEmpty() || BaseInfo.paid_type.isEmpty() || BaseInfo.paid_log_id.isEmpty()) {
            ToastUtils.showShort(R.string.no_payment_url);
            return;
        }

        JsPayBridge jsPayBridge = new JsPayBridge();
        WebView.setWebContentsDebuggingEnabled(true);
        // The WebView is not added to any layout here. It only loads the pay page and handles its
        // navigations, so the payment itself happens in other apps.
        WebView payWeb = new WebView(getActivity());
        payWeb.getSettings().setJavaScriptEnabled(true);
        payWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 地址中含登录凭证，不写入日志
                Log.d("pay", "onPageStarted");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("pay", "shouldOverrideUrlLoading");
                String pay_url = "https://openapi.alipay.com/gateway.do?";
                // Gateway URLs are rewritten into the payment app's scheme, with the query after
                // the gateway prefix URL-encoded into sign_params. If the app is not installed, a
                // toast shows and the navigation is stopped.
                if (url.contains(pay_url)) {
                    String params = url.replace(pay_url, "");
                    try {
                        params = URLEncoder.encode(params, "UTF-8");
                        String another_uri = "alipays://platformapi/startapp?appId=60000157&appClearTop=false&startMultApp=YES&sign_params=" + params;
                        boolean appInstalled = AppUtils.isAppInstalled("com.eg.android.AlipayGphone");
                        if (!appInstalled) {
                            Toast.makeText(Utils.getApp(), "您的手机未安装支付宝，请使用其他支付方式", Toast.LENGTH_LONG).show();
                            return true;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(another_uri));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Other http links go to PayTask.payInterceptorWithUrl, which returns true when
                // the SDK takes over the URL; otherwise the WebView loads it itself. Any other
                // scheme is swallowed by returning true.
                if (url.startsWith("http") || url.startsWith("https")) {
                    PayTask payTask = new PayTask(getActivity());
                    boolean isIntercepted = payTask.payInterceptorWithUrl(url, true, new H5PayCallback() {
                        @Override
                        public void onPayResult(final H5PayResultModel result) {
                            result.getReturnUrl();
                        }
                    });

                    if (isIntercepted) {

                    } else {
                        view.loadUrl(url);
                    }

                    return true;
                } else {
                    return true;
                }
            }
        });
        // Registered before loadUrl so the page's scripts can find "client" as soon as they run.
        payWeb.addJavascriptInterface(jsPayBridge, "client");
        // The client parameters are encoded with TextCodec and then URL-encoded into logincode. If
        // encoding fails, logincode stays empty and the page loads without it.
        String params = "system_name=android&os_version=" + BaseInfo.ANDROID_VERSION + "&client_version=" + BaseString.CLIENT_VERSION + "&system_plat=mobile&mac=" + BaseInfo.getMac() + "&uid=" + BaseInfo.uid + "&language=en";
        String logincode = "";
        try {
            logincode = URLEncoder.encode(new String(TextCodec.encode(params)), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = BaseString.PRE_H5 + "activity-pay?package_id=" + BaseInfo.paid_packageId + "&buy_time=" + BaseInfo.paid_buyTime + "&type=" + BaseInfo.paid_type + "&mobile=mobile&logincode=" + logincode + "&lang=" + BaseInfo.SystemLanguage + "&log_id=" + BaseInfo.paid_log_id;
        payWeb.loadUrl(url);
    }

    void startQrScan() {
        // Without camera permission, request 2 asks for it and onRequestPermissionsResult starts
        // the scan when it is granted. With permission the scan starts now, and its result comes
        // back through onActivityResult.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 2);
            return;
        }
        IntentIntegrator.forSupportFragment(this).setBeepEnabled(false).setPrompt("").initiateScan();
    }

    void openPayPage() {
        Intent intent = new Intent(requireActivity(), PayActivity.class);
        intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
        requireActivity().startActivity(intent);
    }

    @OnClick
    public void onPaidCountdownTimeClick() {
        // Stored in the field so paidTimerHandler can update its countdown text and paySuccess can
        // close it.
        paidCountdownDialog = new ImagePurchaseDialog(getContext(), BaseInfo.paid_imgUrl, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                openPaymentWebView();
                return null;
            }
        });
        paidCountdownDialog.show();
    }

    @OnClick
    public void onStartSpeedClick() {
        // Unexpired users with low_speed 1 see the rate-limit dialog first: one button opens the
        // package page and the other goes on with startVpn.
        if (!BaseInfo.expired && (BaseInfo.low_speed == 1)) {
            new RateLimitedDialog(requireContext(), BaseInfo.traffic_used_this_month, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    String diffUrl = "";
                    // The package page preselects -2 when the current package id is 24, and 24
                    // otherwise.
                    if (BaseInfo.package_id == 24) {
                        diffUrl = "?default_select=-2";
                    } else {
                        diffUrl = "?default_select=24";
                    }
                    String url = BaseString.PRE_H5 + "in-app/package" + diffUrl;
                    Intent intent = new Intent(getContext(), PayActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return null;
                }
            }, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    startVpn();
                    return null;
                }
            }).show();
            return;
        }
        startVpn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_speed, container, false);

        // Binding must come before the observer and the views below are used, because the observer
        // fires with the current value as soon as the view lifecycle starts.
        unbinder = ButterKnife.bind(this, view);
        // Observed with the view's lifecycle, so callbacks stop when the view is destroyed and
        // never reach the views that unbinder has released.
        speedState.observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                Integer state = (Integer) o;
                // Unboxing would throw on null; the LiveData starts at 0 and only 0, 1 and 2 are
                // ever set.
                if (state == 0) {
                    flSpeedBefore.setVisibility(View.VISIBLE);
                    flSpeeding.setVisibility(View.INVISIBLE);
                    flSpeedAfter.setVisibility(View.INVISIBLE);
                    // State 0 also cancels the session timer, so a stop or a failure leaves the
                    // clock at zero.
                    tvTimer.setText("00:00:00");
                    speedTimerHandler.removeMessages(0);
                } else if (state == 1) {
                    flSpeedBefore.setVisibility(View.INVISIBLE);
                    flSpeeding.setVisibility(View.VISIBLE);
                    flSpeedAfter.setVisibility(View.INVISIBLE);
                    // 开始加速的动画
                    ivSpeeding1.setVisibility(View.VISIBLE);
                    ivSpeeding2.setVisibility(View.INVISIBLE);
                    // The first GIF plays once and then hands over to the second one. If the GIF
                    // has not decoded yet, the first image simply stays visible.
                    if (gifSpeeding != null) {
                        gifSpeeding.setLoopCount(1);
                        gifSpeeding.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                super.onAnimationEnd(drawable);
                                ivSpeeding1.setVisibility(View.INVISIBLE);
                                ivSpeeding2.setVisibility(View.VISIBLE);
                            }
                        });

                        gifSpeeding.start();
                    }
                } else if (state == 2) {
                    flSpeedBefore.setVisibility(View.INVISIBLE);
                    flSpeeding.setVisibility(View.INVISIBLE);
                    flSpeedAfter.setVisibility(View.VISIBLE);
                    // 完成加速的动画
                    ivSpeedAfter1.setVisibility(View.VISIBLE);
                    ivSpeedAfter2.setVisibility(View.INVISIBLE);
                    if (gifSpeedAfter != null) {
                        gifSpeedAfter.setLoopCount(1);
                        gifSpeedAfter.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                super.onAnimationEnd(drawable);
                                ivSpeedAfter1.setVisibility(View.INVISIBLE);
                                ivSpeedAfter2.setVisibility(View.VISIBLE);
                            }
                        });

                        gifSpeedAfter.start();
                    }
                    // Entering state 2 starts a session: the start time is set, the first speed
                    // sample is taken after 5 s, the counters are zeroed, and the rating dialog
                    // may open.
                    speedDetail.setStart(new Date());
                    speedSampler.sendEmptyMessageDelayed(0, 5000);
                    resetSpeedCounters();
                    showEvaluationDialog();
                    // Expired users get a countdown of max_speedup_interval minutes (30 gives 1800
                    // s), plus the limit dialog when speed_up_success is not 1; everyone else
                    // counts up from 0.
                    if (BaseInfo.expired) {
                        speedSeconds = BaseInfo.max_speedup_interval * 60; //第一次进来的值
                        int speedUpSuccess = BaseInfo.speed_up_success;
                        if (speedUpSuccess != 1) {
                            showSpeedUpLimitDialog(getContext());
                        }
                    } else {
                        speedSeconds = 0;
                    }
                    tvTimer.setVisibility(View.VISIBLE);
                    countingDown = BaseInfo.expired;
                    // The first tick runs at once; speedTimerHandler then schedules itself again
                    // every second.
                    speedTimerHandler.sendEmptyMessage(0);

                    if (N2pingApplication.preferences.getBoolean("isFastAccelerate", true)) {
                        //判断键值是否为空，若存在为true

                        N2pingApplication.prefsEditor.putBoolean("isFastAccelerate", false);
                        N2pingApplication.prefsEditor.apply();
                        StatsLogger.forwardEvent("Client Android First Accelerate Page", "first_connect_success", "");
                        // commit writes the flag at once. showEvaluationDialog already ran above,
                        // so the rating dialog first appears on the next successful start.
                        N2pingApplication.prefsEditor.putBoolean("is_show_evaluation_dialog", true).commit();

                    } else {
                        StatsLogger.forwardEvent("Client Android Successful Accelerate Page", "connect_success", "");
                    }
                }
            }
        });
        // Starts the Glide GIF loads; the observer's animation code uses the decoded drawables
        // once they are ready.
        loadImages();
        tvFirstPost = view.findViewById(R.id.tv_first_screen_post);
        showFirstScreenPost();
        tvTimer = view.findViewById(R.id.tv_timer);
        rlBundleBanner = view.findViewById(R.id.rl_bundle_banner);
        rlIspDownload = view.findViewById(R.id.rl_isp_download);
        rlIspDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ISP file URL comes from url_file in the isp_data preferences and is empty if
                // it was never stored.
                SharedPreferences prefs = getContext().getSharedPreferences("isp_data", Context.MODE_PRIVATE);
                String url = prefs.getString("url_file", "");
                downloadIspFile(url);
            }
        });
        rlFeedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerServiceHelper.INSTANCE.openCustomerService(requireContext());
            }
        });


        ImageView ivShare = view.findViewById(R.id.iv_share);
        ImageView iv_customService = view.findViewById(R.id.iv_service);

        ImageView iv_qc = view.findViewById(R.id.iv_qc);
        // The service and QR icons are handled by this fragment's onClick, which dispatches on the
        // view id.
        iv_customService.setOnClickListener(this);
        iv_qc.setOnClickListener(this);
        ivShare.setVisibility(View.VISIBLE);
        ivShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogUtil.Companion.reportTabTopClick("share");
                // The share click is reported to the server, and the invite dialog opens whatever
                // the reply is.
                WebAPI.reportEvent(BaseInfo.uid, "event_click_share_button", new CallebexCallback() {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        JSONObject jsonObject = JsonDecoder.decodeJson(result);
                        int code = jsonObject.optInt("code");
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }
                });

                showInviteDialog();
            }
        });


        TextView tvShareTips = view.findViewById(R.id.tv_share_tips);
        LinearLayout ll_tips = view.findViewById(R.id.rlTopShare);
        ImageView imgRemove = view.findViewById(R.id.img_remove);

        tvShareTips.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                WebAPI.reportEvent(BaseInfo.uid, "event_click_share_button", new CallebexCallback() {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        JSONObject jsonObject = JsonDecoder.decodeJson(result);
                        int code = jsonObject.optInt("code");
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }
                });
                showInviteDialog();
            }
        });
        // The share tip shows when there is text and the user is expired, has not bought, or has
        // not seen it yet today. isShareShownToday runs only for unexpired buyers and records
        // today on its first call, so such a user sees the tip at most once a day.
        if (BaseInfo.share_tips != null && !BaseInfo.share_tips.isEmpty()) {
            if (BaseInfo.expired || !BaseInfo.is_buy || !isShareShownToday()) {
                ll_tips.setVisibility(View.VISIBLE);
                tvShareTips.setText(BaseInfo.share_tips);
            } else {
                ll_tips.setVisibility(View.INVISIBLE);
            }
        } else {
            ll_tips.setVisibility(View.INVISIBLE);
        }

        imgRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_tips.setVisibility(View.INVISIBLE);
            }
        });


        // The UI follows whether HijackVpnService is running. Reopening the screen during a
        // session goes straight to state 2, and vpnRunning lets the first timer tick recover the
        // elapsed time.
        if (ServiceUtils.isServiceRunning(HijackVpnService.class)) {
            vpnRunning = true;
            setStateAccelerated();
        } else {
            vpnRunning = false;
            setStateStopped();
        }

        // The bundle-mode request may hide the bundle banner when its reply arrives.
        checkBundleMode();
        showFirstGuide();

        String param = "uid=" + BaseInfo.uid + "&pid=" + "dortevo" + "&platform=android&version=" + AppInfoUtil.getVersionName(getContext());
        // true makes a successful survey reply open the login survey right away.
        requestSurvey(param, true);
        // Brings back a paid-offer countdown stored earlier, if its time has not run out.
        restorePaidCountdown();
        return view;
    }

    private void hideGuide() {
        // The stop-hint flag is set false first so the hint does not come back; then the guide
        // fades out over 1 s and is removed from the layout.
        SPUtils.getInstance().put("is_first_stop_speed_guide", false);
        tvGuide.animate().alpha(0.0f).setDuration(1000).withEndAction(new Runnable() {
            @Override
            public void run() {
                tvGuide.setVisibility(View.GONE);
            }
        }).start();
    }

    private void showFirstGuide() {
        // Runs only while is_first_speed_guide is still true; showStopGuide clears it on the first
        // acceleration. It fades in the start hint and lays a highlight over the content, and each
        // tap on the overlay moves it on with next().
        if (SPUtils.getInstance().getBoolean("is_first_speed_guide", true)) {
            tvGuide.setText(R.string.first_speed_guide);
            tvGuide.setVisibility(View.VISIBLE);
            tvGuide.setAlpha(0.0f);
            tvGuide.animate().setDuration(1000).alpha(1.0f).start();
            View content = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            // autoRemove(false) and intercept(true) keep the overlay up and stop touches from
            // reaching the screen until the highlight's own click handling moves it on.
            zhy.com.highlight.HighLight highLight = new zhy.com.highlight.HighLight(getActivity()).anchor(content).autoRemove(false).intercept(true).enableNext();
            highLight.setClickCallback(new zhy.com.highlight.interfaces.HighLightInterface.OnClickCallback() {
                @Override
                public void onClick() {
                    highLight.next();
                }
            });
            highLight.setOnLayoutCallback(new zhy.com.highlight.interfaces.HighLightInterface.OnLayoutCallback() {
                @Override
                public void onLayouted() {
                    if (!guideHighlighted) {
                        guideHighlighted = true;
                        highLight.addHighLight(R.id.btn_start_speed, R.layout.layout_speed_guide, new zhy.com.highlight.position.OnBaseCallback() {
                            @Override
                            public void getPosition(float dx, float dy, RectF rectF, zhy.com.highlight.HighLight.MarginInfo marginInfo) {
                                // 引导布局显示在目标控件垂直中线下方
                                marginInfo.leftMargin = 0.0f;
                                // The guide sits 15 dp below the button's vertical middle; a
                                // button with top 400 and height 100 puts it at 450 plus 15 dp in
                                // pixels.
                                marginInfo.topMargin = rectF.top + rectF.height() / 2.0f + SizeUtils.dp2px(15.0f);
                            }
                        }, new zhy.com.highlight.shape.RectLightShape(0.0f, 0.0f, 0.0f)).show();
                    }
                }
            });
            return;
        }
        // After the first acceleration the start hint is no longer shown.
        tvGuide.setVisibility(View.GONE);
    }

    private void showStopGuide() {
        // The null check covers calls made before the view is bound; the first-start hint is
        // retired here however that check turns out.
        if (tvGuide != null) {
            SPUtils.getInstance().put("is_first_speed_guide", false);
            if (SPUtils.getInstance().getBoolean("is_first_stop_speed_guide", true)) {
                tvGuide.setText(R.string.first_stop_speed_guide);
                tvGuide.setVisibility(View.VISIBLE);
                tvGuide.setAlpha(0.0f);
                tvGuide.animate().setDuration(1000).alpha(1.0f).start();
                return;
            }
            tvGuide.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the header icons and the middle button by view id.
        int id = v.getId();
        if (id == R.id.iv_service) {
            CustomerServiceHelper.INSTANCE.openCustomerService(requireContext());
        } else if (id == R.id.iv_qc) {
            AppLogUtil.Companion.reportTabTopClick("qr");
            // The camera explanation dialog shows until the user confirms it once; after that the
            // scan starts directly.
            if (SPUtils.getInstance().getBoolean("isNeedShowPhotoDialog", true)) {
                new ApplyPermissionDialog(getActivity(), "申请相机权限", "使用扫一扫扫码登录TV端及桌面端\n需要授权相机权限", new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        SPUtils.getInstance().put("isNeedShowPhotoDialog", false);
                        startQrScan();
                        return null;
                    }
                }).show();

            } else {
                startQrScan();
            }
        } else if (id == R.id.btn_middle) {
            // The middle button starts in state 0 and stops in state 2; a tap during state 1 does
            // nothing.
            if (speedState.getValue() != null && speedState.getValue() == 0) {
                startVpn();
            } else if (speedState.getValue() != null && speedState.getValue() == 2) {
                stopAcceleration();
            }
        }
    }

    @OnClick
    public void onStopSpeedClick() {
        // Seconds since startAccelerateTime, which startVpnService stored; a start 90000 ms ago
        // gives 90.0.
        float duration = (System.currentTimeMillis() - SPUtils.getInstance().getLong("startAccelerateTime")) / 1000f;
        AppLogUtil.Companion.reportEndClick(duration);
        hideGuide();
        // The session record is closed and the sampler stopped before stopAcceleration, so no
        // sample lands after the end time.
        speedDetail.setEnd(new Date());
        speedDetail.setUpFlow(upFlow);
        speedDetail.setDownloadFlow(downloadFlow);
        speedSampler.removeMessages(0);
        stopAcceleration();
        StatsLogger.forwardEvent("", "click_unconnect", "");
        setStateStopped();
        // The survey dialog opens 3 s later through investDialogHandler; onDestroy removes it if
        // the fragment is destroyed first.
        investDialogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new LastAcceInvestDialog(getActivity(), speedDetail, niceClickCallback).show();
            }
        }, 3000);

    }

    @OnClick
    public void onSatificationOrNotClick(View view) {
        // Both answers are logged and start the fade; only a positive one touches niceTimes and
        // the store prompt.
        int id = view.getId();
        if (id == R.id.iv_not_satisfied) {
            StatsLogger.forwardEvent("Accelerating satisfaction survey", "accelerating_bad", "加速过程中好评");
        } else if (id == R.id.iv_satisfied) {
            // Each positive answer adds one to niceTimes in preferences before the store-prompt
            // check runs.
            PreferenceUtils.put(getContext(), "niceTimes", ((Integer) PreferenceUtils.get(getContext(), "niceTimes", 0)) + 1);
            GoStoreDialog.StorePromptHelper.showIfEligible(getActivity(), niceClickCallback);
            StatsLogger.forwardEvent("Accelerating satisfaction survey", "accelerating_good", "加速过程中好评");
        }
        animateSatisfaction();
    }

    // Shared by the satisfaction click and LastAcceInvestDialog; it shows the click_nice activity
    // pop when called with false.
    private Function1<Boolean, Unit> niceClickCallback = new Function1<Boolean, Unit>() {
        @Override
        public Unit invoke(Boolean isClosed) {
            if (!isClosed) {
                showActivityPopup("click_nice");
            }

            return null;
        }
    };

    private BroadcastReceiver vpnStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A success log is sent 8 s after the broadcast arrives, whether or not consent
            // follows.
            SuccessLogHandler successLogHandler = new SuccessLogHandler();
            successLogHandler.sendEmptyMessageDelayed(0, 8000);
            // Consent may have been withdrawn since startVpn checked it. In that case the system
            // dialog opens with request 2222, and onActivityResult starts the service on
            // RESULT_OK.
            Intent permintent = VpnService.prepare(context);
            if (permintent != null) {
                try {
                    startActivityForResult(permintent, 2222);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogUtil.Companion.reportStartFailure("vpn_permission_deny");
                    AppLogUtil.Companion.reportVpnConnection("cancel");
                    ToastUtils.showShort(getString(R.string.vpnpermissionerror));
                    setStateStopped();
                }
            } else {
                startVpnService();
            }
        }
    };

    private Handler speedSampler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every 20 s, after a first 5 s delay, records the download growth since the last
            // sample in KB: totals of 51200 then 153600 give (153600 - 51200) / 1024 = 100.
            // Math.abs keeps the value positive if the total drops between samples.
            final double delta = downloadFlow - prevDownloadFlow;
            prevDownloadFlow = downloadFlow;
            speedDetail.addSpeedEntry((float) Math.abs(delta / 1024.0));
            speedSampler.sendEmptyMessageDelayed(0, 20000);
        }
    };


    private void loadRedPacket(int type) {
        // Runs only when act_button_show is 1; a loading dialog covers the request and is closed
        // by either outcome.
        if (BaseInfo.act_button_show != 1) {
            return;
        }

        LoadingDialog dialog = new LoadingDialog(getContext());
        dialog.show();

        WebAPI.requestRedPacket(BaseInfo.uid, type, new CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                JSONObject json = JsonDecoder.decodeJson(result);
                try {
                    if (json.getInt("code") == 0) {
                        JSONObject data = json.getJSONObject("data");

                        int popCode = data.getInt("pop_code");
                        // A pop_code of -1 ends here without a dialog or event.
                        if (popCode == -1) {
                            return;
                        }
                        // One-element arrays let the inner listener change the event names, since
                        // captured locals must be effectively final.
                        final String[] eventName = {""};
                        final String[] eventLable = {""};
                        int info = data.getInt("info");
                        String url = data.getString("url");
                        String title = data.getString("title");
                        String desc = data.getString("desc");
                        String imageUrl = data.getString("image");
                        // Type 1 (the pop-up after a stop) is labelled as a pop-up whatever info
                        // is. Otherwise info 1 and 2 choose the non-shareable and shareable
                        // labels, and any other value logs empty names.
                        if (type == 1) {
                            eventName[0] = "popup_redpacket";
                            eventLable[0] = "弹窗红包";
                        } else if (info == 1) {
                            eventName[0] = "show_redpacket_no";
                            eventLable[0] = "不可分享红包展示";

                        } else if (info == 2) {
                            eventName[0] = "show_redpacket";
                            eventLable[0] = "可分享红包展示";
                        }
                        StatsLogger.forwardEvent("Red envelope sharing pop-up window", eventName[0], eventLable[0]);
                        // The dialog receives info too; confirming opens the share choice with the
                        // packet's title, description, link and image.
                        ConfirmDialog redPacketDialog = new ConfirmDialog(getContext(), info);
                        redPacketDialog.setCallback(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirmed(Dialog confirmDialog) {
                                showShareDialog(title, desc, url, imageUrl);
                                if (type == 1) {
                                    eventName[0] = "popup_redpacket_share";
                                    eventLable[0] = "弹窗分享";
                                } else {
                                    eventName[0] = "btn_redpacket_share";
                                    eventLable[0] = "主动分享";
                                }
                                StatsLogger.forwardEvent("Click to share the red envelope", eventName[0], eventLable[0]);

                            }
                        });

                        redPacketDialog.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerWatchAdReceiver() {
        adReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reward is reported as soon as the broadcast arrives. A code 0 reply stores
                // and shows the new max_speedup_interval.
                adId = intent.getStringExtra("ad_id");
                // The reward is reported as soon as the broadcast arrives, using the ad id it
                // carries; type 2 is passed as reportAdWatched defines it.
                adRewarded = true;
                WebAPI.reportAdWatched(BaseInfo.uid, adId, 2, new CallebexCallback() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        super.onError(ex, isOnCallback);
                        Toast.makeText(getContext(), "网络故障，请检测您的网络" + ex.toString(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        JSONObject json = JsonDecoder.decodeJson(result);
                        try {
                            if (json.getInt("code") == 0) {
                                JSONObject data = json.getJSONObject("data");
                                // The new interval is stored in BaseInfo and also placed into the
                                // speedup_limit message shown to the user.
                                int maxSpeedup = BaseInfo.max_speedup_interval = data.getInt("max_speedup_interval");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setMessage(getResources().getString(R.string.speedup_limit, maxSpeedup));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        IntentFilter adFilter = new IntentFilter("WatchAd");
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(adReceiver, adFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(adReceiver, adFilter);
        }
    }

    private void showActivityPopup(String position) {
        // Shows the banner for a position only if the feature is on, an image is set, and this
        // position is listed in act_pop_positioin.
        if (!BaseInfo.act_pop) {
            return;
        }
        if (BaseInfo.act_img == null || BaseInfo.act_img.length() == 0) {
            return;
        }

        if (BaseInfo.act_pop_positioin == null) {
            return;
        }
        // A linear scan over the configured positions; entries that are not strings are skipped.
        Boolean isPop = false;
        for (int i = 0; i < BaseInfo.act_pop_positioin.length(); i++) {
            String pos = BaseInfo.act_pop_positioin.optString(i);
            if (pos == null) {
                continue;
            }
            if (pos.equals(position)) {
                isPop = true;
                break;
            }
        }

        if (isPop == false) {
            return;
        }

        // popPerTime is the interval for this position and popTimes the daily cap shared by all
        // positions. Both stay 0 when pop_act is null, which blocks the banner further down.
        Integer popPerTime = 0;
        Integer popTimes = 0;
        if (BaseInfo.pop_act != null) {
            switch (position) {
                case "index":
                    popPerTime = BaseInfo.pop_act.optInt("index_per_times");
                    break;
                case "acce_success":
                    popPerTime = BaseInfo.pop_act.optInt("acce_success_per_times");
                    break;
                case "click_nice":
                    popPerTime = BaseInfo.pop_act.optInt("nice_click_per_times");
                    break;
                default:
                    break;
            }

            popTimes = BaseInfo.pop_act.optInt("times");
        }

        // 按位置统计当天触发次数，每达到间隔次数才弹一次
        String key = position.toUpperCase() + "_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        // With index_per_times 3, the 3rd, 6th and 9th index calls of a day qualify. The count is
        // committed at once by put(..., true), and the date suffix starts a new count each day.
        int dailyCount = SPUtils.getInstance().getInt(key, 0) + 1;
        SPUtils.getInstance().put(key, dailyCount, true);

        boolean canPop = false;
        if (popPerTime != null && popPerTime != 0) {
            if (dailyCount % popPerTime == 0) {
                canPop = true;
            }
        }

        if (!canPop) return;

        String popActKey = "POP_ACT_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        int popActTimes = SPUtils.getInstance().getInt(popActKey, 0);

        // A popTimes of 0 counts as reached, so no banner shows. Otherwise the banner shows while
        // today's total is below popTimes, and each banner shown adds one to that total.
        Boolean limitReached = popTimes == 0 ? true : popActTimes >= popTimes ? true : false;

        if (!limitReached) {
            SPUtils.getInstance().put(popActKey, popActTimes + 1, true);
            new BannerDialog(getActivity(), BaseInfo.act_img).show();
        }
    }

    // Static so it can be shown from any Context. The message fills in the interval in minutes,
    // the maximum starts and the remaining starts from BaseInfo.
    public static void showSpeedUpLimitDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.speedup_limit_title));
        builder.setMessage(context.getResources().getString(R.string.speedup_limit_desc, BaseInfo.max_speedup_interval, BaseInfo.max_acceleration_times, BaseInfo.remain_acceleration_times));

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton(R.string.package_buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(context, PayActivity.class);
                intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                context.startActivity(intent);
            }
        });
        builder.create().show();
    }

    private void showExpireDialog() {
        // With speed_up 1 and an ad-targeted user, the dialog offers to pay or to watch an ad. The
        // ad path starts acceleration for users who are not guests and sends guests to account
        // binding.
        if (BaseInfo.speed_up == 1 && BaseInfo.ad_target_user) {
            if (BaseInfo.speed_up == 1 && BaseInfo.ad_target_user) {
                PayOrWatchAdDialog dialog = new PayOrWatchAdDialog(getContext(), new Function0<Unit>() {

                    @Override
                    public Unit invoke() {
                        AppLogUtil.Companion.reportEnterBuyPage("expire_dialog");
                        AppLogUtil.Companion.reportWayClick("first_membership");
                        Intent intent = new Intent(getContext(), PayActivity.class);
                        intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                        startActivity(intent);
                        return null;
                    }
                }, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        AppLogUtil.Companion.reportWayClick("watch_ad_free");
                        AppLogUtil.Companion.reportAdClick();
                        if (!BaseInfo.is_guest) {
                            startAccelerationFlow();
                        } else {
                            Intent intent = new Intent(getContext(), WechatBindActivity.class);
                            intent.putExtra("isUserInfoCome", true);
                            intent.putExtra("isNeedSpeed", true);
                            // Request 1234 returns to onActivityResult, which restarts
                            // startAccelerationFlow when the binding screen ends with RESULT_OK.
                            startActivityForResult(intent, 1234);
                            WebAPI.reportSpeedLog(BaseInfo.uid, "101", "未绑定手机号和微信", "");
                        }
                        return null;
                    }
                });
                dialog.show();
            }

            return;
        }
        // Users who are not ad-targeted go the same guest-or-start way without a dialog.
        if (!BaseInfo.is_guest) {
            startAccelerationFlow();
        } else {
            WebAPI.reportSpeedLog(BaseInfo.uid, "101", "未绑定手机号和微信", "");
            Intent intent = new Intent(getContext(), WechatBindActivity.class);
            intent.putExtra("isUserInfoCome", true);
            intent.putExtra("isNeedSpeed", true);
            startActivityForResult(intent, 1234);
        }
    }

    private void showPayOrDownloadDialog() {
        // Logs the display, then offers the package page or the download page.
        AppLogUtil.Companion.reportCoffeeDownloadShow();
        new PayOrDownloadDialog(requireContext(), new Function0<Unit>() {
            @Override
            public Unit invoke() {
                openPayPage();
                return null;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                AppLogUtil.Companion.reportCoffeeDownloadClick();
                DownloadCoffeeUtil.INSTANCE.openDownloadPage(getActivity());
                return null;
            }
        }).show();
    }

    private void showEvaluationDialog() {
        // Shows only after a first successful start has set is_show_evaluation_dialog and while
        // star feedback is switched on. The dialog cannot be cancelled, so it closes only when a
        // rating is given.
        if (N2pingApplication.preferences.getBoolean("is_show_evaluation_dialog", false) && BaseInfo.feedback_star_switch == 1) {
            Dialog evaluationDialog = new Dialog(getActivity(), R.style.ratingDialog);
            evaluationDialog.setCanceledOnTouchOutside(false);
            evaluationDialog.setCancelable(false);
            View view = View.inflate(getContext(), R.layout.dialog_evaluation, null);
            ((RatingBar) view.findViewById(R.id.rating_bar)).setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
                @Override
                public void onRatingChange(float rating) {
                    evaluationDialog.dismiss();
                    // A 5-star rating turns the prompt off for good, submits it and offers the
                    // store. A lower rating keeps the flag, so the prompt comes back on the next
                    // session.
                    if (rating == 5.0f) {
                        N2pingApplication.prefsEditor.putBoolean("is_show_evaluation_dialog", false).commit();
                        WebAPI.submitEvaluation(5, 0, new CallebexCallback());
                        Dialog storeDialog = new Dialog(getActivity(), R.style.ratingDialog);
                        storeDialog.setCanceledOnTouchOutside(false);
                        storeDialog.setCancelable(false);
                        View storeView = View.inflate(getActivity(), R.layout.dialog_go_store, null);
                        storeView.findViewById(R.id.tvGoStore).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openAppMarket();
                                storeDialog.dismiss();
                            }
                        });
                        storeView.findViewById(R.id.tvClose).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                storeDialog.dismiss();
                            }
                        });
                        storeDialog.setContentView(storeView);
                        storeDialog.show();
                        return;
                    }
                    // Below 5 stars the reasons dialog opens only when the server sent reasons to
                    // pick from.
                    JSONArray reasons = BaseInfo.feedback_star_reasons;
                    if (reasons != null && reasons.length() != 0) {
                        new StarEvaluationDialog(getActivity(), (int) rating).show();
                    }
                }
            });
            evaluationDialog.setContentView(view);
            evaluationDialog.show();
        }
    }

    private void showInviteDialog() {
        // The share action reports the click, then shares the configured title, link and text to
        // the scene numbered 0.
        new InviteFriendDialog(getContext(), new Function0<Unit>() {
            @Override
            public Unit invoke() {
                WebAPI.reportEvent(BaseInfo.uid, "event_click_wechat", new CallebexCallback() {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        JSONObject jsonObject = JsonDecoder.decodeJson(result);
                        int code = jsonObject.optInt("code");
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }
                });
                WeChatShareUtil.shareWebpage(BaseInfo.share_tips, BaseInfo.share_domain, BaseInfo.share_text, 0);
                return null;
            }
        }).show();
    }

    private void showExpireNotification() {
        // Posts notify_text with notification id 1, so a repeat replaces the earlier notice.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentText(BaseInfo.notify_text);
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
    }

    private void startAccelerationFlow() {
        // When app_outdated is false the UI moves to state 1 and the rule request starts;
        // app_outdated is set by the loadAppStart reply.
        if (!CallebexCore.app_outdated) {
            ArrayList<String> rules = new ArrayList<>();
            setStateSpeeding();
            loadRules();
            return;
        }

        // An outdated app is sent to the store listing or to the APK install/download; with no URL
        // it only shows a toast.
        AppLogUtil.Companion.reportStartFailure("apk_version_outdated");
        if (newVersionUrl != null && !newVersionUrl.isEmpty()) {
            if (BaseString.app_is_google_version) { // 如果是google则从应用商店下载
                openMarketForUpdate();
                return;
            }
            installOrDownload(newVersionUrl);
            return;
        }
        Toast.makeText(getContext(), getString(R.string.no_update_url), Toast.LENGTH_SHORT).show();
    }


    private void checkNetworkAndLoad() {
        // requestRules is wrapped so that a synchronous error while building or sending the
        // request is logged.
        if (NetworkChecker.isNetworkAvailable(getContext())) {
            try {
                requestRules();
            } catch (Exception e) {
                DebugLog.logException("VPN", e);
            }
            return;
        }
        // Offline, the start fails here: toast, connectFailed and state 0.
        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        connectFailed = true;
        setStateStopped();
    }

    // Static so it holds no reference to the fragment; vpnStartReceiver makes a fresh one for each
    // broadcast to send one delayed success log.
    static class SuccessLogHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WebAPI.reportSpeedLog(BaseInfo.uid, "0", "Success", "");
        }
    }

    private Handler speedTimerHandler = new Handler() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void handleMessage(Message msg) {
            // Counts down for expired sessions and up for all others, once per tick.
            if (countingDown) {
                speedSeconds--;
            } else {
                speedSeconds++;
            }
            // After a rebuild with the VPN already running, the first tick replaces the count with
            // the seconds since lastStartSpeedTime; a start 125000 ms ago gives 125, shown as
            // 00:02:05.
            if (vpnRunning) {
                vpnRunning = false;
                long lastStartSpeedTime1 = System.currentTimeMillis();
                long speedTime = (Long) PreferenceUtils.get(N2pingApplication.getAppContext(), "lastStartSpeedTime", lastStartSpeedTime1);
                int lastStartSpeedTime = (int) ((lastStartSpeedTime1 - speedTime) / 1000);
                if (lastStartSpeedTime > 0) {
                    speedSeconds = lastStartSpeedTime;
                }
            }
            // For users whose paid type is not 0 or -1, each tick adds one to today's SPEED_TIMES_
            // key, so it counts accelerated seconds; handleRecommendPackage divides it by 60 for
            // type 2.
            if (BaseInfo.paid_user_Type != 0 && BaseInfo.paid_user_Type != -1) {
                String recordKey = "SPEED_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                int record = SPUtils.getInstance().getInt(recordKey, 0) + 1;
                SPUtils.getInstance().put(recordKey, record);
            }

            // At 0 the VPN is stopped, the notice and the tips dialog are shown, and no further
            // tick is scheduled. Otherwise the clock is redrawn and the next tick is queued 1 s
            // ahead.
            if (speedSeconds == 0) {
                stopVpn(true);
                showExpireNotification();
                showTipsDialog();
            } else {
                tvTimer.setText(formatDuration(speedSeconds));
                speedTimerHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    private Handler paidTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Decrements first, so a count of 3 shows 2, then 1, and ends on the third tick. At 0
            // the stored offer keys are cleared, the dialog shows 00:00:00 and the badge is
            // hidden.
            paidSecondsLeft = paidSecondsLeft - 1;
            if (paidSecondsLeft > 0) {
                tvPaidTime.setText(formatDuration(paidSecondsLeft));
                if (paidCountdownDialog != null) {
                    paidCountdownDialog.setCountdownText(formatDuration(paidSecondsLeft));
                }
                sendEmptyMessageDelayed(0, 1000);
                return;
            }
            clearPaidPrefs();
            if (paidCountdownDialog != null) {
                paidCountdownDialog.setCountdownText(formatDuration(paidSecondsLeft));
            }
            llPaidTime.setVisibility(View.GONE);
        }
    };

    private void loadPackagePrice() {
        // Reads the package block and its first price; a missing package block leaves the fields
        // as they were.
        WebAPI.requestPackagePrice(WebAPI.buildPackagePriceParams(BaseInfo.uid), new CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = JsonDecoder.decodeJson(result);
                    if (object.getInt("code") == 0) {
                        JSONObject data = object.getJSONObject("data");
                        JSONObject packageObject = data.optJSONObject("package");
                        if (packageObject != null) {
                            packageId = packageObject.getString("package_id");
                            JSONArray priceArray = packageObject.getJSONArray("price");
                            // get(0) on an empty price array throws, leaving packageId set while
                            // the price fields keep their old values.
                            JSONObject priceItem = (JSONObject) priceArray.get(0);
                            buyTime = priceItem.getString("buy_time");
                            priceUsd = priceItem.getString("usd");
                            priceRmb = priceItem.getString("rmb");
                        }
                    }
                } catch (JSONException e) {
                    DebugLog.logException("VPN  ", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }
        });
    }

    // Called on each state-2 entry so the first sample of a new session does not use totals from
    // the last one.
    private void resetSpeedCounters() {
        prevDownloadFlow = 0;
        downloadFlow = 0;
        upFlow = 0;
    }

    // Applies the recommend_package block of the user-info reply. It records the user type, reads
    // the show conditions and the offer card, then decides by type whether to show an offer: types
    // 1 and 2 at most once a day through dated flags, type 3 once until clearPaidCounters removes
    // its undated flag.
    private void handleRecommendPackage(JSONObject recommendPackage) {
        if (recommendPackage == null) {
            return;
        }
        BaseInfo.recommend_package = recommendPackage;
        // -1 is the default when user_type is absent; both -1 and 0 mean no offer.
        int userType = recommendPackage.optInt("user_type", -1);
        // 用户类型变化时清除之前的倒计时和统计
        if (userType != -1 && userType != BaseInfo.paid_user_Type) {
            llPaidTime.setVisibility(View.GONE);
            paidSecondsLeft = 0;
            paidTimerHandler.removeCallbacksAndMessages(null);
            if (paidCountdownDialog != null && paidCountdownDialog.isShowing()) {
                paidCountdownDialog.dismiss();
            }
            clearPaidCounters();
            clearPaidPrefs();
        }
        BaseInfo.paid_user_Type = userType;
        // The type is stored before this check, so speedTimerHandler stops counting seconds as
        // soon as the server reports 0.
        if (userType == 0 || userType == -1) {
            return;
        }
        // The countdown length is in minutes, multiplied by 60 where a countdown starts.
        BaseInfo.paid_countdown = recommendPackage.optInt("countdown", 0);
        JSONObject condition = BaseInfo.recommend_package.optJSONObject("condition");
        if (condition == null) {
            return;
        }
        // The thresholds default to 0 when missing, which makes the matching comparisons below
        // pass for any count.
        BaseInfo.paid_package_page_times = condition.optInt("package_page_times");
        BaseInfo.paid_buy_button_tine = condition.optInt("buy_button_times");
        BaseInfo.paid_acce_time = condition.optInt("acce_time", 0);
        BaseInfo.paid_login_times = condition.optInt("login_times", 0);
        JSONObject card = BaseInfo.recommend_package.optJSONObject("card");
        if (card == null) {
            return;
        }
        // Card fields default to empty strings; openPaymentWebView refuses to open while any of
        // the four order fields is empty.
        BaseInfo.paid_imgUrl = card.optString("img", "");
        BaseInfo.paid_packageId = card.optString("package_id", "");
        BaseInfo.paid_buyTime = card.optString("buy_time", "");
        BaseInfo.paid_type = card.optString("type", "");
        BaseInfo.paid_log_id = card.optString("log_id", "");
        // Today's package-page and buy-click counters are read with 0 as the default.
        String packageKey = "PACKAGE_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        int packageTimes = SPUtils.getInstance().getInt(packageKey, 0);
        String clickBuyKey = "CLICK_BUY_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        int clickBuyTimes = SPUtils.getInstance().getInt(clickBuyKey, 0);
        int paidUserType = BaseInfo.paid_user_Type;
        // Type 1 shows when no starts remain, today's package visits reach the threshold and
        // today's buy clicks are strictly above theirs, at most once a day.
        if (paidUserType == 1) {
            String unpaidKey = "UNPAID_USER_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
            boolean shown = SPUtils.getInstance().getBoolean(unpaidKey, false);
            if (BaseInfo.remain_acceleration_times == 0 && packageTimes >= BaseInfo.paid_package_page_times
                    && clickBuyTimes > BaseInfo.paid_buy_button_tine && !shown) {
                SPUtils.getInstance().put(unpaidKey, true, true);
                paidPopupDialog = new PackageReferDialog(getContext(), BaseInfo.paid_imgUrl, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        openPaymentWebView();
                        return null;
                    }
                });
                paidPopupDialog.show();
            }
        } else if (paidUserType == 2) {
            String speedKey = "SPEED_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
            // Type 2 needs today's accelerated seconds divided by 60 to exceed paid_acce_time;
            // 1860 ticks give 31.0, which passes a threshold of 30.
            double speedMinutes = SPUtils.getInstance().getInt(speedKey, 0) / 60.0;
            String notExpiredKey = "PAYMENT_NOT_EXPIRED" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
            boolean shown = SPUtils.getInstance().getBoolean(notExpiredKey, false);
            if (speedMinutes > BaseInfo.paid_acce_time && packageTimes >= BaseInfo.paid_package_page_times
                    && clickBuyTimes >= BaseInfo.paid_buy_button_tine && !shown) {
                SPUtils.getInstance().put(notExpiredKey, true, true);
                // The type, duration and show time are stored so that restorePaidCountdown can
                // resume the badge after the view is rebuilt.
                SPUtils.getInstance().put("PAIED_USER_TYPE", BaseInfo.paid_user_Type, true);
                SPUtils.getInstance().put("PAIED_DURATION", BaseInfo.paid_countdown, true);
                SPUtils.getInstance().put("PAIED_SHOW_TIME", System.currentTimeMillis(), true);
                paidSecondsLeft = BaseInfo.paid_countdown * 60;
                llPaidTime.setVisibility(View.VISIBLE);
                tvPaidTime.setText(formatDuration(paidSecondsLeft));
                paidTimerHandler.sendEmptyMessageDelayed(0, 1000);
                WebAPI.reportStatisticsEvent("package_refer_icon", "icon_" + BaseInfo.paid_packageId + "_" + BaseInfo.paid_buyTime);
            }
        } else if (paidUserType == 3) {
            // Type 3 reads today's login count but the undated page and click totals.
            String loginKey = "EXPIRED_LOGIN_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
            int loginTimes = SPUtils.getInstance().getInt(loginKey, 0);
            // The PAYMENT_EXPIRED flag has no date suffix, so type 3 shows once until
            // clearPaidCounters removes it; it opens the image dialog as well as the badge.
            boolean shown = SPUtils.getInstance().getBoolean("PAYMENT_EXPIRED", false);
            int packageTimesTotal = SPUtils.getInstance().getInt("PACKAGE_TIMES_TOTAL", 0);
            int clickBuyTimesTotal = SPUtils.getInstance().getInt("CLICK_BUY_TIMES_TOTAL", 0);
            if (loginTimes >= BaseInfo.paid_login_times && packageTimesTotal >= BaseInfo.paid_package_page_times
                    && clickBuyTimesTotal >= BaseInfo.paid_buy_button_tine && !shown) {
                SPUtils.getInstance().put("PAYMENT_EXPIRED", true, true);
                SPUtils.getInstance().put("PAIED_USER_TYPE", BaseInfo.paid_user_Type, true);
                SPUtils.getInstance().put("PAIED_DURATION", BaseInfo.paid_countdown, true);
                SPUtils.getInstance().put("PAIED_SHOW_TIME", System.currentTimeMillis(), true);
                paidSecondsLeft = BaseInfo.paid_countdown * 60;
                llPaidTime.setVisibility(View.VISIBLE);
                tvPaidTime.setText(formatDuration(paidSecondsLeft));
                paidTimerHandler.sendEmptyMessageDelayed(0, 1000);
                WebAPI.reportStatisticsEvent("package_refer_icon", "icon_" + BaseInfo.paid_packageId + "_" + BaseInfo.paid_buyTime);
                paidCountdownDialog = new ImagePurchaseDialog(getContext(), BaseInfo.paid_imgUrl, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        openPaymentWebView();
                        return null;
                    }
                });
                paidCountdownDialog.show();
            }
        }
    }

    // Removes today's dated keys and the undated totals; keys from earlier days stay in storage.
    private void clearPaidCounters() {
        String packageKey = "PACKAGE_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        String clickBuyKey = "CLICK_BUY_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        String speedKey = "SPEED_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        String loginKey = "EXPIRED_LOGIN_TIMES_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        String unpaidKey = "UNPAID_USER_" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        String notExpiredKey = "PAYMENT_NOT_EXPIRED" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        SPUtils.getInstance().remove(packageKey, true);
        SPUtils.getInstance().remove(clickBuyKey, true);
        SPUtils.getInstance().remove(speedKey, true);
        SPUtils.getInstance().remove(loginKey, true);
        SPUtils.getInstance().remove(unpaidKey, true);
        SPUtils.getInstance().remove(notExpiredKey, true);
        SPUtils.getInstance().remove("PAYMENT_EXPIRED", true);
        SPUtils.getInstance().remove("PACKAGE_TIMES_TOTAL", true);
        SPUtils.getInstance().remove("CLICK_BUY_TIMES_TOTAL", true);
    }

    // Removes the three keys that restorePaidCountdown reads, so no countdown comes back.
    private void clearPaidPrefs() {
        SPUtils.getInstance().remove("PAIED_USER_TYPE", true);
        SPUtils.getInstance().remove("PAIED_DURATION", true);
        SPUtils.getInstance().remove("PAIED_SHOW_TIME", true);
    }

    // Resumes a countdown stored by handleRecommendPackage if its time has not run out. It is
    // called from onCreateView, so the badge survives a view rebuild.
    private void restorePaidCountdown() {
        long paidUserType = SPUtils.getInstance().getInt("PAIED_USER_TYPE", -1);
        long paidDuration = SPUtils.getInstance().getInt("PAIED_DURATION", -1);
        long showTime = SPUtils.getInstance().getLong("PAIED_SHOW_TIME", -1L);
        // No stored show time means no countdown was started, or it was cleared.
        if (showTime == -1L) {
            return;
        }
        // A known current type (not -1) that differs from the stored one discards the old offer
        // and its counters.
        if (BaseInfo.paid_user_Type != -1 && BaseInfo.paid_user_Type != paidUserType) {
            clearPaidCounters();
            clearPaidPrefs();
            return;
        }
        // A 10-minute offer shown 250 s ago leaves 600 - 250 = 350 s, drawn as 00:05:50. Once 600
        // s have passed nothing resumes, but the keys stay until something clears them.
        long elapsed = (System.currentTimeMillis() - showTime) / 1000;
        long total = paidDuration * 60;
        if (elapsed < total) {
            paidSecondsLeft = (int) (total - elapsed);
            llPaidTime.setVisibility(View.VISIBLE);
            tvPaidTime.setText(formatDuration(paidSecondsLeft));
            paidTimerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    private void showFirstScreenPost() {
        // With no first post, the line is hidden and no click handler is set.
        if (BaseInfo.first_screen_post == null) {
            tvFirstPost.setVisibility(View.INVISIBLE);
            return;
        }
        tvFirstPost.setVisibility(View.VISIBLE);
        try {
            // title and url are required; if either is missing the view stays visible with no text
            // set and no click handler.
            String title = BaseInfo.first_screen_post.getString("title");
            String postUrl = BaseInfo.first_screen_post.getString("url");
            tvFirstPost.setText(title);
            tvFirstPost.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.isEmpty(postUrl)) {
                        return;
                    }
                    // The post link gets the encoded client parameters, including wx_installed=1,
                    // appended after an "&", and opens in BrowserActivity.
                    String params = "system_name=android&os_version=" + BaseInfo.ANDROID_VERSION + "&client_version=" + BaseString.CLIENT_VERSION + "&system_plat=mobile&mac=" + BaseInfo.getMac() + "&uid=" + BaseInfo.uid + "&language=en&wx_installed=1";
                    String logincode;
                    try {
                        logincode = URLEncoder.encode(new String(TextCodec.encode(params)), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        logincode = "";
                    }
                    String url = postUrl + "&mobile=mobile&logincode=" + logincode + "&lang=" + BaseInfo.SystemLanguage;
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2222 comes from vpnStartReceiver and starts the service on consent. 4444 comes from the
        // consent request in startVpn and goes back into startVpn either way. 1234 is the binding
        // screen and restarts the flow on success.
        if (requestCode == 2222) {
            if (resultCode == Activity.RESULT_OK) {
                startVpnService();
                AppLogUtil.Companion.reportVpnConnection("confirm");
            } else {
                AppLogUtil.Companion.reportStartFailure("vpn_permission_deny");
                AppLogUtil.Companion.reportVpnConnection("cancel");
                Toast.makeText(getContext(), R.string.vpnpermissionerror, Toast.LENGTH_LONG).show();
                setStateStopped();
            }
        } else if (requestCode == 4444) {
            // Whatever the answer, startVpn runs again; after a refusal prepare returns an intent
            // and the explanation dialog shows once more.
            if (resultCode == Activity.RESULT_OK) {
                AppLogUtil.Companion.reportVpnConnection("confirm");
                StatsLogger.forwardEvent("", "vpn_permit_yes", "");
            } else {
                AppLogUtil.Companion.reportStartFailure("vpn_permission_deny");
                AppLogUtil.Companion.reportVpnConnection("cancel");
                StatsLogger.forwardEvent("", "vpn_permit_no", "");
            }
            startVpn();
        } else if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                startAccelerationFlow();
            }
        }

        //扫二维码登录pc
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                String url = result.getContents();
                // The channel is saved before the login page opens with the scanned URL.
                parsePubnubChannel(url);
                Intent intent = new Intent(getActivity(), WebAuthActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "解析二维码失败", Toast.LENGTH_LONG).show();
            }

        }
    }

    // Handles only request 2, the camera request for the scan; once granted, the scan starts as in
    // startQrScan.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            IntentIntegrator.forSupportFragment(this).setBeepEnabled(false).setPrompt("").initiateScan();
            return;
        }
        Toast.makeText(getActivity(), "请打开相机权限", Toast.LENGTH_SHORT).show();
    }

    // Takes the text from the first "&" on and keeps the value of its "channel" parameter.
    // For example, "x?a=1&channel=abc&b=2" gives "abc". A scan without "&", or without a
    // "channel" value after it, leaves pubnubTvChannel unchanged.
    private void parsePubnubChannel(String url) {
        if (TextUtils.isEmpty(url)) return;

        int index = url.indexOf("&");
        if (index < 0) return;

        String query = url.substring(index);

        if (TextUtils.isEmpty(query)) return;

        if (!query.contains("channel")) return;

        for (String param : query.split("&")) {
            // The length check skips an empty "channel=" value. When several channel parameters
            // appear, the last one wins.
            if (param.startsWith("channel=") && param.length() > 8) BaseInfo.pubnubTvChannel = param.substring(8);
        }
    }

    // 3725 gives 1, 2 and 5, shown as 01:02:05. Hours do not wrap at 24, so 360000 s gives
    // 100:00:00.
    private String formatDuration(int totalSeconds) {
        int h = totalSeconds / 3600;
        int m = totalSeconds / 60 % 60;
        int s = totalSeconds % 60;
        return twoDigits(h) + ":" + twoDigits(m) + ":" + twoDigits(s);
    }

    // Counts whole days since the epoch in UTC; 1700000000000 ms gives 19675. The first call of a
    // day stores that day and returns false, and later calls the same day return true.
    private boolean isShareShownToday() {
        int lastShow = SPUtils.getInstance().getInt("lastShowDay");
        int today = (int) ((System.currentTimeMillis() / 1000) / 60 / 60 / 24);
        if (today == lastShow) {
            return true;
        }
        SPUtils.getInstance().put("lastShowDay", today);
        return false;
    }

    // Pads 0 to 9 with a leading zero; any other number prints as it is, so -5 gives "-5".
    private String twoDigits(int n) {
        if (n >= 0 && n < 10) return "0" + Integer.toString(n);
        return "" + n;
    }

    @Override
    public void onDestroy() {
        try {
            // Pending timer ticks, countdown ticks and the delayed survey dialog are dropped
            // first, so none of them runs against a destroyed fragment.
            investDialogHandler.removeCallbacksAndMessages(null);
            paidTimerHandler.removeCallbacksAndMessages(null);
            speedTimerHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        // Each receiver is released on its own, so one that was never registered (vpnStartReceiver
        // before any start) does not leave the others registered.
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{vpnStartReceiver, errorReceiver, adReceiver, showDownloadReceiver, dismissDownloadReceiver}) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }

        super.onDestroy();
    }

    Handler investDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 carries the PayTask result map posted by AlipayOrderCallback's worker thread;
            // status "9000" counts as success and any other as failure. Runnables posted with
            // postDelayed, such as the survey dialog, run without reaching handleMessage.
            if (msg.what == 1) {
                PayResult alipayResult = new PayResult((Map<String, String>) msg.obj);
                alipayResult.parse();
                if (!TextUtils.equals(alipayResult.getResultStatus(), "9000"))
                    Toast.makeText(getActivity(), R.string.pay_failed, Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(getActivity(), R.string.pay_success, Toast.LENGTH_SHORT).show();
                    if (BaseInfo.app_pay_act != null)
                        BaseInfo.app_pay_act.finish();
                }
            }
        }
    };

    private void noop() {

    }

    public void stopVpn(boolean notify) {
        // With notify, the stop broadcast is sent and the chosen entrance/exit cleared. The server
        // is told of the stop in every case, and its reply can trigger a pop-up.
        if (notify) {
            Intent intents = new Intent("DortevoStopVPN");
            getContext().sendBroadcast(intents);
            CallebexCore.app_OptimalEntranceExit.clear();


        }
        // 0L is passed through to buildStopSpeedParams as its second argument.
        WebAPI.requestStopSpeed(WebAPI.buildStopSpeedParams(BaseInfo.uid, 0L), new CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                // requestUpdateAcc is sent with an empty argument and a callback that overrides
                // nothing.
                WebAPI.requestUpdateAcc("", new CallebexCallback() {
                });
                JSONObject obj = JsonDecoder.decodeJson(result);
                try {
                    DebugLog.logString("stopspeed", obj.toString());
                    JSONObject data = obj.getJSONObject("data");
                    int pop = data.getInt("pop");
                    if (pop == 1) {
                        PopUtil.showPop(getContext(), data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }
        });
    }

    // Cannot be cancelled: the negative button only closes it, and the positive one opens the
    // package page.
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("tips");
        builder.setMessage(BaseInfo.notify_text);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.visit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton(R.string.package_renew, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(getContext(), PayActivity.class);
                intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new probe runs only while in state 2.
        reSniff();
        noop();
        // User info is refreshed on every resume. Its fields drive the checks in startVpn and
        // onStartSpeedClick, and its recommend_package block goes to handleRecommendPackage. A
        // missing required key throws, leaving the fields read so far updated and the rest
        // unchanged.
        WebAPI.requestUserInfo(WebAPI.buildUserInfoParams(BaseInfo.uid), new CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JSONObject object = JsonDecoder.decodeJson(result);
                try {
                    if (object.getInt("code") == 0) {
                        JSONObject jsObj = object.getJSONObject("data");
                        int logSwitch = jsObj.getInt("log_switch");
                        // Each 0/1 flag from the server becomes a boolean in BaseInfo; log_switch
                        // is also saved in SPUtils.
                        BaseInfo.logSwitch = logSwitch == 1 ? true : false;
                        SPUtils.getInstance().put("log_switch", BaseInfo.logSwitch);
                        BaseInfo.real_name_verification = jsObj.getInt("real_name_verification");
                        BaseInfo.expired = jsObj.getInt("expired") == 1 ? true : false;
                        BaseInfo.rest_traffic = jsObj.getInt("rest_traffic");
                        BaseInfo.package_id = jsObj.getInt("package_id");
                        BaseInfo.product_id = jsObj.getString("product_id");


                        BaseInfo.is_today_register = jsObj.getInt("is_today_register") == 1 ? true : false;
                        BaseInfo.phone_number = jsObj.getString("phone_number");
                        BaseInfo.is_buy = jsObj.getInt("is_buy") == 1 ? true : false;
                        BaseInfo.mNeedBindPhone = jsObj.getInt("need_bind_phone") == 1 ? true : false;
                        BaseInfo.has_bound_phone = jsObj.optInt("has_bound_phone") == 1 ? true : false;
                        BaseInfo.has_bound_wechat = jsObj.optInt("has_bound_wechat") == 1 ? true : false;
                        BaseInfo.user_id = jsObj.getString("username");
                        BaseInfo.nickname = jsObj.getString("nick_name");
                        BaseInfo.user_date = jsObj.getString("expire_date");
                        BaseInfo.user_type = jsObj.getString("package_name");
                        BaseInfo.package_upgrade = jsObj.getInt("package_upgrade");

                        BaseInfo.is_guest = jsObj.getInt("is_guest") == 1 ? true : false;

                        BaseInfo.expired_and_pause_status = jsObj.getInt("expired_and_pause_status");
                        BaseInfo.package_level = jsObj.getInt("package_level");
                        BaseInfo.low_speed = jsObj.getInt("low_speed");
                        BaseInfo.speed_up = jsObj.optInt("speed_up");
                        BaseInfo.traffic_used_this_month = jsObj.getString("traffic_used_this_month");


                        // optJSONObject gives null when the block is absent, and
                        // handleRecommendPackage returns at once on null.
                        JSONObject packageObj = jsObj.optJSONObject("recommend_package");
                        handleRecommendPackage(packageObj);
                    }
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // While in state 2, a noTraffic flag set in MainActivity shows one promo. The flag is
        // cleared at once, and promoShowing blocks a second promo until this one is closed.
        if (speedState.getValue() != null && speedState.getValue() == 2) {
            if (MainActivity.noTraffic && !promoShowing) {
                promoShowing = true;
                MainActivity.noTraffic = false;
                // 弹窗
                new BaseConfirmDialog(getContext(), R.style.promoDialog) {
                    @Override
                    public void onConfirmAction() {
                        String diffUrl = "";
                        if (BaseInfo.package_id == 24) {
                            diffUrl = "?default_select=-2";
                        } else {
                            diffUrl = "?default_select=24";
                        }
                        String payUrl = BaseString.PRE_H5 + "in-app/package" + diffUrl;


                        Intent intent = new Intent(getContext(), PayActivity.class);
                        intent.putExtra("url", payUrl);
                        startActivity(intent);
                    }

                    @Override
                    public void onCloseAction() {
                        promoShowing = false;
                    }
                }.show();
            }
        }
    }

    private void checkBundleMode() {
        // BaseInfo.uid must be numeric here; otherwise Integer.parseInt throws before any request
        // is sent.
        WebAPI.requestBundleMode(WebAPI.buildBundleModeParams(Integer.parseInt(BaseInfo.uid)), new CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                JSONObject resultObj = JsonDecoder.decodeJson(result);
                try {
                    if (resultObj.getInt("code") == 0) {
                        JSONObject json = resultObj.getJSONObject("data");
                        // bundle_mode 0 hides the bundle banner and sets bundleHidden.
                        if (json.getInt("bundle_mode") == 0) {
                            bundleHidden = true;
                            rlBundleBanner.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Traffic totals reach the sampler through this setter; speedSampler divides the difference
    // between samples by 1024.
    public void setDownloadFlow(double downloadFlow) {
        this.downloadFlow = downloadFlow;
    }

    public void setUpFlow(double upFlow) {
        this.upFlow = upFlow;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The bound views are released, the sampler's queued message is removed and the executor
        // is shut down together, at the end of the view's life.
        unbinder.unbind();

        speedSampler.removeMessages(0);
        executor.shutdownNow();

    }

    public void showDownloadButton() {
        rlIspDownload.setVisibility(View.VISIBLE);
    }

    public void hideDownloadButton() {
        rlIspDownload.setVisibility(View.INVISIBLE);
    }

    public void downloadIspFile(String url) {
        // Saves to isp.txt under update/ in the app's external cache folder; the path is kept in
        // ispFilePath for readIspFile.
        String ispDir = getActivity().getExternalCacheDir().toString() + "/update/";
        ispFilePath = ispDir + "isp.txt";
        File file = new File(ispFilePath);
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        File dir = new File(ispDir);
        if (!dir.exists() && !dir.isDirectory()) {
            dir.mkdirs();
        }
        // Auto-rename lets xUtils name the file from the response, while readIspFile reads only
        // ispFilePath.
        RequestParams params = new RequestParams(url);
        params.setAutoRename(true);
        params.setSaveFilePath(ispFilePath);
        // Connection: close asks the server not to keep the connection open after the download.
        params.addHeader("Connection", "close");
        params.setSslSocketFactory(ClientSslFactory.createSslSocketFactory());
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.isp_line_updating));
                progressDialog.show();//显示进度条dialog
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }

            @Override
            public void onSuccess(final File file) {
                // On success every line is parsed and the entry hidden; on error it stays visible
                // so the user can try again.
                progressDialog.dismiss();//隐藏下载进度条dialog
                readIspFile();

                rlIspDownload.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                progressDialog.dismiss();//隐藏下载进度条dialog
                rlIspDownload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }
        });
    }

    void readIspFile() {
        // Passes each line of the file to RecordParser.parseLine in order. A missing file does
        // nothing, and any read error is logged.
        File file = new File(ispFilePath);
        if (file.exists()) {
            try {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), "UTF-8");
                BufferedReader br = new BufferedReader(read);
                String line;
                while ((line = br.readLine()) != null) {
                    RecordParser.parseLine(line);
                }
            } catch (Exception e) {
                DebugLog.logException("txt", e);
            }
        }
    }

    private void showShareDialog(String title, String desc, String url, String imgUrl) {
        // The positive choice shares to scene 0 and the negative to scene 1, using the numbers
        // WeChatShareUtil takes.
        ChoiceDialog choiceDialog = new ChoiceDialog(getContext());
        choiceDialog.setCallback(new ChoiceDialog.ChoiceListener() {
            @Override
            public void onPositiveClick(ChoiceDialog shareDialog) {
                shareDialog.dismiss();
                WeChatShareUtil.shareWebpage(title, url, desc, 0);
            }

            @Override
            public void onNegativeClick(ChoiceDialog shareDialog) {
                shareDialog.dismiss();
                WeChatShareUtil.shareWebpage(title, url, desc, 1);
            }
        });
        choiceDialog.show();
    }

    private void installOrDownload(String downloadUrl) {
        // Sets the shared update paths that downloadApk relies on.
        updateDir = getActivity().getExternalCacheDir().toString() + "/update/";
        apkPath = updateDir + "n2ping.apk";

        File file = new File(apkPath);
        // 已下载的安装包版本比当前版本新则直接安装，否则重新下载
        if (file.exists()
                && AppInfoUtil.getArchiveVersionCode(getActivity(), apkPath) - AppInfoUtil.getVersionCode(getActivity()) > 0
                && hasSameSigner(file)) {
            // A cached archive with version code 120 against an installed 118 gives 2 > 0, so when
            // its signatures match it is installed without a download. An equal or older archive
            // is downloaded again.
            installApk(file);
            return;
        }
        downloadApk(downloadUrl);
    }

    // A progress callback that keeps a reference to the fragment and reacts to nothing.
    static class IgnoredDownloadCallback implements Callback.ProgressCallback<File> {
        final SpeedFragment fragment;

        IgnoredDownloadCallback(SpeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCancelled(Callback.CancelledException exception) {
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
        }

        @Override
        public void onSuccess(File file) {
            file.getAbsolutePath();
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onWaiting() {
        }
    }

    // Handles an order reply: on code 0, order_string goes to PayTask.payV2 on a new thread, since
    // payV2 blocks until the payment ends. The result is then posted as what 1 to
    // investDialogHandler on the main thread.
    static class AlipayOrderCallback extends CallebexCallback {
        final SpeedFragment fragment;

        AlipayOrderCallback(final SpeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            if (this.fragment.loadingDialog != null && this.fragment.loadingDialog.isShowing()) {
                this.fragment.loadingDialog.dismiss();
            }

            // The error text is a string resource looked up by its numeric id; Toast length 0 is
            // LENGTH_SHORT.
            String message = this.fragment.getString(2131689898);
            Toast.makeText(this.fragment.getActivity().getApplicationContext(), message, 0).show();
        }

        @Override
        public void onSuccess(String result) {
            String string;
            JSONObject s;
            // The loading dialog is closed before parsing, so any reply ends the spinner.
            if (this.fragment.loadingDialog != null) {
                this.fragment.loadingDialog.dismiss();
            }

            s = JsonDecoder.decodeJson(result);

            try {
                if (s.getInt("code") == 0) {
                    string = s.getJSONObject("data").getString("order_string");
                    final String orderString = string;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The result map goes into a Message whose what is 1, the only value
                            // investDialogHandler acts on.
                            final Map<String, String> payResult = (new PayTask(fragment.getActivity())).payV2(orderString, true);
                            Log.i("msp", payResult.toString());
                            Message message = new Message();
                            message.what = 1;
                            message.obj = payResult;
                            fragment.investDialogHandler.sendMessage(message);
                        }
                    })).start();
                } else {
                    Toast.makeText(this.fragment.getActivity(), s.getString("info"), 0).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same order request as the PayTask path, but the order string opens in PayActivity under the
     * "url" extra. Both order-page requests use it.
     */
    static class OrderPageCallback extends CallebexCallback {
        final SpeedFragment fragment;

        OrderPageCallback(SpeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            if (this.fragment.loadingDialog != null && this.fragment.loadingDialog.isShowing()) {
                this.fragment.loadingDialog.dismiss();
            }

            // Same error handling as AlipayOrderCallback: the spinner is closed and a short toast
            // is shown.
            String message = this.fragment.getString(2131689898);
            Toast.makeText(this.fragment.getActivity().getApplicationContext(), message, 0).show();
        }

        @Override
        public void onSuccess(String result) {
            JSONObject response;
            if (this.fragment.loadingDialog != null) {
                this.fragment.loadingDialog.dismiss();
            }

            response = JsonDecoder.decodeJson(result);

            try {
                if (response.getInt("code") == 0) {
                    // Here the url extra carries the order string itself rather than an address
                    // built from PRE_H5; a non-zero code toasts the server's info instead.
                    String orderString = response.getJSONObject("data").getString("order_string");
                    Intent intent = new Intent(this.fragment.getActivity(), PayActivity.class);
                    intent.putExtra("url", orderString);
                    this.fragment.startActivity(intent);
                } else {
                    Toast.makeText(this.fragment.getActivity(), response.getString("info"), 0).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Hosts the app's two main screens, a speed page and a personal-center page, and swaps between
 * them with bottom tabs using hide/show fragment transactions. It also starts several background
 * jobs from onCreate. An ISP data request either parses a cached file or downloads a new one.
 * Public IP lookups post the first address found to ipLiveData, whose observer pings it. A
 * timer-driven heartbeat refreshes the static BaseInfo fields and noTraffic, may show server
 * popups, and on code 101 logs out and opens the login screen. Static state is shared with other
 * classes through N2pingApplication.mainActivity, which is set in onCreate and cleared in
 * onDestroy, and through the public static flags declared below.
 */
package cn.callebex.n2ping.UI.Activity;

import util.core.DebugLog;
import util.core.JsonDecoder;
import util.core.RecordParser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import app.config.AppConfig;
import cn.callebex.n2ping.util.TextCodec;
import permission.NotificationPermissionUtil;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.Fragment.PersonalCenterFragment;
import cn.callebex.n2ping.UI.Fragment.SpeedFragment;
import cn.callebex.n2ping.UI.View.ApplyPermissionDialog;
import cn.callebex.n2ping.UI.View.IndexChangedListener;
import cn.callebex.n2ping.UI.View.PurchaseFailDialog;
import cn.callebex.n2ping.UI.model.MainModel;
import cn.callebex.n2ping.WebAPI.ClientSslFactory;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.CheckAlipayBean;
import cn.callebex.n2ping.bean.PingInfoBean;
import cn.callebex.n2ping.util.CodeUtils;
import cn.callebex.n2ping.util.LoginPrefs;
import cn.callebex.n2ping.util.LoginResponseParser;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PopUtil;
import cn.callebex.n2ping.util.PreferenceUtils;
import cn.callebex.n2ping.util.PubNubUtil;
import cn.callebex.n2ping.util.StatsLogger;
import cn.callebex.n2ping.util.ad.AdStub;
import cn.callebex.n2ping.util.config.CheckAlipaySubscriptionUtils;
import cn.callebex.n2ping.util.config.DownloadCoffeeUtil;
import cn.callebex.n2ping.util.delay.PingIp;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.blankj.utilcode.util.SPUtils;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Handles clicks for all four bottom views (speedTab, purchaseTab, purchaseButton, userTab)
 * through a single onClick that switches on the view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    FrameLayout fragmentContainer;
    SpeedFragment speedFragment;
    PersonalCenterFragment personalCenterFragment;
    /**
     * Holds whichever of the two fragments is visible. The show methods compare against it and
     * hide it, so it must be non-null before either runs; onCreate sets it to speedFragment.
     */
    Fragment currentFragment;
    FragmentManager fragmentManager;
    /**
     * Set by downloadIspFile and requestIspInfo, and read by readIspFile. It stays null until one
     * of those two has run.
     */
    String ispFilePath;
    Context context;
    /**
     * Static and shared with other classes; onCreate resets it to false on every creation.
     */
    public static boolean mainReady;
    public static String popMessage;
    // 底部TAB
    RelativeLayout bottomLayout;
    RadioButton speedTab;
    RadioButton purchaseTab;
    ImageView purchaseButton;
    RadioButton userTab;

    String TAG = "MainActivity";
    /**
     * Static flag recomputed on each successful heartbeat. It is false when the package is expired
     * or rest_traffic is above zero, and true only when both are false, for example expired=false
     * with rest_traffic=0.
     */
    public static boolean noTraffic = false;
    /**
     * Empty until an IP lookup succeeds. Each of the first two lookups writes it only while it is
     * still empty, so the first one to answer wins.
     */
    public String publicIp = "";
    public String webTime = "";
    /**
     * Written with postValue so lookup callbacks on any thread can publish. The observer in
     * observeData pings each address posted here.
     */
    MutableLiveData<String> ipLiveData = new MutableLiveData<>();
    /**
     * Fires two independent IP lookups at once and, after 1500 ms, a third one only if neither has
     * filled publicIp yet. Each success stores the address and posts it to ipLiveData.
     */
    private void loadIpInfo(){
        WebAPI.queryIpIpip(new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
            }

            @Override
            public void onSuccess(String result) {
                if (publicIp.isEmpty()) {
                    String info = result.substring(6);
                    String ip = info.substring(0, info.indexOf(" "));
                    publicIp = ip;
                    ipLiveData.postValue(ip);
                }
            }
        });
        WebAPI.queryCipCc(new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
            }

            @Override
            public void onSuccess(String result) {
                if (publicIp.isEmpty()) {
                    // Jumps to the URL marker line; the address is the text after the marker up to
                    // the next newline. If the marker is missing, indexOf returns -1 and substring
                    // throws.
                    String info = result.substring(result.indexOf("URL\t: http://www.cip.cc/"));
                    String ip = info.substring("URL\t: http://www.cip.cc/".length(), info.indexOf("\n"));
                    publicIp = ip;
                    ipLiveData.postValue(ip);
                }
            }
        });
        // The no-argument Handler uses the calling thread's looper, which is the main thread when
        // this is reached from onCreate, so the fallback check runs there 1500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (publicIp.isEmpty()) {
                    WebAPI.queryMyIp(new CallebexWebAPI.CallebexCallback() {
                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            ex.printStackTrace();
                        }

                        @Override
                        public void onSuccess(String result) {
                            // The fallback uses the whole body with newlines removed, and it
                            // assigns publicIp without checking whether another lookup finished in
                            // the meantime.
                            publicIp = result.replace("\n", "");
                            ipLiveData.postValue(publicIp);
                        }
                    });
                }
            }
        }, 1500);
    }

    /**
     * Does nothing when the speed page is already current, which is why the call at the end of
     * onCreate's fragment setup has no effect. Otherwise it hides the current page, adds the speed
     * fragment only if it has not been added yet, shows it, and records it as current.
     */
    private void showSpeedFragment(){
        if (currentFragment != speedFragment) {
            purchaseTab.setChecked(false);
            userTab.setChecked(false);
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(currentFragment);
            resetTabs();
            // Adding a fragment that is already added throws IllegalStateException, so the isAdded
            // check is needed when pages are switched back and forth.
            if (!speedFragment.isAdded()) {
                transaction.add(R.id.fragment_container, speedFragment, SpeedFragment.FRAGMENT_TAG);
            }
            transaction.show(speedFragment);
            currentFragment = speedFragment;
            // commit() is applied asynchronously on the main thread and throws if called after the
            // activity has saved its state.
            transaction.commit();
        }
    }
    /**
     * Looks up the bottom views and enlarges each one's hit area by 100 pixels on every side
     * through a TouchDelegate on its parent. It then reports the user's IP info.
     */
    private void initViews(){
        fragmentContainer = this.findViewById(R.id.fragment_container);

        // 速度TAB
        speedTab = findViewById(R.id.speedTab);
        // Posting defers the measurement until the view has been laid out. Run immediately,
        // getLeft and the other bounds would still be 0.
        speedTab.post(new Runnable() {
            @Override
            public void run() {
                // 获取按钮在父布局中的位置
                int left = speedTab.getLeft();
                // Bounds are in parent coordinates, which is what a TouchDelegate installed on the
                // parent expects. For example, bounds (0,10,200,110) become the hit rect
                // (-100,-90,300,210). A View holds only one TouchDelegate, so tabs that share a
                // parent keep only the last one set.
                int top = speedTab.getTop();
                int right = speedTab.getRight();
                int bottom = speedTab.getBottom();

                // 创建更大的触摸区域
                Rect touchRect = new Rect(left - 100, top - 100, right + 100, bottom + 100);

                // 创建TouchDelegate
                TouchDelegate touchDelegate = new TouchDelegate(touchRect, speedTab);

                // 设置给父布局
                ((View) speedTab.getParent()).setTouchDelegate(touchDelegate);
            }
        });
        // Routed to onClick, which switches on the view id.
        speedTab.setOnClickListener(this);

        // 购买TAB
        bottomLayout = findViewById(R.id.bottomLayout);
        purchaseTab = findViewById(R.id.purchaseTab);

        // Same 100-pixel touch enlargement as for speedTab.
        purchaseTab.post(new Runnable() {
            @Override
            public void run() {
                // 获取按钮在父布局中的位置
                int left = purchaseTab.getLeft();
                int top = purchaseTab.getTop();
                int right = purchaseTab.getRight();
                int bottom = purchaseTab.getBottom();

                // 创建更大的触摸区域
                Rect touchRect = new Rect(left - 100, top - 100, right + 100, bottom + 100);

                // 创建TouchDelegate
                TouchDelegate touchDelegate = new TouchDelegate(touchRect, purchaseTab);

                // 设置给父布局
                ((View) purchaseTab.getParent()).setTouchDelegate(touchDelegate);
            }
        });

        purchaseTab.setOnClickListener(this);
        // The purchase image button is separate from purchaseTab; clicking it opens the purchase
        // page instead of switching fragments.
        purchaseButton = findViewById(R.id.purchaseBtn);
        purchaseButton.post(new Runnable() {
            @Override
            public void run() {
                // 获取按钮在父布局中的位置
                int left = purchaseButton.getLeft();
                int top = purchaseButton.getTop();
                int right = purchaseButton.getRight();
                int bottom = purchaseButton.getBottom();

                // 创建更大的触摸区域
                Rect touchRect = new Rect(left - 100, top - 100, right + 100, bottom + 100);

                // 创建TouchDelegate
                TouchDelegate touchDelegate = new TouchDelegate(touchRect, purchaseButton);

                // 设置给父布局
                ((View) purchaseButton.getParent()).setTouchDelegate(touchDelegate);
            }
        });
        purchaseButton.setOnClickListener(this);

        // 用户TAB
        userTab = findViewById(R.id.userTab);
        // Same 100-pixel touch enlargement as for speedTab.
        userTab.post(new Runnable() {
            @Override
            public void run() {
                // 获取按钮在父布局中的位置
                int left = userTab.getLeft();
                int top = userTab.getTop();
                int right = userTab.getRight();
                int bottom = userTab.getBottom();

                // 创建更大的触摸区域
                Rect touchRect = new Rect(left - 100, top - 100, right + 100, bottom + 100);

                // 创建TouchDelegate
                TouchDelegate touchDelegate = new TouchDelegate(touchRect, userTab);

                // 设置给父布局
                ((View) userTab.getParent()).setTouchDelegate(touchDelegate);
            }
        });
        userTab.setOnClickListener(this);
        // 上传用户IP信息信息
        AppLogUtil.Companion.reportUserIpInfo(N2pingApplication.appInfoData.getUserIpInfo());

    }
    /**
     * Mirror of showSpeedFragment for the personal-center page. It is a no-op when that page is
     * already current, and otherwise it hides, adds if needed, shows, and commits.
     */
    private void showPersonalCenterFragment(){
        if (personalCenterFragment != currentFragment) {
            speedTab.setChecked(false);
            purchaseTab.setChecked(false);
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(currentFragment);
            resetTabs();
            if (!personalCenterFragment.isAdded()) {
                transaction.add(R.id.fragment_container, personalCenterFragment, PersonalCenterFragment.FRAGMENT_TAG);
            }
            transaction.show(personalCenterFragment);
            currentFragment = personalCenterFragment;
            transaction.commit();
        }
    }


    /**
     * Downloads the ISP list to the external cache under update/isp.txt. On success it parses the
     * file with readIspFile; on error it lets the speed page show its download button.
     * getExternalCacheDir returns null when external storage is unavailable, in which case
     * toString() throws here.
     */
    public void downloadIspFile(String url) {

        String saveDir = getExternalCacheDir().toString() + "/update/";
        ispFilePath = saveDir + "isp.txt";
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);

        File destDir = new File(saveDir);
        // A missing path fails both checks, so the directory tree is created only when nothing
        // exists at saveDir yet.
        if (!destDir.exists() && !destDir.isDirectory()) {
            destDir.mkdirs();
        }
        RequestParams params = new RequestParams(url);
        //自动为文件命名
        params.setAutoRename(true);
        params.setSslSocketFactory(ClientSslFactory.createSslSocketFactory());
        params.setSaveFilePath(ispFilePath);

        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                progressDialog.dismiss();
                readIspFile();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                progressDialog.dismiss();
                speedFragment.showDownloadButton();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // The dialog is configured and shown from the first progress callback onward.
                // Casting the long sizes to int wraps for files larger than Integer.MAX_VALUE
                // bytes.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.update));
                progressDialog.show();
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }
        });

    }

    /**
     * Kept in fields so stopHeartbeat, onDestroy and the code-101 branch of sendHeartbeat can
     * cancel them.
     */
    public TimerTask heartbeatTask;
    public Timer heartbeatTimer;
    // 心跳间隔由配置决定，默认600秒
    public void startHeartbeat() {
        // java.util.Timer runs its tasks on its own background thread, so sendHeartbeat starts off
        // the main thread. Each call replaces both fields, so stopHeartbeat must run first or the
        // earlier timer keeps going.
        heartbeatTimer = new Timer();
        heartbeatTask = new TimerTask() {
            public void run() {
                sendHeartbeat();
            }
        };
        int interval = N2pingApplication.preferences.getInt("heartbeat_interval", 600);
        // A delay of 0 sends the first heartbeat at once; the period is in milliseconds, so the
        // default of 600 gives 600 * 1000 = 600000 ms.
        heartbeatTimer.schedule(heartbeatTask, 0, interval * 1000);
    }

    /**
     * Safe to call before startHeartbeat, because both fields are null-checked. A cancelled Timer
     * cannot be rescheduled, so restarting needs startHeartbeat again.
     */
    public void stopHeartbeat() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
    }
    // 处理启动 Intent 中的弹窗信息
    void handlePopIntent() {
        Intent startIntent = this.getIntent();
        // An absent "pop" extra reads as 0, so only intents that explicitly carry a non-zero value
        // show the dialog.
        int isPop = startIntent.getIntExtra("pop", 0);
        if (isPop == 0) {
            return;
        }
        String popTitle = startIntent.getStringExtra("pop_title");
        String popContent = startIntent.getStringExtra("pop_content");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(popTitle);
        builder.setMessage(popContent);
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Thin entry point that forwards to downloadIspFile; requestIspInfo calls it when the cached
     * file is stale.
     */
    public void startIspDownload(String url) {
        downloadIspFile(url);
    }

    public void onPurchaseTabClick(){

    }

    // 向服务器发送心跳包
    void sendHeartbeat() {
        // Posts uid and MAC to the server. Code 0 refreshes account state, 101 forces a logout,
        // and any other code stops the VPN through the speed fragment.
        WebAPI.sendHeartbeat(WebAPI.buildHeartbeatParams(BaseInfo.uid, BaseInfo.getMac()), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                // Fields are assigned in order, and any missing key throws JSONException into the
                // catch below. In that case the fields assigned before the missing key keep their
                // new values and the rest keep their old ones.
                JSONObject jsonObject = JsonDecoder.decodeJson(result);
                DebugLog.logString("heartbeat response", jsonObject.toString());
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        BaseInfo.real_name_verification = data.getInt("real_name_verification");
                        BaseInfo.region = data.getInt("region");
                        BaseInfo.rest_traffic = data.getInt("rest_traffic");
                        BaseInfo.package_id = data.getInt("package_id");
                        BaseInfo.product_id = data.getString("product_id");
                        BaseInfo.expired = (data.getInt("expired") == 1);
                        BaseInfo.is_today_register = (data.getInt("is_today_register") == 1);
                        if (BaseInfo.expired || BaseInfo.rest_traffic > 0) {
                            noTraffic = false;
                        } else {
                            noTraffic = true;
                        }
                        // Popups that carry a "buttons" array go through PopUtil; plain ones use
                        // showPopDialog, which needs pop_title, pop_content and pop_url.
                        int isPop = data.getInt("pop");
                        if (isPop == 1) {
                            if (data.has("buttons")) {
                                PopUtil.showPopup(MainActivity.this, data);
                            } else {
                                showPopDialog(data);
                            }
                        }
                    } else if (code == 101) {
                        // Code 101 cancels the timer first so no further heartbeats run, starts
                        // the server logout, tells the VPN to stop, then opens the login screen
                        // with the server's "info" text and finishes this activity.
                        BaseInfo.pop_logout_url = null;
                        heartbeatTimer.cancel();
                        logout();
                        // 发送广播停止 VPN
                        Intent stopIntent = new Intent("DortevoStopVPN");
                        sendBroadcast(stopIntent);
                        Intent intent = new Intent(MainActivity.this, WechatLoginActivity.class);
                        intent.putExtra("heartbeat", true);
                        intent.putExtra("heartbeatMsg", jsonObject.getString("info"));
                        startActivity(intent);
                        finish();
                    } else {
                        // Any code other than 0 or 101 stops the VPN through the speed fragment;
                        // the true argument is passed as is.
                        speedFragment.stopVpn(true);
                    }
                } catch (Exception e) {
                    DebugLog.logException("exception", e);
                }
            }
        });
    }

    /**
     * Feeds each line of the downloaded file to RecordParser.parseLine. A missing file is skipped
     * silently, and an exception stops reading at that line and is only logged.
     */
    void readIspFile() {
        File ispFile = new File(ispFilePath);
        if (ispFile.exists()) {
            try {
                InputStreamReader isr = new InputStreamReader(new FileInputStream(ispFile), "UTF-8");

                BufferedReader br = new BufferedReader(isr);
                String line = null;

                while ((line = br.readLine()) != null) {
                    RecordParser.parseLine(line);
                }
            } catch (Exception e) {
                DebugLog.logException("txt", e);
            }

        }
    }

    /**
     * Back first returns to the speed page. On the speed page it sends the HOME intent, so the
     * activity goes to the background instead of finishing, and it falls back to the default back
     * behaviour only if launching home throws.
     */
    @Override
    public void onBackPressed() {
        purchaseTab.setChecked(false);
        userTab.setChecked(false);
        speedTab.setChecked(true);
        if (currentFragment != speedFragment) {
            showSpeedFragment();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } catch (Exception e) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.speedTab:{
                showSpeedFragment();
                AppLogUtil.Companion.reportTabBottomClick("home");
                break;
            }
            case R.id.purchaseTab:{
                onPurchaseTabClick();
                break;
            }
            case R.id.purchaseBtn: {
                // 点击触发购买
                AppLogUtil.Companion.reportTabBottomClick("purchase");
                AppLogUtil.Companion.reportEnterBuyPage("bottom_menu");
                Intent intent = new Intent(MainActivity.this, PayActivity.class);
                // The purchase page is a web page loaded from the PRE_H5 base URL plus a fixed
                // path.
                intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                startActivity(intent);
                break;
            }
            case R.id.userTab: {
                showPersonalCenterFragment();
                AppLogUtil.Companion.reportTabBottomClick("user_center");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, possibly after process death,
        // so the static login state is rebuilt from the login JSON saved in preferences before
        // anything reads BaseInfo.
        if (savedInstanceState != null) {
            String userInfo = (String) PreferenceUtils.get(N2pingApplication.getAppContext(), "loginData", "");
            LoginResponseParser.parseLoginResponse(userInfo);
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        setContentView(R.layout.activity_main);
        LoginPrefs.INSTANCE.clearFirstGuestLogin();
        // Registers this instance for static access by other classes; onDestroy clears it again.
        N2pingApplication.mainActivity = this;
        context = this;

        SpeedFragment.recommendUrl = BaseString.PRE_H5 + "in-app/recommend";
        BaseInfo.mRecommendUrl = BaseString.PRE_H5 + "in-app/recommend";

        // initViews must run before any fragment switch, because the show methods and the intent
        // check below use the tab fields.
        initViews();
        observeData();
        initPubNub();

        // 申请权限
        if (SPUtils.getInstance().getBoolean("isNeedShowNoticeDialog", true)){
            // The preference flag is cleared right after show() instead of in the callback, so the
            // dialog appears only once even if it is dismissed. The callback requests permission
            // only when notifications are currently off.
            new ApplyPermissionDialog(this, "申请通知权限", "更快速了解最新活动资讯\n需要授权通知权限", new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (!NotificationPermissionUtil.INSTANCE.isNotificationEnabled(MainActivity.this)) {
                        NotificationPermissionUtil.INSTANCE.requestNotificationPermission(MainActivity.this);
                    }
                    return null;
                }
            }).show();
            SPUtils.getInstance().put("isNeedShowNoticeDialog", false);
        }

        SharedPreferences prefMain = this.getSharedPreferences("dortevo", Context.MODE_PRIVATE);
        boolean checkboxRecommend = prefMain.getBoolean("checkbox_recommend", true);

        mainReady = false;

        // Looking fragments up by tag reuses the instances the system restored on recreation; new
        // ones are created and added only when no fragment with that tag exists.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag(SpeedFragment.FRAGMENT_TAG) != null) {
            speedFragment = (SpeedFragment) getSupportFragmentManager().findFragmentByTag(SpeedFragment.FRAGMENT_TAG);
        } else {
            speedFragment = new SpeedFragment();
            ft.add(R.id.fragment_container, speedFragment, SpeedFragment.FRAGMENT_TAG);
        }
        if (getSupportFragmentManager().findFragmentByTag(PersonalCenterFragment.FRAGMENT_TAG) != null) {
            personalCenterFragment = (PersonalCenterFragment) getSupportFragmentManager().findFragmentByTag(PersonalCenterFragment.FRAGMENT_TAG);
        } else {
            personalCenterFragment = new PersonalCenterFragment();
            ft.add(R.id.fragment_container, personalCenterFragment, PersonalCenterFragment.FRAGMENT_TAG);
        }

        // On a fresh start the transaction shows the speed page, hides the personal-center page
        // and is committed; on recreation the restored visibility is kept and this transaction is
        // not committed.
        if (savedInstanceState == null) {
            // 显示第一个fragment,其他隐藏
            ft.show(speedFragment).hide(personalCenterFragment).commit();
        }
        // Setting currentFragment before showSpeedFragment makes that call a no-op here; it only
        // guarantees that the current-page field and the visible page agree.
        currentFragment = speedFragment;
        showSpeedFragment();

        // 生成验证哈希
        BaseInfo.MD5_uid = CodeUtils.md5(BaseInfo.uid);
        // MD5_uid first holds the MD5 of uid and is then replaced by joinHashParts of that hash
        // and uid.
        BaseInfo.MD5_uid = CodeUtils.joinHashParts(BaseInfo.MD5_uid, BaseInfo.uid);
        // 请求运营商信息;
        requestIspInfo();
        // IP 地址和延迟
        loadIpInfo();
        // 心跳
        startHeartbeat();
        // 获取启动时意图
        Intent intent = getIntent();
        // 通知栏跳转个人信息页面
        if (intent.getBooleanExtra("isOpenPersonalCenter", false)) {
            // Opening from a notification with isOpenPersonalCenter switches the tabs and the
            // page; onNewIntent does the same when the activity is already running.
            speedTab.setChecked(false);
            userTab.setChecked(true);
            showPersonalCenterFragment();
        }

        // The flag is cleared before showing, so the popup appears once per flag set.
        if (BaseInfo.pop_open) {
            BaseInfo.pop_open = false;
            PopUtil.showPopup(this, BaseInfo.pop_text);
        }

        // Asks the server about the paused package and shows the stop-loss dialog only for code 0.
        // uid must parse as an int, since Integer.parseInt throws here outside any try.
        if (BaseInfo.package_pause == 1) {
            // 止损弹窗文本
            WebAPI.checkPackagePause(Integer.parseInt(BaseInfo.uid), new CallebexWebAPI.CallebexCallback() {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    JSONObject json = JsonDecoder.decodeJson(result);
                    try {
                        int code = json.getInt("code");
                        if (code == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.stop_money);
                            builder.setMessage(R.string.stop_money_info);
                            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // 如果是邮箱登录
        if (BaseInfo.isEmailLogin) {
            // One-shot notice for email logins: its button opens the personal-data page, and the
            // flag is reset so the notice is not shown again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View contentView = View.inflate(this, R.layout.email_login_notify, null);
            builder.setView(contentView);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            Button bt_ok = contentView.findViewById(R.id.btn_ok);
            bt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, PersonalDataActivity.class));
                    dialog.dismiss();
                }
            });
            dialog.show();
            BaseInfo.isEmailLogin = false;
        }
        // 如果有通过 Intent 传递的弹窗数据
        handlePopIntent();
        // popMessage is static, so it survives this activity. It is cleared to "" after being
        // shown so it appears once.
        if (!TextUtils.isEmpty(popMessage)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_hint));
            builder.setMessage(popMessage);
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            popMessage = "";
        }
        AdStub.INSTANCE.release();

        AppConfig.INSTANCE.cleanup();

        DownloadCoffeeUtil.INSTANCE.download();
        CheckAlipaySubscriptionUtils.INSTANCE.check();
    }

    /**
     * Releases the subscription, stops the heartbeat timer, persists the last notice id, then
     * drops the static references to this activity and the loading dialog before the superclass
     * call.
     */
    @Override
    protected void onDestroy() {
        PubNubUtil.getInstance().release();
        stopHeartbeat();
        saveNoticeId();
        N2pingApplication.mainActivity = null;
        BaseInfo.app_loading_Dialog = null;
        super.onDestroy();
    }

    /**
     * Only the tab switch is handled here. Without setIntent, getIntent() still returns the launch
     * intent, so handlePopIntent would not see the extras of this new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("isOpenPersonalCenter", false)) {
            speedTab.setChecked(false);
            userTab.setChecked(true);
            showPersonalCenterFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Permission results can arrive empty when the request is interrupted, so the method
            // returns before grantResults[0] is read.
            if (grantResults == null || grantResults.length == 0) {
                return;
            }
            switch (requestCode) {
                // Only request code 1015 is handled; it reports whether the first requested
                // permission was granted.
                case 1015: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        AppLogUtil.Companion.reportNoticePermission(true);
                    } else {
                        AppLogUtil.Companion.reportNoticePermission(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a page view each time the activity returns to the foreground.
        StatsLogger.trackPage(this, "Client Android Accelerate Page");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the shared model each time the activity becomes visible, not just on creation.
        MainModel.INSTANCE.refresh();
    }

    /**
     * Attaches two lifecycle-bound observers. One shows the purchase-failure dialog when the app's
     * check result asks for it; the other pings every public IP posted by loadIpInfo and reports
     * the probe results.
     */
    public void observeData() {
        N2pingApplication.appInfoData.getCheckAlipay().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                handleCheckAlipay((CheckAlipayBean) o);
            }

            public void handleCheckAlipay(CheckAlipayBean bean) {
                // A null bean or getShow() false shows nothing. The user's choice index is passed
                // straight to CheckAlipaySubscriptionUtils.handleDialogChoice.
                if (bean != null && bean.getShow()) {
                    new PurchaseFailDialog(MainActivity.this, bean, new IndexChangedListener() {
                        @Override
                        public void onIndexChanged(int choice) {
                            CheckAlipaySubscriptionUtils.INSTANCE.handleDialogChoice(choice);
                        }
                    }).show();
                }
            }
        });

        // Because the observer is bound to this activity's lifecycle, a value posted while the
        // activity is stopped is delivered, latest value only, once it starts again.
        ipLiveData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String ip) {
                startPing(ip);
            }

            public void startPing(String ip) {
                new PingIp(ip, new PingIp.PingCallback() {
                    @Override
                    public void onPingResult(PingInfoBean bean) {
                        //探测的数据上传
                        AppLogUtil.Companion.reportServerTest(bean);
                    }
                }).ping();
            }
        });
    }
    // 订阅更换线路
    public void initPubNub(){
        // Starts the subscription and installs a line-change listener on the shared PubNubUtil
        // instance; onDestroy releases that same instance.
        PubNubUtil.getInstance().startSubscription();
        PubNubUtil.getInstance().setChangeLineListener(new PubNubUtil.ChangeLineListener() {
            @Override
            public void onLineChanged(final PNMessageResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                result.getMessage().getAsJsonObject();
            }
        });
    }


    void resetTabs() {
    }

    /**
     * Tells the server the uid is logging out. Any popup in the reply is shown, and finish() runs
     * whether or not the reply parsed, because it sits outside the try.
     */
    void logout() {
        WebAPI.logout(WebAPI.buildLogoutPayload(BaseInfo.uid), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = JsonDecoder.decodeJson(result);
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.getInt("pop") == 1) {
                        if (data.has("buttons")) {
                            PopUtil.showPopup(MainActivity.this, data);
                        } else {
                            showPopDialog(data);
                        }
                    }
                } catch (JSONException e) {
                    DebugLog.logException("pop", e);
                }
                finish();
                DebugLog.logString("logout", jsonObject.toString());
            }
        });
    }

    /**
     * Needs pop_title, pop_content and pop_url; if any of them is missing, getString throws, the
     * error is logged and no dialog appears. Confirm opens the URL with ACTION_VIEW, which throws
     * if no installed app can handle it.
     */
    public void showPopDialog(JSONObject obj) {
        try {
            String title = obj.getString("pop_title");
            String message = obj.getString("pop_content");
            final String url = obj.getString("pop_url");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (JSONException e) {
            DebugLog.logException("pop", e);
        }
    }


    /**
     * Sends an empty JSON object, encoded by TextCodec, and receives the ISP file URL and its
     * sha1. A network error is ignored and leaves any earlier ISP data as it was.
     */
    void requestIspInfo() {
        JSONObject data = new JSONObject();

        String payload = TextCodec.encode(data.toString());
        WebAPI.requestIspData(payload, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = JsonDecoder.decodeJson(result);
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    String ispUrl = data.getString("file");
                    String sha1 = data.getString("sha1");
                    SharedPreferences mSharedPreferences = getSharedPreferences("isp_data",
                            Context.MODE_PRIVATE);
                    String savedSha1 = mSharedPreferences.getString("sp_shar1", "");
                    try {
                        String saveDir = getExternalCacheDir().toString() + "/update/";
                        ispFilePath = saveDir + "isp.txt";
                        File file = new File(ispFilePath);
                        // Reuses the local file only when both the saved and returned sha1 match
                        // and the file exists. For example, saved "abc" with returned "abc" and a
                        // file present parses locally; returned "def" stores "def" and the new
                        // URL, then downloads.
                        if (savedSha1.equals(sha1) && file.exists()) {
                            readIspFile();
                        } else {
                            SharedPreferences.Editor editor = getSharedPreferences("isp_data",
                                    Context.MODE_PRIVATE).edit();
                            editor.putString("sp_shar1", sha1);
                            editor.putString("url_file", ispUrl);
                            editor.apply();
                            // The old file goes, so a failed download cannot pass as this sha1.
                            file.delete();
                            startIspDownload(ispUrl);
                        }
                    } catch (Exception e) {
                        DebugLog.logException("error", e);
                    }
                } catch (Exception e) {
                    DebugLog.logException("AREAIPrequest", e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }
        });
    }

    /**
     * Marking a notice as opened persists its id the same way onDestroy does.
     */
    public void onNoticeOpened() {
        saveNoticeId();
    }

    /**
     * Stores the current notice's id as an int with commit(), which writes synchronously. A null
     * obj_post is skipped, a missing "id" is logged, and a non-numeric id throws
     * NumberFormatException, which this catch does not handle.
     */
    public void saveNoticeId() {
        JSONObject obj_post = BaseInfo.obj_post;
        if (obj_post == null) return;
        try {
            int id = Integer.valueOf(obj_post.getString("id"));
            N2pingApplication.preferences.edit().putInt("notice_id", id).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //////////////////////////////////
    // for stats
    //////////////////////////////////
    public void updateDownloadFlow(double downloadFlow) {
        // speedFragment is null until onCreate assigns it, so flow updates arriving before then
        // are dropped.
        if (speedFragment != null) {
            speedFragment.setDownloadFlow(downloadFlow);
        }
    }

    /**
     * Same null guard as updateDownloadFlow, for upload traffic.
     */
    public void updateUpFlow(double upFlow) {
        if (speedFragment != null) {
            speedFragment.setUpFlow(upFlow);
        }
    }

}

/*
 * Personal-centre screen that shows the user's nickname, hashed id, package, expiry date, monthly
 * traffic and speed tier, and routes each row tap to another screen or a server request. Most data
 * flows through static fields on BaseInfo. `loadUserInfo` refreshes them from the profile reply on
 * every `onResume`, then `updateUserViews` copies them into the views, which `initViews` must
 * already have bound. `openPurchase` and `openPersonalData` show a shared loading dialog, chain
 * WebAPI calls and start the next activity only on reply code 0. A scanned QR code is searched for
 * a PubNub channel before it opens in WebAuthActivity, and the TV listener registered in
 * `onCreate` is cleared in `onDestroy`.
 */
package cn.callebex.n2ping.UI.Fragment;

import util.core.DebugLog;
import util.core.JsonDecoder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.callebex.n2ping.BaseClass.BaseFragment;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.BrowserActivity;
import cn.callebex.n2ping.UI.Activity.DelayDetectionActivity;
import cn.callebex.n2ping.UI.Activity.HelpActivity;
import cn.callebex.n2ping.UI.Activity.LoadingDialog;
import cn.callebex.n2ping.UI.Activity.MainActivity;
import cn.callebex.n2ping.UI.Activity.PayActivity;
import cn.callebex.n2ping.UI.Activity.PersonalDataActivity;
import cn.callebex.n2ping.UI.Activity.SettingActivity;
import cn.callebex.n2ping.UI.Activity.WebAuthActivity;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CustomerServiceHelper;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PubNubUtil;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import cn.callebex.n2ping.util.TextCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class PersonalCenterFragment extends BaseFragment {

    /**
     * Set by `updateNoticeFlag` on each resume: true only when the current post's id is greater
     * than the saved `notice_id`.
     */
    private boolean hasNewNotice;
    public static String FRAGMENT_TAG="PersonalCenterFragment";

    /**
     * Parallel arrays filled in `onCreate`: index i of images and urls, or of titles and urls,
     * comes from the same JSON element. They stay null when the source JSON array is null.
     */
    String[] picImages, picUrls;
    String[] articleTitles, articleUrls;

    //UI控件
    TextView nicknameText,md5UidText,userTypeText,userDateText,purchaseText;
    RelativeLayout noticeLayout,accountLayout,customerServiceLayout,helpLayout,feedbackLayout,networkLayout,settingsLayout;
    TextView trafficUsedText,normalSpeedText,lowSpeedText;


    /**
     * Copy of `expired_and_pause_status` from the last profile reply; the same value is also
     * written to BaseInfo.
     */
    int expiredAndPauseStatus;

    /**
     * 从二维码链接中提取pubnub频道
     */
    private void extractPubnubChannel(String qrcodeUrl) {
        //空内容直接返回
        if(TextUtils.isEmpty(qrcodeUrl)) {
            return;
        }

        // Only parameters after the first '&' are examined; a parameter placed directly after '?'
        // is not. Example: `h/x?a=1&channel=abc&b=2` gives end `&channel=abc&b=2`, which splits
        // into `""`, `channel=abc` and `b=2`.
        int index = qrcodeUrl.indexOf("&");
        if(index>=0) {
            String end = qrcodeUrl.substring(index);

            if(TextUtils.isEmpty(end)) {
                return;
            }

            // A quick pre-filter only; the loop below still demands the exact prefix `channel=`.
            if(!end.contains("channel")) {
                return;
            }

            //数据干净，提取pubnub频道
            for (String param : end.split("&")) {
                // The prefix `channel=` is 8 characters, so `length() > 8` skips a bare `channel=`
                // with no value. If several channel parameters appear, the last one wins.
                if (param.startsWith("channel=") && param.length() > 8) {
                    BaseInfo.pubnubTvChannel = param.substring(8);
                }
            }
        }
    }

    /**
     * 读取最近活动的时间戳（当前不做处理）
     */
    private void checkLatestActivity() {
        N2pingApplication.preferences.getInt("latest_act_timestamp", 0);
    }

    //检查消息通知的闪烁逻辑
    private void updateNoticeFlag() {
        // With the default of -1, any post id of 0 or more counts as new. Example: stored 12 and
        // post id 13 gives true; post id 12 gives false.
        int latestNoticeId = N2pingApplication.preferences.getInt("notice_id", -1);

        if (BaseInfo.obj_post == null) {
            hasNewNotice = false;
            return;
        }

        try {
            // A missing `id` key is caught and leaves `hasNewNotice` at its previous value. The id
            // string is parsed with `Integer.valueOf`, which throws NumberFormatException for
            // non-numeric text.
            int currentId = Integer.valueOf(BaseInfo.obj_post.getString("id"));
            if (currentId > latestNoticeId) {
                hasNewNotice = true;
            } else {
                hasNewNotice = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * 通过远程服务器获取套餐数据，用于购买页面
     */
    private void openPurchase() {
        // The dialog lives in the static `BaseInfo.app_loading_Dialog` so that every callback
        // branch below can dismiss it; each call replaces the previous reference.
        BaseInfo.app_loading_Dialog = new LoadingDialog(getContext());
        BaseInfo.app_loading_Dialog.show();

        // Two requests run in sequence: the package list must return code 0 before the profile is
        // fetched, and PayActivity opens only if both return code 0.
        WebAPI.listPackages(WebAPI.buildIntUidPayload(BaseInfo.uid), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }

                // The toast appends the exception text to the `network_failed` string.
                Toast.makeText(getContext(), getString(R.string.network_failed) + ex.toString(), Toast.LENGTH_SHORT).show();
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JSONObject jresult = JsonDecoder.decodeJson(result);
                try {
                    int code = jresult.getInt("code");
                    if (code == 0) {
                        // The package list is kept in BaseInfo rather than put in the intent; the
                        // page opened below receives only a URL.
                        BaseInfo.obj_packageList = jresult.getJSONObject("data");

                        WebAPI.getProfile(WebAPI.buildLanguagePayload(BaseInfo.uid), new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                super.onError(ex, isOnCallback);
                                if (BaseInfo.app_loading_Dialog != null) {
                                    BaseInfo.app_loading_Dialog.dismiss();
                                }
                                Toast.makeText(getContext(), R.string.load_profile_failed, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onSuccess(String result) {
                                // Dismissed before the code is checked, so the dialog closes on
                                // success, on a server-side rejection and on a JSON error alike.
                                if (BaseInfo.app_loading_Dialog != null) {
                                    BaseInfo.app_loading_Dialog.dismiss();
                                }
                                super.onSuccess(result);
                                JSONObject jresult = JsonDecoder.decodeJson(result);
                                try {
                                    int code = jresult.getInt("code");
                                    if (code == 0) {
                                        // Reported only after both replies succeed, with
                                        // "personal" as the entry point.
                                        AppLogUtil.Companion.reportEnterBuyPage("personal");
                                        JSONObject jodata = jresult.getJSONObject("data");
                                        // Refreshed here so these globals are current when
                                        // PayActivity opens.
                                        BaseInfo.package_name = jodata.getString("package_name");
                                        BaseInfo.expired_and_pause_status = jodata.getInt("expired_and_pause_status");

                                        //申请成功
                                        Intent intent = new Intent(getActivity(), PayActivity.class);
                                        intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                                        startActivity(intent);
                                    } else {
                                        String info = jresult.getString("info");
                                        Toast.makeText(getContext(), info, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        if (BaseInfo.app_loading_Dialog != null) {
                            BaseInfo.app_loading_Dialog.dismiss();
                        }
                        Toast.makeText(getContext(), jresult.getString("info"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A JSON error in the package reply must dismiss the dialog here, since no
                    // second request is made to do it.
                    if (BaseInfo.app_loading_Dialog != null) {
                        BaseInfo.app_loading_Dialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /** 更新用户信息 */
    private void updateUserViews() {
        nicknameText.setText(BaseInfo.nickname);
        md5UidText.setText(BaseInfo.MD5_uid);
        userTypeText.setText(BaseInfo.user_type);
        // The expiry date string is inserted into the `R.string.expire_date` format template.
        userDateText.setText(getString(R.string.expire_date, BaseInfo.user_date));
        trafficUsedText.setText(BaseInfo.traffic_used_this_month);

        // Exactly one speed label is visible: `low_speed` 1 shows the low label, and any other
        // value (0, 2, …) shows the normal one.
        if(BaseInfo.low_speed==1) {
            lowSpeedText.setVisibility(View.VISIBLE);
            normalSpeedText.setVisibility(View.GONE);
        } else {
            lowSpeedText.setVisibility(View.GONE);
            normalSpeedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 通过远程服务器获取关联账号数据
     */
    private void openPersonalData() {
        BaseInfo.app_loading_Dialog = new LoadingDialog(getContext());
        BaseInfo.app_loading_Dialog.show();

        // This payload takes the uid as an int, so `BaseInfo.uid` must hold a decimal number;
        // otherwise `parseInt` throws before any request is sent.
        WebAPI.getLinkedSns(WebAPI.buildUidLanguagePayload(Integer.parseInt(BaseInfo.uid)), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);

                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }

                Toast.makeText(getContext(), getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String result) {
                // Dismissed before parsing, so the dialog closes whatever the reply contains.
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }

                JSONObject jresult = JsonDecoder.decodeJson(result);
                try {
                    int code = jresult.getInt("code");
                    if (code == 0) {
                        JSONObject jodata = jresult.getJSONObject("data");

                        // `optJSONObject` returns null for a missing key, so either block may be
                        // absent and its PersonalDataActivity statics then keep their previous
                        // values. Inside a present block every key is required, and
                        // `getInt`/`getString` throw on a missing one.
                        JSONObject jolinked_sns = jodata.optJSONObject("linked_sns");
                        if (jolinked_sns != null) {
                            // Results are handed to PersonalDataActivity through its static
                            // fields, not intent extras, so they must be set before
                            // `startActivity` below.
                            PersonalDataActivity.linkedPhone = jolinked_sns.getInt("phone");
                            PersonalDataActivity.linkedMail = jolinked_sns.getInt("mail");
                            PersonalDataActivity.linkedQq = jolinked_sns.getInt("qq");
                            PersonalDataActivity.linkedWechat = jolinked_sns.getInt("wechat");
                            PersonalDataActivity.linkedFacebook = jolinked_sns.getInt("facebook");
                            PersonalDataActivity.linkedInstagram = jolinked_sns.getInt("instagram");
                            PersonalDataActivity.linkedGoogle = jolinked_sns.getInt("google");
                            PersonalDataActivity.linkedTwitter = jolinked_sns.getInt("twitter");
                            PersonalDataActivity.linkedAlipay = jolinked_sns.getInt("alipay");
                        }

                        JSONObject jolinked_name = jodata.optJSONObject("linked_name");
                        if (jolinked_name != null) {

                            PersonalDataActivity.bindPhoneCountryCode = jolinked_name.getString("country_code");
                            PersonalDataActivity.bindPhone = jolinked_name.getString("phone");
                            PersonalDataActivity.bindMail = jolinked_name.getString("mail");
                            PersonalDataActivity.bindQq = jolinked_name.getString("qq");
                            PersonalDataActivity.bindWechat = jolinked_name.getString("wechat");
                            PersonalDataActivity.bindFacebook = jolinked_name.getString("facebook");
                            PersonalDataActivity.bindInstagram = jolinked_name.getString("instagram");
                            PersonalDataActivity.bindGoogle = jolinked_name.getString("google");
                            PersonalDataActivity.bindTwitter = jolinked_name.getString("twitter");
                            PersonalDataActivity.bindAlipay = jolinked_name.getString("alipay");
                        }

                        //申请成功
                        startActivity(new Intent(getActivity(), PersonalDataActivity.class));
                    } else {
                        String info = jresult.getString("info");
                        Toast.makeText(getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A JSON error is shown to the user as the raw exception text.
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** 初始化界面的所有视图 */
    void initViews(View view) {
        // `initViews` binds every field used by `updateUserViews` and the click handlers, so it
        // must run before either of them.
        nicknameText = view.findViewById(R.id.nickname_text);  //裸名字的控件，不要挂事件
        md5UidText = view.findViewById(R.id.md5_uid_text);  //裸名字的控件，不要挂事件
        userTypeText = view.findViewById(R.id.user_type_text);  //裸名字的控件，不要挂事件
        userDateText = view.findViewById(R.id.user_date_text);  //裸名字的控件，不要挂事件
        purchaseText = view.findViewById(R.id.purchase_text);

        noticeLayout = view.findViewById(R.id.notice_layout);
        accountLayout = view.findViewById(R.id.account_layout);
        customerServiceLayout = view.findViewById(R.id.logout_layout);
        helpLayout = view.findViewById(R.id.help_layout);
        feedbackLayout = view.findViewById(R.id.feedback_layout);
        networkLayout = view.findViewById(R.id.network_layout);
        settingsLayout = view.findViewById(R.id.settings_layout);
        trafficUsedText = view.findViewById(R.id.traffic_used_text);
        normalSpeedText = view.findViewById(R.id.normal_speed_text);
        lowSpeedText = view.findViewById(R.id.low_speed_text);

        {
            noticeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogUtil.Companion.reportPersonalCenterClick("notice");

                    // Device and user query string, encoded by TextCodec and then URL-encoded
                    // to form the notice page's logincode. "language" here is always "en", while
                    // the page's "lang" parameter uses BaseInfo.SystemLanguage.
                    String data_string = "system_name=android&os_version=" + BaseInfo.ANDROID_VERSION
                            + "&client_version=" + BaseString.CLIENT_VERSION
                            + "&system_plat=mobile&mac=" + BaseInfo.getMac()
                            + "&uid=" + BaseInfo.uid + "&language=en"
                            + "&wx_installed=1";
                    String logincode = "";
                    try {
                        // The TextCodec output is turned into a String and then URL-encoded, so
                        // '&' and '=' inside it cannot split the outer query. For "utf-8" the
                        // UnsupportedEncodingException branch is not reached; if it were,
                        // `logincode` would stay empty.
                        logincode = URLEncoder.encode(new String(TextCodec.encode(data_string)), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String targetUrl = BaseString.PRE_H5 + "in-app/notice?mobile=mobile&logincode=" + logincode +
                            "&lang=" + BaseInfo.SystemLanguage;
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    intent.putExtra("url", targetUrl);
                    startActivity(intent);

                    ((MainActivity) getContext()).onNoticeOpened();
                }
            });

            accountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogUtil.Companion.reportPersonalCenterClick("account");
                    // Fetches linked accounts first; PersonalDataActivity opens only after a
                    // code-0 reply.
                    openPersonalData();
                }
            });

            // Despite its id (logout_layout), this row opens customer service.
            customerServiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerServiceHelper.INSTANCE.openCustomerService(requireContext());
                }
            });

            helpLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogUtil.Companion.reportPersonalCenterClick("help");
                    startActivity(new Intent(getActivity(), HelpActivity.class));
                }
            });

            feedbackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the same query string and encoding as the notice row. Here the page
                    // also receives the device model and uid as plain query parameters.
                    String data_string = "system_name=android&os_version=" + BaseInfo.ANDROID_VERSION
                            + "&client_version=" + BaseString.CLIENT_VERSION
                            + "&system_plat=mobile&mac=" + BaseInfo.getMac()
                            + "&uid=" + BaseInfo.uid + "&language=en"
                            + "&wx_installed=1";
                    String logincode = "";
                    try {
                        logincode = URLEncoder.encode(new String(TextCodec.encode(data_string)), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(getContext(), BrowserActivity.class);
                    String temp_url = BaseString.PRE_H5 + "in-app/feedback/mobile";
                    intent.putExtra("url", temp_url + "?device_model=" + Build.MODEL + "&uid=" + BaseInfo.uid +
                            "&mobile=mobile&logincode=" + logincode);
                    intent.putExtra("title", "常见问题与反馈");
                    // Started through `getContext()`, so the fragment's own `startActivity` is not
                    // involved.
                    getContext().startActivity(intent);

                }
            });

            networkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogUtil.Companion.reportPersonalCenterClick("network");
                    startActivity(new Intent(getActivity(), DelayDetectionActivity.class));
                }
            });

            settingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogUtil.Companion.reportPersonalCenterClick("settings");
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                }
            });

            purchaseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogUtil.Companion.reportPersonalCenterClick("purchase");
                    // Starts the two-step package-then-profile request chain; nothing opens until
                    // both replies arrive.
                    openPurchase();
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // `parseActivityResult` returns null when the result is not from the ZXing scanner, so
        // other request codes are ignored. A non-null result with null contents means the scan
        // produced no text.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                String content = scanResult.getContents();

                //从二维码链接中提取pubnub频道
                extractPubnubChannel(content);

                // The channel is extracted first, so `BaseInfo.pubnubTvChannel` is already set
                // when WebAuthActivity opens with the full scanned text as its url.
                Intent intent_qr = new Intent(getActivity(), WebAuthActivity.class);
                intent_qr.putExtra("url", content);
                startActivity(intent_qr);
            } else {
                Toast.makeText(getActivity(), "解析二维码失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //读取顶部轮播图数据
        if (BaseInfo.pic_news != null) {
            // Both arrays take the JSON array's length. If an element throws, its slots stay null;
            // if `image` is read but `url` fails, only the url slot stays null. The loop then
            // moves on to the next element.
            picImages = new String[BaseInfo.pic_news.length()];
            picUrls = new String[BaseInfo.pic_news.length()];
            for (int i = 0; i < picImages.length; i++) {
                try {
                    JSONObject jo = BaseInfo.pic_news.getJSONObject(i);
                    picImages[i] = jo.getString("image");
                    picUrls[i] = jo.getString("url");

                    DebugLog.logString("img", picImages[i]);
                } catch (Exception ex) {
                    DebugLog.logException("pic", ex);
                }
            }
        }

        //读取底部轮播文字
        if (BaseInfo.artical_news != null) {
            articleTitles = new String[BaseInfo.artical_news.length()];
            articleUrls = new String[BaseInfo.artical_news.length()];
            for (int i = 0; i < articleTitles.length; i++) {
                try {
                    JSONObject jo = BaseInfo.artical_news.getJSONObject(i);
                    articleTitles[i] = jo.getString("title");
                    articleUrls[i] = jo.getString("url");

                    DebugLog.logString("artical", articleTitles[i]);
                } catch (Exception ex) {
                    DebugLog.logException("pic", ex);
                }
            }
        }

        // Registered once per fragment instance and removed in `onDestroy`. Each callback posts
        // its work with `runOnUiThread`, so the toasts and the channel reset run on the main
        // thread.
        PubNubUtil.getInstance().setTvListener(new PubNubUtil.TvListener() {
            @Override
            public void onActive() {
                super.onActive();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),"tv加速成功",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onIdle() {
                super.onIdle();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),"tv停止加速成功",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onOffline() {
                super.onOffline();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),"tv退出账号",Toast.LENGTH_SHORT).show();
                        // Going offline clears the channel that `extractPubnubChannel` stored.
                        BaseInfo.pubnubTvChannel = "";
                    }
                });
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_center, container, false);

        // Views are bound and wired here, before `onResume` triggers `loadUserInfo`, whose reply
        // writes into them.
        initViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the static dialog reference. A request still in flight then finds null and skips
        // `dismiss`, and the static field no longer points at this fragment's dialog.
        BaseInfo.app_loading_Dialog = null;
        PubNubUtil.getInstance().clearTvListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // For request code 2, the length check covers an empty `grantResults`, which Android
            // can deliver when the request is interrupted. When granted, the ZXing scanner is
            // started for this fragment so its result comes back to `onActivityResult` above.
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    IntentIntegrator.forSupportFragment(this)
                            .setBeepEnabled(false)
                            .setPrompt("")
                            .initiateScan();
                } else {
                    Toast.makeText(getActivity(), "请打开相机权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a notice id saved while the notice page was open takes effect
        // on return.
        updateNoticeFlag();

        checkLatestActivity();

        // Refetches the profile on every resume, so returning from the pay or settings screens
        // shows current data.
        loadUserInfo(BaseInfo.uid);
    }

    public void loadUserInfo(String uid) {
        // This reply's code field is not checked. Fields are read straight from `data`, and a
        // missing key throws JSONException. The fields assigned before the throw keep their new
        // values, the rest keep their old ones, and `updateUserViews` is skipped.
        WebAPI.getProfile(WebAPI.buildLanguagePayload(uid), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                JSONObject jresult = JsonDecoder.decodeJson(result);

                DebugLog.logString("userInfo", jresult.toString());

                try {
                    JSONObject jodata = jresult.getJSONObject("data");
                    BaseInfo.user_id = jodata.getString("username");
                    BaseInfo.nickname = jodata.getString("nick_name");
                    BaseInfo.user_date = jodata.getString("expire_date");
                    BaseInfo.user_type = jodata.getString("package_name");
                    BaseInfo.package_upgrade = jodata.getInt("package_upgrade");
                    // Only the value 1 means true; 0 or any other number gives false.
                    BaseInfo.is_guest = jodata.getInt("is_guest") == 1;
                    BaseInfo.is_today_register = jodata.getInt("is_today_register") == 1;
                    expiredAndPauseStatus = jodata.getInt("expired_and_pause_status");
                    BaseInfo.expired_and_pause_status = jodata.getInt("expired_and_pause_status");
                    BaseInfo.package_level = jodata.getInt("package_level");
                    BaseInfo.low_speed = jodata.getInt("low_speed");
                    BaseInfo.traffic_used_this_month = jodata.getString("traffic_used_this_month");

                    // Called only after every field above has been assigned, so the views never
                    // show a half-updated profile from this reply.
                    updateUserViews();

                } catch (JSONException e) {
                    DebugLog.logException("pop", e);
                }
            }
        });
    }
}

/*
 * Drives a phone-number login screen: password login, SMS or voice code requests gated by a
 * captcha, guest login by device id, and a hand-off to the wechat login. Click handlers read the
 * phone field and the country code text, then start a captcha check or a WebAPI call. One shared
 * loginCallback parses the login replies, copies account fields into static BaseInfo fields and
 * routes to MainActivity or NewBindPhoneActivity. Code requests share the countdownSeconds counter
 * between two Handlers that tick once a second, while a receiver registered in onCreate and
 * removed in onDestroy updates the country code.
 */
package cn.callebex.n2ping.UI.Activity;

import util.core.DebugLog;
import util.core.JsonDecoder;
import util.core.MiscUtils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import broadcast.ActivityResultHelper;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.View.PrivacyPolicyDialog;
import cn.callebex.n2ping.UI.model.MainModel;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.ActivityStack;
import cn.callebex.n2ping.util.AppInfoUtil;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.LoginPrefs;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PreferenceUtils;
import cn.callebex.n2ping.util.StatsLogger;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.dortevo.lphone.wxapi.WXEntryActivity;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import span.SpanStyle;
import span.TextSpanBuilder;

public class NewLoginRegisterActivity  extends BaseActivity {

    private EditText phoneEdit;
    private EditText passwordEdit;
    private TextView countryCodeText;
    private Button messageCodeButton;
    private Button voiceCodeButton;
    private TextView agreementText;
    private CheckBox agreementCheckBox;

    private String phoneNumber;
    /**
     * Country code as sent to the server: the click handlers store it without the leading plus,
     * while the area receiver stores it with one; the click handlers always rewrite it before any
     * shown request uses it.
     */
    private String countryCode;
    private String password;
    private String loginType;

    /**
     * Built once in onCreate by initLoginCallback and shared by password login and guest login, so
     * both replies are parsed the same way.
     */
    private CallebexWebAPI.CallebexCallback loginCallback;

    /**
     * Seconds left in whichever code countdown is running; both Handlers decrement this one field,
     * and setting it to 0 makes the next tick end the countdown.
     */
    private int countdownSeconds;
    private BroadcastReceiver areaReceiver;
    /**
     * Set by the click handler before the captcha opens and read later in onValidate to pick SMS
     * or voice delivery.
     */
    private boolean isSmsCodeMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_loginandregister);
        registerAreaReceiver();
        initViews();
        showHeartbeatDialog();
        // The callback must exist before the user can tap login or guest login, since both pass
        // loginCallback straight to WebAPI.
        initLoginCallback();
        try {
            // The stored value is cast to boolean; a missing key yields the false default, and any
            // failure here is caught below so the screen still opens.
            boolean selectedLanguage = (boolean) PreferenceUtils.get(N2pingApplication.getAppContext(), "selectedLanguage", false);
            // Only a system language other than zh-CN with no earlier language choice opens the
            // language picker on top of this screen.
            if (!BaseInfo.SystemLanguage.equals("zh-CN") && !selectedLanguage) {
                startActivity(new Intent(this, ChangeLanguageActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 关闭按钮
        findViewById(R.id.close_brn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Receives the captcha outcome after onRequestMessageCodeClicked or onRequestVoiceCodeClicked
     * calls validate().
     */
    CaptchaListener captchaListener = new CaptchaListener() {
        @Override
        public void onClose() {
            Toast.makeText(getApplicationContext(), "用户关闭验证码", Toast.LENGTH_LONG).show();
        }


        @Override
        public void onValidate(String result, String validate, String message) {
            // A non-empty validate token is passed on to the code request so the server can check
            // the captcha; an empty one stops here with a toast and starts no countdown.
            if (!TextUtils.isEmpty(validate)) {
                if (isSmsCodeMode) {
                    requestSmsCode(validate);
                } else {
                    requestVoiceCode(validate);
                }
            } else {
                Toast.makeText(getApplicationContext(), "验证失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e("Captcha", "验证出错，错误码:" + errorCode + " 错误信息:" + message);
            Toast.makeText(getApplicationContext(), "验证出错，错误码:" + errorCode + " 错误信息:" + message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {


        }

        @Override
        public void onReady() {

        }

    };

    /**
     * Built while the activity object is constructed, before onCreate; field initializers run in
     * source order, so captchaListener must stay declared above this field or the builder would
     * receive null.
     */
    CaptchaConfiguration captchaConfiguration = new CaptchaConfiguration.Builder()
            .captchaId("YOUR_CAPTCHA_ID")
            .mode(CaptchaConfiguration.ModeType.MODE_CAPTCHA)
            .listener(captchaListener)
            .build(this);

    //请求短信验证码计时器
    private Handler messageCountdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Post-decrement, so the test sees the old value. Starting from 30, ticks show 29s
            // down to 0s, and the tick that reads 0 resets the button, about 30 seconds in all.
            // Any value of 0 or less set elsewhere ends the countdown on the next tick.
            if (countdownSeconds-- <= 0) {
                // 倒计时完成
                messageCodeButton.setText(getString(R.string.get_captcha));
                messageCodeButton.setEnabled(true);
            } else {
                messageCodeButton.setEnabled(false);
                messageCodeButton.setText(getString(R.string.in_the_get) + "(" + countdownSeconds + "s)");
                // Reposts itself each second; onDestroy removes these messages so no tick is left
                // queued once the activity is destroyed.
                messageCountdownHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    //请求语音验证码计时器
    private Handler voiceCountdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Same countdown rule as the SMS handler, but it also keeps the SMS button disabled
            // while the voice countdown runs and re-enables both buttons when it ends.
            if (countdownSeconds-- <= 0) {
                // 倒计时完成
                voiceCodeButton.setText(getString(R.string.vertification_voice));
                voiceCodeButton.setEnabled(true);
                messageCodeButton.setEnabled(true);
            } else {
                messageCodeButton.setEnabled(false);
                voiceCodeButton.setEnabled(false);
                voiceCodeButton.setText(getString(R.string.in_the_get) + "(" + countdownSeconds + "s)");
                voiceCountdownHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    private void initViews() {
        phoneEdit = findViewById(R.id.phone_edit);
        passwordEdit = findViewById(R.id.password_edit);
        countryCodeText = findViewById(R.id.country_code_text);
        // Falls back to 86 when no country code was derived from the IP; the text always gets a
        // leading plus, which the click handlers strip with substring(1).
        String defaultCode = TextUtils.isEmpty(BaseInfo.ip_country_code) ? "86" : BaseInfo.ip_country_code;
        countryCodeText.setText("+" + defaultCode);

        messageCodeButton = findViewById(R.id.get_message_code);
        voiceCodeButton = findViewById(R.id.get_voice_code);
        agreementText = findViewById(R.id.agreement_text);
        agreementCheckBox = findViewById(R.id.agreement_checkbox);

        // Consent persists across launches; without a stored true the consent dialog opens at
        // once.
        boolean isAgree = (boolean) PreferenceUtils.get(this, "is_agree_agreement", false);
        agreementCheckBox.setChecked(isAgree);
        if (!isAgree) showAgreementDialog();

        // Unchecking reopens the consent dialog; checking the box by hand stores nothing, only the
        // dialog's confirm writes true.
        agreementCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                showAgreementDialog();
            }
        });

        // The first span opens the user protocol URL and the second the privacy URL, both in
        // BrowserActivity.
        new TextSpanBuilder(agreementText, getString(R.string.unlogin_hint))
                .addSpan(
                        new SpanStyle()
                                .setColor(getResources().getColor(R.color.pub_color_2ca5ee))
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View widget) {
                                        Intent intent = new Intent(NewLoginRegisterActivity.this, BrowserActivity.class);
                                        intent.putExtra("url", BaseString.H5_User_Protocol);
                                        startActivity(intent);
                                    }
                                })
                )
                .addSpan(
                        new SpanStyle()
                                .setColor(getResources().getColor(R.color.pub_color_2ca5ee))
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View widget) {
                                        Intent intent = new Intent(NewLoginRegisterActivity.this, BrowserActivity.class);
                                        intent.putExtra("url", BaseString.H5_Privacy);
                                        startActivity(intent);
                                    }
                                })
                )
                .apply();
    }

    /**
     * Confirm records consent and ticks the box; cancel records refusal and finishes this
     * activity, so declining leaves the login screen.
     */
    private void showAgreementDialog() {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this, new PrivacyPolicyDialog.ConsentListener() {
            @Override
            public void onConfirm() {
                PreferenceUtils.put(NewLoginRegisterActivity.this, "is_agree_agreement", true);
                agreementCheckBox.setChecked(true);
            }

            @Override
            public void onCancel() {
                PreferenceUtils.put(NewLoginRegisterActivity.this, "is_agree_agreement", false);
                finish();
            }
        });
        dialog.show();
    }


    private void initLoginCallback() {
        loginCallback = new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                // The loading dialog is only created here by guest login, so for password login
                // this field may be null.
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                Toast.makeText(NewLoginRegisterActivity.this, getString(R.string.chinese_request_vertification_code_failed), Toast.LENGTH_SHORT).show();
                AppLogUtil.Companion.reportLoginFailure("phone_code", "network");
            }

            @Override
            public void onSuccess(String result) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                super.onSuccess(result);
                // 记录登录的返回数据
                PreferenceUtils.put(N2pingApplication.getAppContext(), "loginData", result);
                JSONObject json = JsonDecoder.decodeJson(result);
                try {
                    // A missing code or any missing required key below throws JSONException, which
                    // the outer catch turns into a logged error and a toast; fields already
                    // assigned by then stay in BaseInfo.
                    int code = json.getInt("code");

                    switch (code) {
                        case 0: {
                            // 登录成功的情况
                            JSONObject data = json.getJSONObject("data");
                            // popMessage is only written when the key is present, so an earlier
                            // value can remain.
                            if (data.has("present_try_package_notify")) {
                                MainActivity.popMessage = data.getString("present_try_package_notify");
                            }
                            MiscUtils.applyShareSettings(data);
                            BaseInfo.uid = data.getString("uid");
                            BaseInfo.region = data.getInt("region");
                            BaseInfo.loginToken = data.getString("login_token");
                            // The token goes to LoginPrefs before the verification check further
                            // down, which separately decides what is kept under the loginToken
                            // preference.
                            LoginPrefs.INSTANCE.setLastLoginToken(BaseInfo.loginToken);
                            N2pingApplication.prefsEditor.putString("uid", BaseInfo.uid);
                            N2pingApplication.prefsEditor.apply();

                            //账号相关的信息
                            BaseInfo.is_guest = (data.getInt("is_guest") == 1);
                            BaseInfo.is_buy = (data.getInt("is_buy") == 1);
                            BaseInfo.mNeedBindPhone = (data.getInt("need_bind_phone") == 1);
                            // optInt returns 0 for missing keys, so absent bind flags read as not
                            // bound, unlike the getInt flags above that throw.
                            BaseInfo.has_bound_phone = (data.optInt("has_bound_phone") == 1);
                            BaseInfo.has_bound_wechat = (data.optInt("has_bound_wechat") == 1);
                            BaseInfo.bind_wechat_popup_hour = data.optInt("bind_wechat_popup_hour");
                            BaseInfo.bind_wechat_popup_hour = data.optInt("bind_wechat_popup_hour", -1);
                            BaseInfo.user_id = data.getString("username");
                            BaseInfo.user_date = data.getString("expire_date");
                            BaseInfo.user_type = data.getString("package_name");
                            BaseInfo.phone_number = data.getString("phone_number");
                            BaseInfo.country_code = data.getInt("country_code");
                            BaseInfo.nickname = data.getString("nick_name");
                            BaseInfo.product_id = data.getString("product_id");
                            BaseInfo.expired_and_pause_status = data.getInt("expired_and_pause_status");
                            BaseInfo.pubnubChannel = data.getString("channel");
                            BaseInfo.ad_target_user = (data.getInt("ad_target_user") == 1);
                            MainModel.INSTANCE.updateLinkedStatus(data.optJSONObject("linked_sns"));

                            if (data.getInt("expired") == 1) {
                                BaseInfo.expired = true;
                            } else {
                                BaseInfo.expired = false;
                            }
                            BaseInfo.rest_traffic = data.getInt("rest_traffic");
                            BaseInfo.package_id = data.getInt("package_id");
                            // pop_open is only ever set true here; when pop is not 1 the previous
                            // value is left as it was. pop_text keeps the whole data object.
                            if (data.getInt("pop") == 1) {
                                BaseInfo.pop_open = true;
                                BaseInfo.pop_text = data;
                            }

                            //暂停和开始服务
                            BaseInfo.package_pause = data.getInt("package_pause");
                            BaseInfo.latest_act_timestamp = data.getInt("latest_act_timestamp");
                            BaseInfo.act_pop = (data.getInt("act_pop") == 1);
                            BaseInfo.act_img = data.getJSONArray("act_img");
                            // Keys read with opt methods may be absent and give null, while
                            // act_img is required.
                            BaseInfo.act_pop_positioin = data.optJSONArray("pop_position");
                            BaseInfo.pop_act = data.optJSONObject("pop_act");

                            // 体验评分的数据
                            JSONObject pop_score = data.getJSONObject("pop_score");
                            BaseInfo.popScoreImageUrl = pop_score.getString("image_url");
                            BaseInfo.firstNice = pop_score.getInt("first_nice");
                            BaseInfo.firstSpeed = pop_score.getInt("first_speed");
                            BaseInfo.secondNice = pop_score.getInt("second_nice");
                            BaseInfo.secondSpeed = pop_score.getInt("second_speed");

                            // 付费用户弹窗数据
                            BaseInfo.recommend_package = data.optJSONObject("recommend_package");
                            if (BaseInfo.recommend_package != null){
                                // A missing user_type reads as -1; only a type other than -1 and 0
                                // can count an expired login.
                                BaseInfo.paid_user_Type = BaseInfo.recommend_package.optInt("user_type", -1);
                                if (BaseInfo.paid_user_Type != -1 && BaseInfo.paid_user_Type != 0){
                                    boolean isExpired = BaseInfo.expired;
                                    if (isExpired) {
                                        // One counter per local calendar day, keyed by the date in
                                        // yyyy-MM-dd form, counts logins by expired users with a
                                        // recommended package; each new day starts from 0.
                                        String dataString = TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
                                        String mapKey = "EXPIRED_LOGIN_TIMES_" + dataString;
                                        int mapValue = SPUtils.getInstance().getInt(mapKey, 0);
                                        mapValue++;
                                        SPUtils.getInstance().put(mapKey, mapValue);
                                    }
                                }
                                // Missing countdown and condition values default to 0, and missing
                                // card strings default to empty.
                                BaseInfo.paid_countdown = BaseInfo.recommend_package.optInt("countdown", 0);
                                JSONObject condition = BaseInfo.recommend_package.optJSONObject("condition");
                                if (condition != null){
                                    BaseInfo.paid_package_page_times = condition.optInt("package_page_times");
                                    BaseInfo.paid_buy_button_tine = condition.optInt("buy_button_times");
                                    BaseInfo.paid_acce_time = condition.optInt("acce_time", 0);
                                    BaseInfo.paid_login_times = condition.optInt("login_times", 0);
                                }
                                JSONObject card = BaseInfo.recommend_package.optJSONObject("card");
                                if (card != null){
                                    BaseInfo.paid_imgUrl = card.optString("img", "");
                                    BaseInfo.paid_packageId = card.optString("package_id", "");
                                    BaseInfo.paid_buyTime = card.optString("buy_time", "");
                                    BaseInfo.paid_log_id = card.optString("log_id", "");
                                }
                            }

                            // 火山引擎：注册埋点 + 登录埋点
                            int registeredAtTimestamp = data.getInt("registered_at_timestamp");
                            AppLogUtil.Companion.reportRegistration(true, registeredAtTimestamp);
                            boolean isNewUser = data.getInt("first_login") == 1;
                            AppLogUtil.Companion.reportLogin("phone_code", isNewUser, BaseInfo.uid, BaseInfo.nickname);

                            // A value of 0 sends the user to NewBindPhoneActivity and stores an
                            // empty loginToken; any other value opens MainActivity and stores the
                            // token.
                            int real_name_verification = data.getInt("real_name_verification");
                            Intent intent = new Intent(NewLoginRegisterActivity.this, MainActivity.class);
                            if (real_name_verification == 0) {
                                intent = new Intent(NewLoginRegisterActivity.this, NewBindPhoneActivity.class);
                                N2pingApplication.prefsEditor.putString("loginToken", "");
                            } else {
                                N2pingApplication.prefsEditor.putString("loginToken", BaseInfo.loginToken);
                            }
                            N2pingApplication.prefsEditor.apply();
                            startActivity(intent);
                            // The keyboard is hidden and the next activity started before
                            // ActivityStack.finishAll runs.
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                            }
                            ActivityStack.finishAll();
                        }
                        break;
                        // Any non-zero code shows the server's info text; a missing info key falls
                        // to the catch.
                        default: {
                            String message = json.getString("info");
                            Toast.makeText(NewLoginRegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // The exception text itself is shown to the user, both for JSON errors and any
                    // other exception raised while applying the reply.
                    DebugLog.logException("login", e);
                    Toast.makeText(NewLoginRegisterActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private void showHeartbeatDialog() {
        // The dialog only shows when the starting intent has heartbeat true and a non-empty
        // heartbeatMsg.
        boolean heartbeat = getIntent().getBooleanExtra("heartbeat", false);
        String heartbeatMsg = getIntent().getStringExtra("heartbeatMsg");
        if (heartbeat && !TextUtils.isEmpty(heartbeatMsg)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.heartbeat_warning_title))
                    .setMessage(heartbeatMsg)
                    .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void registerAreaReceiver() {
        areaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The code extra gets a plus prefix so the text matches the format set in
                // initViews and stays strippable by substring(1).
                if ("cn.callebex.n2ping.select.area".equals(intent.getAction())) {
                    countryCode = "+" + intent.getStringExtra("code");
                    countryCodeText.setText(countryCode);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("cn.callebex.n2ping.select.area");
        // Registered through ActivityResultHelper, so it must be removed through the same helper,
        // as unregisterAreaReceiver does.
        ActivityResultHelper.getInstance(getApplicationContext()).registerReceiver(areaReceiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed before the handlers are nulled, otherwise a queued message
        // could still run against the destroyed screen.
        messageCountdownHandler.removeMessages(0);
        messageCountdownHandler = null;
        voiceCountdownHandler.removeMessages(0);
        voiceCountdownHandler = null;
        // Drops the static reference to the loading dialog that guest login created with this
        // activity as context.
        BaseInfo.app_loading_Dialog = null;
        unregisterAreaReceiver();
    }

    private void unregisterAreaReceiver() {
        if (areaReceiver != null) {
            ActivityResultHelper.getInstance(getApplicationContext()).unregisterReceiver(areaReceiver);
        }
    }

    public void onChooseCountryClicked(View view) {
        // The country text only changes when the broadcast handled by areaReceiver arrives.
        Intent intent = new Intent(this, CountryCodeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatsLogger.trackPage(this, "Client Android Open Login Page");
    }


    public void onLoginClicked(View view) {
        phoneNumber = phoneEdit.getText().toString();
        // Drops the leading plus, for example +86 becomes 86.
        countryCode = countryCodeText.getText().toString().substring(1);
        password = passwordEdit.getText().toString();
        if (null == phoneNumber || phoneNumber.equals("")) {
            Toast.makeText(this, R.string.input_your_phone_number, Toast.LENGTH_SHORT).show();
        } else if (null == password || password.equals("")) {
            Toast.makeText(this, R.string.input_your_phone_password_login, Toast.LENGTH_SHORT).show();
        } else {

            // Marks the session as phone rather than email login; the text of the password field
            // is sent as the third argument and the reply goes to loginCallback.
            BaseInfo.isEmailLogin = false;
            loginType = "phone";
            WebAPI.smsLogin(phoneNumber, countryCode, password, loginCallback);
        }
    }

    public void onRequestMessageCodeClicked(View view) throws JSONException {
        phoneNumber = phoneEdit.getText().toString();
        countryCode = countryCodeText.getText().toString().substring(1);
        if (null == phoneNumber || phoneNumber.equals("")) {
            Toast.makeText(this, R.string.input_your_phone_number_to_reget, Toast.LENGTH_SHORT).show();
        } else {
            // Must be set before validate(), since onValidate reads it later to pick the SMS path.
            isSmsCodeMode = true;
            Captcha captcha = Captcha.getInstance();
            // The shared Captcha instance is initialised again with this screen's configuration on
            // every tap.
            captcha.init(captchaConfiguration);
            captcha.validate();

            // 火山引擎：上报免密登录-获取验证码埋点
            AppLogUtil.Companion.reportLoginGetCode("login");
        }
    }

    public void onRequestVoiceCodeClicked(View view) {
        phoneNumber = phoneEdit.getText().toString();
        countryCode = countryCodeText.getText().toString().substring(1);
        password = passwordEdit.getText().toString();
        if (null == phoneNumber || phoneNumber.equals("")) {
            Toast.makeText(this, R.string.input_your_phone_number_to_revoicecode, Toast.LENGTH_SHORT).show();
        } else {
            // Set before validate() so onValidate takes the voice path.
            isSmsCodeMode = false;
            Captcha captcha = Captcha.getInstance();
            captcha.init(captchaConfiguration);
            captcha.validate();
        }
    }

    private void requestSmsCode(String validate) {
        // The countdown starts before the request is sent; a failure, a non-zero code or a
        // malformed reply sets the counter to 0 so the button resets on the next tick, within a
        // second.
        countdownSeconds = 30;
        messageCountdownHandler.sendEmptyMessage(0);
        CallebexWebAPI.CallebexCallback callback = new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                super.onError(error, isOnCallback);
                countdownSeconds = 0;
                Toast.makeText(NewLoginRegisterActivity.this, getString(R.string.chinese_request_vertification_code_failed) + error.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String result) {
                JSONObject json = JsonDecoder.decodeJson(result);
                DebugLog.logString("msg", json.toString());
                try {
                    int returnCode = json.getInt("code");
                    if (returnCode == 0) {
                        Toast.makeText(NewLoginRegisterActivity.this, getString(R.string.sms_code_has_send), Toast.LENGTH_SHORT).show();
                    } else {
                        countdownSeconds = 0;
                        Toast.makeText(NewLoginRegisterActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // 返回的数据格式有问题的情况
                    e.printStackTrace();
                    Toast.makeText(NewLoginRegisterActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    countdownSeconds = 0;
                }
            }
        };
        // Sends the captcha token with purpose LOGIN; the voice request adds only the VOICE
        // method.
        WebAPI.verifyPhoneCode(WebAPI.buildSmsCodePayload(countryCode, phoneNumber, "LOGIN", validate), callback);
    }

    private void requestVoiceCode(String validate) {
        countdownSeconds = 30;
        // The voice countdown takes the shared counter over from a running SMS countdown.
        messageCountdownHandler.removeMessages(0);
        // Resets the SMS button text, which would otherwise stay at its last countdown value
        // because the voice handler never writes it. Without removing the SMS ticks, both handlers
        // would decrement the shared counter each second and halve the countdown.
        messageCodeButton.setText(getString(R.string.get_captcha));
        voiceCountdownHandler.sendEmptyMessage(0);
        CallebexWebAPI.CallebexCallback callback = new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                super.onError(error, isOnCallback);
                countdownSeconds = 0;
                Toast.makeText(NewLoginRegisterActivity.this, getString(R.string.chinese_request_vertification_code_failed) + error.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String result) {
                JSONObject json = JsonDecoder.decodeJson(result);
                DebugLog.logString("msg", json.toString());
                try {
                    int returnCode = json.getInt("code");
                    if (returnCode == 0) {
                        Toast.makeText(NewLoginRegisterActivity.this, getString(R.string.sms_code_has_send), Toast.LENGTH_SHORT).show();
                    } else {
                        // Zeroing the counter ends the voice countdown on the next tick and
                        // re-enables both buttons.
                        countdownSeconds = 0;
                        Toast.makeText(NewLoginRegisterActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(NewLoginRegisterActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    countdownSeconds = 0;
                }
            }
        };
        // Same payload as the SMS request plus the VOICE method, and the same reply handling.
        WebAPI.verifyPhoneCode(WebAPI.buildSmsCodeWithMethodPayload(countryCode, phoneNumber, "LOGIN", "VOICE", validate), callback);
    }

    public void onLoginWechatClicked(View view) {
        //微信登录
        loginType = "wechat";
        // Clears the static pending flag before BaseInfo.loginWechat starts the flow.
        WXEntryActivity.sPending = false;
        BaseInfo.loginWechat(this);
    }

    public void onTouristLoginClicked(View view) {
        loginType = "guest";
        // The Android id serves as the guest identity sent to the server.
        String uid = AppInfoUtil.getAndroidId();
        // Guest login proceeds only when the id is non-empty. Otherwise the user is asked for the
        // phone-state permission and no request is sent.
        if (!TextUtils.isEmpty(uid)) {
            WebAPI.guestLogin(uid, loginCallback);
            // The loading dialog is shown after the request is started and kept in the static
            // BaseInfo field so loginCallback can dismiss it on either outcome.
            BaseInfo.app_loading_Dialog = new LoadingDialog(this);
            BaseInfo.app_loading_Dialog.show();
        } else {
            Toast.makeText(this, R.string.need_read_phone_state_permission_to_guest_login, Toast.LENGTH_SHORT).show();
        }
    }

    public void onViewPrivacyPolicyClicked(View view) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("url", BaseString.H5_Privacy);
        startActivity(intent);
    }

    public void onLoginProblemClicked(View view) {
        // PRE_H5 supplies the base URL and the help path is appended as is.
        String url = BaseString.PRE_H5 + "help/posts/445";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // 验证是否有处理此 Intent 的应用
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // 兜底：没有浏览器时，在应用内 WebView 打开
            intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }
}

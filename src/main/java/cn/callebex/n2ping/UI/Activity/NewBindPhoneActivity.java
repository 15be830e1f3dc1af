/*
 * Drives a phone-binding screen: the user picks a country code, enters a number, passes a captcha,
 * requests an SMS or voice code, then submits the number and code to the server. Both request
 * buttons store the input and the chosen channel, then start captcha validation; only the captcha
 * listener's success callback sends the request and starts a 30-second countdown. The two
 * countdown handlers share one counter, so a failed request sets it to zero to end whichever
 * countdown is running. After a successful bind the screen either returns a result to its caller
 * or opens the main screen, depending on the launching intent. A receiver registered in onCreate
 * and unregistered in onDestroy picks up the country code chosen on another screen.
 */
package cn.callebex.n2ping.UI.Activity;

import span.SpanStyle;

import span.TextSpanBuilder;

import util.core.JsonDecoder;

import util.core.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CustomerServiceHelper;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import org.json.JSONException;
import org.json.JSONObject;

import broadcast.ActivityResultHelper;

/**
 * Also the click listener for the submit, skip and agreement views; the country picker and both
 * code-request buttons use the public methods that take a View, the shape of a click handler.
 */
public class NewBindPhoneActivity extends BaseActivity implements View.OnClickListener{

    TextView countryCodeText;
    EditText phoneEdit;
    EditText codeEdit;
    Button messageButton;
    Button voiceButton;
    Button submitButton;
    LinearLayout agreementLayout;
    TextView agreementText;
    TextView skipText;
    Context context;

    /**
     * Counts voice-code requests the server has not rejected; once it is at least 1, the end of a
     * voice countdown reveals the skip link unless fromUserInfo is set.
     */
    int voiceAttempts;
    /**
     * Comes from the "isUserInfoCome" extra and selects which success path submitBinding takes:
     * return a result, or open the main screen.
     */
    boolean fromUserInfo;
    private boolean viaMessage;
    private String payPageParams;
    boolean needSpeed;

    public static int sPendingFlag;
    public static String sAccessToken;
    public static String sProvider;
    public static String sUnionId;
    public static String sAuthCode;
    public static String sQqUnionId;
    public static String sNickname;
    public static String sHeadImgUrl;

    public void onChooseCountryClicked(View v) {
        startActivity(new Intent(this, CountryCodeActivity.class));
    }

    public void onRequestMessageCodeClicked(View v) {
        phoneNumber = phoneEdit.getText().toString();
        // Drops the leading "+" that initViews and the area receiver always put in front, so "+86"
        // becomes "86".
        countryCode = countryCodeText.getText().toString().substring(1);
        if (phoneNumber == null || phoneNumber.equals("")) {
            Toast.makeText(context, R.string.warning_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // Read later by the captcha listener to pick SMS or voice, since validation completes
        // asynchronously.
        viaMessage = true;
        // Nothing is sent here; the request goes out only from onValidate after the captcha
        // passes.
        Captcha.getInstance().init(captchaConfig).validate();
    }

    public void onRequestVoiceCodeClicked(View v) {
        phoneNumber = phoneEdit.getText().toString();
        countryCode = countryCodeText.getText().toString().substring(1);
        verifyCode = codeEdit.getText().toString();
        if (phoneNumber == null || phoneNumber.equals("")) {
            Toast.makeText(context, R.string.warning_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // False routes the captcha success to sendVoiceCode.
        viaMessage = false;
        Captcha.getInstance().init(captchaConfig).validate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button: {
                //提交
                submitBinding();
                break;
            }
            case R.id.skip_text: {
                //跳过
                startActivity(new Intent(this, MainActivity.class));
                // Skipping resets this global before the main screen is shown.
                BaseInfo.real_name_verification = 0;
                finish();
                break;
            }case R.id.agreement_layout: {
                CustomerServiceHelper.INSTANCE.openCustomerService(this);
                break;
            }
        }
    }



    CaptchaListener captchaListener = new CaptchaListener() {
        @Override
        public void onReady() {

            // 验证码准备完成
        }

        // A non-empty validate token means the captcha passed; it is forwarded to the code request
        // as proof.
        @Override
        public void onValidate(String result, String validate, String message) {
            if (!TextUtils.isEmpty(validate)) {
                if(viaMessage){
                    AppLogUtil.Companion.reportLoginGetCode("bind_phone");
                    try {
                        // sendMessageCode declares JSONException, so it must be caught here inside
                        // the listener.
                        sendMessageCode(validate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    sendVoiceCode(validate);
                }
            } else {
                // An empty token means the captcha did not pass, so no code is requested.
                Toast.makeText(getApplicationContext(), "验证失败", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        public void onError(int errCode, String errMsg) {
            Log.e("Captcha", "验证出错，错误码:" + errCode + " 错误信息:" + errMsg);
            Toast.makeText(getApplicationContext(), "验证出错，错误码:" + errCode + " 错误信息:" + errMsg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onClose() {
            Toast.makeText(getApplicationContext(), "用户关闭验证码", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {

        }
    };


    /**
     * Java runs field initializers in textual order, so captchaListener is already assigned when
     * this builder reads it; moving this field above the listener would pass null.
     */
    final CaptchaConfiguration captchaConfig = new CaptchaConfiguration.Builder()
            .captchaId("YOUR_CAPTCHA_ID") // 设置验证码id
            .mode(CaptchaConfiguration.ModeType.MODE_CAPTCHA) // 设置展现模式
            .listener(captchaListener) // 设置验证码回调事件监听
            .build(this);

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so handleMessage can update views; each message is one one-second tick.
     */
    Handler messageCountdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // checks the value before the decrement, so "(0s)" is shown once
            if( countdown-- <= 0){
                messageButton.setText(R.string.send_again);
                messageButton.setEnabled(true);
            }else{
                messageButton.setEnabled(false);
                messageButton.setText(getString(R.string.dq_waiting)+"(" + countdown +"s)");
                // Each tick schedules the next, so the countdown runs until the counter reaches
                // zero or the messages are removed.
                messageCountdownHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    Handler voiceCountdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Same tick logic as the message countdown, on the same shared counter.
            if( countdown-- <= 0){
                voiceButton.setText(R.string.forgot_code);
                voiceButton.setEnabled(true);
                // The message button is re-enabled here because the voice ticks keep it disabled
                // for the whole voice countdown.
                messageButton.setEnabled(true);
                if(voiceAttempts >= 1 && !fromUserInfo) {
                    skipText.setVisibility(View.VISIBLE);
                }

            }else{
                messageButton.setEnabled(false);
                voiceButton.setEnabled(false);
                voiceButton.setText(getString(R.string.dq_waiting)+"(" + countdown +"s)");
                voiceCountdownHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Shared by both countdown handlers; request failures set it to 0 so the next tick ends the
     * countdown.
     */
    int countdown;

    void initViews(){
        countryCodeText = findViewById(R.id.country_code_text);

        // Falls back to code 86 when the IP-based country code is empty.
        String code = TextUtils.isEmpty(BaseInfo.ip_country_code) ? "86" : BaseInfo.ip_country_code;
        countryCodeText.setText("+"+code);

        phoneEdit = findViewById(R.id.phone_edit);
        messageButton = findViewById(R.id.message_button);
        voiceButton = findViewById(R.id.voice_button);
        codeEdit = findViewById(R.id.code_edit);
        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        skipText = findViewById(R.id.skip_text);
        skipText.setOnClickListener(this);
        agreementLayout = findViewById(R.id.agreement_layout);
        agreementLayout.setOnClickListener(this);

        // The caller can show the skip link from the start; otherwise it appears only after a
        // voice countdown.
        boolean showSkip = this.getIntent().getBooleanExtra("isShowSkip", false);
        if (showSkip) {
            skipText.setVisibility(View.VISIBLE);
        }

        agreementText = findViewById(R.id.agreement_text);
        String agreement = getResources().getString(R.string.agreement_string);
        // Colours the agreement text with the app's pink colour.
        new TextSpanBuilder(agreementText, agreement)
                .addSpan(new SpanStyle().setTextColor(getResources().getColor(R.color.app_pink_color)))
                .apply();

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewBindPhoneActivity.this, BrowserActivity.class);
                // The agreement text opens a help page in the in-app browser, separate from the
                // layout's customer-service click.
                intent.putExtra("url", BaseString.PRE_H5 + "help/posts/332");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        context = this;
        voiceAttempts = 0;
        // Missing extras default to false and null, which gives the main-screen success path with
        // no pay-page data.
        fromUserInfo = this.getIntent().getBooleanExtra("isUserInfoCome",false);
        payPageParams = this.getIntent().getStringExtra("payPageParams");
        needSpeed = this.getIntent().getBooleanExtra("isNeedSpeed", false);
        initViews();
        preferences = getSharedPreferences("callebex_accelarater" , MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // The stored token is read into the field, then blanked; commit writes synchronously, so
        // the empty value is saved before the screen continues.
        token = preferences.getString("token", "");
        preferencesEditor.putString("token", "");
        preferencesEditor.commit();
        // Registered here and unregistered in onDestroy, so the country code can change while this
        // screen is alive.
        registerAreaReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending ticks stops the handlers from touching views after the activity is
        // gone.
        messageCountdownHandler.removeMessages(0);
        voiceCountdownHandler.removeMessages(0);
        Captcha.getInstance().destroy();
        // Pairs with registerAreaReceiver; the same helper instance is used for both calls.
        ActivityResultHelper.getInstance(getApplicationContext()).unregisterReceiver(areaReceiver);
    }

    String countryCode;
    String phoneNumber;
    String verifyCode;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    String token;

    void sendMessageCode(String captcha_str) throws JSONException {
        // The counter is set before the request so the button is disabled right away, without
        // waiting for the server.
        countdown = 30;
        messageCountdownHandler.sendEmptyMessage(0);
        String url = WebAPI.buildMessageCodeUrl(countryCode, phoneNumber, "BIND_NEW_PHONE", captcha_str);
        AppLogUtil.Companion.reportLoginGetCode("login");
        WebAPI.requestCode(url, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String s) {
                JSONObject json = JsonDecoder.decodeJson(s);
                DebugLog.logString("msg", json.toString());
                try {
                    // Code 0 means the server accepted the request; any other code carries a
                    // message in "info".
                    if (json.getInt("code") == 0) {
                        Toast.makeText(context, getString(R.string.message_sent_successfully), Toast.LENGTH_SHORT).show();
                    } else {
                        // Zeroing the counter lets the next tick, within a second, re-enable the
                        // button so the user can retry.
                        countdown = 0;
                        Toast.makeText(context, json.getString("info"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    countdown = 0;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // A network failure also ends the countdown early through the shared counter.
                countdown = 0;
            }
        });
    }

    void sendVoiceCode(String captcha_str){
        // Counted before the request and undone only when the server answers with a non-zero code;
        // a parse failure or network error keeps the increment.
        voiceAttempts ++;
        countdown = 30;
        // The voice countdown takes the shared counter over from a running message countdown.
        messageCountdownHandler.removeMessages(0);
        // Restores the label of the cancelled message countdown; the voice ticks keep the button
        // disabled until they end.
        messageButton.setText(R.string.send_again);
        voiceCountdownHandler.sendEmptyMessage(0);
        String url = WebAPI.buildVoiceCodeUrl(countryCode,phoneNumber,"BIND_NEW_PHONE", "VOICE", captcha_str);
        WebAPI.requestCode(url, new CallebexWebAPI.CallebexCallback(){
            @Override
            public void onSuccess(String s) {
                JSONObject json = JsonDecoder.decodeJson(s);
                DebugLog.logString("msg",json.toString());
                try {
                    if (json.getInt("code") == 0) {
                        Toast.makeText(context, R.string.voice_verification_sent, Toast.LENGTH_SHORT).show();
                    } else {
                        countdown = 0;
                        Toast.makeText(context, json.getString("info"), Toast.LENGTH_SHORT).show();
                        // A rejected voice request does not count toward revealing the skip link.
                        voiceAttempts --;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    countdown = 0;
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                countdown = 0;
            }
        });
    }

    /**
     * Checks run in order (country code, phone, code) and stop at the first empty field with its
     * own toast.
     */
    private void submitBinding() {
        countryCode = countryCodeText.getText().toString().substring(1);
        if (TextUtils.isEmpty(countryCode)) {
            Toast.makeText(this, R.string.area_cannot_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        phoneNumber = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(context, R.string.input_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }

        verifyCode = codeEdit.getText().toString();
        phoneNumber = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(context, R.string.input_verification_code, Toast.LENGTH_SHORT).show();
            return;
        }

        // Binds the number to the current user id; the server checks the code, not this screen.
        WebAPI.bindPhone(BaseInfo.uid,countryCode,phoneNumber,verifyCode, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                JSONObject msgJson = JsonDecoder.decodeJson(s);

                try {
                    int resultCode = msgJson.getInt("code");
                    if (resultCode == 0) {
                        AppLogUtil.Companion.reportBindPhone(fromUserInfo, true, "");
                        // When opened from user info, the result goes back to the caller instead
                        // of opening the main screen.
                        if(fromUserInfo) {
                            JSONObject dataJson = msgJson.getJSONObject("data");
                            int pop = dataJson.getInt("pop");
                            // pop equal to 1 means the server sent a custom title, which replaces
                            // the default success toast.
                            if(pop == 1) {
                                String popTitle = dataJson.getString("pop_title");
                                Toast.makeText(NewBindPhoneActivity.this , popTitle , Toast.LENGTH_SHORT ).show();
                            } else {
                                Toast.makeText(NewBindPhoneActivity.this , R.string.bindphone_success , Toast.LENGTH_SHORT ).show();
                            }
                            // Updates the global account state so other screens see the account as
                            // bound and no longer a guest.
                            BaseInfo.mNeedBindPhone = false;
                            BaseInfo.has_bound_phone = true;
                            BaseInfo.phone_number = phoneNumber;
                            BaseInfo.is_guest = false;
                            Intent intent = new Intent();
                            // payPageParams is passed back only when acceleration was requested or
                            // the params are non-empty.
                            if (needSpeed || !TextUtils.isEmpty(payPageParams)) {
                                intent.putExtra("payPageParams", payPageParams);
                            }
                            // RESULT_OK is set only on this path; other outcomes leave the screen
                            // open without a result.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else {
                            Intent intent = new Intent(NewBindPhoneActivity.this ,MainActivity.class);

                            // The pop fields are passed to the main screen as extras only when pop
                            // is 1.
                            JSONObject dataJson = msgJson.getJSONObject("data");
                            int pop = dataJson.getInt("pop");
                            if(pop == 1) {
                                String popTitle = dataJson.getString("pop_title");
                                String popContent = dataJson.getString("pop_content");
                                intent.putExtra("pop", pop);
                                intent.putExtra("pop_title", popTitle);
                                intent.putExtra("pop_content", popContent);
                            }
                            // Saves the current login token to application preferences before
                            // leaving; apply writes asynchronously.
                            N2pingApplication.prefsEditor.putString("loginToken", BaseInfo.loginToken);
                            N2pingApplication.prefsEditor.apply();
                            startActivity(intent);
                            finish();
                        }
                    }
                    else {
                        // A non-zero code shows the server's "info" text and reports the failure
                        // with that text.
                        String info = msgJson.getString("info");
                        Toast.makeText(NewBindPhoneActivity.this , info , Toast.LENGTH_SHORT ).show();
                        AppLogUtil.Companion.reportBindPhone(fromUserInfo, false, info);
                    }
                }
                catch (JSONException e) {
                    // A missing "data", "pop" or title field lands here, so a bind the server
                    // accepted can still end in an error toast.
                    Toast.makeText(NewBindPhoneActivity.this, e.toString() , Toast.LENGTH_SHORT ).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // Network failures are reported with the fixed reason "network".
                AppLogUtil.Companion.reportBindPhone(fromUserInfo, false, "network");
            }
        });
    }

    private BroadcastReceiver areaReceiver;

    /**
     * Listens for the area-selection broadcast from the country picker, through the helper rather
     * than the context.
     */
    private void registerAreaReceiver() {

        areaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("cn.callebex.n2ping.select.area".equals(action)) {
                    // Keeps the "+" prefix so the substring(1) calls elsewhere strip it back to
                    // the bare code.
                    countryCode = "+" + intent.getStringExtra("code");
                    countryCodeText.setText(countryCode);
                }
            }
        };
        IntentFilter myIntentFilter = new IntentFilter("cn.callebex.n2ping.select.area");
        ActivityResultHelper.getInstance(getApplicationContext()).registerReceiver(areaReceiver, myIntentFilter);
    }
}

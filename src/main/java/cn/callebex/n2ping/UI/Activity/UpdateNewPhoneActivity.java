/*
 * Lets a signed-in user move the account to a new phone number. The area code arrives through a
 * broadcast registered with ActivityResultHelper and is shown with a leading "+", which the
 * request handlers strip again. A code request first passes a captcha check; captchaListener then
 * sends an SMS or a voice code depending on smsMode. Two Handlers count down one shared counter to
 * lock the buttons. Binding sends area, number and typed code with the user id; on success it
 * clears the saved login token and sends the user to the login screen.
 */
package cn.callebex.n2ping.UI.Activity;

import util.core.DebugLog;
import util.core.JsonDecoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.ActivityStack;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import org.json.JSONException;
import org.json.JSONObject;

import broadcast.ActivityResultHelper;

public class UpdateNewPhoneActivity extends BaseActivity {
    String phoneNumber;
    String captchaCode;
    Button sendSmsButton;
    Button sendVoiceButton;
    /**
     * Seconds left before the code buttons unlock. The SMS and voice handlers both read and
     * decrement this one value, and setting it to 0 ends either countdown on its next tick.
     */
    int countdown;
    Context context;
    String areaCode;

    TextView areaCodeText;
    EditText phoneInput;
    EditText captchaInput;

    /**
     * Set just before the captcha starts so that onValidate knows which kind of code to request;
     * true picks SMS.
     */
    private boolean smsMode = true;
    private BroadcastReceiver receiver;

    /**
     * The "+" added to the received code is what the request and bind handlers strip with
     * substring(1). For example, code "86" is shown as "+86" and sent as "86". The receiver is
     * registered with the application context and removed in onDestroy.
     */
    private void registerAreaReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if ("cn.callebex.n2ping.select.area".equals(intent.getAction())) {
                    areaCode = "+" + intent.getStringExtra("code");
                    areaCodeText.setText(areaCode);
                    return;
                }
            }
        };

        IntentFilter flt = new IntentFilter("cn.callebex.n2ping.select.area");
        ActivityResultHelper.getInstance(getApplicationContext()).registerReceiver(receiver, flt);
    }

    void bindViews() {
        areaCodeText = findViewById(R.id.area_code);
        sendSmsButton = findViewById(R.id.send_sms);
        sendVoiceButton = findViewById(R.id.send_voice);
        phoneInput = findViewById(R.id.phone_number);
        captchaInput = findViewById(R.id.message_captcha);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_new_phone);
        context = this;

        bindViews();

        registerAreaReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityResultHelper.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Starts the captcha only for a non-empty number; the code itself is sent later from
     * captchaListener. substring(1) assumes the label holds at least one character, the leading
     * "+".
     */
    public void onRequestMessageCodeClicked(View view) {
        phoneNumber = phoneInput.getText().toString();
        areaCode = areaCodeText.getText().toString().substring(1);

        if (phoneNumber == null || phoneNumber.equals("")) {
            Toast.makeText(context, "请输入手机号后获取验证码", Toast.LENGTH_SHORT).show();
        } else {
            smsMode = true;
            Captcha.getInstance().init(captchaConfig).validate();
        }
    }

    /**
     * Same as the SMS request except that smsMode is set to false, so a passed captcha leads to
     * sendVoiceCode.
     */
    public void onRequestVoiceCodeClicked(View view) {
        phoneNumber = phoneInput.getText().toString();
        areaCode = areaCodeText.getText().toString().substring(1);
        captchaCode = captchaInput.getText().toString();

        if (phoneNumber == null || phoneNumber.equals("")) {
            Toast.makeText(context, "请输入手机号后获取验证码", Toast.LENGTH_SHORT).show();
        } else {
            smsMode = false;
            Captcha.getInstance().init(captchaConfig).validate();
        }
    }

    /**
     * Must stay above captchaConfig. Field initializers run in textual order, and moving this
     * below would pass null to listener() when the configuration is built.
     */
    CaptchaListener captchaListener = new CaptchaListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onValidate(String result, String validate, String msg) throws JSONException {
            // An empty validate token counts as a failed check and only shows a toast; no code is
            // requested.
            if (!TextUtils.isEmpty(validate)) {
                if (smsMode) {
                    sendSmsCode(validate);
                } else {
                    sendVoiceCode(validate);
                }

                return;
            } else {
                Toast.makeText(getApplicationContext(), "验证失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(int errorCode, String msg) {
            Log.e("Captcha", "验证出错，错误码:" + errorCode + " 错误信息:" + msg);
            Toast.makeText(getApplicationContext(), "验证出错，错误码:" + errorCode + " 错误信息:" + msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onClose() {
            Toast.makeText(getApplicationContext(), "用户关闭验证码", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Built while the activity is being constructed. Both buttons reuse it, since each request
     * calls init with this same configuration.
     */
    final CaptchaConfiguration captchaConfig = new CaptchaConfiguration.Builder()
            .captchaId("YOUR_CAPTCHA_ID")
            .mode(CaptchaConfiguration.ModeType.MODE_CAPTCHA)
            .listener(captchaListener)
            .build(this);

    /**
     * Starts the countdown before the request so the button locks at once. Any failure sets
     * countdown to 0, which unlocks the button on the next tick. The captcha token goes into the
     * payload together with the fixed "BIND_NEW_PHONE" value.
     */
    void sendSmsCode(String captchaCode) throws JSONException {
        AppLogUtil.Companion.reportLoginGetCode("edit_phone");
        countdown = 30;
        smsHandler.sendEmptyMessage(0);

        String payLoad = WebAPI.buildSmsCodePayload(areaCode, phoneNumber, "BIND_NEW_PHONE", captchaCode);

        WebAPI.verifyPhoneCode(payLoad, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = JsonDecoder.decodeJson(result);
                DebugLog.logString("msg", obj.toString());
                try {
                    int code = obj.getInt("code");
                    // Only code 0 counts as success. Any other code shows the server's info text.
                    // A missing code or info field lands in the catch, which shows the exception
                    // text and stops the countdown.
                    if (code == 0) {
                        Toast.makeText(context, getString(R.string.string_message_code_succeed), Toast.LENGTH_SHORT).show();
                    } else {
                        countdown = 0;
                        String info = obj.getString("info");
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    countdown = 0;
                }
            }

            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                super.onError(e, isOnCallback);
                countdown = 0;
                Toast.makeText(context, getString(R.string.string_internet_error) + e.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Follows the same flow as sendSmsCode, but the payload adds "VOICE" and voiceHandler drives
     * the countdown, locking both buttons until it ends.
     */
    void sendVoiceCode(String captchaCode) {
        countdown = 30;
        // The voice countdown takes the shared counter over from a running SMS countdown.
        smsHandler.removeMessages(0);
        // Restores the SMS label, which the stopped SMS countdown would otherwise leave showing
        // its last count.
        sendSmsButton.setText("短信验证码");
        voiceHandler.sendEmptyMessage(0);

        String payLoad = WebAPI.buildSmsCodeWithMethodPayload(areaCode, phoneNumber, "BIND_NEW_PHONE", "VOICE", captchaCode);

        WebAPI.verifyPhoneCode(payLoad, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = JsonDecoder.decodeJson(result);
                DebugLog.logString("msg", obj.toString());
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        Toast.makeText(context, getString(R.string.string_message_code_succeed), Toast.LENGTH_SHORT).show();
                    } else {
                        countdown = 0;
                        String info = obj.getString("info");
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    countdown = 0;
                }
            }

            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                super.onError(e, isOnCallback);
                countdown = 0;
                Toast.makeText(context, getString(R.string.string_internet_error) + e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Because of the post-decrement, a start of 30 shows 29s on the first tick and 0s on the
     * thirtieth. The thirty-first tick, about 30 seconds later, restores the label and enables the
     * button. Until then each tick reposts itself with a one-second delay.
     */
    Handler smsHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (countdown-- <= 0) {
                sendSmsButton.setText("短信验证码");
                sendSmsButton.setEnabled(true);
            } else {
                sendSmsButton.setEnabled(false);
                sendSmsButton.setText("重新发送(" + countdown + "s)");
                smsHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Same timing as smsHandler, but it disables both buttons while counting and enables both when
     * it finishes.
     */
    Handler voiceHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (countdown-- <= 0) {
                sendVoiceButton.setText("语音验证码");
                sendVoiceButton.setEnabled(true);
                sendSmsButton.setEnabled(true);
            } else {
                sendSmsButton.setEnabled(false);
                sendVoiceButton.setEnabled(false);
                sendVoiceButton.setText("重新发送(" + countdown + "s)");
                voiceHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Checks the area code, number and typed code in that order and stops at the first empty one
     * with a toast. A label of just "+" yields an empty area code here.
     */
    public void onBindClicked(View view) {
        areaCode = areaCodeText.getText().toString().substring(1);
        if (TextUtils.isEmpty(areaCode)) {
            Toast.makeText(context, "请选择区号", Toast.LENGTH_SHORT).show();
            return;
        }

        phoneNumber = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        captchaCode = captchaInput.getText().toString();
        phoneNumber = phoneInput.getText().toString();

        if (TextUtils.isEmpty(captchaCode)) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends BaseInfo.uid with the stripped area code, the number and the code typed into the
        // captcha field.
        WebAPI.bindNewPhone(BaseInfo.uid, areaCode, phoneNumber, captchaCode, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JSONObject obj = JsonDecoder.decodeJson(result);
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        // Clearing the token before the dialog appears means the old login is gone
                        // even if the app closes before OK is tapped.
                        N2pingApplication.prefsEditor.putString("loginToken", null);
                        N2pingApplication.prefsEditor.apply();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        View confirm = View.inflate(context, R.layout.update_phone_password_confirm, null);

                        builder.setView(confirm);
                        // The dialog cannot be cancelled, so its OK button is the only way out,
                        // and it leads to the login screen.
                        builder.setCancelable(false);
                        final AlertDialog confirmDialog = builder.create();

                        TextView tv_confirm_message = confirm.findViewById(R.id.confirm_tip);

                        String tmpPhone = phoneNumber;
                        // Masks characters 3–6, so "13812345678" becomes "138****5678". A number
                        // shorter than 7 characters is shown as it is.
                        if (tmpPhone.length() >= 7) tmpPhone = tmpPhone.substring(0, 3) + "****" + tmpPhone.substring(7);

                        tv_confirm_message.setText("您的手机号已修改为" + tmpPhone);
                        Button okButton = confirm.findViewById(R.id.btn_regain_super_pwd_confirm_ok);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Finishes every activity, opens the login screen, then dismisses
                                // the dialog.
                                ActivityStack.finishAll();
                                Intent it = new Intent(UpdateNewPhoneActivity.this, NewLoginRegisterActivity.class);
                                startActivity(it);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                        AppLogUtil.Companion.reportModifyPhone(true, "");
                    } else {
                        String info = obj.getString("info");
                        AppLogUtil.Companion.reportModifyPhone(false, info);
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                // Network failures are reported as failed with the reason "network" and add no
                // toast of their own.
                super.onError(e, isOnCallback);
                AppLogUtil.Companion.reportModifyPhone(false, "network");
            }
        });
    }

    public void onBackClicked(View view) {
        finish();
    }

    /**
     * Started without a request code, so nothing comes back through onActivityResult. The label
     * changes only when the area broadcast arrives.
     */
    public void onChooseCountryClicked(View view) {
        Intent it = new Intent(this, CountryCodeActivity.class);
        startActivity(it);
    }
}

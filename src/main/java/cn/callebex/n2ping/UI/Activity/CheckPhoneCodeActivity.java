/*
 * Sends a verification code to the phone number passed in the intent, then checks the code the
 * user types for one of the flows chosen by the "type" extra (1, 2 or 4). Every code request first
 * passes the captcha. onCreate and the two request buttons set isSmsMode and start validation, and
 * the listener's onValidate routes the validate token to requestSmsCode or requestVoiceCode. Both
 * request methods drive the shared countdown field through two handlers that tick once a second
 * and lock the buttons; any failed request sets countdown to 0 so the next tick unlocks them.
 * onConfirmClicked sends the typed code for the current type and, on success, opens the new-phone
 * screen, shows a logout dialog, or starts WeChat login.
 */
package cn.callebex.n2ping.UI.Activity;

import util.core.JsonDecoder;
import util.core.DebugLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class CheckPhoneCodeActivity extends BaseActivity {
    /**
     * Both are set to this activity in onCreate and are used by the network callbacks for toasts
     * and dialogs.
     */
    Context context;
    Activity activity;
    TextView maskedPhoneView;
    EditText codeInput;
    Button sendCodeButton;
    Button voiceCodeButton;
    /**
     * Seconds left in the running countdown, shared by both handlers. The request methods start it
     * at 30, and failures set it to 0 so the next tick ends the countdown early.
     */
    int countdown;
    String phoneNumber;
    String countryCode;
    String code;
    /**
     * The code also uses 4, which requests and checks a "BIND_WECHAT" code. Any other value
     * requests an "UNBIND_PHONE" code, and confirming then does nothing.
     */
    int type;//1.修改手机号；2.解除绑定

    /**
     * True only when type is 1, set in onCreate; it chooses between the "MODIFY_PHONE" and
     * "UNBIND_PHONE" scenes.
     */
    boolean isModifyPhone;
    /**
     * Set just before each captcha validation so that onValidate knows whether to request an SMS
     * or a voice code.
     */
    private boolean isSmsMode = true;
    /**
     * Receives the captcha result for every validation started by onCreate and the two request
     * buttons.
     */
    CaptchaListener captchaListener = new CaptchaListener() {
        @Override
        public void onClose() {
            Toast.makeText(getApplicationContext(), "用户关闭验证码", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onValidate(String result, String validate, String message) throws JSONException {
            // An empty validate token means the captcha was not passed, so no code is requested
            // and the countdown does not start.
            if (!TextUtils.isEmpty(validate)) {
                if (isSmsMode) {
                    requestSmsCode(validate);
                } else {
                    requestVoiceCode(validate);
                }
            } else {
                Toast.makeText(getApplicationContext(), "验证失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(int errorCode, String msg) {
            Log.e("Captcha", "验证出错，错误码:" + errorCode + " 错误信息:" + msg);
            Toast.makeText(getApplicationContext(), "验证出错，错误码:" + errorCode + " 错误信息:" + msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReady() {
        }

    };
     /**
      * Starts the countdown before the network call so the send button locks at once; the
      * callbacks only shorten the countdown on failure. The captcha validate token is passed along
      * in the request payload.
      */
     void requestSmsCode(String captchaValidate) throws JSONException {
         countdown = 30;
         countdownHandler.sendEmptyMessage(0);
         // Scene selection: type 4 overrides to "BIND_WECHAT"; otherwise type 1 gives
         // "MODIFY_PHONE" and any other type gives "UNBIND_PHONE".
         String smsType = !isModifyPhone ? "UNBIND_PHONE" : "MODIFY_PHONE";
         smsType = (type == 4) ? "BIND_WECHAT" : smsType;

         // The same "unbind_phone" event is reported whatever the scene is.
         AppLogUtil.Companion.reportLoginGetCode("unbind_phone");
         WebAPI.verifyPhoneCode(WebAPI.buildSmsCodePayload(
                         countryCode, phoneNumber, smsType, captchaValidate),
                 new CallebexWebAPI.CallebexCallback() {
                     @Override
                     public void onError(Throwable exception, boolean isOnCallback) {
                         super.onError(exception, isOnCallback);
                         // Zeroing the counter lets the next handler tick restore the send button
                         // instead of leaving it locked for 30 seconds.
                         countdown = 0;
                         Toast.makeText(context, getString(R.string.network_not_good)+exception.toString(), Toast.LENGTH_LONG).show();
                     }

                     @Override
                     public void onSuccess(String result) {
                         JSONObject obj = JsonDecoder.decodeJson(result);
                         DebugLog.logString("msg", obj.toString());
                         try {
                             // A response code of 0 means the code was sent. Any other value is
                             // treated as a refusal, and the server's "info" text is shown.
                             if (obj.getInt("code") == 0) {
                                 Toast.makeText(context, getString(R.string.verifcode_has_send), Toast.LENGTH_SHORT).show();
                             } else {
                                 countdown = 0;
                                 String msg = obj.getString("info");
                                 Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                             }
                         } catch (JSONException e) {
                             e.printStackTrace();
                             Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                             // A response that lacks "code" or "info" also ends the countdown, as
                             // a failed send does.
                             countdown = 0;
                         }
                     }
                 });
     }

    /**
     * Same flow as requestSmsCode with the "VOICE" method and the same scene.
     */
    void requestVoiceCode(String captchaValidate){

        countdown = 30;
        // The voice countdown takes the shared counter over from a running SMS countdown, and
        // its handler locks both buttons, not just the voice one.
        countdownHandler.removeMessages(0);
        // The SMS handler was just stopped and will not reset its own label, so the label is
        // restored here. The voice handler keeps this button disabled until its countdown ends.
        sendCodeButton.setText(R.string.send_verify_code);
        voiceCountdownHandler.sendEmptyMessage(0);
        // Uses the same scene rules as requestSmsCode, written as one expression.
        final String smsType = (type == 4) ? "BIND_WECHAT" : !isModifyPhone ? "UNBIND_PHONE" : "MODIFY_PHONE";
        WebAPI.verifyPhoneCode(WebAPI.buildSmsCodeWithMethodPayload(
                countryCode, phoneNumber, smsType,"VOICE", captchaValidate),
                new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onError(Throwable exception, boolean isOnCallback) {
                        super.onError(exception, isOnCallback);
                        countdown = 0;
                        Toast.makeText(context, getString(R.string.network_not_good)+exception.toString(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String result) {
                        JSONObject obj = JsonDecoder.decodeJson(result);
                        DebugLog.logString("msg", obj.toString());
                        try {
                            if (obj.getInt("code") == 0) {
                                Toast.makeText(context, getString(R.string.verifcode_has_send), Toast.LENGTH_SHORT).show();
                            } else {
                                countdown = 0;
                                String msg = obj.getString("info");
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                            countdown = 0;
                        }
                    }
                });
    }

    /**
     * Shared by all three validation calls. Field initializers run in textual order, so
     * captchaListener is already assigned when this builder reads it.
     */
    final CaptchaConfiguration captchaConfig = new CaptchaConfiguration.Builder()
            .captchaId("YOUR_CAPTCHA_ID")
            .mode(CaptchaConfiguration.ModeType.MODE_CAPTCHA)
            .listener(captchaListener)
            .build(this);
    /**
     * Each tick decrements the shared counter and reschedules itself one second later until the
     * counter runs out. Only the SMS button is locked, so a voice code can still be requested
     * during an SMS countdown.
     */
    Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Post-decrement: with countdown 30, the first tick compares 30, leaves 29 and shows
            // "(29s)". The labels run 29s down to 0s, then a tick that sees 0 re-enables the
            // button and leaves the counter at -1.
            if (countdown-- <= 0) {
                sendCodeButton.setText(R.string.send_verify_code);
                sendCodeButton.setEnabled(true);
            } else {
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(getString(R.string.re_send) + "(" + countdown + "s)");
                countdownHandler.sendEmptyMessageDelayed(0,1000);
            }
        }
    };
    /**
     * Counts down like countdownHandler but locks both buttons on each tick and frees both at the
     * end, so no SMS request can start during a voice countdown.
     */
    Handler voiceCountdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (countdown-- <= 0) {
                voiceCodeButton.setText(R.string.request_voice_code);
                voiceCodeButton.setEnabled(true);
                sendCodeButton.setEnabled(true);
            } else {
                sendCodeButton.setEnabled(false);
                voiceCodeButton.setEnabled(false);
                voiceCodeButton.setText(getString(R.string.re_send) + "(" + countdown + "s)");
                voiceCountdownHandler.sendEmptyMessageDelayed(0,1000);
            }
        }
    };
    public void onBackClicked(View view){
        finish();
    }
    /**
     * An empty code only shows a toast. Otherwise the code is checked with the server using the
     * scene that matches type, for the current BaseInfo.uid.
     */
    public void onConfirmClicked(View view) {
        code = codeInput.getText().toString();
        if(code == null || code.equals(""))
            Toast.makeText(context, R.string.verifycode_not_null, Toast.LENGTH_SHORT).show();
        else{
            // Modify flow: on success the user moves to UpdateNewPhoneActivity and this screen
            // closes. On failure the server's "info" text is shown.
            if (type == 1) {
                WebAPI.verifyPhone(BaseInfo.uid, "MODIFY_PHONE", code, new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onError(Throwable exception, boolean isOnCallback) {
                        super.onError(exception, isOnCallback);
                        Toast.makeText(context, getString(R.string.network_not_good), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        JSONObject obj = JsonDecoder.decodeJson(result);
                        try {
                            if (obj.getInt("code") == 0) {
                                Intent intent = new Intent(CheckPhoneCodeActivity.this, UpdateNewPhoneActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                String msg = obj.getString("info");
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            } else if (type == 2) {
                // Unbind flow: on success the stored login token is cleared and a dialog that
                // cannot be dismissed leads back to the login screen.
                WebAPI.unbindPhone(BaseInfo.uid , code, new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onError(Throwable exception, boolean isOnCallback) {
                        super.onError(exception, isOnCallback);
                        Toast.makeText(context, getString(R.string.network_not_good), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        JSONObject obj = JsonDecoder.decodeJson(result);
                        try {
                            if (obj.getInt("code") == 0) {
                                // Putting null through SharedPreferences.Editor removes the
                                // "loginToken" key once apply runs.
                                N2pingApplication.prefsEditor.putString("loginToken", null);
                                N2pingApplication.prefsEditor.apply();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                View view = View.inflate(context, R.layout.dialog_custom, null);
                                builder.setView(view);
                                // With cancel disabled, the confirm button is the only way out of
                                // the dialog, so the user always reaches the login screen.
                                builder.setCancelable(false);
                                final AlertDialog dialog = builder.create();
                                TextView msgView = view.findViewById(R.id.tv_msg);
                                // For example, "13812345678" becomes "138****5678"; a number
                                // shorter than 7 characters is shown as it is.
                                String maskedPhone = phoneNumber.length() < 7 ? phoneNumber : phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
                                msgView.setText(getString(R.string.have_unbind_phone2) +maskedPhone);
                                Button btnConfirm=view.findViewById(R.id.btn_confirm);
                                btnConfirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Closes every activity held by ActivityStack before
                                        // opening the login screen, so the user cannot navigate
                                        // back into screens from the unbound account.
                                        ActivityStack.finishAll();
                                        Intent intent = new Intent(CheckPhoneCodeActivity.this, NewLoginRegisterActivity.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();

                            } else {
                                String msg = obj.getString("info");
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else if(type ==4){
                // WeChat binding flow: on success the account is marked as bound, WeChat login
                // starts from this activity, and this screen closes.
                WebAPI.verifyPhone(BaseInfo.uid, "BIND_WECHAT", code, new CallebexWebAPI.CallebexCallback() {

                    @Override
                    public void onError(Throwable exception, boolean isOnCallback) {
                        super.onError(exception, isOnCallback);
                        Toast.makeText(context, getString(R.string.network_not_good), Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        JSONObject obj = JsonDecoder.decodeJson(result);
                        try {
                            if (obj.getInt("code") == 0) {

                                BaseInfo.isBindAccount =true ;
                                BaseInfo.loginWechat(CheckPhoneCodeActivity.this);
                                finish();
                            } else {
                                String msg = obj.getString("info");
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }
    }
    /**
     * Reads the phone number, country code and type from the intent, masks the number for display,
     * and starts a captcha at once so the first SMS code is requested when the screen opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_phone_code);
        sendCodeButton = findViewById(R.id.btn_send_code);
        voiceCodeButton = findViewById(R.id.btn_send_voice_code);
        codeInput = findViewById(R.id.et_verifcode);
        maskedPhoneView = findViewById(R.id.tv_phone);
        context = this;
        activity = this;
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("bind_phone");
        countryCode = intent.getStringExtra("bind_phone_country_code");
        type = getIntent().getIntExtra("type",0);
        // Only type 1 is the modify-phone flow; types 2 and 4 both leave this false.
        if (type == 1) {
            isModifyPhone = true;
        } else {
            isModifyPhone = false;
        }
        // Throws if "bind_phone" is missing. Only the first 3 and last digits from index 7 are
        // shown; a number shorter than 7 characters is shown as it is.
        String maskedPhone = phoneNumber.length() < 7 ? phoneNumber : phoneNumber.subSequence(0, 3) + "****" + phoneNumber.substring(7);
        maskedPhoneView.setText(maskedPhone);
        // Makes the captcha started on open lead to an SMS request rather than a voice request.
        isSmsMode = true;
        Captcha.getInstance().init(captchaConfig).validate();
    }


    /**
     * The number comes from the intent, not from user input, so the empty check only shows a
     * toast. Otherwise a new captcha starts in SMS mode.
     */
    public void onRequestMessageCodeClicked(View view) {
        code = codeInput.getText().toString();
        if(phoneNumber == null || phoneNumber.equals("")) {
            Toast.makeText(context, R.string.input_phonenumber, Toast.LENGTH_SHORT).show();
        }
        else{
            isSmsMode = true;
            Captcha.getInstance().init(captchaConfig).validate();
        }
    }

    /**
     * Same as onRequestMessageCodeClicked, except that clearing isSmsMode makes onValidate request
     * a voice code.
     */
    public void onRequestVoiceCodeClicked(View view) {
        code = codeInput.getText().toString();
        if(phoneNumber == null || phoneNumber.equals("")) {
            Toast.makeText(context, R.string.input_phonenumber, Toast.LENGTH_SHORT).show();
        }
        else{
            isSmsMode = false;
            Captcha.getInstance().init(captchaConfig).validate();
        }
    }
}

/*
 * Runs the settings screen: it opens the help and language screens, logs the user out, and shows a
 * stored crash log once the header listener fires. Logout first wipes the saved login fields in
 * preferences and in BaseInfo, then asks the server to log out and broadcasts a stop request. When
 * the server answers, every activity is finished and the login screen opens. The loading dialog
 * lives in the static BaseInfo.app_loading_Dialog, so other screens share it, and onDestroy here
 * clears it.
 */
package cn.callebex.n2ping.UI.Activity;

import util.core.JsonDecoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.UI.Activity.feedback.OpenFeedbackUtil;
import cn.callebex.n2ping.UI.Fragment.SpeedFragment;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.ActivityStack;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.OnFiveClickListener;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    /**
     * Holds the crash log last shown. It stays "" until the header listener fires, so before that
     * the copy button reports that there is no log.
     */
    String lastCrashLog = "";

    /**
     * Shows the shared loading dialog, sends the logout payload for BaseInfo.uid and leaves
     * navigation to the callback. Both callback paths dismiss the dialog before doing anything
     * else.
     */
    void requestLogout() {
        BaseInfo.app_loading_Dialog = new LoadingDialog(this);
        BaseInfo.app_loading_Dialog.show();

        String payload = WebAPI.buildLogoutPayload(BaseInfo.uid);

        WebAPI.logout(payload, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                Toast.makeText(SettingActivity.this, getString(R.string.string_internet_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String result) {
                JSONObject obj;
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                // A missing "data" object or "pop" field throws JSONException, which is only
                // printed. The activities are still finished and the login screen still opens.
                obj = JsonDecoder.decodeJson(result);
                try {
                    JSONObject data = obj.getJSONObject("data");
                    int pop = data.getInt("pop");
                    // Only pop == 1 sets the flag and keeps the whole data object in
                    // BaseInfo.pop_text. Any other value leaves the earlier pop state as it was.
                    if (pop == 1) {
                        BaseInfo.pop_open = true;
                        BaseInfo.pop_text = data;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(BaseInfo.logSwitch) {
                }
                // Clears the activity stack, then opens the login screen from this finishing
                // activity.
                ActivityStack.finishAll();
                Intent it = new Intent(SettingActivity.this, WechatLoginActivity.class);
                startActivity(it);
                // The survey opens only when surveyLogout is non-empty and is not a substring of
                // "null". This skips the literal text "null".
                if (!TextUtils.isEmpty(SpeedFragment.surveyLogout) && !"null".contains(SpeedFragment.surveyLogout)) {
                    OpenFeedbackUtil.openFeedback(SettingActivity.this, SpeedFragment.surveyLogout);
                }
            }

        });

    }

    EditText logText;
    TextView copyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        setHeadTitle(R.string.title_settings);

        RelativeLayout quitButton = findViewById(R.id.sign_out_button);
        logText = findViewById(R.id.log_text);
        copyView = findViewById(R.id.copy_view);

        // The listener's onFiveClick callback, attached to the header below, reveals the crash
        // log.
        OnFiveClickListener onFiveClick = new OnFiveClickListener() {
            @Override
            public void onFiveClick(View v) {
                showLastCrashLog();
            }
        };

        findViewById(R.id.setting_header).setOnClickListener(onFiveClick);

        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only a non-empty log. Otherwise it shows a short toast instead.
                if (!lastCrashLog.isEmpty()) {
                    ClipboardUtils.copyText(lastCrashLog);
                    ToastUtils.showShort("复制成功");
                } else {
                    ToastUtils.showShort("无相关Log");
                }
            }
        });
    }

    /**
     * Reads the log fresh from SPUtils on each call, so a newer crash replaces what was shown. The
     * isEmpty check relies on SPUtils.getString returning "" for a missing key. A non-empty log is
     * also reported through AppLogUtil on every reveal, so showing it again reports it again.
     */
    void showLastCrashLog() {
        logText.setVisibility(View.VISIBLE);
        lastCrashLog = SPUtils.getInstance().getString("key_last_crash_log_detail");
        if (lastCrashLog.isEmpty()) {
            logText.setText("无相关Log");
            copyView.setVisibility(View.INVISIBLE);
        } else {
            logText.setText(lastCrashLog);
            copyView.setVisibility(View.VISIBLE);
            AppLogUtil.Companion.reportErrorLog(lastCrashLog);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the static dialog reference, which was built with this activity as its context, so
        // the finished activity is no longer reachable through BaseInfo.
        super.onDestroy();
        BaseInfo.app_loading_Dialog = null;
    }

    public void onAboutClicked(View view) {
        Intent it = new Intent(this, HelpActivity.class);
        startActivity(it);
    }

    public void onChangeLanguageClicked(View view) {
        Intent it = new Intent(this, ChangeLanguageActivity.class);
        startActivity(it);
    }

    /**
     * The preferences are written with commit, which blocks until saved, before the server call;
     * loginToken goes through the application's shared editor with apply. BaseInfo.uid is not
     * cleared, so requestLogout still sends the current user id. Any exception stops the remaining
     * steps and is only printed.
     */
    public void onLogoutClicked(View view) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        try {
            preferences = getSharedPreferences("callebex_n2ping",
                    Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.putString("access_token", null);
            editor.putString("headimgurl", null);
            editor.putString("identity", null);
            editor.putString("provider", null);
            editor.putString("nickname", null);
            editor.putString("authcode", null);
            editor.commit();
            N2pingApplication.prefsEditor.putString("loginToken", null);
            N2pingApplication.prefsEditor.apply();

            BaseInfo.access_token = null;
            BaseInfo.headimgurl = null;
            BaseInfo.identity = null;
            BaseInfo.nickname = null;
            BaseInfo.authcode = null;

            requestLogout();

            // Delivered by action name only. Renaming it breaks any receiver registered for
            // "DortevoStopVPN".
            Intent intent = new Intent("DortevoStopVPN");
            sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

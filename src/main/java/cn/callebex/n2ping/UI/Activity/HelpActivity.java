/*
 * Help and about screen that offers contact and support actions. findViews binds the buttons and
 * hides two of them for samsung channels, and setupListeners then sends their clicks to onClick.
 * onClick opens a QQ chat, an email chooser with device info, the customer-service helper or the
 * store page, or it copies a text and launches WeChat. Public handlers that take a View open the
 * agreement and privacy pages in BrowserActivity, open the children policy through the URL opener,
 * and show a revoke dialog. findViews must run before setupListeners, because the listeners are
 * attached to the fields it assigns.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.View.RevokePrivacyDialog;
import cn.callebex.n2ping.util.CustomerServiceHelper;
import cn.callebex.n2ping.util.PreferenceUtils;

import launcher.DownloadLauncher;

import util.core.DebugLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    Context appContext;
    TextView qqButton;
    TextView marketButton;
    TextView wechatButton;
    TextView emailButton;
    TextView feedbackButton;
    TextView versionText;
    ImageView logoImage;

    private void setupListeners() {
        appContext = getApplicationContext();
        qqButton.setOnClickListener(this);
        marketButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        logoImage.setOnClickListener(this);
        // The label joins the localized version text, a full-width colon followed by two spaces,
        // and the client version constant.
        versionText.setText(getString(R.string.string_client_version) + "：  " + BaseString.CLIENT_VERSION);
    }

    private void findViews() {
        qqButton = findViewById(R.id.qq_button);
        marketButton = findViewById(R.id.market_button);
        wechatButton = findViewById(R.id.wechat_button);
        emailButton = findViewById(R.id.email_button);
        versionText = findViewById(R.id.version_text);
        feedbackButton = findViewById(R.id.feedback_button);
        logoImage = findViewById(R.id.logo_image);
        // The check matches a substring, so any channel name containing "samsung" hides both the
        // store button and the WeChat button.
        if (BaseInfo.app_channel_name.contains("samsung")) {
            marketButton.setVisibility(View.GONE);
            wechatButton.setVisibility(View.GONE);
        }

        //设置ICP备案查询
        findViewById(R.id.tv_icp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadLauncher.urlOpener.openInBrowser(HelpActivity.this, "https://beian.miit.gov.cn/");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setHeadTitle(R.string.string_menu_help);
        findViews();
        setupListeners();
    }


    /**
     * Uses the same deep link as the customer-service browser, with the key appended last. Returns
     * true on launch, or shows a toast and returns false when no app handles it.
     */
    public boolean openQqChat(String qq) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qq));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_unsupport_qq, Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    @Override
    public void onClick(View v) {
        // Each case block is followed by a break, so one click runs exactly one action.
        switch (v.getId()) {
            case R.id.qq_button: {
                openQqChat("DIld2wyUBmTIwLuTttFRJnd90Uq6_B4-");
            }
            break;
            case R.id.email_button: {
                // The message/rfc822 type limits the chooser to mail-capable apps. The body leaves
                // blank lines for the user's text, then lists the client version, Android release,
                // device model and brand, one per line.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.string_contact_email_address)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.string_feedback));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.string_feedback_content) + ":\n\n\n\n" + getString(R.string.string_system_info) + "\n" + BaseString.CLIENT_VERSION + "\n" + Build.VERSION.RELEASE + "\n" + Build.MODEL + "\n" + Build.BRAND);
                startActivity(Intent.createChooser(emailIntent, getString(R.string.string_select_email_application)));
            }
            break;


            case R.id.feedback_button: {
                CustomerServiceHelper.INSTANCE.openCustomerService(this);
            }

            break;
            case R.id.market_button: {
                try {
                    // The market URI points to this app's own package page in whichever store
                    // handles the scheme. If none does, startActivity throws and the catch shows
                    // an error toast.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    DebugLog.logException("error", e);
                    Toast.makeText(this, getString(R.string.error_market_launch), Toast.LENGTH_SHORT).show();
                }
            }

            break;
            // "dortevo" is copied to the clipboard before WeChat is launched. If WeChat is not
            // installed, the launch intent is null, startActivity throws, and the catch shows the
            // error toast after the copy hint.
            case R.id.wechat_button: {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("text", "dortevo");
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(HelpActivity.this, getString(R.string.string_copy_wechat_hint), Toast.LENGTH_SHORT).show();
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    startActivity(intent);
                } catch (Exception e) {
                    DebugLog.logException("error", e);
                    Toast.makeText(this, getString(R.string.error_wx_copy), Toast.LENGTH_SHORT).show();
                }
            }

            break;

        }
    }

    /**
     * Passes the service-agreement URL to BrowserActivity under the "url" extra.
     * onPrivacyAgreementClick does the same with the privacy URL.
     */
    public void onServiceAgreementClick(View view) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("url", BaseString.H5_User_Protocol);
        startActivity(intent);
    }

    /**
     * Unlike the two agreement pages, the children policy goes through the shared URL opener
     * rather than BrowserActivity.
     */
    public void onChildrenPolicyClicked(View view) {
        DownloadLauncher.urlOpener.openUrl(this, BaseString.H5_Children_Policy);
    }

    public void onPrivacyAgreementClick(View view) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("url", BaseString.H5_Privacy);
        startActivity(intent);
    }

    /**
     * The callback given to the dialog stores false under "is_agree_agreement" and then finishes
     * every activity. It returns null to satisfy the Unit-returning Kotlin function type.
     */
    public void onDisagreeClicked(View view) {
        new RevokePrivacyDialog(this, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                PreferenceUtils.put(HelpActivity.this, "is_agree_agreement", false);
                com.blankj.utilcode.util.ActivityUtils.finishAllActivities();
                return null;
            }
        }).showPopupWindow();
    }
}

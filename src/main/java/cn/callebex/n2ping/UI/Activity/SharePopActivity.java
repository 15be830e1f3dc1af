/*
 * Shows a share page in a WebView, plus a button that offers two ways to share. The page URL
 * carries device and user details packed into one encoded query value, logincode. Navigation stays
 * inside the WebView. The page's alert, confirm and prompt calls get native dialogs whose buttons
 * settle the JavaScript result. The share button only acts once BaseInfo.share_text has been set.
 */
package cn.callebex.n2ping.UI.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.View.BaseWebViewClient;
import cn.callebex.n2ping.UI.View.ChoiceDialog;
import cn.callebex.n2ping.util.WeChatShareUtil;

import cn.callebex.n2ping.util.TextCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SharePopActivity extends BaseActivity implements View.OnClickListener {
    WebView shareWebView;
    Button shareButton;
    int shareCount = 20;
    /**
     * Both dialog buttons dismiss the dialog and share the same BaseInfo title, domain and text.
     * They differ only in the last integer passed to shareWebpage: 0 for the positive button, 1
     * for the negative one. The method is static and needs only a Context, so other screens can
     * call it too.
     */
    public static void showSharePopup(Context context) {
        ChoiceDialog choiceDialog = new ChoiceDialog(context);
        choiceDialog.setCallback(new ChoiceDialog.ChoiceListener() {
            @Override
            public void onPositiveClick(ChoiceDialog dialog) {
                dialog.dismiss();
                WeChatShareUtil.shareWebpage(BaseInfo.share_tips, BaseInfo.share_domain, BaseInfo.share_text, 0);
            }

            @Override
            public void onNegativeClick(ChoiceDialog dialog) {
                dialog.dismiss();
                WeChatShareUtil.shareWebpage(BaseInfo.share_tips, BaseInfo.share_domain, BaseInfo.share_text, 1);
            }
        });
        choiceDialog.show();
    }

    /**
     * Must run after setContentView, otherwise the lookups find no views.
     */
    void bindViews() {
        shareWebView = findViewById(R.id.share_pop);
        shareButton = findViewById(R.id.share_button);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_share_pop);

        bindViews();

        shareButton.setOnClickListener(this);

        // JavaScript is enabled so that the page scripts, and with them the alert, confirm and
        // prompt handlers below, can run.
        shareWebView.getSettings().setJavaScriptEnabled(true);
        WebSettings set = shareWebView.getSettings();
        set.setSupportZoom(true);
        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);
        set.setDefaultTextEncodingName("utf-8");
        set.setLoadsImagesAutomatically(true);

        // The query string is built in plain form, encoded with TextCodec, then URL-encoded so it
        // fits into one query value. For example, uid 42 yields "...&uid=42&language=en" before
        // encoding.
        String params = "system_name=android&os_version=" + BaseInfo.ANDROID_VERSION + "&client_version=" + BaseString.CLIENT_VERSION + "&system_plat=mobile&mac=" + BaseInfo.getMac() + "&uid=" + BaseInfo.uid + "&language=en";
        String loginCode = "";
        // "utf-8" is always supported by Java, so loginCode is left "" only if encode itself throws
        // out of this block.
        try {
            loginCode = URLEncoder.encode(TextCodec.encode(params), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Assumes share_tips_url has no query of its own, since "?" is appended directly before
        // the fixed mobile flag and the encoded logincode.
        String shareUrl = BaseInfo.share_tips_url + "?mobile=mobile&logincode=" + loginCode;

       shareWebView.loadUrl(shareUrl);

        set.setJavaScriptCanOpenWindowsAutomatically(true);
        shareWebView.canGoBack();
        // Returning true after loading the URL into the same view keeps every link inside this
        // WebView rather than handing it to another app.
        shareWebView.setWebViewClient(new BaseWebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        } );
        shareWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // The dialog cannot be cancelled, so OK is the only way to close it, and OK
                // confirms the result that the page's alert call is waiting on.
                AlertDialog.Builder builder = new AlertDialog.Builder(SharePopActivity.this);
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SharePopActivity.this);
                builder.setTitle("Confirm");
                builder.setMessage(message);
                // OK makes the page's confirm call return true; Cancel, back or an outside tap
                // make it return false.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                // Back or a tap outside cancels too, so the page's script never waits on a closed
                // dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                LayoutInflater inflater = LayoutInflater.from(SharePopActivity.this);
                // The view is inflated with a null parent because AlertDialog hosts it. The
                // message and default value are filled in before the dialog is built.
                final View v = inflater.inflate(R.layout.layout_confirm_dialog, null);
                ((TextView) v.findViewById(R.id.message))
                        .setText(message);
                ((EditText) v.findViewById(R.id.value))
                        .setText(defaultValue);
                AlertDialog.Builder b = new AlertDialog.Builder(SharePopActivity.this);
                b.setTitle("Prompt");
                b.setView(v);
                b.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the field at the moment OK is tapped, so the page receives
                                // whatever the user typed, or the default value if nothing
                                // changed.
                                String value = ((EditText) v
                                        .findViewById(R.id.value)).getText()
                                        .toString();
                                result.confirm(value);
                            }
                        });
                b.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                // Back or an outside tap settles the prompt as cancelled, which gives null to the
                // page's prompt call.
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                b.create().show();
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks from other views and does nothing while share_text is null, so the share
        // choice never opens without text to share.
        int id = v.getId();
        if (id == R.id.share_button && BaseInfo.share_text != null) {
            showSharePopup(this);
        }
    }
}

package cn.callebex.n2ping.UI.Activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.View.PayExitDialog;
import cn.callebex.n2ping.util.BillingUtil;
import cn.callebex.n2ping.util.PayResult;
import cn.callebex.n2ping.util.TextCodec;
import cn.callebex.n2ping.util.ad.AdUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The pay page: the H5 shop in "url", opened with the user's login code. The shop asks for native
 * payment through dortevo:// links (google_products, google_pay, wechat_pay, watch_ad); Alipay's H5
 * cashier links go to PayTask. A "url" that is an Alipay order string is paid at once.
 */
public class PayActivity extends BaseActivity {
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Other code reaches this screen through the static field; onDestroy sets it back to null.
        BaseInfo.app_pay_act = this;
        BillingUtil.Companion.initBillingClient(getApplicationContext());
        AdUtils.INSTANCE.initAds(getApplicationContext());
        AdUtils.INSTANCE.loadRewardedAd(this);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        String url = getIntent().getStringExtra("url");
        // Anything that does not start with http is treated as an Alipay order string and paid
        // without loading a page.
        if (!url.startsWith("http")) {
            payAlipay(url);
            return;
        }
        // The parameter string is encoded with TextCodec and then URL-encoded so it travels as one
        // query value. If URL encoding fails, logincode stays empty.
        String params = "system_name=android&os_version=" + BaseInfo.ANDROID_VERSION + "&client_version=" + BaseString.CLIENT_VERSION + "&system_plat=mobile&mac=" + BaseInfo.getMac() + "&uid=" + BaseInfo.uid + "&language=en";
        String logincode = "";
        try {
            logincode = URLEncoder.encode(TextCodec.encode(params), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Appends with & when the url already has a query and with ? otherwise; a url ending in
        // ?a=1 gets &mobile=mobile&logincode=..., and one with no query gets
        // ?mobile=mobile&logincode=...
        webView.loadUrl(url + (url.contains("?") ? "&" : "?") + "mobile=mobile&logincode=" + logincode + "&lang=" + BaseInfo.SystemLanguage);
    }

    boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String action = url.startsWith("dortevo://") ? uri.getHost() : "";
        if ("google_products".equals(action)) {
            // Rebuilds a ?products=... query from the link and hands it, together with the web
            // view, to BillingUtil.
            BillingUtil.Companion.onUrlProducts("?products=" + uri.getQueryParameter("products"), webView);
        } else if ("google_pay".equals(action)) {
            // subscription=1 marks a subscription; any other value, or none, means a one-time
            // purchase.
            BillingUtil.Companion.startBilling(this, uri.getQueryParameter("product_id"), uri.getQueryParameter("order_id"), "1".equals(uri.getQueryParameter("subscription")));
        } else if ("wechat_pay".equals(action)) {
            PayReq req = new PayReq();
            req.appId = uri.getQueryParameter("appid");
            req.partnerId = uri.getQueryParameter("partnerid");
            req.prepayId = uri.getQueryParameter("prepayid");
            req.packageValue = uri.getQueryParameter("package");
            req.nonceStr = uri.getQueryParameter("noncestr");
            req.timeStamp = uri.getQueryParameter("timestamp");
            req.sign = uri.getQueryParameter("sign");
            BaseInfo.app_wx_api.sendReq(req);
        } else if ("watch_ad".equals(action)) {
            // parseInt throws when click_type is missing or not a number.
            AdUtils.INSTANCE.showRewardedAd(this, Integer.parseInt(uri.getQueryParameter("click_type")));
        } else if (url.startsWith("http")) {
            // Alipay's H5 cashier is taken over by the SDK, which hands back the page to return to;
            // other pages load here.
            return new PayTask(this).payInterceptorWithUrl(url, true, result -> {
                // An empty return URL leaves the current page where it is.
                if (!TextUtils.isEmpty(result.getReturnUrl())) {
                    runOnUiThread(() -> webView.loadUrl(result.getReturnUrl()));
                }
            });
        }
        // Every dortevo link, and every url that is not http, returns true, so the WebView never
        // navigates to it. Only a false result from payInterceptorWithUrl lets an http page load
        // here.
        return true;
    }

    void payAlipay(String orderString) {
        // payV2 is called on a new thread, and its result is handled back on the UI thread.
        new Thread(() -> {
            Map<String, String> payResult = new PayTask(this).payV2(orderString, true);
            runOnUiThread(() -> {
                PayResult alipayResult = new PayResult(payResult);
                alipayResult.parse();
                // Only resultStatus "9000" counts as paid and closes the screen; any other status
                // shows pay_failed and leaves the page open.
                if (!TextUtils.equals(alipayResult.getResultStatus(), "9000")) {
                    Toast.makeText(this, R.string.pay_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.pay_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back opens PayExitDialog instead of leaving. The screen finishes only through the
        // dialog's callback, which returns null because the callback must return a value.
        new PayExitDialog(this, () -> {
            finish();
            return null;
        }).showPopupWindow();
    }

    @Override
    protected void onDestroy() {
        BaseInfo.app_pay_act = null;
        // Closes the billing connection that initBillingClient opened in onCreate.
        BillingUtil.Companion.closeConnection();
        super.onDestroy();
    }
}

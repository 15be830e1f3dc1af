package cn.callebex.n2ping.UI.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.View.BaseWebViewClient;
import cn.callebex.n2ping.util.CustomerServiceHelper;

import util.core.DebugLog;

public class CustomerServiceBrowserActivity extends BaseActivity {

	/**
	 * Set in onCreate and then read by finish and by the URL interceptor.
	 */
	WebView webView;

	@Override
	public void finish() {
		// With history present, back steps to the previous page. A page whose URL contains
		// "mobile-error" closes the screen directly instead of stepping back.
		if (webView.canGoBack()) {
			if (webView.getUrl().contains("mobile-error")) {
				super.finish();
			} else {
				webView.goBack();
			}
		} else {
			super.finish();
		}
	}

	/**
	 * The url parameter is a percent-encoded qm.qq.com address, and the given key is appended as
	 * its last query value. Returns true once an activity is started. If no app handles the
	 * scheme, startActivity throws, so a toast is shown and the method returns false.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_service_browser);
		setHeadTitle(R.string.string_customer_service);
		webView = findViewById(R.id.questions_web);
		webView.getSettings().setJavaScriptEnabled(true);
		WebSettings websettings = webView.getSettings();
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		// The cache and all cookies are cleared before the first load, so each visit starts
		// without stored web session data. CookieSyncManager.createInstance is called before
		// CookieManager is used, as older Android versions require.
		webView.clearCache(true);
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		webView.loadUrl(BaseString.PRE_H5 + "help/questions?topic=1&system_name=android");
		webView.setWebViewClient(new BaseWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Because the method always returns true, the WebView never navigates on its own.
				// Every URL, ordinary links included, is either handled natively or passed back
				// through loadUrl below.
				if (url.startsWith("dortevo://customer_service")) {
					CustomerServiceHelper.INSTANCE.openCustomerService(CustomerServiceBrowserActivity.this);
				} else if (url.startsWith("dortevo://go_qq")) {
					openQqChat("DIld2wyUBmTIwLuTttFRJnd90Uq6_B4-");
				} else if (url.startsWith("dortevo://go_wechat")) {
					try {
						ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData mClipData = ClipData.newPlainText("text", "dortevo");
						cm.setPrimaryClip(mClipData);
						Toast.makeText(CustomerServiceBrowserActivity.this, getString(R.string.string_copy_wechat_hint), Toast.LENGTH_SHORT).show();
						Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
						startActivity(intent);
					} catch (Exception e) {
						DebugLog.logException("error", e);
						Toast.makeText(CustomerServiceBrowserActivity.this, getString(R.string.error_wx_copy), Toast.LENGTH_SHORT).show();
					}
				} else {
					if (url.contains("?")) {
						webView.loadUrl(url + "&system_name=android&lang=" + BaseInfo.SystemLanguage);
					} else {
						webView.loadUrl(url + "?system_name=android&lang=" + BaseInfo.SystemLanguage);
					}
				}
				return true;
			}
		});
	}

}

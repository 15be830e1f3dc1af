/*
 * Shows a web page inside the app. The header starts with the app name and is replaced by the
 * title extra when one is given; a WebView with JavaScript and DOM storage turned on then loads
 * the url extra through BaseWebViewClient.
 */
package cn.callebex.n2ping.UI.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.View.BaseWebViewClient;

/**
 * In-app web page: loads the "url" extra, with the optional "title" extra in the header.
 */
public class BrowserActivity extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        setHeadTitle(R.string.app_name);
        String title = getIntent().getStringExtra("title");
        // This runs after setHeadTitle, so a supplied title replaces the default app name.
        if (title != null) {
            ((TextView) findViewById(R.id.head_title)).setText(title);
        }
        webView = findViewById(R.id.browser_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new BaseWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

package cn.callebex.n2ping.UI.View;

import android.webkit.WebViewClient;

/**
 * WebViewClient shared by the app's web pages; callers override the navigation they handle.
 */
public class BaseWebViewClient extends WebViewClient {
}

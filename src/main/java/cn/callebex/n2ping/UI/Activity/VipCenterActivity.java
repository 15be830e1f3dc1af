/*
 * Shows the signed-in user's account details from the shared BaseInfo state, embeds a
 * package-privilege web page, and starts a purchase flow. onCreate inflates the layout, initViews
 * binds the views and loads the page, and refreshUserInfo then fills them. Each pay button calls
 * purchase. It shows a loading dialog held in BaseInfo, requests the package list, then the
 * profile, and opens PayActivity only when both replies carry code 0. The dialog stays up across
 * both requests and is dismissed on every failure branch and when the chain finishes.
 */
package cn.callebex.n2ping.UI.Activity;

import util.core.JsonDecoder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.View.BaseWebViewClient;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VipCenterActivity extends BaseActivity {
    TextView nicknameView;
    TextView md5UidView;
    TextView userTypeView;
    TextView userTypeBadgeView;
    TextView packageUpgradeView;
    TextView userDateView;
    WebView webView;
    RelativeLayout expiredLayout;
    TextView trafficView;
    /**
     * The page address built in initViews. The WebViewClient reloads it whenever the page tries to
     * navigate elsewhere.
     */
    String payUrl;

    /**
     * Copies the current BaseInfo values into the views. It needs initViews to have run first,
     * because it dereferences every view field.
     */
    void refreshUserInfo() {
        nicknameView.setText(BaseInfo.nickname);
        md5UidView.setText(BaseInfo.MD5_uid);
        userTypeView.setText(BaseInfo.user_type);
        userTypeBadgeView.setText(BaseInfo.user_type);
        userDateView.setText(BaseInfo.user_date);
        // INVISIBLE keeps the upgrade label's space in the layout, while the expired layout below
        // uses GONE and gives up its space.
        if (BaseInfo.package_upgrade == 1) {
            packageUpgradeView.setVisibility(View.VISIBLE);
        } else {
            packageUpgradeView.setVisibility(View.INVISIBLE);
        }
        if (BaseInfo.expired_and_pause_status == 3){
            expiredLayout.setVisibility(View.VISIBLE);
        } else {
            expiredLayout.setVisibility(View.GONE);
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // Divides by 1024 and formats to two decimals, for example 1536 gives 1.50GB and 100 gives
        // 0.10GB.
        String output_traffic = df.format(BaseInfo.rest_traffic/1024f) + "GB";
        if (BaseInfo.package_id == 24) {
            // For package 24 it appends a note saying the figure includes purchased traffic-pack
            // traffic.
            output_traffic += "(包含购买流量包流量)";
        }
        trafficView.setText(output_traffic);
    }

    /**
     * Binds every view field, builds payUrl from product_id and SystemLanguage, loads it, and
     * configures the WebView.
     */
    void initViews() {
        nicknameView = findViewById(R.id.tx_user_name);
        md5UidView = findViewById(R.id.tx_user_uid_md5);
        userTypeView = findViewById(R.id.tx_package_name);
        userTypeBadgeView = findViewById(R.id.tx_package_card);
        packageUpgradeView = findViewById(R.id.ischeng);
        userDateView = findViewById(R.id.tx_usetodate);
        expiredLayout = findViewById(R.id.expired_and_pause_layout);
        webView = findViewById(R.id.webView);
        trafficView = findViewById(R.id.tx_exuse);
        payUrl = BaseString.PRE_H5 + "in-app/package-privilege?package_id="+BaseInfo.product_id+"&lang="+BaseInfo.SystemLanguage;
        webView.loadUrl(payUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        //设置是否开启JS弹层支持
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.canGoBack();

        // Every navigation request is cancelled by returning true, and payUrl is loaded instead,
        // so links in the page never leave it.
        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(payUrl);
                return true;
            }
        });
    }
    /**
     * The loading dialog is stored in the shared BaseInfo field so the async callbacks can reach
     * it. onDestroy clears that field.
     */
    void purchase(int updateType) {
        BaseInfo.app_loading_Dialog = new LoadingDialog(this);
        BaseInfo.app_loading_Dialog.show();
        WebAPI.listPackages(WebAPI.buildIntUidPayload(BaseInfo.uid), new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                super.onError(ex, isOnCallback);
            }
            @Override
            public void onSuccess(String result)
            {
                super.onSuccess(result);
                JSONObject jresult = JsonDecoder.decodeJson(result);
                try {
                    // A missing code or data key throws a JSONException, which the catch below
                    // handles by dismissing the dialog.
                    if (jresult.getInt("code")==0) {
                        // The package list is kept in shared BaseInfo state before the profile
                        // request starts.
                        BaseInfo.obj_packageList = jresult.getJSONObject("data");

                        WebAPI.getProfile(WebAPI.buildLanguagePayload(BaseInfo.uid), new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                super.onError(ex, isOnCallback);
                                if (BaseInfo.app_loading_Dialog != null) {
                                    BaseInfo.app_loading_Dialog.dismiss();
                                }
                                Toast.makeText(VipCenterActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void onSuccess(String result)
                            {
                                // The dialog is dismissed before parsing, so a JSONException in
                                // this callback still leaves no dialog on screen.
                                if (BaseInfo.app_loading_Dialog != null) {
                                    BaseInfo.app_loading_Dialog.dismiss();
                                }
                                super.onSuccess(result);
                                JSONObject jresult = JsonDecoder.decodeJson(result);
                                try
                                {
                                    if(jresult.getInt("code")==0){
                                        JSONObject joData = jresult.getJSONObject("data");
                                        BaseInfo.package_name = joData.getString("package_name");
                                        BaseInfo.expired_and_pause_status = joData.getInt("expired_and_pause_status");
                                        // Opens PayActivity only after the profile fields are
                                        // stored, passing it the in-app package page through the
                                        // "url" extra.
                                        Intent in = new Intent(VipCenterActivity.this, PayActivity.class);
                                        in.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                                        startActivity(in);
                                    }
                                    else
                                    {
                                        // A non-zero code shows the server's info text instead of
                                        // opening the pay screen.
                                        String info = jresult.getString("info");
                                        Toast.makeText(VipCenterActivity.this,info, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        if (BaseInfo.app_loading_Dialog != null) {
                            BaseInfo.app_loading_Dialog.dismiss();
                        }
                        Toast.makeText(VipCenterActivity.this, jresult.getString("info"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e)
                {
                    if (BaseInfo.app_loading_Dialog != null) {
                        BaseInfo.app_loading_Dialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * setContentView must come before initViews because findViewById needs the inflated layout.
     * refreshUserInfo must follow initViews so the view fields are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vip_center);
        setHeadTitle(R.string.title_activity_vipcenter);
        initViews();
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks that arrive after this point find the shared dialog null and skip the dismiss.
        BaseInfo.app_loading_Dialog = null;
    }

    /**
     * Public, with a single View parameter, which is the signature an XML onClick handler needs.
     */
    public void onPayClicked(View view) {
        purchase(0);
    }

    public void onPayUpdateClicked(View view) {
        purchase(2);
    }

    public void onPayTrafficClicked(View view) {
        purchase(3);
    }
}

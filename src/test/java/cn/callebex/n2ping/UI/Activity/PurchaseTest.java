/*
 * Tests payment paths against a local BackendServer created by login(): the VIP centre and pay
 * page, Google Play and Alipay refusals, a failed WeChat Pay reply delivered through the WeChat
 * SDK message path, the Alipay renewal-problem popup and its acknowledgement, rewarded ads, the
 * package list for an unknown account, and a pay success raised from a background thread.
 * PayActivity.handleUrl is called directly with app-scheme URLs, the way the page's WebView would
 * hand them over. The RewardedAd fill setting and AdUtils' stored ad are static, so tearDown
 * clears both.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.dortevo.lphone.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.login.WeChatApi;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Fragment.PersonalCenterFragment;
import cn.callebex.n2ping.UI.Fragment.SpeedFragment;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.ad.AdUtils;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Stays null in tests that never call login(), which is why tearDown checks it.
     */
    BackendServer backend;

    @After
    public void tearDown() {
        // Clears the ad fill setting and the cached ad, so the next test starts without an ad.
        RewardedAd.setFill(null);
        AdUtils.INSTANCE.setRewardedAd(null);
        if (backend != null) backend.stop();
    }

    static void await(BooleanSupplier done) {
        AccountTestBase.await("the condition", done);
    }

    /** A guest on the backend stand-in, logged in the way the login screens do it. */
    void login(String device) throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        AccountTestBase.guestLogin(device);
    }

    /** utilcode's ToastUtils shows its text in a view of its own. */
    static String toast() {
        // Idles first so a toast posted to the main looper is shown; it returns null when no toast
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    static PayActivity payPage(String url) {
        // The url extra is the page that PayActivity loads.
        PayActivity page = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("url", url)).setup().get();
        // Lets main-looper work queued by page creation run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void vipCentreShowsTheProfileAndOpensThePayPage() throws Exception {
        login("vip-centre");
        VipCenterActivity vip = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        assertEquals(BaseInfo.nickname, ((TextView) vip.findViewById(R.id.tx_user_name)).getText().toString());
        assertEquals(View.GONE, vip.findViewById(R.id.expired_and_pause_layout).getVisibility());

        vip.onPayClicked(null);
        // Peeks without consuming, so the intent can still be taken from the queue once it exists.
        await(() -> shadowOf(vip).peekNextStartedActivity() != null);
        Intent next = shadowOf(vip).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BaseString.PRE_H5 + "in-app/package", next.getStringExtra("url"));
        PayActivity page = Robolectric.buildActivity(PayActivity.class, next).setup().get();
        // The pay page registers itself in a static so other code can reach it.
        assertSame(page, BaseInfo.app_pay_act);
        // The shop URL is loaded with mobile and login-code query parameters appended.
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith(BaseString.PRE_H5 + "in-app/package?mobile=mobile&logincode="));
    }

    @Test
    public void googlePlayBuyIsNotSupportedWithoutPlay() throws Exception {
        login("google-play");
        PayActivity page = payPage(BaseString.PRE_H5 + "in-app/package");
        // handleUrl returns true when it takes over the URL itself; without Play it shows the
        // unsupported-method toast and creates no order.
        assertTrue(page.handleUrl("dortevo://google_pay?product_id=vip_month&order_id=7&subscription=0"));
        assertEquals("当前支付方式暂不支持", toast());
        assertFalse(page.isFinishing());
        assertTrue(backend.reports.stream().noneMatch(r -> r.startsWith("order google")));
    }

    @Test
    public void alipayEndsUnpaid() throws Exception {
        // The page is given an Alipay order string instead of a web URL, which goes to the Alipay
        // SDK and comes back unpaid.
        PayActivity page = payPage("app_id=local&method=alipay.trade.app.pay&biz_content=%7B%7D&sign=s");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // the shop's own pages load in the page; Alipay's H5 cashier goes to the SDK
        assertFalse(page.handleUrl(BaseString.PRE_H5 + "in-app/package"));
        assertTrue(page.handleUrl("https://mclient.alipay.com/cashier/mobilepay.htm?order=1"));
    }

    @Test
    public void wechatPayFailureComesBackToTheEntryActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the WeChat API with the application so the pay request and the reply can go
        // through the SDK.
        WeChatApi.INSTANCE.register(app);
        PayActivity page = payPage("https://shop.test/in-app/package");
        assertTrue(page.handleUrl("dortevo://wechat_pay?appid=YOUR_WECHAT_APP_ID&partnerid=1&prepayid=wx1&package=Sign%3DWXPay&noncestr=n&timestamp=1&sign=s"));

        // WeChat answers the way its SDK sends answers: failed
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_COMM;
        // Builds the SDK message addressed to this app's WXPayEntryActivity, carrying the failed
        // PayResp in its bundle.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.token = "com.tencent.mm.openapi.token";
        MMessageActV2.send(app, args);
        // Robolectric records the intent MMessageActV2.send starts; the token extra is put on it
        // before WXPayEntryActivity reads it.
        Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();

        assertEquals(app.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        // The entry activity shows the failure and finishes, while the pay page stays open.
        assertTrue(entry.isFinishing());
        assertFalse(page.isFinishing());
    }

    @Test
    public void subscriptionProblemShowsTheDialogAndAcks() throws Exception {
        login("alipay-subscription");
        // a renewal problem on the stand-in's account: MainActivity's check at start finds it
        backend.users.get(Integer.parseInt(BaseInfo.uid)).put("alipay_problem", BackendServer.map("show", true, "message", "Auto-renew failed", "button_type", 2, "agreement_id", 42));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until MainActivity's start-up check has posted the problem to the app's live data.
        await(() -> N2pingApplication.appInfoData.getCheckAlipay().getValue() != null);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Auto-renew failed", ((TextView) popup.getContentView().findViewById(R.id.tvMessage)).getText().toString());
        // Confirming sends an acknowledgement with agreement id 42, and the backend then drops the
        // problem from the account.
        popup.getContentView().findViewById(R.id.tvConfirm).performClick();
        await(() -> backend.reports.stream().anyMatch(r -> r.startsWith("api/alipay/subscription/ack") && r.contains("42")));
        assertFalse(backend.users.get(Integer.parseInt(BaseInfo.uid)).containsKey("alipay_problem"));
    }

    @Test
    public void rewardedAdCreditsTheFreeTimeAndNoFillSaysSo() throws Exception {
        login("rewarded-ad");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no fill, the watch request shows the no-ad toast.
        RewardedAd.setFill(false);
        PayActivity page = payPage(BaseString.PRE_H5 + "in-app/package");
        page.handleUrl("dortevo://watch_ad?click_type=1");
        assertEquals("未获取到广告，请稍后再试", toast());

        RewardedAd.setFill(true);
        page = payPage(BaseString.PRE_H5 + "in-app/package");
        // Earlier dialogs are cleared, so the wait below only sees the dialog that follows this
        // ad.
        ShadowDialog.reset();
        page.handleUrl("dortevo://watch_ad?click_type=1");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog limit = ShadowDialog.getLatestDialog();
        // The limit dialog must show the speed-up limit text formatted with 30.
        assertEquals(page.getString(R.string.speedup_limit, 30),
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        assertTrue(backend.reports.stream().anyMatch(r -> r.startsWith("ad watched")));
    }

    @Test
    public void aShownOrFailedAdIsNotShownAgain() {
        // Filled ads; building the page loads one.
        RewardedAd.setFill(true);
        PayActivity page = payPage(BaseString.PRE_H5 + "in-app/package"); // loads an ad
        page.handleUrl("dortevo://watch_ad?click_type=1"); // shown and closed; the next one loads
        // A second request right after the first one gets the no-ad toast.
        page.handleUrl("dortevo://watch_ad?click_type=1");
        assertEquals("未获取到广告，请稍后再试", toast());

        // An ad that is stored, then given the page's full-screen callback, then told it failed to
        // show.
        RewardedAd failed = new RewardedAd();
        AdUtils.INSTANCE.setRewardedAd(failed);
        AdUtils.INSTANCE.attachFullScreenCallback(page);
        failed.getFullScreenContentCallback().onAdFailedToShowFullScreenContent(new AdError(0, "already shown"));
        // Clears earlier toasts, so the assertion below reads the toast from this request.
        ShadowToast.reset();
        page.handleUrl("dortevo://watch_ad?click_type=1");
        assertEquals("未获取到广告，请稍后再试", toast());
    }

    @Test
    public void refusedPackageListInThePersonalCentreClosesTheSpinner() throws Exception {
        login("personal-purchase");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PersonalCenterFragment centre = new PersonalCenterFragment();
        host.getSupportFragmentManager().beginTransaction().add(centre, "pc").commitNow();
        BaseInfo.uid = "424242"; // the stand-in knows no such account
        // The purchase button asks for the package list with the unknown uid; the refusal must
        // show the backend's message and close the loading dialog.
        centre.getView().findViewById(R.id.purchase_text).performClick();
        AccountTestBase.awaitToast("unknown account, please log in again");
        assertFalse(BaseInfo.app_loading_Dialog.isShowing());
    }

    @Test
    public void paySuccessFromThePageThreadHidesTheOffer() throws Exception {
        login("pay-success");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View offer = main.findViewById(R.id.ll_paid_time);
        // The offer is forced visible and the looper advanced one second so it is laid out before
        // the bridge hides it.
        offer.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out
        // JsPayBridge is a private inner class, so it is built by reflection through its
        // constructor that takes the enclosing SpeedFragment.
        Constructor<?> bridge = Class.forName(SpeedFragment.class.getName() + "$JsPayBridge").getDeclaredConstructor(SpeedFragment.class);
        bridge.setAccessible(true);
        Object client = bridge.newInstance(main.speedFragment);
        Method paySuccess = client.getClass().getDeclaredMethod("paySuccess");
        paySuccess.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        // paySuccess is called from a separate thread, as a WebView JavaScript bridge would call
        // it, not from the main thread.
        Thread page = new Thread(() -> {
            try {
                paySuccess.invoke(client);
            } catch (ReflectiveOperationException e) {
                // Reflection wraps the method's own exception, so the cause is kept when there is
                // one.
                thrown[0] = e.getCause() != null ? e.getCause() : e;
            }
        });
        page.start();
        page.join();
        // Runs whatever paySuccess posted to the main thread, so the visibility change has
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, thrown[0]);
        assertEquals(View.GONE, offer.getVisibility());
    }
}

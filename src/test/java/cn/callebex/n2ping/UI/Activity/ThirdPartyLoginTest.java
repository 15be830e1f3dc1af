/*
 * Drives WeChat, QQ and Alipay login, binding, unbinding and account cancellation under
 * Robolectric. Each test opens the app's screens, feeds in a third-party answer, and checks which
 * screen starts next, which toast shows, or what the static BaseInfo fields hold. WeChat answers
 * enter only through fromWechat and wechatAnswers, which launch WXEntryActivity with an intent
 * laid out as the WeChat app sends it. QQ and Alipay answers are set beforehand in the static
 * fields Tencent.authorization and AuthTask.authCode. BaseInfo is shared by every test, so
 * setUpSdks resets isBindAccount, and a test that swaps BaseInfo.uid puts it back itself.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import com.alipay.sdk.app.AuthTask;
import com.dortevo.lphone.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.login.QqLogin;
import app.login.WeChatApi;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest extends AccountTestBase {

    /**
     * Runs before every test. It registers both SDKs against the Robolectric application and adds
     * a package under the QQ package name to the shadow package manager, so a lookup for QQ finds
     * it. It clears isBindAccount so that a WeChat answer counts as a login unless a test sets the
     * flag.
     */
    @Before
    public void setUpSdks() {
        WeChatApi.INSTANCE.register(RuntimeEnvironment.getApplication());
        QqLogin.INSTANCE.initTencent(RuntimeEnvironment.getApplication());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        BaseInfo.isBindAccount = false;
    }

    /** What the WeChat app hands WXEntryActivity after the user answers the authorisation. */
    static Intent fromWechat(String code, int errCode) {
        // toBundle serialises the answer, so WXEntryActivity reads back exactly the code and
        // errCode given here.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = errCode;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // The same content, version and package go into the extras and into the checksum call
        // below, so keep all of them in step when changing one.
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int version = 0x28000000;
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
    }

    /**
     * Each call sets up a fresh WXEntryActivity, so one call is one answer from WeChat; a test
     * sends a second answer by calling it again.
     */
    static void wechatAnswers(String code, int errCode) {
        Robolectric.buildActivity(WXEntryActivity.class, fromWechat(code, errCode)).setup();
    }

    /**
     * Ticks the privacy box before returning, so every caller's button clicks happen with it
     * checked.
     */
    static WechatLoginActivity loginScreen() {
        WechatLoginActivity a = Robolectric.buildActivity(WechatLoginActivity.class).setup().get();
        a.findViewById(R.id.cbPrivacy).performClick();
        return a;
    }

    @Test
    public void wechatLoginWithADeliveredCodeThenADeniedOne() {
        wechatAnswers("wx-login", SendAuth.Resp.ErrCode.ERR_OK);
        awaitStarted(NewBindPhoneActivity.class); // a new WeChat user has no phone yet
        assertEquals("wechat", BaseInfo.provider);
        assertTrue(BaseInfo.nickname.startsWith("WeChat "));

        // A second answer in the same test, with ERR_AUTH_DENIED, must end in the share_fail toast
        // instead of starting a screen.
        wechatAnswers("wx-denied", SendAuth.Resp.ErrCode.ERR_AUTH_DENIED);
        awaitToast(RuntimeEnvironment.getApplication().getString(R.string.share_fail));
    }

    @Test
    public void qqLoginIsRefusedWithoutAnAuthorisationThenReachesTheMainScreen() throws Exception {
        WechatLoginActivity a = loginScreen();
        // With no authorization the first QQ click ends in the refusal toast; after an openid and
        // access_token are set, the second click reaches MainActivity, and the nickname becomes
        // the openid.
        Tencent.authorization = null;
        a.findViewById(R.id.ivQQ).performClick();
        await("refusal", () -> lastToast() != null && lastToast().startsWith("授权错误，请重试"));

        Tencent.authorization = new JSONObject().put("openid", "qq-open-1").put("access_token", "qq-token");
        a.findViewById(R.id.ivQQ).performClick();
        awaitStarted(MainActivity.class);
        assertTrue(BaseInfo.nickname.equals("qq-open-1"));
    }

    @Test
    public void alipayLoginReachesTheMainScreen() {
        // The code is set before the click and cleared once MainActivity starts, so other tests
        // see null again.
        AuthTask.authCode = "alipay-code-1";
        loginScreen().findViewById(R.id.ivAlipay).performClick();
        awaitStarted(MainActivity.class);
        AuthTask.authCode = null;
        // the app holds the account that the backend opened for this Alipay user
        assertTrue(((java.util.Map<?, ?>) backend.users.get(Integer.parseInt(BaseInfo.uid)).get("_sns")).containsKey("alipay"));
    }

    @Test
    public void guestBindsWechatThenUnbindsItAndATakenAccountIsRefused() throws Exception {
        // Two guest sign-ins: the first uid is kept as "other", and the second becomes the account
        // the screen shows.
        String other = signIn(null).getString("uid");
        signIn(null);
        PersonalDataActivity a = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        await("bindings", () -> text(a, R.id.addWeChatItemText).equals(a.getString(R.string.not_bind)));

        wechatAnswers("wx-bind", SendAuth.Resp.ErrCode.ERR_OK);
        await("bound", () -> text(a, R.id.addWeChatItemText).equals(a.getString(R.string.unbind)));
        assertTrue(text(a, R.id.wechat_name).startsWith("WeChat "));

        // With uid switched to the other account, the same code "wx-bind" must be refused with the
        // already-bound toast; uid is restored before the unbind click.
        String mine = BaseInfo.uid;
        BaseInfo.uid = other;
        wechatAnswers("wx-bind", SendAuth.Resp.ErrCode.ERR_OK);
        awaitToast("this wechat account is already bound to another user");

        BaseInfo.uid = mine;
        a.findViewById(R.id.addWeChatItemText).performClick();
        await("unbound", () -> text(a, R.id.addWeChatItemText).equals(a.getString(R.string.not_bind)));
    }

    @Test
    public void wechatAccountIsCancelledThroughWechat() {
        wechatAnswers("wx-cancel", SendAuth.Resp.ErrCode.ERR_OK);
        awaitStarted(NewBindPhoneActivity.class);
        ActivityController<CancelAccountActivity> screen = Robolectric.buildActivity(CancelAccountActivity.class).setup();
        CancelAccountActivity a = screen.get();
        a.findViewById(R.id.tvApplyCancel).performClick();
        // Apply, then confirm: the confirm label must be the WeChat one, and after the click
        // llPhone stays hidden, so only the WeChat route is offered.
        await("confirm panel", () -> text(a, R.id.tvConfirmCancel).equals("微信验证"));
        a.findViewById(R.id.tvConfirmCancel).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.llPhone).getVisibility());

        // The second WeChat answer arrives while this screen is open and must bring up the
        // completion panel.
        wechatAnswers("wx-cancel", SendAuth.Resp.ErrCode.ERR_OK);
        await("complete panel", () -> a.findViewById(R.id.rlCompleteCancel).getVisibility() == View.VISIBLE);
        screen.destroy(); // WXEntryActivity asks whether a cancellation is open
    }

    @Test
    public void signedInAccountBindsWechatFromTheBindingPrompt() throws Exception {
        signIn("13800000012");
        WechatBindActivity a = Robolectric.buildActivity(WechatBindActivity.class).setup().get();
        BaseInfo.isBindAccount = true; // as its WeChat button sets it
        wechatAnswers("wx-bind-2", SendAuth.Resp.ErrCode.ERR_OK);
        await("bound", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void guestBindsQqFromTheBindingPrompt() throws Exception {
        signIn(null);
        Tencent.authorization = new JSONObject().put("openid", "qq-open-2").put("access_token", "qq-token");
        // These two extras make btBindPhone visible, which is asserted before the QQ click; the
        // prompt must then finish with RESULT_OK.
        Intent prompt = new Intent().putExtra("isUserInfoCome", true).putExtra("isNeedSpeed", true);
        WechatBindActivity a = Robolectric.buildActivity(WechatBindActivity.class, prompt).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btBindPhone).getVisibility());
        a.findViewById(R.id.ivQQ).performClick();
        await("bound", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}

/*
 * Runs the account screens against the local backend: phone login with SMS codes, guest login,
 * last-token login behind the agreement box, country-code picking, phone binding, change and
 * unbinding, voice codes, account cancellation, logout, real-name face checks, and declining
 * consent. Each test starts from a fresh backend set up by AccountTestBase and signs in through
 * its helpers, which set BaseInfo statics directly. Verification codes are read from the backend's
 * own records rather than from any message. Screens are built with Robolectric and driven by
 * clicks or their public handlers, and every wait runs the main looper until a toast, dialog, view
 * state or started activity shows up.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.aliyun.aliyunface.api.ZIMFacade;
import com.aliyun.aliyunface.api.ZIMResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.login.WeChatApi;
import broadcast.ActivityResultHelper;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.View.CountryCode;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.LoginPrefs;
import cn.callebex.n2ping.util.LoginResponseParser;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.IdentityTool;
import cn.callebex.n2ping.util.PreferenceUtils;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AccountTestBase {

    @Test
    public void phoneLoginWithTheSentCodeThenSessionRestore() throws Exception {
        NewLoginRegisterActivity a = Robolectric.buildActivity(NewLoginRegisterActivity.class).setup().get();
        View getCode = a.findViewById(R.id.get_message_code);
        getCode.performClick();
        // An empty number is refused with a toast at once, without a backend call, so no wait is
        // needed here.
        assertEquals(a.getString(R.string.input_your_phone_number_to_reget), ShadowToast.getTextOfLatestToast());

        // the server refuses a malformed number: the countdown gives the button back at its next tick
        type(a, R.id.phone_edit, "123");
        getCode.performClick();
        awaitToast("invalid phone number");
        // Two seconds of looper time let the countdown tick once after the refusal, and that tick
        // gives the button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(getCode.isEnabled());

        type(a, R.id.phone_edit, "13800000001");
        getCode.performClick();
        String code = awaitCode("86", "13800000001", "LOGIN");
        awaitToast(a.getString(R.string.sms_code_has_send));
        // A code that was really sent keeps the countdown going, so the button stays disabled.
        assertFalse(getCode.isEnabled());
        // Picks a code sure to be wrong: "111111" when the sent code is "000000", otherwise
        // "000000".
        type(a, R.id.password_edit, code.equals("000000") ? "111111" : "000000");
        a.onLoginClicked(null);
        awaitToast("wrong verification code");
        type(a, R.id.password_edit, code);
        a.onLoginClicked(null);
        awaitStarted(MainActivity.class);
        // A successful login keeps its token both in LoginPrefs and in the app's preferences.
        assertEquals(BaseInfo.loginToken, LoginPrefs.INSTANCE.getLastLoginToken());
        assertEquals(BaseInfo.loginToken, N2pingApplication.preferences.getString("loginToken", null));

        // after the process restarts, MainActivity re-applies the stored reply
        String uid = BaseInfo.uid;
        // Cleared so that the match below can only come from the stored "loginData" reply.
        BaseInfo.uid = null;
        LoginResponseParser.parseLoginResponse((String) PreferenceUtils.get(a, "loginData", ""));
        assertEquals(uid, BaseInfo.uid);
    }

    @Test
    public void guestLoginFromTheLoginScreen() {
        NewLoginRegisterActivity a = Robolectric.buildActivity(NewLoginRegisterActivity.class).setup().get();
        a.onTouristLoginClicked(null);
        awaitStarted(MainActivity.class);
        assertTrue(BaseInfo.is_guest);
    }

    @Test
    public void lastLoginTokenNeedsTheAgreementTicked() throws Exception {
        // A guest token stored as the last login makes the screen show only the last-login panel.
        LoginPrefs.INSTANCE.setLastLoginToken(signIn(null).getString("login_token"));
        WechatLoginActivity a = Robolectric.buildActivity(WechatLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llLastLogin).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llAllLogin).getVisibility());
        a.findViewById(R.id.tvLastLogin).performClick();
        assertEquals("请先阅读并同意协议", lastToast());

        // Ticking the privacy box is what lets the same click go through.
        a.findViewById(R.id.cbPrivacy).performClick();
        a.findViewById(R.id.tvLastLogin).performClick();
        awaitStarted(MainActivity.class);
    }

    @Test
    public void countryCodeIsPickedAndUsed() {
        NewLoginRegisterActivity login = Robolectric.buildActivity(NewLoginRegisterActivity.class).setup().get();
        CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class).setup().get();
        // Lets the picker load its list through the main looper before the first row is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.mList);
        assertEquals("中国", ((CountryCode) list.getAdapter().getItem(0)).getName());

        type(picker, R.id.et_search, "meiguo");
        // The filtered count is checked only after 600 ms of looper time have passed for the
        // search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, list.getAdapter().getCount()); // the hot copy and the entry itself
        // Picking the first row finishes the picker; the login screen, built before the picker,
        // must then show the picked code.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertText("+1", login, R.id.country_code_text);
    }

    @Test
    public void guestBindsAPhoneChangesItAndUnbindsIt() throws Exception {
        // A guest account, so it starts with no phone bound.
        signIn(null);
        NewBindPhoneActivity bind = Robolectric.buildActivity(NewBindPhoneActivity.class).setup().get();
        type(bind, R.id.phone_edit, "13800000002");
        bind.findViewById(R.id.message_button).performClick();
        type(bind, R.id.code_edit, awaitCode("86", "13800000002", "BIND_NEW_PHONE"));
        bind.findViewById(R.id.submit_button).performClick();
        awaitStarted(MainActivity.class);

        // change: the old number's code first, masked on screen, then the new number
        Intent check = new Intent().putExtra("bind_phone", "13800000002").putExtra("bind_phone_country_code", "86").putExtra("type", 1);
        // The "type" extra picks the scene, as the awaited codes show: 1 gives MODIFY_PHONE, 2
        // UNBIND_PHONE and 4 BIND_WECHAT.
        CheckPhoneCodeActivity verify = Robolectric.buildActivity(CheckPhoneCodeActivity.class, check).setup().get();
        assertText("138****0002", verify, R.id.tv_phone);
        // No click comes before this wait, so the screen itself requests the code when it opens.
        type(verify, R.id.et_verifcode, awaitCode("86", "13800000002", "MODIFY_PHONE"));
        verify.onConfirmClicked(null);
        awaitStarted(UpdateNewPhoneActivity.class);

        UpdateNewPhoneActivity change = Robolectric.buildActivity(UpdateNewPhoneActivity.class).setup().get();
        type(change, R.id.phone_number, "13900000003");
        change.findViewById(R.id.send_sms).performClick();
        type(change, R.id.message_captcha, awaitCode("86", "13900000003", "BIND_NEW_PHONE"));
        change.onBindClicked(null);
        await("change dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The dialog shows the new number with its middle four digits masked.
        assertEquals("您的手机号已修改为139****0003", dialogText(R.id.confirm_tip));
    }

    @Test
    public void unbindShowsTheMaskedNumber() throws Exception {
        JSONObject data = signIn("13800000004");
        Intent unbind = new Intent().putExtra("bind_phone", "13800000004").putExtra("bind_phone_country_code", "86").putExtra("type", 2);
        CheckPhoneCodeActivity a = Robolectric.buildActivity(CheckPhoneCodeActivity.class, unbind).setup().get();
        type(a, R.id.et_verifcode, awaitCode("86", "13800000004", "UNBIND_PHONE"));
        a.onConfirmClicked(null);
        // The first try is refused because the phone is the account's only login.
        awaitToast("bind WeChat, QQ or Alipay before unbinding the phone");
        // Links another account to this uid, which is what lets the second confirm unbind the
        // phone.
        call(cb -> WebAPI.linkSns(WebAPI.buildThirdAccountUidPayload("qt", "", "qq-4", "qq", "qq-4", data.optInt("uid"), ""), cb));
        a.onConfirmClicked(null);
        await("unbind dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(a.getString(R.string.have_unbind_phone2) + "138****0004", dialogText(R.id.tv_msg));
        // Confirming the dialog sends the user back to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        awaitStarted(NewLoginRegisterActivity.class);
    }

    @Test
    public void voiceCodeBeforeBindingWechatAsksForTheWechatScene() throws Exception {
        signIn("13800000005");
        WeChatApi.INSTANCE.register(RuntimeEnvironment.getApplication());
        Intent check = new Intent().putExtra("bind_phone", "13800000005").putExtra("bind_phone_country_code", "86").putExtra("type", 4);
        CheckPhoneCodeActivity a = Robolectric.buildActivity(CheckPhoneCodeActivity.class, check).setup().get();
        // The code the screen sent on opening; the voice request then replaces the stored code for
        // the same scene.
        String sms = awaitCode("86", "13800000005", "BIND_WECHAT");
        a.onRequestVoiceCodeClicked(null);
        await("voice code", () -> !sms.equals(codeNow("86", "13800000005", "BIND_WECHAT")));
        // Types the newest code, the voice one, not the first SMS code.
        type(a, R.id.et_verifcode, codeNow("86", "13800000005", "BIND_WECHAT"));
        a.onConfirmClicked(null);
        await("verified", a::isFinishing);
        assertTrue(BaseInfo.isBindAccount);
    }

    @Test
    public void accountIsCancelledByPhoneCodeAndItsTokenNoLongerLogsIn() throws Exception {
        // The token is kept so that, after the cancellation, the test can check the backend
        // refuses it.
        String token = signIn("13800000006").getString("login_token");
        ActivityController<CancelAccountActivity> screen = Robolectric.buildActivity(CancelAccountActivity.class).setup();
        CancelAccountActivity a = screen.get();
        a.findViewById(R.id.tvApplyCancel).performClick();
        await("confirm panel", () -> a.findViewById(R.id.rlConfirmCancel).getVisibility() == View.VISIBLE);

        // a refused code request starts no countdown
        BaseInfo.phone_number = "13800000007";
        a.findViewById(R.id.tvGetVerifyCode).performClick();
        awaitToast("this phone number is not bound to your account");
        assertText(a.getString(R.string.get_captcha), a, R.id.tvGetVerifyCode);

        BaseInfo.phone_number = "13800000006";
        a.findViewById(R.id.tvGetVerifyCode).performClick();
        String code = awaitCode("86", "13800000006", "LOGOUT");
        // A code that was sent starts the countdown at 60.
        await("countdown", () -> text(a, R.id.tvGetVerifyCode).equals("60"));
        // Cut to one second so the countdown ends well inside await's 20-second limit.
        a.setCountdownSeconds(1);
        await("countdown end", () -> text(a, R.id.tvGetVerifyCode).equals("获取验证码"));

        type(a, R.id.etVerifyCode, code);
        a.findViewById(R.id.tvConfirmCancel).performClick();
        await("complete panel", () -> a.findViewById(R.id.rlCompleteCancel).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.tvCompleteAndExit).performClick();
        awaitStarted(WechatLoginActivity.class);
        // Cancelling removes the stored login token.
        assertNull(N2pingApplication.preferences.getString("loginToken", null));
        // The cancelled account's token now gets a nonzero reply code.
        assertTrue(call(cb -> WebAPI.loginWithToken(token, cb)).optInt("code") != 0);
        screen.destroy(); // WXEntryActivity asks whether a cancellation is open
    }

    @Test
    public void myAccountShowsTheMaskedPhoneThenLogsOut() throws Exception {
        signIn("13800000008");
        PersonalDataActivity a = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        // The masked phone appears only once the bindings have loaded from the backend.
        await("bindings", () -> text(a, R.id.item_subtext).equals("138****0008"));
        assertText(a.getString(R.string.unbind_phone), a, R.id.addPhoneItemText);
        assertText(a.getString(R.string.not_bind), a, R.id.addWeChatItemText);

        a.findViewById(R.id.btn_logout).performClick();
        awaitStarted(WechatLoginActivity.class);
        assertNull(N2pingApplication.preferences.getString("loginToken", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void realNameCheckPassesOnTheFaceStandIn() throws Exception {
        signIn("13800000009");
        InputIdentityInfoActivity a = Robolectric.buildActivity(InputIdentityInfoActivity.class).setup().get();
        type(a, R.id.etName, "Zhang San");
        type(a, R.id.etIdentityCode, "110101199001011234");
        // ZIMFacade.nextResponse is the reply the next face check receives; here its code is 1000.
        ZIMFacade.nextResponse = new ZIMResponse();
        ZIMFacade.nextResponse.code = 1000;
        a.findViewById(R.id.tvConfirm).performClick();
        await("verified", a::isFinishing);
        assertEquals("认证成功", lastToast());
    }

    @Test
    public void faceCheckThatTheServerRefusesReportsOneFailure() throws Exception {
        signIn("13800000010");
        InputIdentityInfoActivity a = Robolectric.buildActivity(InputIdentityInfoActivity.class).setup().get();
        List<Boolean> reported = new ArrayList<>();
        for (int sdkCode : new int[]{1000, 1003}) {
            // A fresh certify id each round, so each round has its own server outcome.
            String id = call(cb -> WebAPI.certifyInit("Zhang San", "110101199001011234", "{}", BaseInfo.uid, cb)).getJSONObject("data").getString("certify_id");
            ZIMFacade.nextResponse = new ZIMResponse();
            ZIMFacade.nextResponse.code = sdkCode;
            IdentityTool.INSTANCE.startVerify(a, id, passed -> {
                reported.add(passed);
                return Unit.INSTANCE;
            });
            ZIMResponse.outcomes.put(id, 1001); // the server's own check fails
            // Each round ends when the newest dialog is no longer showing.
            await("certify query", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // One entry per round, both false: the server's failing check decides, whatever code the
        // face check returned.
        assertEquals(Arrays.asList(false, false), reported);
    }

    @Test
    public void closedPhoneChangeScreenNoLongerHearsTheAreaPicker() {
        // Once the screen is destroyed, a broadcast of its area action must no longer be taken up.
        Robolectric.buildActivity(UpdateNewPhoneActivity.class).setup().destroy();
        assertFalse(ActivityResultHelper.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("cn.callebex.n2ping.select.area")));
    }

    @Test
    public void declinedConsentClosesTheLoginScreen() {
        // Turns consent off so the consent dialog shows on opening.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), "is_agree_agreement", false);
        NewLoginRegisterActivity a = Robolectric.buildActivity(NewLoginRegisterActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        assertTrue(a.isFinishing());
        // Default true, so reading false proves declining stored false.
        assertEquals(false, PreferenceUtils.get(a, "is_agree_agreement", true));
    }

    /**
     * Needs a dialog to be showing and the view to be a TextView.
     */
    static String dialogText(int id) {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}

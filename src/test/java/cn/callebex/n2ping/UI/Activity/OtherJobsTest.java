/*
 * Checks the non-purchase screens against a fresh local BackendServer and a new guest account per
 * test: language and settings, logout with its survey, the hidden crash log, help pages, the
 * feedback form, rating dialogs, WeChat sharing, web-page JS dialogs, PubNub TV messages,
 * analytics events and log upload. Outgoing requests are checked through the backend's recorded
 * report strings with reported(), and started activities through the application's started-intent
 * queue with nextStarted(). Because the app keeps its state in statics such as BaseInfo and
 * SpeedFragment, each test sets the fields it depends on before acting.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.feedback.FeedbackActivity;
import cn.callebex.n2ping.UI.Activity.feedback.FeedbackSubmitSuccessActivity;
import cn.callebex.n2ping.UI.Activity.feedback.OpenFeedbackUtil;
import cn.callebex.n2ping.UI.Fragment.PersonalCenterFragment;
import cn.callebex.n2ping.UI.Fragment.SpeedFragment;
import cn.callebex.n2ping.UI.View.GoStoreDialog;
import cn.callebex.n2ping.UI.View.LastAcceInvestDialog;
import cn.callebex.n2ping.UI.View.StarEvaluationDialog;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.LastSpeedDetailBean;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.PreferenceUtils;
import cn.callebex.n2ping.util.PubNubUtil;
import cn.callebex.n2ping.util.UploadLogUtil;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;
import stub.backend.BackendServer;
import stub.pubnub.PubNubServer;
import util.core.JsonDecoder;

/** Settings, help, feedback, rating prompts, share, push messages, analytics and log upload. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    /**
     * Replaced in setUp for every test and stopped in tearDown.
     */
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        // The nanoTime suffix gives each test a device id no other test has used, so each login
        // creates a new guest account.
        AccountTestBase.guestLogin("device-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static void await(BooleanSupplier done) {
        AccountTestBase.await("the condition", done);
    }

    /**
     * True when at least one recorded report contains every given fragment. For example,
     * reported("feedback", "\"rating\":3") matches a single report holding both strings, but not
     * one report with each. With no fragments it is true as soon as any report exists.
     */
    boolean reported(String... parts) {
        // Holds the backend's monitor during the scan, so the scan does not interleave with other
        // code that synchronizes on the backend.
        synchronized (backend) {
            for (String r : backend.reports) {
                boolean all = true;
                for (String p : parts) all &= r.contains(p);
                if (all) return true;
            }
            return false;
        }
    }

    /**
     * Pops the oldest intent from the application-wide started queue, or returns null when the
     * queue is empty.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void languageChangeShowsInSettings() {
        // Each row holds the language button id, the language code it must set, and the settings
        // title expected in that language.
        Object[][] choices = {{R.id.tv_language_zh_tw, "zh-TW", "設定"}, {R.id.tv_language_en_us, "en-US", "Settings"}, {R.id.tv_language_zh_cn, "zh-CN", "设置"}};
        for (Object[] choice : choices) {
            // A new picker is built for each choice because choosing a language restarts the app
            // at AppStartActivity.
            ChangeLanguageActivity picker = Robolectric.buildActivity(ChangeLanguageActivity.class).setup().get();
            picker.findViewById((Integer) choice[0]).performClick();
            assertEquals(AppStartActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertEquals(choice[1], BaseInfo.SystemLanguage);
            // Choosing a language also records that the user picked one, stored as a boolean
            // preference.
            assertEquals(true, PreferenceUtils.get(picker, "selectedLanguage", false));
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertEquals(choice[2], ((TextView) settings.findViewById(R.id.head_title)).getText().toString());
        }
    }

    @Test
    public void logoutReturnsToLoginAndOpensTheLogoutSurvey() throws Exception {
        // Distinct survey ids, so the test can tell which survey extra was passed on logout.
        SpeedFragment.surveyLogout = "survey-logout";
        SpeedFragment.surveyPay = "survey-pay";
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.sign_out_button).performClick();
        List<Intent> started = new ArrayList<>();
        // Logout starts the login screen and the survey without a fixed order, so all started
        // intents are collected until there are two.
        await(() -> {
            for (Intent i; (i = nextStarted()) != null; ) started.add(i);
            return started.size() >= 2;
        });
        Intent login = started.get(0), survey = started.get(1);
        // Swaps the two intents when the login screen came second.
        if (survey.getComponent().getClassName().equals(WechatLoginActivity.class.getName())) {
            login = survey;
            survey = started.get(0);
        }
        assertEquals(WechatLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("survey-logout", survey.getStringExtra("res"));
        // Logging out clears the access token.
        assertNull(BaseInfo.access_token);
    }

    @Test
    public void fiveTapsShowTheLastCrashLog() throws Exception {
        // Feeds an exception straight to the installed default handler, which records the log that
        // the settings page later shows.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View header = settings.findViewById(R.id.setting_header);
        // Four taps leave the log hidden; the fifth tap reveals the log and its copy button.
        for (int i = 0; i < 4; i++) header.performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.log_text).getVisibility());
        header.performClick();
        TextView log = settings.findViewById(R.id.log_text);
        assertEquals(View.VISIBLE, log.getVisibility());
        assertTrue(log.getText().toString().contains("IllegalStateException: boom"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.copy_view).getVisibility());
    }

    @Test
    public void helpOpensEachAgreementPage() {
        AccountTestBase.startToMainScreen();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Help shows the app version at the end of its version text.
        assertTrue(((TextView) help.findViewById(R.id.version_text)).getText().toString().endsWith("0.1")); // the manifest's versionName
        // The click handlers ignore their view argument here, so null is passed.
        help.onServiceAgreementClick(null);
        help.onPrivacyAgreementClick(null);
        help.onChildrenPolicyClicked(null);
        // the newest start comes first
        for (String url : new String[]{BaseString.H5_Children_Policy, BaseString.H5_Privacy, BaseString.H5_User_Protocol}) {
            Intent page = nextStarted();
            assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
            // Each page intent is launched for real, to check the URL its WebView actually loaded.
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
            ShadowWebView web = shadowOf((android.webkit.WebView) browser.findViewById(R.id.browser_web));
            assertEquals(url, web.getLastLoadedUrl());
        }
    }

    /**
     * Opens the feedback form through OpenFeedbackUtil from a bare host activity. The form's
     * intent arrives asynchronously, so the test waits for it and then builds FeedbackActivity
     * from it.
     */
    FeedbackActivity openFeedbackForm() throws Exception {
        OpenFeedbackUtil.openFeedback(Robolectric.buildActivity(Activity.class).setup().get(), "survey-end");
        Intent[] form = new Intent[1];
        await(() -> (form[0] = nextStarted()) != null);
        return Robolectric.buildActivity(FeedbackActivity.class, form[0]).setup().get();
    }

    @Test
    public void feedbackWithThreeStarsAndTwoTagsReachesTheSuccessPage() throws Exception {
        FeedbackActivity form = openFeedbackForm();
        // The form shows the loading dialog while it loads, so the test waits until it closes
        // before using the form.
        await(() -> !BaseInfo.app_loading_Dialog.isShowing());
        ((RatingBar) form.findViewById(R.id.rb_feedback)).setRating(3f);
        // A 3-star rating titles the question "Fair".
        assertEquals("Fair", ((TextView) form.findViewById(R.id.tv_question_title)).getText().toString());
        RecyclerView tags = form.findViewById(R.id.rv_question_tag);
        // Idling lets the RecyclerView bind and lay out its tag rows before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Rows 0 and 2 are selected; the report below expects them sent as tags "1,3".
        tags.getChildAt(0).performClick();
        tags.getChildAt(2).performClick();
        form.findViewById(R.id.bt_submit).performClick();
        Intent[] success = new Intent[1];
        await(() -> (success[0] = nextStarted()) != null);
        assertEquals(FeedbackSubmitSuccessActivity.class.getName(), success[0].getComponent().getClassName());
        assertTrue(reported("feedback", "\"rating\":3", "\"tags\":\"1,3\""));
        FeedbackSubmitSuccessActivity page = Robolectric.buildActivity(FeedbackSubmitSuccessActivity.class, success[0]).setup().get();
        // The success page shows the thanks text in place of a reward time.
        assertEquals("Thanks, we received your feedback", ((TextView) page.findViewById(R.id.tv_reward_time)).getText().toString());
    }

    @Test
    public void feedbackOfAnUnknownAccountIsRefused() throws Exception {
        BaseInfo.uid = "424242"; // the stand-in opens no feedback session for it
        FeedbackActivity form = openFeedbackForm();
        await(() -> !BaseInfo.app_loading_Dialog.isShowing());
        ((RatingBar) form.findViewById(R.id.rb_feedback)).setRating(2f);
        form.findViewById(R.id.bt_submit).performClick();
        await(() -> !BaseInfo.app_loading_Dialog.isShowing());
        // The refused submission starts no activity, sends no feedback report, and leaves the form
        // open.
        assertNull(nextStarted());
        // The trailing space matches only report text where "feedback" is followed by a space, not
        // request paths such as api/feedback/star.
        assertFalse(reported("feedback "));
        assertFalse(form.isFinishing());
    }

    @Test
    public void feedbackSentAsTheFormClosesStillReachesTheSuccessPage() throws Exception {
        OpenFeedbackUtil.openFeedback(Robolectric.buildActivity(Activity.class).setup().get(), "survey-end");
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted()) != null);
        // The controller is kept so the activity can be destroyed while its request is still in
        // flight.
        ActivityController<FeedbackActivity> form = Robolectric.buildActivity(FeedbackActivity.class, started[0]).setup();
        await(() -> !BaseInfo.app_loading_Dialog.isShowing());
        ((RatingBar) form.get().findViewById(R.id.rb_feedback)).setRating(5f);
        form.get().findViewById(R.id.bt_submit).performClick();
        form.destroy(); // before the reply
        // The success page is still started after the form has been destroyed.
        await(() -> (started[0] = nextStarted()) != null);
        assertEquals(FeedbackSubmitSuccessActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void satisfiedVoteShowsTheStorePromptAndReasonsAreSent() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // firstNice set to 1 makes a satisfied vote open the store prompt.
        BaseInfo.firstNice = 1;
        Boolean[] shown = new Boolean[1];
        // The callback records the boolean the dialog reports, which is TRUE after a satisfied
        // vote.
        LastAcceInvestDialog vote = new LastAcceInvestDialog(host, new LastSpeedDetailBean(), b -> shown[0] = (Boolean) b);
        vote.show();
        vote.findViewById(R.id.iv_satisfied).performClick();
        assertEquals(Boolean.TRUE, shown[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GoStoreDialog);
        // The store prompt increments its preference counter from 0 to 1.
        assertEquals(1, PreferenceUtils.get(host, "goStoreTimes", 0));
        await(() -> reported("api/event/invest", "like"));

        // One reason, with id 7, is offered to the star dialog.
        BaseInfo.feedback_star_reasons = new JSONArray("[{\"id\":7,\"reason\":\"Too slow\"}]");
        StarEvaluationDialog reasons = new StarEvaluationDialog(host, 3);
        reasons.show();
        // The first reason row is at index 1 of the layout.
        TextView row = (TextView) ((android.view.ViewGroup) reasons.findViewById(R.id.layout)).getChildAt(1);
        assertEquals("Too slow", row.getText().toString());
        row.performClick();
        // Picking a reason closes the dialog and sends its id together with the star count.
        assertFalse(reasons.isShowing());
        await(() -> reported("api/feedback/star", "\"reason_id\":7", "\"rating\":3"));
    }

    @Test
    public void shareBuildsTheWeChatRequest() {
        SendMessageToWX.Req[] sent = new SendMessageToWX.Req[1];
        // A dynamic proxy replaces the WeChat API: it keeps the request passed to sendReq, returns
        // true from boolean methods and null from the rest.
        BaseInfo.app_wx_api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (p, m, args) -> {
                    if (m.getName().equals("sendReq")) sent[0] = (SendMessageToWX.Req) args[0];
                    return m.getReturnType() == boolean.class ? true : null;
                });
        BaseInfo.share_tips = "Invite";
        BaseInfo.share_domain = "https://share.example/x";
        BaseInfo.share_text = "Fast games";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharePopActivity.showSharePopup(host);
        // Clicking this button sends the share to the Timeline scene with the BaseInfo title, text
        // and link.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel_choice).performClick();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent[0].scene);
        assertEquals("Invite", sent[0].message.title);
        assertEquals("Fast games", sent[0].message.description);
        assertEquals("https://share.example/x", ((WXWebpageObject) sent[0].message.mediaObject).webpageUrl);
    }

    @Test
    public void sharePageConfirmAndPromptClosedWithBackAnswerThePage() {
        SharePopActivity page = Robolectric.buildActivity(SharePopActivity.class).setup().get();
        WebChromeClient chrome = shadowOf((WebView) page.findViewById(R.id.share_pop)).getWebChromeClient();
        JsPromptResult confirm = ShadowJsPromptResult.newInstance(), prompt = ShadowJsPromptResult.newInstance();
        // The view and url arguments are not used by the client on this path, so null and empty
        // values are passed.
        chrome.onJsConfirm(null, "", "Sure?", confirm);
        // Cancelling each dialog, as Back does, must cancel the JS result so the page is not left
        // waiting.
        ShadowDialog.getLatestDialog().cancel();
        chrome.onJsPrompt(null, "", "Name?", "", prompt);
        ShadowDialog.getLatestDialog().cancel();
        // Lets the cancel callbacks posted to the main looper run before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
    }

    @Test
    public void tvMessageOnPubNubReachesThePersonalCentre() throws Exception {
        // Port 0 gives the PubNub server a free port; the finally block always stops it.
        PubNubServer pubnub = new PubNubServer(0);
        try {
            // Points the PubNub client at the local server and sets the keys, switches and channel
            // the subscription uses.
            PubNubUtil.origin = pubnub.origin;
            BaseInfo.subscribe_key = "sub-c";
            BaseInfo.publish_key = "pub-c";
            BaseInfo.tv_switch = 1;
            BaseInfo.export_switch = 0;
            BaseInfo.pubnubChannel = "tv-" + BaseInfo.uid;
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // The fragment must be attached, because it turns the TV message into the toast.
            host.getSupportFragmentManager().beginTransaction().add(new PersonalCenterFragment(), "pc").commitNow();
            PubNubUtil.getInstance().startSubscription();
            // URLEncoder writes spaces as "+", which is form encoding; a URL path needs %20
            // instead.
            String message = URLEncoder.encode("{\"type\":\"android_tv\",\"status\":1}", "UTF-8").replace("+", "%20");
            URL publish = new URL("http://" + pubnub.origin + "/publish/pub-c/sub-c/0/" + BaseInfo.pubnubChannel + "/0/" + message);
            // The subscription may not be listening when the first message is sent, so the message
            // is published up to 10 times, 300 ms apart, until the TV toast appears.
            for (int i = 0; i < 10 && !"tv加速成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(300);
                HttpURLConnection c = (HttpURLConnection) publish.openConnection();
                assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
                // After each publish, the main looper is pumped up to 30 times at 10 ms intervals
                // to deliver any toast.
                for (int j = 0; j < 30 && ShadowToast.getTextOfLatestToast() == null; j++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
            }
            assertEquals("tv加速成功", ShadowToast.getTextOfLatestToast());
            // Releases the subscription before the server stops.
            PubNubUtil.getInstance().release();
        } finally {
            pubnub.stop();
        }
    }

    @Test
    public void eventReachesTheBackend() throws Exception {
        // Each event must reach the backend's event log with its name and parameters.
        AppLogUtil.Companion.reportTabTopClick("share");
        await(() -> reported("api/event/log", "tab_top_click", "share"));
        AppLogUtil.Companion.reportNoticePermission(false);
        await(() -> reported("api/event/log", "notice_permission", "\"is_success\":false"));
    }

    @Test
    public void logFileIsUploaded() throws Exception {
        // The VPN log sits next to the current log file, with "_vpn" inserted before ".txt".
        File file = new File(LogUtils.getCurrentLogFilePath().replace(".txt", "_vpn.txt"));
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write("vpn started\nvpn stopped\n");
        }
        UploadLogUtil.uploadLog();
        // The upload report must carry the file's exact contents, newlines included.
        await(() -> reported("log upload", "vpn started\nvpn stopped\n"));
    }
}

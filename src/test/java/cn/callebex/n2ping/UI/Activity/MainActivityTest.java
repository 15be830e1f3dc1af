/*
 * Drives MainActivity and AppStartActivity against a local BackendServer on an ephemeral port,
 * logging a guest in first the way the login screens do. The tests cover tab switching with the
 * account fields, heartbeat loss when the same device logs in again, the forced-update prompt,
 * falling back to guest login after a refused token, and the ad-target countdown through a local
 * RelayNode. Much of the state lives in statics (BaseInfo, CallebexCore,
 * BackendServer.relayPorts), so each test sets the values it relies on, and tearDown stops the
 * servers and restores the relay port list.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.SPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.function.BooleanSupplier;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PreferenceUtils;
import stub.backend.BackendServer;
import stub.relay.RelayNode;
import util.core.JsonDecoder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Created per test, because each test needs its own server state.
     */
    BackendServer backend;
    /**
     * Only the ad-target test starts a relay, so tearDown must tolerate a null here.
     */
    RelayNode relay;
    /**
     * Captures the static port list when the test instance is created, so tearDown can put it back
     * after a test has redirected it to its own relay.
     */
    final int[] relayPorts = BackendServer.relayPorts;

    @After
    public void tearDown() throws Exception {
        // The relay is stopped before the backend, and the static port list is restored so later
        // tests do not point at a closed port.
        if (relay != null) relay.stop();
        BackendServer.relayPorts = relayPorts;
        if (backend != null) backend.stop();
    }

    /**
     * Polls until the condition holds; AccountTestBase.await decides the timeout and the failure
     * message.
     */
    static void await(BooleanSupplier done) {
        AccountTestBase.await("the condition", done);
    }

    /** Guest login on the backend stand-in, read the way the login screens read it. */
    JSONObject login(String device) throws Exception {
        // Returns the backend's login reply, whose nick_name, expire_date, region and login_token
        // fields the tests compare against.
        return AccountTestBase.guestLogin(device);
    }

    @Test
    public void tabsSwitchAndShowTheAccountFromTheBackend() throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        JSONObject account = login("main-tabs");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The fragment switch is committed through the main looper, so it is idled before
        // visibility is checked.
        activity.findViewById(R.id.userTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.speedFragment.isHidden());
        assertFalse(activity.personalCenterFragment.isHidden());
        TextView nickname = activity.findViewById(R.id.nickname_text);
        // The nickname is filled from an asynchronous account request, so the test waits for
        // non-empty text before comparing.
        await(() -> nickname.getText().length() > 0);
        assertEquals(account.getString("nick_name"), nickname.getText().toString());
        assertEquals(activity.getString(R.string.expire_date, account.getString("expire_date")),
                ((TextView) activity.findViewById(R.id.user_date_text)).getText().toString());
        // A freshly created guest has used no traffic.
        assertEquals("0 MB", ((TextView) activity.findViewById(R.id.traffic_used_text)).getText().toString());

        activity.findViewById(R.id.speedTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.speedFragment.isHidden());
        assertTrue(activity.personalCenterFragment.isHidden());
    }

    @Test
    public void heartbeatRefreshesTheAccountUntilAnotherDeviceLogsIn() throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        JSONObject account = login("main-heartbeat");
        // Sets an impossible region first, so the wait below proves the account reply was applied
        // after the activity started.
        BaseInfo.region = -1;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> BaseInfo.region == account.optInt("region"));

        // A second login for the same device gives the backend a newer token.
        login("main-heartbeat");
        // Puts the first login's token back, so the heartbeat carries the token the backend no
        // longer accepts.
        BaseInfo.loginToken = account.getString("login_token");
        activity.sendHeartbeat();
        await(activity::isFinishing);
        Intent next;
        // Other activities may have been started before the login screen, so the started queue is
        // drained until the WechatLoginActivity intent appears.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(WechatLoginActivity.class.getName()));
        assertTrue(next.getBooleanExtra("heartbeat", false));
    }

    @Test
    public void outdatedAppMustUpdateBeforeAccelerating() throws Exception {
        backend = new BackendServer(0);
        // Makes the backend advertise a newer version, so the client marks itself outdated.
        backend.latestVersion = "0.2"; // above the manifest's versionName
        BaseString.useServer(backend.base);
        login("main-outdated");
        AccountTestBase.startToMainScreen(); // logs in with the token

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> CallebexCore.app_outdated);
        AlertDialog prompt = null;
        // Several dialogs can be on screen, so the out-of-date prompt is picked out by its message
        // text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(d.getContext().getString(R.string.app_is_out_of_date))) {
                prompt = (AlertDialog) d;
            }
        }
        assertTrue(prompt.isShowing());
        // The prompt cannot be dismissed, which leaves updating as the only way forward.
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.downloadError).equals(ShadowToast.getTextOfLatestToast())); // the stand-in serves no APK
    }

    @Test
    public void refusedTokenFallsBackToGuestLogin() throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        // Agreement accepted and a stale token stored, so AppStartActivity tries the token first
        // and the backend refuses it.
        PreferenceUtils.put(N2pingApplication.getAppContext(), "is_agree_agreement", true);
        N2pingApplication.prefsEditor.putString("loginToken", "stale").commit();
        SPUtils.getInstance().put("is_first_guest_login", true); // a fresh install (SPUtils outlives a test)

        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Keeps the first intent found; once next[0] is set, the short-circuit stops further queue
        // reads.
        await(() -> next[0] != null || (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The fresh guest token is both in memory and saved to preferences, replacing the stale
        // one.
        assertEquals(BaseInfo.loginToken, N2pingApplication.preferences.getString("loginToken", ""));
        assertFalse("stale".equals(BaseInfo.loginToken));
    }

    @Test
    public void expiredAdTargetGetsTheAdChoiceAndCountsDownFromTheRuleReply() throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        // A relay on an ephemeral port; the backend is made to hand out only this port.
        relay = new RelayNode("127.0.0.1", 0, 0, 0);
        BackendServer.relayPorts = new int[]{relay.getPort()};
        login("main-expired");
        // Flags the account as a non-guest ad target directly in the backend's user table.
        backend.users.get(Integer.parseInt(BaseInfo.uid)).putAll(BackendServer.map("ad_target_user", 1, "is_guest", 0));
        // Logs in again so the client receives the updated flags.
        login("main-expired");
        // Clears statics that an earlier test may have left, so the waits below only pass on fresh
        // replies.
        BaseInfo.speed_up = 0;
        CallebexCore.app_outdated = false;
        ShadowVpnService.setPrepareResult(null); // VPN consent given
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> BaseInfo.speed_up == 1); // the user-info reply: free accelerations are left

        activity.findViewById(R.id.fl_speed_before).performClick();
        // Clicking the speed button opens a popup that offers the ad path.
        PopupWindow choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        choice.getContentView().findViewById(R.id.tvDownload).performClick(); // the ad path
        AccelerationTest.startService(SnifferService.class); // it announces the VPN start when its probes are done
        TextView timer = activity.findViewById(R.id.tv_timer);
        // The timer must read between 00:29:50 and 00:29:59, meaning it has already started
        // counting down.
        await(() -> timer.getText().toString().matches("00:29:5\\d")); // counting down from max_speedup_interval 30
    }
}

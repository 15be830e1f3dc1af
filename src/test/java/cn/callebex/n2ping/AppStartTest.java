/*
 * Checks two start paths of AppStartActivity under Robolectric. consentOnFirstStartOnly accepts
 * the consent dialog and checks that the choice is saved and the SDK object is set. It then reruns
 * the application's onCreate and expects no dialog on the next start.
 * aRefusingFirstHostFallsBackToTheNext puts an unreachable host first in BaseString.PRE_LIST and
 * expects the app to reach MainActivity with PRE moved to the local backend that answers.
 */
package cn.callebex.n2ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import cn.callebex.n2ping.UI.Activity.MainActivity;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PreferenceUtils;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void consentOnFirstStartOnly() {
        // nothing listens here: every backend call fails fast
        BaseString.useServer("http://127.0.0.1:9/");
        N2pingApplication app = (N2pingApplication) RuntimeEnvironment.getApplication();
        // Cleared so the later assertNotNull proves that accepting the consent set it.
        BaseInfo.app_wx_api = null;

        Robolectric.buildActivity(AppStartActivity.class).setup();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.tvOk).performClick();
        // Runs the work the tap posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(true, PreferenceUtils.get(app, "is_agree_agreement", false));
        assertNotNull(BaseInfo.app_wx_api);

        // a later process start: the application starts the SDKs itself and no consent is asked
        BaseInfo.app_wx_api = null;
        // Clears the recorded dialog, so the final assertNull sees only dialogs from the new
        // start.
        ShadowDialog.reset();
        // Calling onCreate again mimics a new process start with the saved consent.
        app.onCreate();
        assertNotNull(BaseInfo.app_wx_api);
        Robolectric.buildActivity(AppStartActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRefusingFirstHostFallsBackToTheNext() throws Exception {
        BackendServer backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        BaseString.PRE_LIST = new String[]{"http://127.0.0.1:9/", backend.base}; // nothing listens on the first
        BaseString.PRE = BaseString.PRE_LIST[0];
        // Consent is already recorded, so the start does not stop at the dialog.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), "is_agree_agreement", true);
        SPUtils.getInstance().put("is_first_guest_login", true);
        try {
            AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
            Intent next = null;
            // Polls up to 800 times with 10 ms sleeps, giving the fallback request several seconds
            // off the main thread to finish.
            for (int i = 0; i < 800 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                next = shadowOf(start).getNextStartedActivity();
            }
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // PRE must now hold the host that answered.
            assertEquals(backend.base, BaseString.PRE);
        } finally {
            // Stops the backend even when an assertion fails.
            backend.stop();
        }
    }
}

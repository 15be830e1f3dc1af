/*
 * Runs the full app start under Robolectric against local relay, backend and PubNub servers,
 * printing each screen's visible text whenever it changes. run starts the servers, points the
 * app's base URL and PubNub origin at them, then calls follow twice in the same process. follow
 * polls until a deadline: it runs queued main-looper work, taps the OK button of any showing
 * dialog and switches to each newly started activity, so the app moves on without a user. texts
 * renders a view tree as quoted strings.
 */
package cn.callebex.n2ping;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import cn.callebex.n2ping.util.PubNubUtil;

import stub.backend.BackendServer;
import stub.pubnub.PubNubServer;
import stub.relay.RelayNode;

/**
 * The start command: runs N2pingApplication and AppStartActivity under Robolectric, accepts the
 * consent, follows each screen the app opens and prints what it shows; then starts it again.
 * mvn -B -o test -Dtest=AppStartRun -Drun.start=true [-Drun.port=0] [-Drun.seconds=15]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRun {

    @Test
    public void run() throws Exception {
        // Without -Drun.start=true the test is reported as skipped, not failed.
        assumeTrue(Boolean.getBoolean("run.start"));
        // The relay, backend and PubNub stand-ins (stubs/) on 127.0.0.1; the app is pointed at them
        // instead of the hosts that the code names, and the rule list at the relay (connection log on
        // 9998, where the app sends it).
        RelayNode relay = new RelayNode("127.0.0.1", 0, 9998, 0);
        BackendServer.relayPorts = new int[]{relay.getPort()};
        BackendServer.relayHttpPort = relay.getHttpPort();
        BackendServer backend = new BackendServer(Integer.getInteger("run.port", 0));
        // The base URL is set before any activity starts, so every backend request the app makes
        // goes to the local server.
        BaseString.useServer(backend.base);
        PubNubServer pubnub = new PubNubServer(0);
        PubNubUtil.origin = pubnub.origin;

        // A first start (consent, guest login), then a second one in the same app (saved token).
        for (int start = 1; start <= 2; start++) {
            System.out.println("== start " + start);
            follow(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        }
        // The servers stop in the reverse of the order they started.
        pubnub.stop();
        backend.stop();
        relay.stop();
    }

    private static void follow(Activity screen) throws Exception {
        // run.seconds defaults to 15, so each start is followed for 15 000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 15);
        String last = "";
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper, so posted UI work and callbacks finish
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            String shown = "[" + screen.getClass().getSimpleName() + "] " + texts(screen.getWindow().getDecorView())
                    + (dialog != null && dialog.isShowing() ? "\n  dialog: " + texts(dialog.getWindow().getDecorView()) : "");
            // Prints only when the screen or dialog text has changed, so an unchanged screen is
            // not printed on every pass.
            if (!shown.equals(last)) {
                System.out.println(shown);
                last = shown;
            }
            // Only a dialog that is still showing is tapped, and its tvOk view is taken as the
            // accept button.
            View ok = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.tvOk) : null;
            if (ok != null) {
                System.out.println("  -> tap " + ((TextView) ok).getText());
                ok.performClick();
                // Loops straight back, so the tap's effects are idled and printed before any
                // screen change is checked.
                continue;
            }
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // followed once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                System.out.println("  -> opens " + next.getComponent().getShortClassName());
                // The new activity is built with the same intent, so its extras reach it. The
                // previous screen is left as it is and no longer polled.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                continue;
            }
            // The pause lets background threads, such as network calls to the local servers, make
            // progress.
            Thread.sleep(100);
        }
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Recursion is depth-first, so texts come out in layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('"').append(((TextView) view).getText()).append("\" ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}

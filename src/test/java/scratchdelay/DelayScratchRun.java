package scratchdelay;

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
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DelayScratchRun {
    @Test
    public void run() throws Exception {
        BackendServer backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        Activity screen = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !screen.getClass().getSimpleName().equals("MainActivity")) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            View ok = d != null && d.isShowing() ? d.findViewById(R.id.tvOk) : null;
            if (ok != null) { ok.performClick(); continue; }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) { screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get(); continue; }
            Thread.sleep(100);
        }
        System.out.println("AT " + screen);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        View net = screen.findViewById(R.id.network_layout);
        System.out.println("network row " + net);
        net.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        System.out.println("opens " + next);
        Activity delay = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        for (String host : new String[]{"", "127.0.0.1", "localhost", "no-such-host.invalid"}) {
            ((TextView) delay.findViewById(R.id.etIp)).setText(host);
            delay.findViewById(R.id.tvStartTest).performClick();
            for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
            delay.findViewById(R.id.tvStartTest).performClick();
            Thread.sleep(1200);
            shadowOf(Looper.getMainLooper()).idle();
            View root = delay.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("host '" + host + "': " + texts(root));
        }
        cn.callebex.n2ping.bean.LastSpeedDetailBean bean = new cn.callebex.n2ping.bean.LastSpeedDetailBean();
        bean.setStart(new java.util.Date(System.currentTimeMillis() - 125000));
        bean.addSpeedEntry(300f); bean.addSpeedEntry(900f);
        bean.setEnd(new java.util.Date()); bean.setUpFlow(1500); bean.setDownloadFlow(20480);
        cn.callebex.n2ping.UI.View.LastAcceInvestDialog dlg = new cn.callebex.n2ping.UI.View.LastAcceInvestDialog(screen, bean, null);
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        dlg.findViewById(R.id.tv_last_accel_detail).performClick();
        next = shadowOf(screen).getNextStartedActivity();
        System.out.println("report opens " + next);
        android.os.Parcel p = android.os.Parcel.obtain(); next.writeToParcel(p, 0); p.setDataPosition(0);
        next = Intent.CREATOR.createFromParcel(p);
        Activity rep = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("report: " + texts(rep.getWindow().getDecorView()));
        backend.stop();
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append('"').append(((TextView) view).getText()).append("\" ");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}

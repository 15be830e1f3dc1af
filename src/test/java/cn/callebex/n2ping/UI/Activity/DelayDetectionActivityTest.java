/*
 * Tests the latency screen: the host input with its clear icon, the single start/stop button, the
 * ping rows listed newest first, and the min/avg/max summary shown on stop. Pings run on a
 * background thread, so pingUntil sleeps and runs the main looper until the adapter holds the
 * wanted number of rows, then stops the run and lays out the list so that row views can be read.
 * Each test gets a freshly built activity that is destroyed afterwards.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.stealthcopter.networktools.ping.PingResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.callebex.n2ping.R;

@RunWith(RobolectricTestRunner.class)
public class DelayDetectionActivityTest {
    /**
     * Kept so the teardown can destroy the activity.
     */
    ActivityController<DelayDetectionActivity> controller;
    DelayDetectionActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(DelayDetectionActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy(); // stops a ping thread left running
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private List<PingResult> pingUntil(String host, int rows) throws InterruptedException {
        text(R.id.etIp).setText(host);
        text(R.id.tvStartTest).performClick();
        RecyclerView list = activity.findViewById(R.id.rvDelay);
        List<PingResult> data = ((BaseQuickAdapter<PingResult, ?>) list.getAdapter()).getData();
        for (int i = 0; i < 100 && data.size() < rows; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        text(R.id.tvStartTest).performClick();
        assertEquals(rows, data.size());
        // Robolectric does no layout of its own, and a RecyclerView creates no row views until it
        // is laid out, so the rows are measured and placed here by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return data;
    }

    @Test
    public void pingsTheHostOnceASecondNewestFirstAndSummarisesOnStop() throws Exception {
        assertEquals("是否加速：未开启加速", text(R.id.tvIsSpeed).getText().toString());
        List<PingResult> data = pingUntil("http://127.0.0.1", 2);

        RecyclerView list = activity.findViewById(R.id.rvDelay);
        View top = list.getLayoutManager().findViewByPosition(0);
        // The newest row sits on top, so two pings put #2 first.
        assertEquals("#2 ICMP", ((TextView) top.findViewById(R.id.tvSort)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) top.findViewById(R.id.tvIpAddress)).getText().toString());
        assertEquals((int) data.get(0).timeTaken + "ms", ((TextView) top.findViewById(R.id.tvDelay)).getText().toString());
        assertTrue(data.get(0).isReachable && data.get(1).isReachable);

        float a = data.get(0).timeTaken, b = data.get(1).timeTaken;
        assertEquals(View.VISIBLE, text(R.id.tvTestResult).getVisibility());
        // Each figure is cut to an int: with 3.7 and 1.2 ms the summary reads 1/2/3, the average
        // being 2.45 cut to 2.
        assertEquals("min/avg/max=" + (int) Math.min(a, b) + "/" + (int) ((a + b) / 2.0) + "/" + (int) Math.max(a, b) + " ms",
                text(R.id.tvTestResult).getText().toString());
    }

    @Test
    public void aFailedPingCountsAs3000AndAnEmptyRunGivesNoSummary() throws Exception {
        // A host that can't be parsed fails every ping, and each failure counts as 3000 ms, so all
        // three figures are 3000.
        pingUntil("[bad", 2);
        assertEquals("min/avg/max=3000/3000/3000 ms", text(R.id.tvTestResult).getText().toString());

        // a stop before any reply: the summary stays hidden
        text(R.id.etIp).setText("127.0.0.1");
        text(R.id.tvStartTest).performClick();
        assertEquals(View.GONE, text(R.id.tvTestResult).getVisibility());
        text(R.id.tvStartTest).performClick();
        assertEquals(View.GONE, text(R.id.tvTestResult).getVisibility());
    }

    @Test
    public void aQuickRestartLeavesOnlyTheNewRunPinging() throws Exception {
        List<PingResult> data = pingUntil("127.0.0.1", 1); // stopped while its thread sleeps
        // Restarts at once, while the first run's thread may still be asleep.
        text(R.id.tvStartTest).performClick();
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        text(R.id.tvStartTest).performClick();
        // Had the first run's thread woken and gone on pinging too, the 2.5 s window would hold
        // more than three rows.
        assertTrue(data.size() + " rows", data.size() <= 3); // one ping a second: 0 s, 1 s, 2 s
    }

    @Test
    public void anEmptyHostStartsNothingAndClearEmptiesTheInput() {
        String idle = text(R.id.tvStartTest).getText().toString();
        text(R.id.tvStartTest).performClick();
        // An empty host starts no run, so the button keeps its idle label.
        assertEquals(idle, text(R.id.tvStartTest).getText().toString());

        text(R.id.etIp).setText("example.org");
        // The clear icon appears only while the input holds text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivClear).getVisibility());
        activity.findViewById(R.id.ivClear).performClick();
        assertEquals("", text(R.id.etIp).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ivClear).getVisibility());
    }
}

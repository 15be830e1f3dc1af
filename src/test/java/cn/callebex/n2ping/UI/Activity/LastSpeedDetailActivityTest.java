/*
 * Builds a speed-test run, passes it through a Parcel the way an intent extra travels, and opens
 * LastSpeedDetailActivity with it under Robolectric. It then checks the upload-flow and
 * average-speed text and expects the close button to finish the activity.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.bean.LastSpeedDetailBean;

@RunWith(RobolectricTestRunner.class)
public class LastSpeedDetailActivityTest {

    @Test
    public void showsTheRunThroughTheParcelAndCloses() {
        LastSpeedDetailBean run = new LastSpeedDetailBean();
        run.setStart(new Date(1_700_000_000_000L));
        run.addSpeedEntry(512f);
        run.addSpeedEntry(1536f);
        // The end time is 3,725,000 ms after the start, which is 1 h 2 min 5 s of run time.
        run.setEnd(new Date(1_700_000_000_000L + 3_725_000L));
        // The assertion below expects this 2048 to appear on screen as "2".
        run.setUpFlow(2048);
        run.setDownloadFlow(5120);
        Parcel parcel = Parcel.obtain(); // the extra crosses a process boundary on a device
        parcel.writeParcelable(run, 0);
        // Rewinds the parcel so the read starts at the written bean and not at the end of the
        // data.
        parcel.setDataPosition(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LastSpeedDetailActivity.class)
                .putExtra("detailBean", (LastSpeedDetailBean) parcel.readParcelable(LastSpeedDetailBean.class.getClassLoader()));

        // setup() drives the activity through create, start and resume, so the views are filled
        // before they are read.
        LastSpeedDetailActivity activity = Robolectric.buildActivity(LastSpeedDetailActivity.class, intent).setup().get();
        // the time and download flow are checked on the report after a real run (AccelerationTest)
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_up_flow)).getText().toString());
        // (512 + 1536) / 2 KB/s = 8 Mb/s; the three seed points stay out of the average
        assertEquals("8", ((TextView) activity.findViewById(R.id.tv_avearge_speed)).getText().toString());

        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
    }
}

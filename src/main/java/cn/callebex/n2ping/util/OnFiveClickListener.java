/*
 * Counts quick clicks on a view and fires onFiveClick once five arrive in a row.
 */
package cn.callebex.n2ping.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Calls onFiveClick on the fifth click in a row, each within a second of the one before.
 */
public abstract class OnFiveClickListener implements View.OnClickListener {
    private int count;
    private long lastClick;

    public abstract void onFiveClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // A gap of 1000 ms or more restarts the series at 1, so clicks at 0, 900 and 2000 ms leave
        // the count at 1.
        count = now - lastClick < 1000 ? count + 1 : 1;
        lastClick = now;
        if (count == 5) {
            // Reset to 0 so a sixth quick click starts a new series instead of firing again.
            count = 0;
            onFiveClick(v);
        }
    }
}

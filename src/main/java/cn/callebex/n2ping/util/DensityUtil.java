/*
 * Converts dp to pixels using the screen density, rounding to the nearest pixel: 10 dp at density
 * 2.625 gives 26.25 + 0.5, which truncates to 26.
 */
package cn.callebex.n2ping.util;

import android.content.Context;

public abstract class DensityUtil {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }
}

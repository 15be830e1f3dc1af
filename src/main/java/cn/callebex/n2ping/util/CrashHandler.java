/*
 * Becomes the process-wide uncaught-exception handler and wraps whichever default handler existed
 * when it was created.
 */
package cn.callebex.n2ping.util;

import android.util.Log;

import com.blankj.utilcode.util.SPUtils;

/**
 * Keeps the stack trace of the last crash under "key_last_crash_log_detail" (SettingActivity
 * shows it), then hands the crash on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction, so the handler that ends the process is the one installed before
     * install ran.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The true flag commits synchronously, so the trace is written before the previous handler
        // ends the process.
        SPUtils.getInstance().put("key_last_crash_log_detail", Log.getStackTraceString(throwable), true);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}

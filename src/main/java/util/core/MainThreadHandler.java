/*
 * Gives one process-wide Handler bound to the main looper, created lazily on the first getInstance
 * call through the class-holder idiom.
 */
package util.core;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {
    protected MainThreadHandler(Looper looper) {
        super(looper);
    }

    private abstract static class InstanceHolder {
        static MainThreadHandler instance = new MainThreadHandler(Looper.getMainLooper());
    }

    public static MainThreadHandler getInstance() {
        return InstanceHolder.instance;
    }
}

/*
 * Static logging helpers that write to the Android log only while debugEnabled is true; every
 * message goes out through Log.e, and numbers are logged as their String.valueOf text.
 */
package util.core;

import android.util.Log;

public abstract class DebugLog {
    private static boolean debugEnabled = false;

    /**
     * The whole stack trace is logged as one message.
     */
    public static void logException(String tag, Exception e) {
        if (debugEnabled) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }

    public static void logDouble(String tag, double no) {
        if (debugEnabled) {
            Log.e(tag, String.valueOf(no));
        }
    }

    public static void logInt(String tag, int no) {
        if (debugEnabled) {
            Log.e(tag, String.valueOf(no));
        }
    }

    public static void logString(String tag, String string) {
        if (debugEnabled) {
            Log.e(tag, string);
        }
    }
}

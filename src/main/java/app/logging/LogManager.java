/*
 * Routes log calls by level to android.util.Log, and all of them are gated by
 * DebugConfig.isEnabled, so nothing is written while that flag is off. Error levels go through the
 * replaceable sink, whose default applies the same gate. Debug, info and warn write straight to
 * Log and use the sink only as an on/off switch, so setting sink to null silences every level.
 */
package app.logging;

import app.debug.DebugConfig;

/**
 * 日誌管理器
 * 功能: 集中管理應用中的日誌輸出，支持可插拔的日誌後端
 */
public abstract class LogManager {

    /**
     * 日誌接收器實例
     * 描述：可動態替換的日誌實現
     */
    public static LogSink sink = new DefaultLogSink();

    // === 日誌方法 ===

    /**
     * 調試級日誌（無堆棧跡）
     *
     * @param tag     標籤
     * @param message 訊息
     */
    public static void debug(String tag, String message) {
        // A null sink turns this level off as well, even though the message never passes through
        // the sink.
        if (sink == null) return;

        // 檢查調試模式是否啟用
        if (!DebugConfig.isEnabled()) {
            return;
        }

        android.util.Log.d(tag, message);
    }

    /**
     * 錯誤級日誌（無堆棧跡）
     *
     * @param tag     標籤
     * @param message 訊息
     */
    public static void error(String tag, String message) {
        // Only the error levels hand the message to the sink, so a custom sink sees errors but
        // never debug, info or warn lines.
        if (sink != null) {
            sink.error(tag, message);
        }
    }

    /**
     * 錯誤級日誌（包含異常堆棧跡）
     *
     * @param tag     標籤
     * @param message 訊息
     * @param throwable 異常堆棧
     */
    public static void errorWithCause(String tag, String message, Throwable throwable) {
        if (sink != null) {
            sink.errorWithCause(tag, message, throwable);
        }
    }

    /**
     * 信息級日誌（無堆棧跡）
     *
     * @param tag     標籤
     * @param message 訊息
     */
    public static void info(String tag, String message) {
        if (sink == null) return;

        if (!DebugConfig.isEnabled()) {
            return;
        }

        android.util.Log.i(tag, message);
    }

    /**
     * 警告級日誌（無堆棧跡）
     *
     * @param tag     標籤
     * @param message 訊息
     */
    public static void warn(String tag, String message) {
        if (sink == null) return;

        if (!DebugConfig.isEnabled()) {
            return;
        }

        android.util.Log.w(tag, message);
    }

    /**
     * 警告級日誌（包含異常堆棧跡）
     *
     * @param tag     標籤
     * @param message 訊息
     * @param throwable 異常堆棧
     */
    public static void warnWithCause(String tag, String message, Throwable throwable) {
        if (sink == null) return;

        if (!DebugConfig.isEnabled()) {
            return;
        }

        android.util.Log.w(tag, message, throwable);
    }

    // === 內部日誌實現 ===

    /**
     * 默認日誌接收器
     * 描述：根據 DebugConfig 的狀態決定是否輸出日誌
     */
    public static class DefaultLogSink implements LogSink {

        @Override
        public void error(String tag, String message) {
            // The default sink repeats the gate, so errors are dropped too while logging is off.
            if (!DebugConfig.isEnabled()) {
                return;
            }

            android.util.Log.e(tag, message);
        }

        @Override
        public void errorWithCause(String tag, String message, Throwable throwable) {
            if (!DebugConfig.isEnabled()) {
                return;
            }

            android.util.Log.e(tag, message, throwable);
        }

    }

}

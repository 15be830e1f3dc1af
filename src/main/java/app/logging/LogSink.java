package app.logging;

/**
 * 日誌接收介面
 * 功能: 定義日誌輸出的抽象介面
 */
public interface LogSink {

    /**
     * 記錄錯誤日誌（無堆棧跡）
     *
     * @param tag     標籤
     * @param message 訊息
     */
    void error(String tag, String message);

    /**
     * 記錄錯誤日誌（包含異常）
     *
     * @param tag     標籤
     * @param message 訊息
     * @param throwable 異常堆棧
     */
    void errorWithCause(String tag, String message, Throwable throwable);

}

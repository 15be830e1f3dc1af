/*
 * Lazily creates one process-wide registry in getInstance, using double-checked locking on the
 * class over a volatile field, so concurrent first calls still produce a single instance. The
 * copy-on-write listeners set lets threads iterate it while others add or remove entries.
 */
package app.listeners;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 全局監聽器註冊表
 * 功能: 線程安全的單例註冊表
 */
public class ListenerRegistry {

    // === 單例實現 ===

    /**
     * 單例實例
     */
    public static volatile ListenerRegistry instance;

    /**
     * 監聽器集合
     * 描述：使用 CopyOnWriteArraySet 確保線程安全
     */
    public CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    // === 單例 getter ===

    /**
     * 獲取單例實例
     *
     * @return ListenerRegistry 單例實例
     */
    public static ListenerRegistry getInstance() {
        if (instance == null) {
            synchronized (ListenerRegistry.class) {
                if (instance == null) {
                    instance = new ListenerRegistry();
                }
            }
        }
        return instance;
    }

}

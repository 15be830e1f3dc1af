/*
 * Gates debug output on the shared BaseInfo.enable_log flag, which is read again on every call.
 */
package app.debug;

import cn.callebex.n2ping.BaseClass.BaseInfo;

public abstract class DebugConfig {
    // Debug output follows the server's enable_access_log switch.
    public static boolean isEnabled() {
        return BaseInfo.enable_log;
    }
}

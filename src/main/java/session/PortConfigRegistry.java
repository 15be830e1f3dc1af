/*
 * Maps an app's source port to its PortConfig in one process-wide ConcurrentHashMap, so several
 * threads can look up and insert entries at once.
 */
package session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortConfigRegistry {
    public static Map<Short, PortConfig> configs = new ConcurrentHashMap<>();

    public static PortConfig getConfig(short port) {
        return configs.get(port);
    }

    /**
     * Replaces any entry already stored under the same port. getConfig returns null for a port
     * never created.
     */
    public static PortConfig createConfig(short port, int remoteIp, short remotePort) {
        PortConfig config = new PortConfig();
        config.remoteIp = remoteIp;
        config.remotePort = remotePort;
        configs.put(port, config);
        return config;
    }
}

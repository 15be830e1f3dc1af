/*
 * An outbound pass-through connection that sets xorEnabled when created and adds one to the static
 * connectionCount shared by every TcpRelayConnection.
 */
package net.rallaro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;

/**
 * 直接出站連接類別
 * 功能: 實現出站直接連接
 */
public class DirectOutboundConnection extends DirectConnection {

    public DirectOutboundConnection(InetSocketAddress targetAddress, Selector selector) throws IOException {
        super(targetAddress, selector);

        // 設置 xorEnabled 標誌
        xorEnabled = true;

        // 更新連接計數
        ++connectionCount;
    }

}

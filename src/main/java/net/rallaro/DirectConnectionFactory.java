/*
 * Builds TcpRelayConnection objects for the pass-through path. Outbound connections are
 * DirectOutboundConnection instances. Inbound connections are DirectConnection instances whose
 * bypass flag is copied from the port configuration.
 */
package net.rallaro;

import session.PortConfig;
import session.PortConfigRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 直接連接工廠類別
 * 功能: 為直連場景建立對應的連接物件
 */
public abstract class DirectConnectionFactory {

    public static TcpRelayConnection createOutbound(InetSocketAddress remoteAddress, Selector selector) throws IOException {
        return new DirectOutboundConnection(remoteAddress, selector);
    }

    /**
     * 建立入站連接（從客戶端接收）
     * 描述：為客戶端連接建立 DirectConnection，並依端口配置設置 bypass
     *
     * @param channel  SocketChannel
     * @param selector NIO 選擇器
     * @return TcpRelayConnection 連接物件
     */
    public static TcpRelayConnection createInbound(SocketChannel channel, Selector selector) {
        TcpRelayConnection conn = new DirectConnection(channel, selector);
        // The lookup key is the client socket's remote port narrowed to short, so ports above
        // 32767 become negative; for example, 40000 becomes -25536. When no config matches, bypass
        // keeps its default of false.
        PortConfig cfg = PortConfigRegistry.getConfig((short) channel.socket().getPort());
        if (cfg != null) conn.setBypass(cfg.bypass);
        return conn;
    }
}

/*
 * Builds HttpProxyConnection objects for the XOR path. Outbound connections are
 * XorOutboundConnection instances with xorEnabled set. Inbound connections are
 * XorHandshakeConnection instances with xorEnabled false and bypass taken from the port
 * configuration.
 */
package net.rallaro;

import session.PortConfig;
import session.PortConfigRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * XOR 連接工廠類別
 * 功能: 建立 XOR 出站與入站連接
 */
public abstract class XorConnectionFactory {

    // === 靜態方法 ===

    /**
     * 建立出站連接
     * 描述：建立 XorOutboundConnection
     *
     * @param remoteAddress 遠程地址
     * @param selector      NIO 選擇器
     * @return HttpProxyConnection 連接物件
     * @throws IOException IOException
     */
    public static HttpProxyConnection createOutbound(InetSocketAddress remoteAddress, Selector selector) throws IOException {
        return new XorOutboundConnection(remoteAddress, selector);
    }

    /**
     * 建立入站連接（從客戶端接收）
     * 描述：為客戶端連接建立 XorHandshakeConnection，並依端口配置設置 bypass
     *
     * @param channel  SocketChannel
     * @param selector NIO 選擇器
     * @return HttpProxyConnection 連接物件
     */
    public static HttpProxyConnection createInbound(SocketChannel channel, Selector selector) {
        HttpProxyConnection conn = new XorHandshakeConnection(channel, selector);
        // The key is the remote port narrowed to short, so 40000 looks up -25536. When no config
        // matches, bypass stays false.
        PortConfig cfg = PortConfigRegistry.getConfig((short) channel.socket().getPort());
        if (cfg != null) conn.setBypass(cfg.bypass);
        return conn;
    }

}

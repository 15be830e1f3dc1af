/*
 * An outbound XOR connection. Setting xorEnabled makes onReadable treat the first 4-byte reply as
 * the key and XOR later data, and each creation is counted in the static connectionCount.
 */
package net.rallaro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;

/**
 * XOR 出站連接類別
 * 功能: 實現出站 XOR 加密連接
 */
public class XorOutboundConnection extends XorHandshakeConnection {

    // === 建構子 ===

    /**
     * 構造函數
     * 功能: 初始化 XOR 出站連接
     *
     * @param targetAddress 目標地址
     * @param selector      NIO 選擇器
     * @throws IOException IOException
     */
    public XorOutboundConnection(InetSocketAddress targetAddress, Selector selector) throws IOException {
        super(targetAddress, selector);

        // 設置 XOR 加密標誌
        xorEnabled = true;

        // 更新連接計數
        ++connectionCount;
    }

}

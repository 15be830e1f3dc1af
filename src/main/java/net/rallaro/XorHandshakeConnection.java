/*
 * A connection for the XOR path. Once the connect completes, it sends a fixed 32-byte handshake
 * masked with a constant. When xorEnabled is true, both encode and decode XOR the whole backing
 * array with xorKey. In HttpProxyConnection.onReadable, the first 4-byte reply sets xorKey, and
 * onFirstRead then starts reads on both sides.
 */
package net.rallaro;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.core.callebex.CallebexCore;

import com.blankj.utilcode.util.EncryptUtils;

import netcodec.NetUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * XOR 握手連接類別
 * 功能: 實現帶握手和 XOR 加密的連接
 */
public class XorHandshakeConnection extends HttpProxyConnection {

    // === 建構子 ===

    /**
     * 構造函數（出站連接）
     *
     * @param remoteAddress 遠程地址
     * @param selector      NIO 選擇器
     * @throws IOException IOException
     */
    public XorHandshakeConnection(java.net.InetSocketAddress remoteAddress, java.nio.channels.Selector selector) throws IOException {
        super(remoteAddress, selector);
    }

    /**
     * 構造函數（入站連接）
     *
     * @param channel  SocketChannel
     * @param selector NIO 選擇器
     */
    public XorHandshakeConnection(java.nio.channels.SocketChannel channel, java.nio.channels.Selector selector) {
        super(channel, selector);
    }

    // === 抽象方法實現 ===

    /**
     * 發送握手
     * 描述：構造握手封包，XOR 編碼後寫出。
     *
     * @param buffer 緩衝區
     * @throws IOException IOException
     */
    @Override
    protected void sendHandshake(ByteBuffer buffer) throws IOException {
        // The layout is a 4-byte protocol value, a 4-byte flow id, a 2-byte up limit, a 2-byte
        // down limit, a 4-byte timestamp and a 16-byte MD5. That adds up to 4+4+2+2+4+16 = 32,
        // which fills the buffer exactly.
        ByteBuffer handshakeBuffer = ByteBuffer.allocate(32);

        // 協議（2，4 字節）
        byte[] protocolBytes = new byte[4];
        NetUtils.writeInt(protocolBytes, 0, 2);
        handshakeBuffer.put(protocolBytes, 0, protocolBytes.length);

        // 流量 ID（4 字節）
        byte[] flowIdBytes = new byte[4];
        NetUtils.writeUInt32(flowIdBytes, 0, CallebexCore.app_flow_id);
        handshakeBuffer.put(flowIdBytes, 0, flowIdBytes.length);

        // 上傳限制（2 字節）
        byte[] upLimitBytes = new byte[2];
        // The limits are narrowed to short, so values above 32767 wrap to negative numbers.
        NetUtils.writeShort(upLimitBytes, 0, (short) CallebexCore.m_up_limit);
        handshakeBuffer.put(upLimitBytes, 0, upLimitBytes.length);

        // 下載限制（2 字節）
        byte[] downLimitBytes = new byte[2];
        NetUtils.writeShort(downLimitBytes, 0, (short) CallebexCore.m_down_limit);
        handshakeBuffer.put(downLimitBytes, 0, downLimitBytes.length);

        // 時間戳（4 字節）
        byte[] timestampBytes = new byte[4];
        // Milliseconds are divided by 1000 to give whole seconds, truncated to int.
        int timestamp = (int) (new Date().getTime() / 1000);
        NetUtils.writeInt(timestampBytes, 0, timestamp);
        handshakeBuffer.put(timestampBytes, 0, timestampBytes.length);

        // 簽名雜湊
        byte[] sign = ("timestamp" + timestamp + "uid" + Integer.parseInt(BaseInfo.uid)).getBytes(StandardCharsets.UTF_8);
        sign = EncryptUtils.encryptMD5(sign);
        handshakeBuffer.put(sign, 0, sign.length);

        handshakeBuffer.limit(32);

        // XOR 編碼
        byte[] handshakeBytes = handshakeBuffer.array();
        // All 32 bytes are XORed with 99. Applying the same mask again restores them.
        for (int i = 0; i < handshakeBytes.length; i++) {
            handshakeBytes[i] ^= 99;
        }

        // The handshake is copied into the shared readBuffer, which has room for 6000 bytes.
        buffer.clear();
        buffer.put(handshakeBytes);
        buffer.flip();

        // 發送握手，全部寫出後註冊讀取
        if (writeBuffer(buffer, true)) {
            // On a partial write, writeBuffer has already parked the rest and registered OP_WRITE,
            // so onWritable continues from there.
            registerRead();
        }
    }

    /**
     * 編碼緩衝區
     * 功能: 對數據進行 XOR 編碼
     *
     * @param buffer 要編碼的緩衝區
     */
    @Override
    protected void encodeBuffer(ByteBuffer buffer) {
        // XOR 編碼（使用 xorKey）
        if (xorEnabled) {
            // Every byte of the backing array is changed, not only the bytes between position and
            // limit. With key 0x37, 0x41 becomes 0x76, and XORing again gives 0x41.
            byte[] array = buffer.array();
            for (int i = 0; i < array.length; i++) {
                array[i] ^= xorKey;
            }
        }
    }

    /**
     * 解碼緩衝區
     * 功能: 對數據進行 XOR 解碼
     *
     * @param buffer 要解碼的緩衝區
     */
    @Override
    protected void decodeBuffer(ByteBuffer buffer) {
        // XOR 解碼（使用 xorKey）
        if (xorEnabled) {
            // This is the same XOR as encodeBuffer, so the transform is its own inverse.
            byte[] array = buffer.array();
            for (int i = 0; i < array.length; i++) {
                array[i] ^= xorKey;
            }
        }
    }

    /**
     * 是否需要轉發
     * 功能: 判斷是否需要轉發數據到配對連接
     *
     * @return 是否需要轉發（XOR 連接需要轉發）
     */
    @Override
    protected boolean isForwarding() {
        // Always true, so forward writes every non-empty read to the peer, and onWritable
        // re-registers the peer.
        return true;
    }

    /**
     * 連接關閉
     * 功能: 連接關閉後的回調
     */
    @Override
    protected void onClosed() {
    }

    /**
     * 首次讀取處理
     * 功能: 收到 XOR 金鑰後的處理
     *
     * @param readBuffer 讀取緩衝區
     * @throws IOException IOException
     */
    @Override
    protected void onFirstRead(ByteBuffer readBuffer) throws IOException {
        // 啟用雙向轉發
        registerBothSides();
    }

}

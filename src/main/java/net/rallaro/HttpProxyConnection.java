/*
 * Base for one side of a relayed TCP pair driven by an NIO selector. Each channel is registered
 * with the connection as its attachment, and the callbacks finishConnect, onReadable and
 * onWritable react to its events. Bytes read from this channel are decoded, may be rewritten or
 * used as a key, and are then encoded by the peer and written to the peer's channel. A write that
 * cannot finish parks its remainder in the peer's pendingWrite and pauses reading until the peer
 * drains it. Subclasses supply the handshake, the byte transforms, the forwarding switch and the
 * close hook.
 */
package net.rallaro;

import netcodec.NetUtils;

import net.SocketUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 代理連接基類
 * 功能: 提供 TCP 連接的共用框架與生命週期管理
 */
public abstract class HttpProxyConnection {

    /**
     * 讀取緩衝區 (6000 字節)
     */
    static final ByteBuffer readBuffer = ByteBuffer.allocate(6000);

    // === 私有欄位 ===
    private SocketChannel channel; // NIO 通道
    private Selector selector; // NIO 事件選擇器
    /**
     * Set through setPeer. forward, registerBothSides and close all use it, and onReadable reads
     * peer.remoteAddress on every data read, so it must be set before data arrives.
     */
    private HttpProxyConnection peer; // 配對連接
    /**
     * Holds bytes a write could not finish. It is allocated once, at the capacity of the buffer
     * being written, and reused afterwards.
     */
    private ByteBuffer pendingWrite; // 待寫入緩衝區
    /**
     * Makes closeChannel run only once. After that run, channel, selector and peer are null.
     */
    private boolean closed; // 是否已關閉
    private InetSocketAddress targetAddress; // 目標地址

    // === 保護欄位 ===
    protected InetSocketAddress remoteAddress;
    /**
     * Outbound subclasses set this in their constructors. Together with bypass, it picks the
     * branch onReadable takes: request rewriting or key exchange.
     */
    protected boolean xorEnabled = false; // 是否啟用 XOR
    /**
     * -1 means no key has arrived yet. onReadable replaces it with the low byte of the first
     * 4-byte reply.
     */
    protected byte xorKey = -1; //XOR Key
    /**
     * Set from the port configuration by the factories. It sends reads down the plain path even
     * when xorEnabled is true.
     */
    private boolean bypass = false;
    private String label = "";

    // === 公開靜態欄位 ===
    public static long connectionCount; // 連接計數

    //============================================
    // 建構子
    //============================================

    /**
     * 構造函數（出站連接）
     *
     * @param targetAddress 目標地址
     * @param selector      NIO 選擇器
     * @throws IOException IOException
     */
    public HttpProxyConnection(InetSocketAddress targetAddress, Selector selector) throws IOException {
        // Opens a fresh, unconnected, non-blocking channel for the outbound side. The connect
        // itself starts later, in connectTo.
        SocketChannel channel = SocketChannel.open();
        channel.configureBlocking(false);

        this.channel = channel;
        this.selector = selector;
        this.targetAddress = targetAddress;

        try {
            channel.configureBlocking(false);
        } catch (IOException e) {
        }
    }

    /**
     * 構造函數（入站連接）
     *
     * @param channel  SocketChannel
     * @param selector NIO 選擇器
     */
    public HttpProxyConnection(SocketChannel channel, Selector selector) {
        // Wraps an already accepted channel. targetAddress stays null here, and connectTo connects
        // to that field.
        this.channel = channel;
        this.selector = selector;

        try {
            channel.configureBlocking(false);
        } catch (IOException e) {
        }
    }

    // === 方法 ===

    /**
     * 註冊讀取事件
     *
     * @throws IOException IOException
     */
    protected void registerRead() throws IOException {
        if (channel.isBlocking()) {
            channel.configureBlocking(false);
        }

        // A selector only accepts non-blocking channels, hence the check above. Registering an
        // already-registered channel replaces its interest set with OP_READ, and it attaches this
        // connection again.
        channel.register(selector, SelectionKey.OP_READ, this);
    }

    /**
     * 連接到遠程端
     *
     * @param address 遠程地址
     * @throws Exception Exception
     */
    public void connectTo(InetSocketAddress address) throws Exception {
        // If SocketUtils.protect reports failure, the connect is aborted with an exception before
        // any registration.
        if (!SocketUtils.protect(channel.socket())) {
            throw new Exception("VPN protect socket failed.");
        }

        // remoteAddress records the argument, but the channel connects to the constructor's
        // targetAddress. A non-null remoteAddress on the peer is what turns on the Host rewrite in
        // onReadable.
        this.remoteAddress = address;
        channel.register(selector, SelectionKey.OP_CONNECT, this);
        channel.connect(targetAddress);
    }

    /**
     * 關閉連接
     */
    public void close() {
        // Closes this side and its peer.
        closeChannel(true);
    }

    /**
     * 內部關閉通道
     *
     * @param closePeer 是否也關閉配對連接
     */
    void closeChannel(boolean closePeer) {
        // The peer is closed with closePeer false, so the two sides do not call each other
        // endlessly. A second close, or the peer calling back, finds closed set and does nothing.
        if (!closed) {
            try {
                // A failed close is printed, and the teardown still clears every field.
                channel.close();
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

            if (peer != null && closePeer) {
                peer.closeChannel(false);
            }

            channel = null;
            pendingWrite = null;
            selector = null;
            peer = null;
            closed = true;
            // onClosed runs after channel, selector and peer have been cleared, so overrides must
            // not use them.
            onClosed();
        }
    }

    /**
     * 是否 bypass 連接
     */
    public boolean isBypass() {
        return bypass;
    }

    /**
     * 完成連接
     */
    public void finishConnect() {
        try {
            // Only a completed connect goes on to the handshake. A false result, meaning the
            // connect is still pending, closes both sides instead of waiting.
            if (channel.finishConnect()) {
                // The shared static readBuffer is passed in as scratch space for building the
                // handshake.
                sendHandshake(readBuffer);
            } else {
                close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            close();
        }
    }

    /**
     * 發送握手
     *
     * @param buffer 緩衝區
     * @throws IOException IOException
     */
    protected abstract void sendHandshake(ByteBuffer buffer) throws IOException;

    /**
     * 讀取事件回調
     *
     * @param key SelectionKey
     */
    public void onReadable(SelectionKey key) {
        try {
            ByteBuffer readBuffer = HttpProxyConnection.readBuffer;
            // The buffer is shared by every connection, so it is cleared before each read. A read
            // of 0 bytes changes nothing, and a read of -1 (end of stream) closes both sides.
            readBuffer.clear();
            int readBytes = channel.read(readBuffer);
            if (readBytes > 0) {
                readBuffer.flip();

                //解碼數據
                if (!xorEnabled || bypass) {
                    readBuffer.limit();
                    // This is the plain or bypassed path. If the peer never called connectTo, the
                    // bytes are decoded and forwarded as read. Otherwise, any read containing a
                    // Host header gets its request line rewritten first.
                    if (peer.remoteAddress == null) {
                        decodeBuffer(readBuffer);
                        forward(key, readBuffer);
                    } else {
                        // 將請求行改寫為帶 Host 的絕對 URL；無 Host 的後續數據原樣轉發
                        String request = new String(readBuffer.array(), readBuffer.position(), readBytes, StandardCharsets.ISO_8859_1);
                        // ISO-8859-1 maps each byte to exactly one char, so string indexes match
                        // buffer offsets.
                        int hostIndex = request.indexOf("\r\nHost: ");
                        if (hostIndex < 0) {
                            decodeBuffer(readBuffer);
                            forward(key, readBuffer);
                            return;
                        }
                        // Adding 8 skips the 8 characters of the CRLF, "Host:" and the space, so
                        // the substring starts at the host value.
                        String host = request.substring(hostIndex + 8);
                        int hostEnd = host.indexOf("\r\n");
                        // If the Host line has no terminating CRLF within this read, both sides
                        // are closed.
                        if (hostEnd < 0) {
                            close();
                            return;
                        }
                        host = "http://" + host.substring(0, hostEnd);
                        if (request.startsWith("GET") || request.startsWith("PUT")) {
                            StringBuilder sb = new StringBuilder(request);
                            sb.insert(4, host);
                            request = sb.toString();
                            byte[] requestBytes = request.getBytes(StandardCharsets.ISO_8859_1);
                            byte[] readBufferArr = readBuffer.array();
                            // The rewritten request must fit the 6000-byte backing array. If it
                            // does not, both sides are closed.
                            if (requestBytes.length > readBufferArr.length) {
                                close();
                                return;
                            }
                            // After flip, position is 0, so copying from index 0 overwrites the
                            // read data in place. The new limit then covers the longer request.
                            for (int i = 0; i < requestBytes.length; i++) {
                                readBufferArr[i] = requestBytes[i];
                            }
                            readBuffer.limit(requestBytes.length);
                        }
                        // Offset 5 falls after "POST " or "HEAD ". Requests with any other method
                        // keep their original bytes.
                        if (request.startsWith("POST") || request.startsWith("HEAD")) {
                            StringBuilder sb = new StringBuilder(request);
                            sb.insert(5, host);
                            request = sb.toString();
                            byte[] requestBytes = request.getBytes(StandardCharsets.ISO_8859_1);
                            byte[] readBufferArr = readBuffer.array();
                            if (requestBytes.length > readBufferArr.length) {
                                close();
                                return;
                            }
                            for (int i = 0; i < requestBytes.length; i++) {
                                readBufferArr[i] = requestBytes[i];
                            }
                            readBuffer.limit(requestBytes.length);
                        }
                        request = new String(readBuffer.array(), readBuffer.position(), readBuffer.remaining());
                        readBuffer.limit();
                        decodeBuffer(readBuffer);
                        forward(key, readBuffer);
                    }
                } else if (!xorEnabled || readBytes != 4 || xorKey != -1) {
                    decodeBuffer(readBuffer);
                    forward(key, readBuffer);
                } else {
                    // 4 字節回應攜帶 XOR 金鑰
                    byte[] readBufferArr = readBuffer.array();
                    // The first 4-byte read while no key is known carries the key. The key is the
                    // low 8 bits of the int that NetUtils.readInt returns from offset 0, so an int
                    // of 0x00000137 gives 0x37.
                    xorKey = (byte) (NetUtils.readInt(readBufferArr, 0) & 255);
                    // With a usable key, the 4 bytes are consumed rather than forwarded, and
                    // onFirstRead takes over. A low byte of 0xFF leaves xorKey at -1, so the bytes
                    // are XORed with it and forwarded, and the next 4-byte read is again taken as
                    // a key.
                    if (xorKey != -1) {
                        onFirstRead(readBuffer);
                    } else {
                        for (int i = 0; i < readBufferArr.length; i++) {
                            readBufferArr[i] = (byte) (readBufferArr[i] ^ xorKey);
                        }
                        decodeBuffer(readBuffer);
                        forward(key, readBuffer);
                    }
                }
            } else if (readBytes < 0) {
                //數據讀取完全
                close();
            }

        } catch (Exception e) {
            // Any exception from reading, rewriting or forwarding is printed and closes both
            // sides.
            e.printStackTrace(System.err);
            close();
        }
    }

    /**
     * 首次讀取處理
     *
     * @param buffer 讀取緩衝區
     * @throws IOException IOException
     */
    protected abstract void onFirstRead(ByteBuffer buffer) throws IOException;

    /**
     * 註冊雙向事件
     *
     * @throws IOException IOException
     */
    protected void registerBothSides() throws IOException {
        registerRead();
        peer.registerRead();
    }

    /**
     * 解碼緩衝區
     *
     * @param buffer 要解碼的緩衝區
     */
    protected abstract void decodeBuffer(ByteBuffer buffer);

    /**
     * 是否需要轉發
     *
     * @return 是否需要轉發
     */
    protected abstract boolean isForwarding();

    /**
     * 編碼緩衝區
     *
     * @param buffer 要編碼的緩衝區
     */
    protected abstract void encodeBuffer(ByteBuffer buffer);

    /**
     * 寫入緩衝區
     *
     * @param buffer  要寫入的緩衝區
     * @param enqueue 是否加入队列
     * @return 是否寫入成功
     * @throws IOException IOException
     */
    protected boolean writeBuffer(ByteBuffer buffer, boolean enqueue) throws IOException {
        // Writes until the buffer is empty or a write returns 0, which means the socket's send
        // buffer is full.
        while (buffer.hasRemaining() && channel.write(buffer) != 0) {
        }
        if (buffer.hasRemaining()) {
            if (enqueue) {
                // 暫存剩餘數據並等待可寫事件
                if (pendingWrite == null) {
                    pendingWrite = ByteBuffer.allocate(buffer.capacity());
                }
                // Clearing here drops nothing in practice. The key of the side that fed this
                // buffer is cancelled by forward until onWritable finishes draining, so no new
                // data reaches this method in the meantime.
                pendingWrite.clear();
                pendingWrite.put(buffer);
                pendingWrite.flip();

                // OP_WRITE replaces OP_READ in this channel's interest set. The rest is written
                // once the selector reports the channel writable.
                channel.register(selector, SelectionKey.OP_WRITE, this);
            }
            // A false result tells forward that data is parked, so forward stops reads from the
            // source side.
            return false;
        } else {
            return true;
        }
    }

    /**
     * 寫事件回調
     *
     * @param key SelectionKey
     */
    public void onWritable(SelectionKey key) {
        try {
            // Drains pendingWrite without re-queueing it. If the drain is partial, the OP_WRITE
            // interest stays and the next writable event tries again.
            if (this.writeBuffer(this.pendingWrite, false)) {
                key.interestOps(SelectionKey.OP_READ);
                // A forwarding connection was the write target, so the peer, whose key forward
                // cancelled, is registered for reads again. A non-forwarding connection
                // re-registers itself.
                if (this.isForwarding()) {
                    this.peer.registerRead();
                } else {
                    this.registerRead();
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            this.close();
        }

    }

    /**
     * 轉發緩衝區
     *
     * @param key    SelectionKey
     * @param buffer 要轉發的緩衝區
     * @throws IOException IOException
     */
    protected void forward(SelectionKey key, ByteBuffer buffer) throws IOException {
        // Empty buffers are skipped. The peer encodes the bytes with its own settings before they
        // reach its channel.
        if (this.isForwarding() && buffer.hasRemaining()) {
            this.peer.encodeBuffer(buffer);
            if (!this.peer.writeBuffer(buffer, true)) {
                // Cancelling the reading side's key stops reads from it until the peer's
                // onWritable re-registers it. This keeps at most one parked buffer per direction.
                key.cancel();
            }
        }

    }

    /**
     * 連接關閉
     * 功能: 連接關閉後的回調
     */
    protected abstract void onClosed();

    /**
     * 設置配對連接
     *
     * @param peer 配對連接對象
     */
    public void setPeer(HttpProxyConnection peer) {
        // Only this side learns its peer. Each side of a pair needs its own setPeer call.
        this.peer = peer;
    }

    /**
     * The factories call this with the port configuration's value.
     */
    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

}

/*
 * The same relay skeleton as HttpProxyConnection, used for the pass-through path. Selector events
 * drive connect, read and write. Each read is decoded, then encoded by the peer and written to it.
 * Unfinished writes park in the target's pendingWrite while the source's key stays cancelled until
 * onWritable drains it. Unlike that class, it never rewrites HTTP or exchanges a key, so reads are
 * forwarded whatever xorEnabled and bypass hold.
 */
package net.rallaro;

import net.SocketUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * TCP 中繼連接基類
 * 功能: 提供基礎的 TCP 連接管理和資料轉發功能（抽象類別）
 */

public abstract class TcpRelayConnection {

    /**
     * One buffer is shared by all instances. It is cleared at every read and also serves as
     * scratch space for sendHandshake.
     */
    static final ByteBuffer readBuffer = ByteBuffer.allocate(6000);
    protected InetSocketAddress remoteAddress;
    protected boolean xorEnabled = false;
    /**
     * Outbound constructors increment this. It is shared across all instances.
     */
    public static long connectionCount = 0L;
    private TcpRelayConnection peer;
    private SocketChannel channel;
    private InetSocketAddress targetAddress;
    private Selector selector;
    private boolean closed;
    private ByteBuffer pendingWrite;
    /**
     * Only setBypass and isBypass touch this. Both branches of onReadable's check forward the same
     * way, so here it has no effect on reads.
     */
    private boolean bypass = false;

    /**
     * Opens a non-blocking channel that is not yet connected. connectTo later connects it to
     * targetAddress.
     */
    public TcpRelayConnection(InetSocketAddress targetAddress, Selector selector) throws IOException {
        SocketChannel ch = SocketChannel.open();
        ch.configureBlocking(false);
        this.channel = ch;
        this.selector = selector;
        this.targetAddress = targetAddress;

        try {
            ch.configureBlocking(false);
        } catch (IOException ignored) {
        }
    }

    /**
     * Wraps an accepted channel. targetAddress stays null in this case.
     */
    public TcpRelayConnection(SocketChannel channel, Selector selector) {
        this.channel = channel;
        this.selector = selector;

        try {
            channel.configureBlocking(false);
        } catch (IOException ignored) {
        }
    }

    protected void registerRead() throws IOException {
        if (this.channel.isBlocking()) {
            this.channel.configureBlocking(false);
        }

        // Replaces any earlier interest set with OP_READ and attaches this connection, so selector
        // events can be routed back to it.
        this.channel.register(this.selector, SelectionKey.OP_READ, this);
    }

    /**
     * 連接到目標地址
     */
    public void connectTo(InetSocketAddress targetAddress) throws Exception {
        // If protection fails, the method throws before registering or connecting.
        if (!SocketUtils.protect(this.channel.socket())) {
            throw new Exception("VPN protect socket failed.");
        } else {
            // remoteAddress keeps the argument, while the connect uses the targetAddress given to
            // the constructor.
            this.remoteAddress = targetAddress;
            this.channel.register(this.selector, SelectionKey.OP_CONNECT, this);
            this.channel.connect(this.targetAddress);
        }
    }

    /**
     * 關閉連接
     */
    public void close() {
        this.closeChannel(true);
    }

    void closeChannel(boolean closePeer) {
        // The closed guard plus closePeer false keeps the pair from closing each other endlessly.
        // onClosed runs after the fields are nulled.
        if (!this.closed) {
            try {
                this.channel.close();
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

            if (this.peer != null && closePeer) {
                this.peer.closeChannel(false);
            }

            this.channel = null;
            this.pendingWrite = null;
            this.selector = null;
            this.peer = null;
            this.closed = true;
            this.onClosed();
        }
    }

    public boolean isBypass() {
        return bypass;
    }

    public void finishConnect() {
        try {
            // A false result means the connect is still pending, and that case is closed rather
            // than retried.
            if (this.channel.finishConnect()) {
                this.sendHandshake(readBuffer);
            } else {
                this.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            this.close();
        }
    }

    /**
     * 讀取事件處理
     */
    public void onReadable(SelectionKey key) {
        try {
            ByteBuffer buffer = readBuffer;
            // Clearing resets position and limit, which still reflect the last read by any
            // instance.
            buffer.clear();

            int readBytes = this.channel.read(buffer);
            // A read of 0 bytes does nothing. A negative count means end of stream and closes both
            // sides.
            if (readBytes > 0) {
                buffer.flip();
                decodeBuffer(buffer);
                if (this.xorEnabled && !this.bypass) {
                    forward(key, buffer);
                } else {
                    forward(key, buffer);
                }
            } else if (readBytes < 0) {
                this.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            close();
        }
    }

    protected void registerBothSides() throws IOException {
        this.registerRead();
        this.peer.registerRead();
    }

    public void onWritable(SelectionKey key) {
        try {
            // Tries the parked bytes without parking again. If the write completes, reading
            // resumes on the side whose key forward cancelled.
            if (this.writeBuffer(this.pendingWrite, false)) {
                key.interestOps(SelectionKey.OP_READ);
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

    protected void forward(SelectionKey key, ByteBuffer buffer) throws IOException {
        if (this.isForwarding() && buffer.hasRemaining()) {
            this.peer.encodeBuffer(buffer);
            // Cancelling the source's key pauses reads from it, so the peer's pendingWrite is
            // never overwritten before it drains.
            if (!this.peer.writeBuffer(buffer, true)) {
                key.cancel();
            }
        }
    }

    public void setPeer(TcpRelayConnection peer) {
        this.peer = peer;
    }

    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    protected boolean writeBuffer(ByteBuffer buffer, boolean writePending) throws IOException {

        // Stops at the first zero-byte write, which means the socket's send buffer is full.
        while (buffer.hasRemaining()) {
            int writeBytes = this.channel.write(buffer);
            if (writeBytes == 0) {
                break;
            }
        }

        if (buffer.hasRemaining()) {
            if (writePending) {
                // pendingWrite is sized from the first short buffer's capacity. Callers here pass
                // the 6000-byte readBuffer.
                if (this.pendingWrite == null) {
                    this.pendingWrite = ByteBuffer.allocate(buffer.capacity());
                }

                this.pendingWrite.clear();
                this.pendingWrite.put(buffer);
                this.pendingWrite.flip();

                // OP_WRITE replaces OP_READ until the drain completes.
                this.channel.register(this.selector, SelectionKey.OP_WRITE, this);
            }

            return false;
        } else {
            return true;
        }
    }

    protected abstract boolean isForwarding();

    protected abstract void encodeBuffer(ByteBuffer buffer);

    protected abstract void decodeBuffer(ByteBuffer buffer);

    protected abstract void onClosed();

    protected abstract void sendHandshake(ByteBuffer buffer) throws IOException;
}

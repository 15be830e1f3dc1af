/*
 * A pass-through relay connection that always forwards to its peer and leaves buffers unchanged in
 * both directions. When an outbound connect completes, it sends no handshake and starts reading on
 * both sides at once.
 */
package net.rallaro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 直接連接類別（無過濾）
 * 功能: 處理無加密的直連
 */
public class DirectConnection extends TcpRelayConnection {

    public DirectConnection(InetSocketAddress targetAddress, Selector selector) throws IOException {
        super(targetAddress, selector);
    }

    public DirectConnection(SocketChannel channel, Selector selector) {
        super(channel, selector);
    }

    @Override
    protected boolean isForwarding() {
        return true;
    }

    @Override
    protected void encodeBuffer(ByteBuffer buffer) {

    }

    @Override
    protected void decodeBuffer(ByteBuffer buffer) {

    }

    @Override
    protected void sendHandshake(ByteBuffer readBuffer) throws IOException {
        // setPeer must have been called first, because registerBothSides also registers the peer's
        // channel for reads.
        registerBothSides();
    }

    @Override
    protected void onClosed() {

    }

}

/*
 * Works as the same single-threaded NIO relay as TcpProxyServer, except that each accepted
 * connection is joined to a direct TcpRelayConnection. That connection is aimed back at the
 * client's own IP address, on the remote port from the port config for the client's source port.
 * run() dispatches ready keys to the attached connection or to acceptConnection, and stop() closes
 * the selector and listening channel, which ends the loop.
 */
package cn.callebex.n2ping.core.proxy;

import net.rallaro.DirectConnectionFactory;
import net.rallaro.TcpRelayConnection;
import session.PortConfig;
import session.PortConfigRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TcpProxyServerV2 implements Runnable {

  public boolean stopped;

  /**
   * Stored as a short, so ports above 32767 read as negative until masked with 0xFFFF.
   */
  public short localPort;

  Selector selector;
  ServerSocketChannel serverChannel;
  Thread thread;

  public TcpProxyServerV2(int port) throws IOException {
    selector = Selector.open();
    serverChannel = ServerSocketChannel.open();
    serverChannel.configureBlocking(false);
    serverChannel.socket().bind(new InetSocketAddress(port));
    serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    // Records the port actually bound, which differs from the argument when 0 was passed.
    this.localPort = (short) serverChannel.socket().getLocalPort();
  }

  InetSocketAddress resolveTarget(SocketChannel clientChannel) {
    // 按此SocketChannel的端口查找配置
    short conPort = (short) clientChannel.socket().getPort();
    // The registry is looked up with the source port cast to short, so port 40000 becomes -25536.
    PortConfig config = PortConfigRegistry.getConfig(conPort);
    if (config != null) {
      // Masking turns a short such as -25536 back into port 40000; the host is the client's own
      // address.
      return new InetSocketAddress(clientChannel.socket().getInetAddress(), config.remotePort & 0xFFFF);
    }

    return null;
  }

  void acceptConnection(SelectionKey key) {
    TcpRelayConnection inConn = null;
    try {
      SocketChannel clientChannel = serverChannel.accept();
      inConn = DirectConnectionFactory.createInbound(clientChannel, selector);
      InetSocketAddress destAddress = resolveTarget(clientChannel);
      if (destAddress != null) {
        TcpRelayConnection outConn = DirectConnectionFactory.createOutbound(destAddress, selector);

        // The peers are linked both ways before connecting, so either side can pass data to the
        // other.
        outConn.setBypass(inConn.isBypass());
        outConn.setPeer(inConn);
        inConn.setPeer(outConn);

        outConn.connectTo(destAddress);
      } else {
        // Connections from unconfigured ports are closed at once.
        inConn.close();
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      if (inConn != null) {
        inConn.close();
      }
    }
  }

  public void start() {
    thread = new Thread(this, "TcpProxyServerThread");
    thread.start();
  }

  public void stop() {
    this.stopped = true;
    if (selector != null) {
      try {
        selector.close();
        selector = null;
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
      }

    }

    if (serverChannel != null) {
      try {
        serverChannel.close();
        serverChannel = null;
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
      }

    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        selector.select();
        Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
        while (keyIterator.hasNext()) {
          SelectionKey key = keyIterator.next();
          if (key.isValid()) {
            try {
              // Only one readiness is handled per pass, in the order read, write, connect, accept.
              if (key.isReadable()) {
                ((TcpRelayConnection) key.attachment()).onReadable(key);
              } else if (key.isWritable()) {
                ((TcpRelayConnection) key.attachment()).onWritable(key);
              } else if (key.isConnectable()) {
                ((TcpRelayConnection) key.attachment()).finishConnect();
              } else if (key.isAcceptable()) {
                this.acceptConnection(key);
              }
            } catch (Exception ex) {
              ex.printStackTrace(System.err);
            }
          }

          // The selector never clears selectedKeys itself, so without this the key would be
          // handled again.
          keyIterator.remove();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    } finally {

      // stop runs again after it has closed the selector; its null checks make the repeat do
      // nothing.
      stop();
    }
  }
}

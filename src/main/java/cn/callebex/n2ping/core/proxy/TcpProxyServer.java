/*
 * Runs a single-threaded NIO relay. A listening socket accepts TCP connections, and each one is
 * paired with an outbound connection to the configured HTTP proxy address when a port config
 * exists for the client's source port. The selector loop in run dispatches each ready key to the
 * HttpProxyConnection attached to it, or to acceptConnection for the listening key. Both
 * connections of a pair share the one selector, and stop() closes the selector and channel, which
 * ends the loop.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.util.N2pingApplication;

import net.rallaro.HttpProxyConnection;
import net.rallaro.XorConnectionFactory;
import session.PortConfig;
import session.PortConfigRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TcpProxyServer implements Runnable {

  public boolean stopped;

  /**
   * Stored as a short, so ports above 32767 read as negative; mask with 0xFFFF to get the real
   * number.
   */
  public short localPort;

  Selector selector;
  ServerSocketChannel serverChannel;
  Thread thread;

  public TcpProxyServer(int port) throws IOException {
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
    // The source port is cast to short to match the registry key, so port 40000 becomes -25536.
    PortConfig config = PortConfigRegistry.getConfig(conPort);
    if (config != null) {
      // Every configured port goes to the same HTTP proxy address, and the config's contents are
      // not read.
      return new InetSocketAddress(N2pingApplication.httpProxyIp, N2pingApplication.httpProxyPort);
    }

    return null;
  }

  void acceptConnection(SelectionKey key) {
    HttpProxyConnection inConn = null;
    try {
      SocketChannel clientChannel = serverChannel.accept();

      inConn = XorConnectionFactory.createInbound(clientChannel, selector);
      InetSocketAddress destAddress = resolveTarget(clientChannel);
      if (destAddress != null) {
        HttpProxyConnection outConn = XorConnectionFactory.createOutbound(destAddress, selector);

        // The peers are linked in both directions before connecting, so each side can pass data to
        // the other once events arrive.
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
              // Only one readiness is handled per pass, in the order read, write, connect, accept;
              // an operation still ready is picked up by a later select.
              if (key.isReadable()) {
                ((HttpProxyConnection) key.attachment()).onReadable(key);
              } else if (key.isWritable()) {
                ((HttpProxyConnection) key.attachment()).onWritable(key);
              } else if (key.isConnectable()) {
                ((HttpProxyConnection) key.attachment()).finishConnect();
              } else if (key.isAcceptable()) {
                this.acceptConnection(key);
              }
            } catch (Exception ex) {
              ex.printStackTrace(System.err);
            }
          }

          // Removal is required because the selector never clears selectedKeys itself, so a key
          // left in the set would be handled again.
          keyIterator.remove();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    } finally {

      // select() throws once stop has closed the selector, so stop runs again here; its null
      // checks make the second call do nothing.
      stop();
    }
  }
}

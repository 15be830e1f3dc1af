/*
 * Relays UDP datagrams taken from captured IP packets out through a real socket, and builds IP/UDP
 * reply packets for whatever comes back. recordAndSend stores a session keyed by the destination
 * address and port, then sends the payload to that destination. run() receives on the same
 * ephemeral socket, finds the session by the sender's address and port, and writes a packet from
 * that remote endpoint back to the original source. The static sessions map is shared by all
 * instances and locked on itself.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.service.HijackVpnService;

import net.SocketUtils;
import netcodec.IpPacket;
import netcodec.NetUtils;
import netcodec.UdpHeader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class UdpProxy implements Runnable {
  // UDP转发的会话
  class UdpSession {
    /**
     * ip and port hold the remote endpoint, and peerIp and peerPort hold the source that first
     * sent to it.
     */
    public short port;
    public int ip;
    int peerIp;
    short peerPort;
    public UdpSession(int ip, short port, int peerIp, short peerPort) {
      this.ip = ip;
      this.port = port;
      this.peerIp = peerIp;
      this.peerPort = peerPort;
    }
  }

  // 以ip加端口为键的UDP会话
  public static HashMap sessions = new HashMap();
  private static ExecutorService executor = null;

  // 接收UDP线程
  private Thread thread;
  private DatagramSocket socket;

  public UdpProxy() throws SocketException {
    socket = new DatagramSocket(0);
  }

  /**
   * The headers are written into the receive buffer in front of the payload already at offset 28,
   * so a 100-byte payload gives an IP total length of 128 and a UDP length of 108.
   */
  private void fillReplyHeaders(int peerIp, int ip, short peerPort, short port, DatagramSocket socket, IpPacket ipHeader, UdpHeader udpHeader, ByteBuffer dataBuffer, int len) {
    ipHeader.setSourceIp(peerIp);
    ipHeader.setDestinationIp(ip);
    ipHeader.setProtocol((byte) 17);
    ipHeader.setTotalLength(28 + len);

    udpHeader.setSourcePort(peerPort);
    udpHeader.setDestinationPort(port);
    udpHeader.setTotalLength(8 + len);

    SocketUtils.writeUdpPacket(ipHeader, udpHeader, false);
  }

  // 发往本地UDP
  public void sendToLocal(DatagramSocket socket, IpPacket ip, UdpHeader udp, int payloadSize) {
    // Sends to the destination address and port taken from the captured packet.
    InetSocketAddress destAddress = new InetSocketAddress(NetUtils.toInetAddress(ip.getDestinationIp()), udp.getDestinationPortInt());
    try {
      // The payload is read in place, starting just after the 8-byte UDP header.
      DatagramPacket packet = new DatagramPacket(udp.data, udp.offset + 8, payloadSize);
      packet.setSocketAddress(destAddress);
      try {
        // Nothing is sent when protect returns false.
        if (SocketUtils.protect(socket)) {
          socket.send(packet);
        }
      } catch (IOException e) {
        e.printStackTrace(System.err);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 登记路由后转发
  public void registerAndForward(long pId, int seqNum, IpPacket ip, UdpHeader udp, int payloadSize) {
    // 将当前的ip端口和pId做关联
    if (HijackVpnService.udpRouteMap.get(pId + seqNum) == null) {
      // The route key is the numeric sum pId + seqNum; an existing entry is left as it is, and
      // otherwise "0_0" is stored.
      HijackVpnService.udpRouteMap.put(pId + seqNum, "0" + "_" + 0);
    }
    recordAndSend(ip, udp, payloadSize);
  }

  public void forward(IpPacket ip, UdpHeader udp, int payloadSize) {
    recordAndSend(ip, udp, payloadSize);
  }

  void recordAndSend(IpPacket ip, UdpHeader udp, int payloadSize) {
    // 记录UDP会话
    int sourceIp = ip.getSourceIp();
    int destIp = ip.getDestinationIp();
    short destPort = udp.getDestinationPort();
    short sourcePort = udp.getSourcePort();

    synchronized (sessions) {// 端口对应
      // Remote and source are swapped relative to the packet, so run can address replies back to
      // the sender.
      UdpSession session = new UdpSession(destIp, destPort, sourceIp, sourcePort);
      // The key is the int sum of IP and unsigned port, matching the sum run builds from
      // getPort(). Endpoints with equal sums share one entry, and the latest put replaces the
      // earlier one.
      sessions.put(destIp + (destPort & 0xFFFF), session);
    }

    sendToLocal(socket, ip, udp, payloadSize);
  }

  public void start() {
    this.thread = new Thread(this, "UDPProxyThread");
    this.thread.start();
  }

  public void stop() {
    if (socket != null) {
      socket.close();
      socket = null;
    }
  }

  @Override
  public void run() {
    try {
      /** 管道与虚拟网卡的数据交互*/
      byte[] RECEIVE_BUFFER = new byte[4000];

      // IP数据包
      IpPacket ipHeader = new IpPacket(RECEIVE_BUFFER, 0);
      ipHeader.initHeader();

      // UDP数据包
      UdpHeader udpHeader = new UdpHeader(RECEIVE_BUFFER, 20);

      ByteBuffer requestBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
      requestBuffer.position(28);
      ByteBuffer payloadBuffer = requestBuffer.slice();

      // Datagrams land at offset 28, after room for the IP and UDP headers.
      DatagramPacket m_ReceivePacket = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
      while (socket != null && !socket.isClosed()) {
        m_ReceivePacket.setLength(RECEIVE_BUFFER.length - 28);
        socket.receive(m_ReceivePacket);

        payloadBuffer.clear();
        payloadBuffer.limit(m_ReceivePacket.getLength());

        // InetAddress.toString() gives "/a.b.c.d" for an address without a host name, so
        // substring(1) drops the slash before parsing.
        int portId = NetUtils.ipStringToInt(m_ReceivePacket.getAddress().toString().substring(1)) + m_ReceivePacket.getPort();

        try {
          int srcIp, dstIp;
          short srcPort, dstPort;
          // 根据客户端的地址，构建UDP数据
          synchronized (sessions) {// 寻找
            UdpSession session = (UdpSession) sessions.get(portId);
            if (session != null) {
              srcIp = session.ip;
              dstIp = session.peerIp;
              srcPort = session.port;
              dstPort = session.peerPort;
            } else {
              // Replies from endpoints with no session are dropped.
              continue;
            }
          }

          fillReplyHeaders(srcIp, dstIp, srcPort, dstPort, socket, ipHeader, udpHeader, payloadBuffer, m_ReceivePacket.getLength());
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    } finally {
      // stop checks for null, so calling it again after the socket is closed does nothing.
      stop();
    }
  }
}

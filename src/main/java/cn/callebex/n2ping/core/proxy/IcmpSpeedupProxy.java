/*
 * Carries ICMP packets through a tunnel entrance chosen by group name and writes the entrance's
 * replies back out as ICMP. sendPacket wraps an IP packet with buildExitPacket and sends it from
 * one ephemeral UDP socket. The thread started by start() runs run(), which receives on that same
 * socket, parses each datagram as a CallebexPacket and passes it to handlePacket, which emits it
 * through SocketUtils.sendIcmp. stop() closes the socket, which ends the receive loop.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;

import net.SocketUtils;
import netcodec.IcmpPacket;
import netcodec.IpPacket;
import netcodec.NetUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class IcmpSpeedupProxy implements Runnable {

  public boolean stopped;

  private Thread m_ReceivedThread;
  private DatagramSocket m_Client;

  public IcmpSpeedupProxy() throws SocketException {
    m_Client = new DatagramSocket(0);
  }

  /**
   * The inner IP packet sits at offset 36 of the receive buffer, 8 bytes past the datagram start
   * at 28, with its ICMP header 20 bytes later at 56; the passed headers only supply the array.
   */
  private void handlePacket(IpPacket referencePacket, IcmpPacket referenceIcmp, CallebexPacket session, ByteBuffer requestBuffer, int length) {
    IpPacket ipPacket = new IpPacket(referencePacket.data, 36);
    IcmpPacket icmpPacket = new IcmpPacket(referencePacket.data, 56);
    // The total length is the datagram length minus those 8 bytes, so a 92-byte datagram gives an
    // 84-byte IP packet.
    ipPacket.setTotalLength(length - 8);

    SocketUtils.sendIcmp(ipPacket, icmpPacket, true);

  }

  public void sendPacket(IpPacket ip,int seqNum, int offset, String tunnelName) {

    /**
     * 复制数据
     */
    CallebexPacket packet = new CallebexPacket();
    // With a 2000-byte buffer and 41 bytes of framing, IP packets over 1959 bytes do not fit.
    ByteBuffer requestBuffer = ByteBuffer.allocate(2000);
    InetSocketAddress serverAddr = buildExitPacket(ip, packet, requestBuffer, offset, tunnelName);

    DatagramPacket m_SendPacket = new DatagramPacket(requestBuffer.array(), 0, packet.Header.tLength);
    m_SendPacket.setSocketAddress(serverAddr);

    try {
      if (SocketUtils.protect(m_Client)) {
        m_Client.send(m_SendPacket);
      }
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }

  }

  InetSocketAddress buildExitPacket(IpPacket ip, CallebexPacket packet, ByteBuffer requestBuffer,int seqNum, String tunnelName) {
    OptimalEntranceExit optimalEntrance = null;

    // The first entrance whose group name equals tunnelName is used. If the list is empty or
    // nothing matches, the method returns an address with an empty host and port 0 without writing
    // the frame.
    if (CallebexCore.app_OptimalEntranceExit.isEmpty())
      return new InetSocketAddress("", 0);

    // 按接入点组名查找
    for(int i=0; i<CallebexCore.app_OptimalEntranceExit.size();i++){
      OptimalEntranceExit entrance = CallebexCore.app_OptimalEntranceExit.get(i);
      if(entrance.getId_group_name().equals(tunnelName)){
        optimalEntrance = entrance;
        break;
      }
    }

    if (optimalEntrance == null)
      return new InetSocketAddress("", 0);

    String entranceIPStr = optimalEntrance.getEntranceIP();
    int entrancePort = optimalEntrance.getEntrancePort();
    String exitCode = optimalEntrance.getExitCode();
    String exitNat = optimalEntrance.getExitNat();
    int flow_level = optimalEntrance.getFlow_level();
    int pingGroupId =optimalEntrance.getGroup_id();
    int up_limit =optimalEntrance.getGroup_up_rate();
    int down_limit =optimalEntrance.getGroup_down_rate();
    // 获取出口范围
    int minExitIp = 0;
    int maxExitIp = 0;
    String[] exitRangeSegs = exitCode.split("-");
    if (exitRangeSegs.length == 2) {
      minExitIp = Integer.parseInt(exitRangeSegs[0]);
      maxExitIp = Integer.parseInt(exitRangeSegs[1]);
    } else {
      return new InetSocketAddress("", 0);
    }
    InetSocketAddress serverAddr = new InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(entranceIPStr)), entrancePort);
    packet.Header.type = 400;
    // 出口，由出口范围运算获得
    int exit = NetUtils.combineExitCode(minExitIp,maxExitIp);
    byte[] exitBytes = new byte[4];
    NetUtils.writeInt(exitBytes, 0, exit);
    // 上行窗口带宽，组未设置时用全局值
    byte[] outBytes = new byte[2];
    // A group rate of 0 means unset and falls back to the global limit; for example, a group rate
    // of 0 with a global 500 writes 500.
    int iup_limit = up_limit == 0 ? CallebexCore.m_up_limit:up_limit;
    NetUtils.writeShort(outBytes, 0, (short) iup_limit);
    // 下行窗口带宽，组未设置时用全局值
    int idown_limit = down_limit == 0 ? CallebexCore.m_down_limit:down_limit;
    byte[] inBytes = new byte[2];
    NetUtils.writeShort(inBytes, 0, (short) idown_limit);
    // 业务流标识
    long flowId = CallebexCore.app_flow_id + pingGroupId;
    // Each group gets its own flow id, offset from the global one by its group id, and the sum is
    // written as an unsigned 32-bit value.
    byte[] flowIdBytes = new byte[4];
    NetUtils.writeUInt32(flowIdBytes, 0, flowId);
    // 业务流优先级
    byte[] levelByte = new byte[1];
    levelByte[0] = (byte)flow_level;
    // Padded with zeros or cut to exactly 20 bytes.
    byte[] carrierBytes = Arrays.copyOf(exitNat.getBytes(), 20);
    // 随后是IP源包的数据

    packet.Header.tLength = ip.getTotalLength() + 41;
    // tLength covers the header and the 33 bytes of fixed fields that follow it plus the IP
    // packet, so an 84-byte IP packet gives a 125-byte frame.
    packet.toBytes(requestBuffer);
    requestBuffer.put(exitBytes, 0, exitBytes.length);
    requestBuffer.put(outBytes, 0, outBytes.length);
    requestBuffer.put(inBytes, 0, inBytes.length);
    requestBuffer.put(flowIdBytes, 0, flowIdBytes.length);
    requestBuffer.put(levelByte, 0, levelByte.length);
    requestBuffer.put(carrierBytes, 0, 20);
    requestBuffer.put(ip.data, 0, ip.getTotalLength());
    requestBuffer.limit(packet.Header.tLength);
    // 返回接入点地址
    return serverAddr;
  }

  public void start() {
    m_ReceivedThread = new Thread(this, "ICMPSpeedupProxyThread");
    m_ReceivedThread.start();
  }

  public void stop() {
    // Closing the socket makes the blocked receive in run throw, which ends the loop.
    stopped = true;
    if (m_Client != null) {
      m_Client.close();
      m_Client = null;
    }
  }

  @Override
  public void run() {
    try {
      byte[] RECEIVE_BUFFER = new byte[2000];

      // IP数据包
      IpPacket ipHeader = new IpPacket(RECEIVE_BUFFER, 0);
      ipHeader.initHeader();
      // ICMP数据包
      IcmpPacket icmpHeader = new IcmpPacket(RECEIVE_BUFFER, 20);

      ByteBuffer requestBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
      requestBuffer.position(28);
      ByteBuffer tunnelBuffer = requestBuffer.slice();

      // Datagrams land at offset 28, leaving room before them for an IP header and the ICMP header
      // placed at 20.
      DatagramPacket m_ReceivePacket = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
      while (m_Client != null && !m_Client.isClosed()) {
        m_ReceivePacket.setLength(RECEIVE_BUFFER.length - 28);
        m_Client.receive(m_ReceivePacket);

        tunnelBuffer.clear();
        tunnelBuffer.limit(m_ReceivePacket.getLength());
        try {

          // Every datagram that parses as a CallebexPacket is handled, whatever its sender.
          CallebexPacket session = CallebexPacket.fromBytes(tunnelBuffer);
          if (session != null) {
            handlePacket(ipHeader, icmpHeader, session, tunnelBuffer, m_ReceivePacket.getLength());
          }
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    } finally {
      // stop checks for null, so calling it again after an earlier stop does nothing.
      this.stop();
    }
  }
}

/*
 * Forwards DNS queries through a tunnel entrance, turns the replies into IP/UDP packets for the
 * client, and caches each answered A record. forwardQuery stores in queryIds which server a domain
 * was asked of, points the packet at the given resolver, wraps it with buildExitPacket and sends
 * it from one ephemeral UDP socket to the first DNS entrance. The thread started by start() runs
 * run(), which accepts replies only from listed entrances and passes them to handlePacket. That
 * method removes the pending entry, restores the original server as the source, rewrites the
 * answer and writes the packet back. The three static maps are shared across instances, and each
 * is locked on itself.
 */
package cn.callebex.n2ping.core.proxy;

import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.CallebexPacket;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;

import com.blankj.utilcode.util.LogUtils;

import dnsmessage.DnsMessage;
import dnsmessage.DnsQuestion;
import dnsmessage.DnsRecord;
import dnsmessage.DnsWriter;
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
import java.util.Arrays;
import java.util.HashMap;

/**
 * DNS代理服务器
 */

public class DnsSpeedupProxy implements Runnable {

  /**
   * Maps a domain to its IPv4 address, stored as the Long from readAnswerAddress; it is filled
   * only for answered type 1 questions.
   */
  public static HashMap domainToIp = new HashMap();
  /**
   * Reverse of domainToIp, keyed by that same Long, so a lookup needs a Long key and not an
   * Integer.
   */
  public static HashMap ipToDomain = new HashMap();
  /**
   * Maps a domain name to the destination IP (an Integer) of the query that asked for it. A second
   * query for the same domain before any reply replaces the first, and the first matching reply
   * removes the entry.
   */
  public static HashMap queryIds = new HashMap();
  public boolean stopped;

  private Thread m_ReceivedThread;
  private DatagramSocket m_Client;
  private final long timeoutNanos = 10000000000L;

  public DnsSpeedupProxy() throws SocketException {
    // Port 0 binds an ephemeral port; the same socket sends queries and receives their replies.
    m_Client = new DatagramSocket(0);
  }

  private void handlePacket(IpPacket ip, UdpHeader udp, CallebexPacket session, ByteBuffer requestBuffer, int length) {
    // The inner packet is read at offset 36 of the receive buffer, 8 bytes past offset 28 where
    // run places the datagram, and its UDP header 20 bytes further on at 56; the ip and udp
    // arguments are not used for this.
    IpPacket referencePacket = new IpPacket(ip.data, 36);
    UdpHeader referenceUdp = new UdpHeader(ip.data, 56);
    // requestBuffer is the slice from run that starts at buffer offset 28, so position 36 is
    // buffer offset 64, the DNS payload after the inner IP and UDP headers. For example, a
    // 100-byte datagram gives a DNS limit of 100 - 28 - 8 = 64 bytes.
    requestBuffer.position(28 + 8);
    ByteBuffer dnsBuffer = requestBuffer.slice();
    // clear() resets the fresh slice to position 0 so parsing starts at the DNS header.
    dnsBuffer.clear();
    dnsBuffer.limit(length - 28 - 8);

    DnsMessage dnsMsg = DnsMessage.parse(dnsBuffer);
    // Replies that fail to parse or carry no question are dropped, because questions[0] is relied
    // on below.
    if (dnsMsg == null || dnsMsg.questions == null || dnsMsg.questions.length == 0) {
      return;
    }

    String host = dnsMsg.questions[0].domain;
    Object pending;
    synchronized (queryIds) {
      // remove rather than get means each recorded query is answered once, and replies for domains
      // with no pending query are dropped.
      pending = queryIds.remove(host);
    }
    if (pending == null) {
      return;
    }
    int clientAddr = (int) pending;
    // The source becomes the server the client originally asked, so the reply matches the client's
    // outstanding query.
    referencePacket.setSourceIp(clientAddr);
    // The boolean result is ignored, so the packet is written even when the answer was not
    // rewritten.
    handleDnsReply(referencePacket.data, dnsMsg);
    SocketUtils.writeUdpPacket(referencePacket, referenceUdp, true);
  }

  /**
   * Rewrites the answer section and records the domain and address in both maps only when there is
   * at least one answer and the first question has type 1; otherwise it returns false and leaves
   * the packet unchanged.
   */
  private boolean handleDnsReply(byte[] ip, DnsMessage dnsMsg) {
    if (dnsMsg.header.answerCount > 0) { //如果问题有回复，并且返回的type是1 IP记录
      DnsQuestion question = dnsMsg.questions[0];
      DnsRecord answerRecord = dnsMsg.answers[0];
      String host = question.domain;
      if (question.type == 1) {
        readAnswerAddress(dnsMsg);
        //往ip包中写入应答记录
        fillReplyHeader(ip, dnsMsg, readAnswerIpv4(dnsMsg));
        long ipaddr = readAnswerAddress(dnsMsg);
        synchronized (domainToIp) {
          // 从域名到ip的映射
          domainToIp.put(host, ipaddr);
        }
        synchronized (ipToDomain) {
          // 从ip到域名的映射
          ipToDomain.put(ipaddr, host);
        }
        LogUtils.iTag("[DNS]", "收到dnsspeedproxy回包 domain: "  + host + "; ip: " + NetUtils.ipToString(ipaddr));
        return true;
      }

      return false;
    } else {
      return false;
    }
  }

  /**
   * Returns the first four bytes of the first answer whose type is 1 as a signed int. It returns 0
   * if no answer has that type, and the rewritten record then carries address 0.
   */
  private int readAnswerIpv4(DnsMessage dnsMsg) {
    for (int i = 0; i < dnsMsg.header.answerCount; i++) {
      DnsRecord answer = dnsMsg.answers[i];
      if (answer.type == 1) {
        return NetUtils.readInt(answer.data, 0);
      }
    }
    return 0;
  }

  /**
   * Same search as readAnswerIpv4, but reads the address as unsigned into a long in the range 0 to
   * 4294967295; 0 means there is no type 1 answer.
   */
  private long readAnswerAddress(DnsMessage dnsMsg) {
    for (int i = 0; i < dnsMsg.header.answerCount; i++) {
      DnsRecord answer = dnsMsg.answers[i];
      if (answer.type == 1) {
        return NetUtils.readUnsignedInt(answer.data, 0);
      }
    }
    return 0;
  }

  /**
   * Always returns false, so forwardQuery records and sends every query.
   */
  private boolean isIgnored(IpPacket ip, UdpHeader udp, DnsMessage dnsMsg) {
    DnsQuestion question = dnsMsg.questions[0];
    return false;
  }

  private void fillReplyHeader(byte[] ip, DnsMessage dnsMsg, int address) {
    /**
     * ip数据包 填充Dns回复头部 ip到ip记录 **/
    DnsQuestion question = dnsMsg.questions[0];
    // The counts are set to one answer and no authority or additional records, matching the single
    // record written below.
    dnsMsg.header.setAnswerCount((short) 1);
    dnsMsg.header.setAuthorityCount((short) 0);
    dnsMsg.header.setAdditionalCount((short) 0);

    // 0xC00C表示回复的dns结果对应上面的域名，正好是DNS包头部的长度
    DnsWriter writer = new DnsWriter(ip, question.getOffset() + question.getLength());
    // The record is written directly after the first question, over any original answer bytes
    // there.
    writer.setNamePointer((short) 0xC00C);
    writer.setType(question.type);
    writer.setDnsClass(question.dnsClass);
    // The TTL comes from ProxyConfig, not from the upstream answer.
    writer.setTtl(ProxyConfig.instance.getDnsTtl());
    writer.setDataLength((short) 4);
    writer.setAddress(address);
    dnsMsg.length = question.getLength() + 28;
  }

  /**
   * The domain recorded here must equal questions[0].domain of the reply, or handlePacket drops
   * that reply; dns is an address string parsed by NetUtils.ipStringToInt.
   */
  public void forwardQuery(IpPacket ip, UdpHeader udp, DnsMessage dnsMsg, String domain, String dns) {
    // 过滤
    if (!isIgnored(ip, udp, dnsMsg)) {
      synchronized (queryIds) {
        // The original destination is saved before the next step overwrites it.
        queryIds.put(domain, ip.getDestinationIp());
      }
      // 更改DNS地址
      ip.setDestinationIp(NetUtils.ipStringToInt(dns));
      // The checksum is recomputed after the address change because the UDP checksum covers the IP
      // addresses.
      NetUtils.computeUdpChecksum(ip, udp);

      /**
       * 复制数据 NEW==packet
       */
      CallebexPacket packet = new CallebexPacket();
      ByteBuffer requestBuffer = ByteBuffer.allocate(3000);
      InetSocketAddress serverAddr = buildExitPacket(ip, packet, requestBuffer, 0);

      // Only the first tLength bytes of the 3000-byte buffer are sent.
      DatagramPacket m_SendPacket = new DatagramPacket(requestBuffer.array(), 0, packet.Header.tLength);
      m_SendPacket.setSocketAddress(serverAddr);

      try {
        // When protect returns false, the query is dropped silently while its queryIds entry
        // stays.
        if (SocketUtils.protect(m_Client)) {
          m_Client.send(m_SendPacket);
        }
      } catch (IOException e) {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Builds the tunnel frame in requestBuffer: the packet header, a 4-byte exit code, 2-byte up and
   * down limits, a 4-byte flow id, a 1-byte priority, a 20-byte carrier name, then the whole IP
   * packet. The header and these 33 bytes make up the 41 added to tLength, so a 60-byte IP packet
   * gives a 101-byte frame. It returns an address with an empty host and port 0, writing nothing,
   * when no DNS entrance exists or exitCode is not of the form min-max.
   */
  InetSocketAddress buildExitPacket(IpPacket ip, CallebexPacket packet, ByteBuffer requestBuffer, int seqNum) {
    // dns使用第一个接入点
    OptimalEntranceExit optimalEntrance = null;

    if (CallebexCore.app_dns_OptimalEntranceExit.isEmpty())
      return new InetSocketAddress("", 0);

    // Only the first DNS entrance is used.
    optimalEntrance = CallebexCore.app_dns_OptimalEntranceExit.get(0);

    String entranceIPStr = optimalEntrance.getEntranceIP();
    int entrancePort = optimalEntrance.getEntrancePort();
    String exitCode = optimalEntrance.getExitCode();
    String exitNat = optimalEntrance.getExitNat();
    int flow_level = optimalEntrance.getFlow_level();
    // 获取出口范围
    int minExitIp = 0;
    int maxExitIp = 0;
    String[] exitRangeSegs = exitCode.split("-");
    if (exitRangeSegs.length == 2) {
      // Non-numeric parts throw NumberFormatException to the caller.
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
    // 上行窗口带宽
    byte[] outBytes = new byte[2];
    // The cast keeps only the low 16 bits, so limits above 65535 wrap.
    NetUtils.writeShort(outBytes, 0, (short) CallebexCore.m_up_limit);
    // 下行窗口带宽
    byte[] inBytes = new byte[2];
    NetUtils.writeShort(inBytes, 0, (short) CallebexCore.m_down_limit);
    // 业务流标识
    long flowId = CallebexCore.app_flow_id;
    byte[] flowIdBytes = new byte[4];
    NetUtils.writeUInt32(flowIdBytes, 0, flowId);
    // 业务流优先级
    byte[] levelByte = new byte[1];
    levelByte[0] = (byte)flow_level;
    // getBytes uses the platform charset, and copyOf pads with zeros or truncates to exactly 20
    // bytes.
    byte[] carrierBytes = Arrays.copyOf(exitNat.getBytes(), 20);
    // 随后是IP源包的数据

    packet.Header.tLength = ip.getTotalLength() + 41;
    packet.toBytes(requestBuffer);
    requestBuffer.put(exitBytes, 0, exitBytes.length);
    requestBuffer.put(outBytes, 0, outBytes.length);
    requestBuffer.put(inBytes, 0, inBytes.length);
    requestBuffer.put(flowIdBytes, 0, flowIdBytes.length);
    requestBuffer.put(levelByte, 0, levelByte.length);
    requestBuffer.put(carrierBytes, 0, 20);
    // The buffer holds 3000 bytes, so an IP packet longer than 2959 bytes makes put throw
    // BufferOverflowException.
    requestBuffer.put(ip.data, 0, ip.getTotalLength());
    requestBuffer.limit(packet.Header.tLength);
    // 返回接入点地址
    return serverAddr;
  }

  /**
   * Rebuilds each DNS entrance address and compares it with the sender of the datagram, so only
   * replies from a listed entrance are handled.
   */
  private boolean isFromEntrance(DatagramPacket received) {
    for (int i = 0; i < CallebexCore.app_dns_OptimalEntranceExit.size(); i++) {
      OptimalEntranceExit entrance = CallebexCore.app_dns_OptimalEntranceExit.get(i);
      InetSocketAddress entranceAddr = new InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(entrance.getEntranceIP())), entrance.getEntrancePort());
      if (entranceAddr.equals(received.getSocketAddress())) {
        return true;
      }
    }
    return false;
  }

  public void start() {
    m_ReceivedThread = new Thread(this, "DnsSpeedupProxyThread");
    m_ReceivedThread.start();
  }

  public void stop() {
    // Closing the socket makes the blocked receive() in run throw and leave the loop; the null
    // also fails the loop condition.
    stopped = true;
    if (m_Client != null) {
      m_Client.close();
      m_Client = null;
    }
  }

  @Override
  public void run() {
    try {
      // The first 28 bytes are left free for an IP and UDP header, and datagrams are received at
      // offset 28.
      byte[] RECEIVE_BUFFER = new byte[3000];

      // IP数据包
      IpPacket ipHeader = new IpPacket(RECEIVE_BUFFER, 0);
      ipHeader.initHeader();
      // UDP数据包
      UdpHeader udpHeader = new UdpHeader(RECEIVE_BUFFER, 20);
      ByteBuffer requestBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
      requestBuffer.position(28);
      // dnsBuffer views the buffer from offset 28, so it starts with the tunnel header.
      ByteBuffer dnsBuffer = requestBuffer.slice();

      DatagramPacket m_ReceivePacket = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
      while (m_Client != null && !m_Client.isClosed()) {
        m_ReceivePacket.setLength(RECEIVE_BUFFER.length - 28);
        m_Client.receive(m_ReceivePacket);

        // The limit is reset to each datagram's length so parsing never reads bytes left over from
        // a longer earlier datagram.
        dnsBuffer.clear();
        dnsBuffer.limit(m_ReceivePacket.getLength());
        try {
          if (!isFromEntrance(m_ReceivePacket)) {
            continue;
          }
          /**
           * N2ping新协议解析
           */
          CallebexPacket session = CallebexPacket.fromBytes(dnsBuffer);

          if (session != null) {
            handlePacket(ipHeader, udpHeader, session, dnsBuffer, m_ReceivePacket.getLength());
          }
        } catch (Exception e) {
          // A failure on one packet is logged and the loop continues.
          e.printStackTrace(System.err);
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    } finally {
      // Runs after any exit from the loop; stop can be called again because it checks for null.
      this.stop();
    }
  }
}

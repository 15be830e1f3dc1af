/*
 * Keeps the running VPN service in one static field and forwards socket protection and packet
 * writes to it; init sets the field and release clears it. With no service set, protect reports
 * success, so sockets are used unprotected, and packet writes are dropped.
 */
package net;

import java.net.DatagramSocket;
import java.net.Socket;

import cn.callebex.n2ping.core.service.HijackVpnService;
import netcodec.IcmpPacket;
import netcodec.IpPacket;
import netcodec.TcpPacket;
import netcodec.UdpHeader;

/** Bridge from the proxies to the running VPN service: socket protection and TUN writes. */
public class SocketUtils {
    public static HijackVpnService protector;

    public static void init(HijackVpnService service, boolean flag) {
        protector = service;
    }

    public static void release() {
        protector = null;
    }

    /** True when the socket may send: protected by the VPN, or no VPN to bypass. */
    public static boolean protect(DatagramSocket socket) {
        // The field is read once, so the null check and the call see the same service even if
        // release runs between them.
        HijackVpnService service = protector;
        return service == null || service.protect(socket);
    }

    public static boolean protect(Socket socket) {
        HijackVpnService service = protector;
        return service == null || service.protect(socket);
    }

    /**
     * isUp is passed through unchanged; its meaning is left to the service.
     */
    public static void writeUdpPacket(IpPacket ip, UdpHeader udp, boolean isUp) {
        HijackVpnService service = protector;
        if (service != null) {
            service.writeUdpPacket(ip, udp, isUp);
        }
    }

    public static void writeTcpPacket(IpPacket ip, TcpPacket tcp, boolean isUp) {
        HijackVpnService service = protector;
        if (service != null) {
            service.writeTcpPacket(ip, tcp, isUp);
        }
    }

    public static void sendIcmp(IpPacket ip, IcmpPacket icmp, boolean isUp) {
        HijackVpnService service = protector;
        if (service != null) {
            service.writePacket(ip, icmp, isUp);
        }
    }
}

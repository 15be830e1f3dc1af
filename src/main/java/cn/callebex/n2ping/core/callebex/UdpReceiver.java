/*
 * Receives UDP datagrams on a socket bound to a local port picked by the system, and parses each
 * payload into a CallebexPacket before passing it to dispatchPacket. Callers get the single
 * instance from getInstance. run loops until the socket is closed by stop, and run calls stop
 * itself when it exits for any reason.
 */
package cn.callebex.n2ping.core.callebex;

import netcodec.IpPacket;
import netcodec.UdpHeader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class UdpReceiver implements Runnable {

    private static UdpReceiver instance;
    public boolean stopped;
    private DatagramSocket socket;

    private UdpReceiver() {
        try {
            // If binding fails, socket stays null and run ends at once without receiving.
            this.socket = new DatagramSocket(0);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private void dispatchPacket(IpPacket ipPacket, UdpHeader udpHeader, CallebexPacket packet, ByteBuffer payloadBuffer) {
        int type = packet.Header.type;
    }

    public static UdpReceiver getInstance() {
        if (instance == null) {
            instance = new UdpReceiver();
        }
        return instance;
    }

    public void stop() {
        this.stopped = true;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void run() {

        try {
            // Datagrams are received at offset 28. The first 20 bytes are left for the IpPacket
            // view and the next 8 for the UdpHeader view over the same array.
            byte[] buffer = new byte[2000];
            IpPacket ipPacket = new IpPacket(buffer, 0);
            ipPacket.initHeader();
            UdpHeader udpHeader = new UdpHeader(buffer, 20);
            ByteBuffer receivedBuffer = ByteBuffer.wrap(buffer);
            receivedBuffer.position(28);
            // The slice starts at array index 28, so position 0 is the first payload byte, as
            // CallebexPacket.fromBytes expects.
            ByteBuffer payloadBuffer = receivedBuffer.slice();
            DatagramPacket receivedPacket = new DatagramPacket(buffer, 28, buffer.length - 28);
            while (socket != null && !socket.isClosed()) {
                // receive shrinks the packet length to the last datagram's size, so the length is
                // reset on each pass. Without the reset, a large datagram after a small one would
                // be cut short.
                receivedPacket.setLength(buffer.length - 28);
                socket.receive(receivedPacket);
                payloadBuffer.clear();
                // The limit makes fromBytes see only this datagram. For example, a 20-byte
                // datagram gives limit 20: 8 header bytes and 12 payload bytes.
                payloadBuffer.limit(receivedPacket.getLength());
                try {

                    CallebexPacket packet = CallebexPacket.fromBytes(payloadBuffer);
                    if (packet != null) {
                        dispatchPacket(ipPacket, udpHeader, packet, payloadBuffer);
                    }

                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            this.stop();
        }
    }
}

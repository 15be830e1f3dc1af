/*
 * Measures network delay by sending one UDP probe to a given IP and port and waiting up to four
 * seconds for one reply. detectEntrance and detectPartDelay each hand the work to an executor,
 * which runs pingEntrance or measurePartDelay on a worker thread. pingEntrance times the round
 * trip itself. measurePartDelay reads the delay from the reply body instead. Each of them opens
 * its own socket, closes it in finally, and passes 3000 to the callback for a timeout, an
 * exception or an unexpected reply.
 */
package cn.callebex.n2ping.util.delay

import android.util.Log
import cn.callebex.n2ping.core.callebex.CallebexCore
import cn.callebex.n2ping.core.callebex.CallebexPacket
import cn.callebex.n2ping.core.callebex.SnifferBean
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import net.SocketUtils
import netcodec.IpPacket
import netcodec.NetUtils
import netcodec.UdpHeader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService

abstract class DelayTester {

    /**
     * Holds no state, so separate probes share nothing apart from the executor the caller
     * supplies.
     */
    companion object DelayProber {

        /**
         * A段入口网元的探测
         */
        fun detectEntrance(excutor: ExecutorService, entranceIp: String, port: Int, callback: DelayCallback) {
            // The callback runs on the executor's worker thread, not on the caller's thread.
            excutor.execute(Runnable {
                pingEntrance(entranceIp, port, callback)
            })
        }

        /**
         * B,C段的探测
         */
        fun detectPartDelay(excutor: ExecutorService, entranceIp: String, port: Int, exitCode: String, exitNat: String, gather: Int, callback: DelayCallback) {
            // The gather and exitNat arguments are passed on in swapped order, to match
            // measurePartDelay's parameter list.
            excutor.execute(Runnable {
                measurePartDelay(entranceIp, port, exitCode, gather, exitNat, callback)
            })
        }

        private fun pingEntrance(entranceIp: String, port: Int, callback: DelayCallback) {
            var delay = 0
            var socket: DatagramSocket? = null
            try {

                //连接对方socket.发送协议询问--收到响应
                // 连接网元
                socket = DatagramSocket(0)
                // If no reply comes within 4000 ms, receive throws. The outer catch handles this
                // and reports 3000.
                socket.soTimeout = 4000

                val targetAddr = InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(entranceIp)), port)

                // 发送打洞包
                val data: CallebexPacket = CallebexPacket()
                data.Header.type = 100
                data.data = "{\"token\":\"wwwyyy\"}"
                // tLength is the body's character count plus 8, and only the first tLength bytes
                // of bb are sent. For example, the 19-character token body gives tLength 27.
                data.Header.tLength = data.data.length + 8
                val bb = ByteBuffer.allocate(500)
                data.toBytes(bb)
                bb.limit(data.Header.tLength)
                val payload = DatagramPacket(bb.array(), 0, data.Header.tLength)
                payload.socketAddress = targetAddr

                // 发送udp包
                SocketUtils.protect(socket)
                socket.send(payload)
                // The clock starts only after send returns, so the measured delay covers waiting
                // for the reply, not building the packet.
                val begin = System.currentTimeMillis()

                //收到包的时间
                val dbuf = ByteArray(500)
                // The reply is written into dbuf at offset 28, which is past the regions that
                // IpPacket (offset 0) and UdpHeader (offset 20) wrap. 28 plus 472 fills the
                // 500-byte array exactly.
                val ipPacket = IpPacket(dbuf, 0)
                ipPacket.initHeader()
                val udpPacket = UdpHeader(dbuf, 20)
                val tempBuf = ByteBuffer.wrap(dbuf)
                tempBuf.position(28)
                // The slice begins at dbuf[28], so position 0 of byteBuf is the first byte of the
                // reply.
                val byteBuf = tempBuf.slice()
                val pack = DatagramPacket(dbuf, 28, 472)
                pack.setLength(472)
                socket.receive(pack)
                val dataLen = pack.length
                // clear and then limit make fromBytes see only the bytes received. For a 40-byte
                // reply, byteBuf's limit is 40, which covers dbuf[28..67].
                byteBuf.clear()
                byteBuf.limit(dataLen)
                var dresp: CallebexPacket? = null
                try {
                    dresp = CallebexPacket.fromBytes(byteBuf)
                    // Only a type 101 reply with code 0 gives a delay; any other reply is
                    // reported as 3000, like a failure.
                    if (dresp != null && dresp.Header.type == 101) {
                        val data: JSONObject = JSON.parseObject(dresp.data)
                        if (data.getIntValue("code") == 0) {
                            // Elapsed wall-clock milliseconds since the send, truncated to Int.
                            delay = (System.currentTimeMillis() - begin).toInt()
                            callback.onResult(delay)
                        } else {
                            callback.onResult(3000)
                        }
                    } else {
                        callback.onResult(3000)
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace(System.err)
                    Log.d("UdpDetectUtils", "e1:$e1")
                    delay = 3000
                    callback.onResult(delay)
                }
            } catch (e2: Exception) {
                e2.printStackTrace(System.err)
                Log.d("UdpDetectUtils", "e2:$e2")
                delay = 3000
                callback.onResult(delay)
            } finally {
                socket?.close()
            }
        }

        /**
         * Sends a type 300 request that describes the flow and exit. Unlike pingEntrance, it never
         * times anything and reports the delay value carried in the type 301 reply.
         */
        private fun measurePartDelay(entranceIp: String, port: Int, exitCode: String, gather: Int, exitNat: String, callback: DelayCallback) {
            var delay = 0
            var socket: DatagramSocket? = null
            try {

                //连接对方socket.发送协议询问--收到响应
                // 连接网元
                socket = DatagramSocket(0)
                socket.soTimeout = 4000

                val targetAddr = InetSocketAddress(NetUtils.toInetAddress(NetUtils.ipStringToInt(entranceIp)), port)

                // 发送打洞包
                val data: CallebexPacket = CallebexPacket()
                data.Header.type = 300

                var NE_ID = 0
                var IF_ID = 0
                try {
                    // exitCode is expected in the form "NE-IF". For example, "12-3" gives NE_ID 12
                    // and IF_ID 3. Any other number of parts, or a part that is not a number,
                    // leaves both IDs at 0, and 0 and 0 are still combined and sent.
                    val tmp: Array<String> = exitCode.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (tmp.size == 2) {
                        NE_ID = tmp[0].toInt()
                        IF_ID = tmp[1].toInt()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val exitId = NetUtils.combineExitCode(NE_ID, IF_ID)

                // The request body is this bean as JSON. It carries the global
                // CallebexCore.app_flow_id, the gather value as flow level, the combined exit ID,
                // the NAT IP and the entrance IP as target.
                val bean = SnifferBean()
                bean.setFlow_id(CallebexCore.app_flow_id)
                bean.setFlow_level(gather)
                bean.setExit(exitId)
                bean.setNat_ip(exitNat)
                bean.setTarget_ip(entranceIp)
                data.data = JSON.toJSONString(bean)
                data.Header.tLength = data.data.length + 8
                val bb = ByteBuffer.allocate(500)
                data.toBytes(bb)
                bb.limit(data.Header.tLength)
                val payload = DatagramPacket(bb.array(), 0, data.Header.tLength)
                payload.socketAddress = targetAddr

                // 发送udp包
                SocketUtils.protect(socket)
                socket.send(payload)

                //收到包的时间
                val dbuf = ByteArray(500)
                val ipPacket = IpPacket(dbuf, 0)
                ipPacket.initHeader()
                val udpPacket = UdpHeader(dbuf, 20)
                val tempBuf = ByteBuffer.wrap(dbuf)
                tempBuf.position(28)
                val byteBuf = tempBuf.slice()
                val pack = DatagramPacket(dbuf, 28, 472)
                pack.setLength(472)
                socket.receive(pack)
                val dataLen = pack.length
                byteBuf.clear()
                byteBuf.limit(dataLen)
                var dresp: CallebexPacket? = null
                try {
                    dresp = CallebexPacket.fromBytes(byteBuf)
                    // Same rule as the entrance probe: only a type 301 reply with code 0 gives a
                    // delay, any other reply gives 3000.
                    if (dresp != null && dresp.Header.type == 301) {
                        val data: JSONObject = JSON.parseObject(dresp.data)
                        if (data.getIntValue("code") == 0) {

                            // Integer division truncates, so a reported 25600 becomes 25. A
                            // missing delay field reads as 0.
                            val PartDelay: Long = data.getLongValue("delay")/1000
                            delay = PartDelay.toInt()
                            callback.onResult(delay)

                            Log.d("UdpDetectUtils", "B段正常：" +
                                    "bPartDelay:" + PartDelay + "\n" +
                                    "entranceIp:" + entranceIp + "\n" +
                                    "entrancePort:" + port + "\n" +
                                    "exit:" + exitId + "\n" +
                                    "exitNat: $exitNat"+"\n")

                        } else {
                            callback.onResult(3000)
                        }
                    } else {
                        callback.onResult(3000)
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace(System.err)
                    Log.d("UdpDetectUtils", "e1:$e1")
                    delay = 3000
                    callback.onResult(delay)
                }
            } catch (e2: Exception) {
                e2.printStackTrace(System.err)
                Log.d("UdpDetectUtils", "e2:$e2")
                delay = 3000
                callback.onResult(delay)
            } finally {
                socket?.close()
            }
        }

        /**
         * Receives one delay value per probe. A real measurement and the 3000 failure value arrive
         * through the same method, so the two can be told apart only by value.
         */
        interface DelayCallback {
            fun onResult(delay: Int)
        }

    }

}

/*
 * Asks the server which address to ping on behalf of ip, then pings that address on a new thread.
 * The server data is parsed into a PingInfoBean, and its ip is set to the requested value.
 * ping_delay gets the measured time, with 3000 for an unreachable or failed ping. The callback
 * runs on that background thread.
 */
package cn.callebex.n2ping.util.delay

import android.util.Log
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.bean.PingInfoBean
import cn.callebex.n2ping.util.CallebexWebAPI
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.stealthcopter.networktools.Ping
import com.stealthcopter.networktools.ping.PingResult
import kotlin.concurrent.thread

class PingIp(
    val ip: String,
    val callback: PingCallback
) {
    interface PingCallback {
        fun onPingResult(
            pingInfo: PingInfoBean
        )
    }

    val tag = "PingIp"
    fun ping() {
        WebAPI.getPingIp(ip, object : CallebexWebAPI.CallbackAndResolveData() {
            override fun onGetData(data: JSONObject) {
                super.onGetData(data)

                val pingInfo = JSON.parseObject(data.toJSONString(), PingInfoBean::class.java)
                pingInfo.ip = ip
                // Ping blocks until it finishes, so it runs off the web callback's thread, and
                // each ping() call starts one new thread.
                thread {
                    val result = try{
                        Ping.onAddress(pingInfo.ping_ip).doPing().apply {
                            if(!isReachable){
                                timeTaken = 3000f
                            }
                        }
                    }catch (e:Exception){
                        PingResult(null).apply {
                            timeTaken = 3000f
                        }
                    }


                    Log.d(tag,"ip:"+pingInfo.ping_ip + " time:"+result.timeTaken.toInt())
                    // The time is truncated to whole milliseconds, e.g. 45.9 becomes 45.
                    pingInfo.ping_delay = result.timeTaken.toInt()
                    callback.onPingResult(pingInfo)
                }
            }
        })
    }
}

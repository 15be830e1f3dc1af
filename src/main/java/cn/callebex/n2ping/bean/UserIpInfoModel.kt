/*
 * Finds the client's location by racing IP lookup services. getMyIpInfo resets provider and calls
 * queryIpIpip and queryCipCc together. The first success claims provider, stores its response in
 * content and passes both to getIpInformation. After 1500 ms with no winner, queryMyIp may also
 * try. getIpInformation sends the winner's data to WebAPI.getIpInformation and, on code 0, stores
 * the parsed bean with its address and isChina in N2pingApplication.appInfoData. Failures are only
 * printed.
 */
package cn.callebex.n2ping.bean

import android.os.Handler
import android.util.Log

import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.CallebexWebAPI
import cn.callebex.n2ping.util.N2pingApplication

import com.blankj.utilcode.util.GsonUtils

import util.core.JsonDecoder

object UserIpInfoModel {
    /**
     * Which lookup won: 0 means none yet, 1 is queryIpIpip, 2 is queryCipCc and 3 is queryMyIp.
     */
    private var provider:Int = 0
    private var content:String =""
    private fun getIpInformation(provider:Int,content:String){
        WebAPI.getIpInformation(provider,content,object :CallebexWebAPI.CallebexCallback(){
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                ex.printStackTrace()
            }
            override fun onSuccess(result: String) {
                super.onSuccess(result)
                val jsonObject = JsonDecoder.decodeJson(result)
                if (jsonObject.getInt("code") == 0) {
                    // Stripping the prefix turns a key such as user_ip_info_is_china into
                    // is_china, which matches the bean's serialized name; a nonzero code leaves
                    // appInfoData unchanged.
                    val dataStr = jsonObject.getJSONObject("data").toString()
                        .replace("user_ip_info_", "")
                    N2pingApplication.appInfoData.userIpInfo = GsonUtils.fromJson(dataStr, UserIpInfoBean::class.java)
                    N2pingApplication.appInfoData.ip =N2pingApplication.appInfoData.userIpInfo.address
                    N2pingApplication.appInfoData.isChina =N2pingApplication.appInfoData.userIpInfo.isChina
                    Log.d("UserIpInfoBean","------N2pingApplication.appInfoData.userIpInfo:"+ N2pingApplication.appInfoData.userIpInfo
                                +" N2pingApplication.appInfoData.ip:" + N2pingApplication.appInfoData.ip)
                }
            }
        })
    }
    /**
     * 获得客户端所在地信息
     */
    fun getMyIpInfo() {
        Log.d("UserIpInfoBean","----------begin")
        // Resetting to 0 reopens the race on each call, and the checks below let only the first
        // success continue.
        provider = 0
            WebAPI.queryIpIpip(object : CallebexWebAPI.CallebexCallback() {
                override fun onSuccess(result: String) {
                    if (provider == 0) {
                        provider = 1
                        content = result
                        getIpInformation(provider, content)
                    }
                }

                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    ex.printStackTrace()
                }
            })
            WebAPI.queryCipCc(object : CallebexWebAPI.CallebexCallback() {
                override fun onSuccess(result: String) {
                    if (provider == 0) {
                        provider = 2
                        content = result
                        getIpInformation(provider,content)
                    }
                }
                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    ex.printStackTrace()
                }

            })
            // Handler() binds to the calling thread's Looper, so getMyIpInfo must run on a thread
            // that has one.
            Handler().postDelayed({
                if (provider == 0) {
                    WebAPI.queryMyIp(object : CallebexWebAPI.CallebexCallback() {
                        override fun onSuccess(result: String) {
                            // Checked again because an earlier lookup may succeed while this
                            // request is still in flight.
                            if (provider == 0) {
                                provider = 3
                                content = result
                                getIpInformation(provider, content)
                            }
                        }

                        override fun onError(ex: Throwable, isOnCallback: Boolean) {
                            ex.printStackTrace()
                        }

                    })
                }
            }, 1500)
    }
}

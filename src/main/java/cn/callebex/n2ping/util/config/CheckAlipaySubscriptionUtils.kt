/*
 * Fetches the Alipay subscription status from the server and sends back the user's dialog choice.
 * check decodes the reply and, only when its code is 0, parses the data object into a
 * CheckAlipayBean and stores it in the shared appInfoData.checkAlipay holder. Any other code, or
 * an error callback, is only logged and leaves the stored value as it was. handleDialogChoice
 * passes source straight to ackAlipaySubscription and just logs a successful reply, storing
 * nothing.
 */
package cn.callebex.n2ping.util.config

import android.util.Log
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.bean.CheckAlipayBean
import cn.callebex.n2ping.util.CallebexWebAPI
import cn.callebex.n2ping.util.N2pingApplication
import com.blankj.utilcode.util.GsonUtils
import util.core.JsonDecoder
import org.json.JSONObject

object CheckAlipaySubscriptionUtils {

    fun check() {
        WebAPI.checkAlipaySubscription(object : CallebexWebAPI.CallebexCallback() {
            override fun onSuccess(result: String) {
                val decodeJson = JsonDecoder.decodeJson(result)
                // A non-zero code skips the update, so checkAlipay keeps whatever value it held
                // before this call.
                if (decodeJson.getInt("code") == 0) {
                    val data: JSONObject = decodeJson.getJSONObject("data")
                    N2pingApplication.appInfoData.checkAlipay.setValue(
                        GsonUtils.fromJson<CheckAlipayBean>(
                            data.toString(),
                            CheckAlipayBean::class.java
                        )
                    )
                    Log.d(
                        "CheckAlipaySubscriptionUtils",
                        "onSuccess: N2pingApplication.appInfoData.checkAlipay:${N2pingApplication.appInfoData.checkAlipay.value}"
                    )
                }
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                Log.d("CheckAlipaySubscriptionUtils", "onError: $ex")
            }
        })
    }

    fun handleDialogChoice(source: Int) {
        WebAPI.ackAlipaySubscription(source, object : CallebexWebAPI.CallebexCallback() {
            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                Log.d("CheckAlipaySubscriptionUtils", "onError: $ex")
            }

            override fun onSuccess(result: String) {
                val decodeJson = JsonDecoder.decodeJson(result)
                if (decodeJson.getInt("code") == 0) {
                    Log.d("CheckAlipaySubscriptionUtils", "onSuccess: $decodeJson")
                }
            }
        })
    }
}

/*
 * Gets an Alipay auth_code and links it to the current user. login only reports the code to an
 * AuthCallback, and the caller then passes it to loginWithAuthCode, which sends it to
 * WebAPI.linkSns.
 */
package app.login

import android.app.Activity
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.CallebexWebAPI
import com.alipay.sdk.app.AuthTask

object AlipayLogin {

    interface AuthCallback {
        fun onFailure(message: String)
        fun onSuccess(authCode: String)
    }

    /** 拉起支付宝授权页, 传入的 authInfo 为服务端生成的 */
    fun login(serverGeneratedAuthInfo: String, activity: Activity, callback: AuthCallback) {
        // authV2 blocks, so it runs on a new thread, and both callbacks fire on that worker
        // thread.
        Thread { runAuth(activity, serverGeneratedAuthInfo, callback) }.start()
    }

    private fun runAuth(activity: Activity, authInfo: String, callback: AuthCallback) {
        val result = AuthTask(activity).authV2(authInfo, true)
        val status = result["resultStatus"]
        if (status == "9000") {
            val resultStr = result["result"] ?: ""
            val start = resultStr.indexOf("auth_code=")
            val authPart = if (start >= 0) resultStr.substring(start) else ""
            val end = authPart.indexOf("&")
            // The 10 is the length of "auth_code=". For "a=1&auth_code=xyz&b=2", end is 13 and the
            // code is "xyz". A code with no following "&", or an empty one, goes to onFailure.
            if (authPart.length > 10 && end > 10) {
                val authCode = authPart.substring(10, end)
                callback.onSuccess(authCode)
            } else {
                callback.onFailure("支付宝授权失败:$resultStr")
            }
        } else {
            callback.onFailure("支付宝授权失败：$status")
        }
    }

    /** 使用 auth_code 调用后台接口 */
    fun loginWithAuthCode(authCode: String, callback: CallebexWebAPI.CallebexCallback) {
        // The payload is tagged "alipay" and carries only the code and BaseInfo.uid converted to
        // Int. Its other string fields are empty.
        WebAPI.linkSns(
            WebAPI.buildThirdAccountUidPayload("", "", "", "alipay", "", BaseInfo.uid.toInt(), authCode),
            callback
        )
    }
}

/*
 * Runs QQ login through the Tencent SDK and reports the openid and access_token to a QqCallback.
 * The caller then sends them to the backend by linking or by union login. initTencent must run
 * before login or onActivityResult, because the instance and listener are lateinit. The host
 * activity must forward its results to onActivityResult, which routes them to the single shared
 * uiListener. That listener always reports to whichever callback the latest login call stored.
 */
package app.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.CallebexWebAPI
import com.blankj.utilcode.util.AppUtils
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

object QqLogin {

    interface QqCallback {
        fun onFailure(message: String)
        fun onTokenReceived(openid: String, accessToken: String)
    }

    private lateinit var mTencent: Tencent
    private lateinit var uiListener: IUiListener
    private lateinit var callback: QqCallback

    /** 调用授权，返回结果为 openid 和 accesstoken */
    fun login(activity: Activity, call: QqCallback) {
        // This is stored before any check, so every failure below and every later listener event
        // goes to this caller.
        callback = call
        val qqInstalled = AppUtils.isAppInstalled("com.tencent.mobileqq")
        // Login proceeds only if QQ or one of the two other listed Tencent apps is installed.
        if (!qqInstalled && !AppUtils.isAppInstalled("com.tencent.tim") && !AppUtils.isAppInstalled("com.tencent.minihd.qq")) {
            callback.onFailure("未安装QQ或版本不支持")
            return
        }
        // An already valid session does not start a login. Instead the Tencent instance and
        // listener are rebuilt and the caller is told to retry.
        if (!mTencent.isSessionValid) {
            mTencent.login(activity, "", uiListener)
        } else {
            initTencent(activity.applicationContext)
            callback.onFailure("授权失败，请重试")
        }
    }

    fun initTencent(applicationContext: Context) {
        Tencent.setIsPermissionGranted(true)
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext)
        uiListener = object : IUiListener {
            override fun onCancel() {
                Log.d("login", "onCancel")
                callback.onFailure("授权取消")
            }

            override fun onComplete(value: Any?) {
                if (value is JSONObject) {
                    // getString throws a JSONException if either key is missing, so that error
                    // leaves onComplete without any callback.
                    val openid = value.getString("openid")
                    val accesstoken = value.getString("access_token")
                    Log.d("login", "openid:" + openid)
                    callback.onTokenReceived(openid, accesstoken)
                } else {
                    callback.onFailure("授权错误，请重试 json:$value")
                }
            }

            override fun onError(error: UiError?) {
                Log.d("login", "onError:$error")
                callback.onFailure("授权错误，请重试$error")
            }

            // A warning is also reported as a failure, with its code.
            override fun onWarning(code: Int) {
                callback.onFailure("授权onWarning:$code")
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener)
    }

    /** 使用 openid + access_token 调用后台接口 */
    fun loginWithQqToken(accessToken: String, openid: String, callback: CallebexWebAPI.CallebexCallback) {
        // Links the QQ account to BaseInfo.uid. openid is passed in two payload positions.
        WebAPI.linkSns(
            WebAPI.buildThirdAccountUidPayload(accessToken, "", openid, "qq", openid, BaseInfo.uid.toInt(), ""),
            callback
        )
    }

    /** 使用 openid + access_token 调用后台接口 */
    fun loginWithQqOpenId(accessToken: String, openid: String, callback: CallebexWebAPI.CallebexCallback) {
        // Signs in through unionLogin with the token pair instead of linking to an existing uid.
        WebAPI.unionLogin(accessToken, "", openid, "qq", openid, "", callback)
    }
}

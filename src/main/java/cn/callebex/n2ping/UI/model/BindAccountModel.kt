/*
 * Binds third-party accounts and a phone number to the current user, and shows each outcome as a
 * short toast. For Alipay, the server first supplies auth_info, AlipayLogin turns it into an auth
 * code, and that code is sent back through loginWithAuthCode. QQ follows the same pattern,
 * starting from the openid and access token that QqLogin returns. WeChat binding only sets two
 * flags and hands off to BaseInfo.loginWechat, and phone binding opens NewBindPhoneActivity. Each
 * step runs inside the previous step's callback, so a failure at any stage ends the chain there.
 */
package cn.callebex.n2ping.UI.model

import android.app.Activity
import android.content.Intent
import app.login.AlipayLogin
import app.login.QqLogin
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.UI.Activity.NewBindPhoneActivity
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.CallebexWebAPI
import com.blankj.utilcode.util.ToastUtils
import com.dortevo.lphone.wxapi.WXEntryActivity
import org.json.JSONException
import util.core.JsonDecoder

object BindAccountModel {

    fun bindAlipay(activity: Activity) {
        // This is step one of the Alipay chain. The response must carry code 0 and data.auth_info
        // before the SDK login can start.
        WebAPI.getAlipayAuthInfo(object : CallebexWebAPI.CallebexCallback() {
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                ToastUtils.showShort(ex.toString())
            }

            override fun onSuccess(result: String) {
                super.onSuccess(result)
                val json = JsonDecoder.decodeJson(result)
                if (json.getInt("code") == 0) {
                    val authInfo = json.getJSONObject("data").optString("auth_info")
                    AlipayLogin.login(authInfo, activity, object : AlipayLogin.AuthCallback {
                        override fun onFailure(fail: String) {
                            ToastUtils.showShort(fail)
                        }

                        override fun onSuccess(authCode: String) {
                            // The SDK's auth code goes back to the server, which reports the bind
                            // result. Code 0 shows the success toast, and any other code shows the
                            // whole response JSON.
                            AlipayLogin.loginWithAuthCode(
                                authCode,
                                object : CallebexWebAPI.CallebexCallback() {
                                    override fun onError(ex: Throwable, isOnCallback: Boolean) {
                                        ToastUtils.showShort(ex.toString())
                                    }

                                    override fun onSuccess(result: String) {
                                        val json = JsonDecoder.decodeJson(result)
                                        try {
                                            if (json.getInt("code") == 0) {
                                                ToastUtils.showShort("绑定成功")
                                            } else {
                                                ToastUtils.showShort(json.toString())
                                            }
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            ToastUtils.showShort(e.toString())
                                        }
                                    }
                                })
                        }
                    })
                } else {
                    // When the auth-info request returns a non-zero code, the server's info
                    // message is shown and no Alipay login is attempted.
                    ToastUtils.showShort(json.getString("info"))
                }
            }
        })
    }

    fun openBindPhone(activity: Activity) {
        val intent = Intent(activity, NewBindPhoneActivity::class.java)
        // The launch carries the isUserInfoCome extra set to true, for NewBindPhoneActivity to
        // read.
        intent.putExtra("isUserInfoCome", true)
        activity.startActivity(intent)
    }

    fun bindQQ(activity: Activity) {
        QqLogin.login(activity, object :QqLogin.QqCallback{
            override fun onFailure(fail: String) {
                ToastUtils.showShort(fail)
            }

            override fun onTokenReceived(openid: String, access_token: String) {
                // The arguments are passed in the reverse of the callback's order: the access
                // token comes first, then the openid.
                QqLogin.loginWithQqToken(
                    access_token,
                    openid,
                    object : CallebexWebAPI.CallebexCallback() {
                        override fun onError(ex: Throwable, isOnCallback: Boolean) {
                            ToastUtils.showShort(ex.toString())
                        }

                        override fun onSuccess(result: String) {
                            val json = JsonDecoder.decodeJson(result)
                            try {
                                if (json.getInt("code") == 0) {
                                    ToastUtils.showShort("绑定成功")
                                } else {
                                    ToastUtils.showShort(json.toString())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                ToastUtils.showShort(e.toString())
                            }
                        }
                    })
            }

        })
    }

    fun bindWechat(activity: Activity) {
        // Both flags are set before loginWechat runs, so any code it reaches can already see them.
        // No callback is passed, so this method reports no result itself.
        BaseInfo.isBindAccount  = true
        WXEntryActivity.sPending = true
        BaseInfo.loginWechat(activity)
    }

}

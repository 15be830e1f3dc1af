/*
 * Lets a user link third-party sign-ins (WeChat, Alipay, QQ) or a phone number to the current
 * account, then reports success to the caller with RESULT_OK. The WeChat path is indirect:
 * onWechatClick starts the login, the outcome returns as a "BindAccount" broadcast, and on success
 * loadBindStatus asks the backend which accounts are linked. Alipay and QQ post their auth result
 * to the backend and finish directly when it answers code 0. NewBindPhoneActivity is always
 * started with request code 0x00, and onActivityResult handles its return using isWechatBound,
 * which only loadBindStatus sets. The receiver is registered in onCreate and unregistered in
 * onDestroy, and agreement consent is persisted under "is_agree_agreement".
 */
package cn.callebex.n2ping.UI.Activity

import span.SpanStyle
import span.TextSpanBuilder

import util.core.JsonDecoder

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import app.login.AlipayLogin
import app.login.QqLogin

import cn.callebex.n2ping.BaseClass.BaseActivity
import cn.callebex.n2ping.BaseClass.BaseInfo.app_loading_Dialog
import cn.callebex.n2ping.BaseClass.BaseInfo.has_bound_wechat
import cn.callebex.n2ping.BaseClass.BaseInfo.isBindAccount
import cn.callebex.n2ping.BaseClass.BaseInfo.is_guest
import cn.callebex.n2ping.BaseClass.BaseInfo.loginWechat
import cn.callebex.n2ping.BaseClass.BaseInfo.nickname
import cn.callebex.n2ping.BaseClass.BaseInfo.uid
import cn.callebex.n2ping.BaseClass.BaseString
import cn.callebex.n2ping.UI.View.PrivacyPolicyDialog
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.CallebexWebAPI
import cn.callebex.n2ping.util.PreferenceUtils

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.StringUtils
import com.dortevo.lphone.R

import kotlin.properties.Delegates

import org.json.JSONException
import org.json.JSONObject

/**
 * 账号绑定页，负责展示微信、手机号及快捷登录入口。
 */
class WechatBindActivity : BaseActivity() {
    // 是否从用户信息页进入
    private var isUserInfoCome: Boolean by Delegates.notNull()

    // 是否需要测速
    private var isNeedSpeed: Boolean by Delegates.notNull()

    // 是否已绑定微信
    private var isWechatBound = false

    /**
     * Built lazily on first use, which is the registration in onCreate, so onDestroy unregisters
     * the same instance. A true "state" reloads the bind status from the backend; anything else
     * dismisses the shared loading dialog and shows the broadcast's "error" text.
     */
    private val receiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // An intent that has no "state" extra reads as false and takes the error branch.
                val state = intent!!.getBooleanExtra("state", false)
                if (state) {
                    loadBindStatus()
                } else {
                    // The shared dialog is nullable, so nothing is dismissed when no dialog was
                    // set.
                    app_loading_Dialog?.dismiss()
                    Toast.makeText(context, intent.getStringExtra("error"), Toast.LENGTH_SHORT)
                            .show()
                }
            }
        }
    }

    /**
     * Runs after the extras are read in onCreate; it prepares the agreement line and then switches
     * the layout on whether the account is a guest.
     */
    private fun initView() {
        setupAgreement()

        // Guests get a highlighted hint, no skip link and a visible phone-bind button, so they can
        // leave only by binding or by the back action. Registered users see a hint built from
        // their nickname, can skip, and do not get the phone button.
        if (is_guest) {
            TextSpanBuilder(findViewById<TextView>(R.id.tvBindHit), getString(2131689724))
                    .append(SpanStyle().setColor(resources.getColor(2131034353)))
                    .build()
            findViewById<TextView>(R.id.tvSkip).visibility = View.GONE
            findViewById<LinearLayout>(R.id.btBindPhone).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvBindHit).text =
                    StringUtils.getString(2131690002, nickname)
            findViewById<TextView>(R.id.tvSkip).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btBindPhone).visibility = View.GONE
        }
    }

    /**
     * Skip calls finish without setResult, so the caller receives Android's default
     * RESULT_CANCELED.
     */
    private fun setupListeners() {
        findViewById<ImageView>(R.id.ivWechat).setOnClickListener { onWechatClick() }
        findViewById<LinearLayout>(R.id.btBindPhone).setOnClickListener { onBindPhoneClick() }
        findViewById<TextView>(R.id.tvSkip).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.ivAlipay).setOnClickListener { onAlipayClick() }
        findViewById<ImageView>(R.id.ivQQ).setOnClickListener { onQqClick() }
    }

    /**
     * 拉起微信授权，依赖系统已安装微信客户端。
     */
    private fun onWechatClick() {
        // The install check comes before the shared flag is touched, so the flag is not raised
        // when the login cannot start.
        if (AppUtils.isAppInstalled("com.tencent.mm")) {
            // This class only ever sets the shared flag to true and never clears it.
            isBindAccount = true
            loginWechat(this)
        } else {
            ToastUtils.showShort(2131690276)
        }
    }

    /**
     * 调用支付宝快捷登录，后端校验 auth code 成功后完成绑定。
     */
    private fun onAlipayClick() {
        // Alipay binding takes two round trips: fetch auth_info from the backend, run the Alipay
        // SDK with it, then send the returned auth code back for binding.
        WebAPI.getAlipayAuthInfo(object : CallebexWebAPI.CallebexCallback() {
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                ToastUtils.showShort(ex.toString())
            }

            override fun onSuccess(result: String) {
                super.onSuccess(result)
                val jsonObject = JsonDecoder.decodeJson(result)
                // Code 0 continues to the SDK; any other code shows the response's "info" text and
                // stops.
                if (jsonObject.getInt("code") == 0) {
                    val authInfo = jsonObject.getJSONObject("data").optString("auth_info")
                    AlipayLogin.login(
                            authInfo,
                            this@WechatBindActivity,
                            object : AlipayLogin.AuthCallback {
                                override fun onFailure(fail: String) {
                                    ToastUtils.showShort(fail)
                                }

                                override fun onSuccess(authCode: String) {
                                    // Only an auth code from the SDK reaches the backend; an SDK
                                    // failure stops at the toast above.
                                    AlipayLogin.loginWithAuthCode(
                                            authCode,
                                            object : CallebexWebAPI.CallebexCallback() {
                                                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                                                    ToastUtils.showShort(ex.toString())
                                                }

                                                override fun onSuccess(result: String) {
                                                    val resultObj = JsonDecoder.decodeJson(result)
                                                    try {
                                                        // Code 0 means the backend accepted the binding, so
                                                        // the result is RESULT_OK and the page closes;
                                                        // otherwise the whole response JSON is shown. A
                                                        // missing "code" key throws JSONException, which is
                                                        // caught below.
                                                        if (resultObj.getInt("code") == 0) {
                                                            ToastUtils.showShort("绑定成功")
                                                            setResult(RESULT_OK)
                                                            finish()
                                                        } else {
                                                            ToastUtils.showShort(resultObj.toString())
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
                    ToastUtils.showShort(jsonObject.getString("info"))
                }
            }
        })
    }

    /**
     * 调起 QQ 授权，拿到 token 后提交后端绑定。
     */
    private fun onQqClick() {
        // The QQ SDK delivers its result through onActivityResult, which forwards request codes
        // other than 0x00 to QqLogin. When a token arrives it is posted with the openid, and the
        // reply is handled like the Alipay bind.
        QqLogin.login(this, object : QqLogin.QqCallback {
            override fun onFailure(fail: String) {
                ToastUtils.showShort(fail)
            }

            override fun onTokenReceived(openid: String, access_token: String) {
                QqLogin.loginWithQqToken(access_token, openid, object : CallebexWebAPI.CallebexCallback() {
                    override fun onError(ex: Throwable, isOnCallback: Boolean) {
                        ToastUtils.showShort(ex.toString())
                    }

                    override fun onSuccess(result: String) {
                        val resultObj = JsonDecoder.decodeJson(result)
                        try {
                            // Same rule as the Alipay bind: code 0 finishes with RESULT_OK, and
                            // any other code shows the raw response.
                            if (resultObj.getInt("code") == 0) {
                                ToastUtils.showShort("绑定成功")
                                setResult(RESULT_OK)
                                finish()
                            } else {
                                ToastUtils.showShort(resultObj.toString())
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

    /**
     * 初始化协议勾选状态及协议链接文案。
     */
    private fun setupAgreement() {
        // 默认为不同意，除非以前同意过
        val isAgree = PreferenceUtils.get(this, "is_agree_agreement", false) as Boolean
        // Consent defaults to false when the preference has never been written.
        findViewById<CheckBox>(R.id.cbPrivacy).isChecked = isAgree

        // 未同意时弹出隐私政策对话框
        if (!isAgree) {
            // The dialog reappears each time this screen is created until the user confirms it,
            // because only a confirm stores true.
            showAgreementDialog()
        }

        // 设置可点击的协议链接文案
        TextSpanBuilder(
            findViewById<TextView>(R.id.tvLoginAgreement),
            getString(2131689780)
        )
            .append(
                SpanStyle().setColor(resources.getColor(2131034353)).setOnClickListener { openUserProtocol() }
            )
            .append(SpanStyle().setColor(resources.getColor(2131034353)).setOnClickListener { openPrivacy() })
            .build()
    }

    /**
     * Opens BrowserActivity, which receives the page address through the "url" extra.
     */
    private fun openUserProtocol() {
        startActivity(Intent(this, BrowserActivity::class.java).apply {
            putExtra("url", BaseString.H5_User_Protocol) // 用户协议
        })
    }

    private fun openPrivacy() {
        startActivity(Intent(this, BrowserActivity::class.java).apply {
            putExtra("url", BaseString.H5_Privacy)       // 隐私政策
        })
    }

    /**
     * 打开绑定手机号页面。
     */
    private fun onBindPhoneClick() {
        // Passes this screen's incoming flags through unchanged. isShowSkip is false here and true
        // on the path from loadBindStatus, so only a guest who has already linked WeChat may skip
        // phone binding.
        val intent = Intent(this, NewBindPhoneActivity::class.java)
        intent.putExtra("isUserInfoCome", isUserInfoCome)
        intent.putExtra("isNeedSpeed", isNeedSpeed)
        intent.putExtra("isShowSkip", false)
        // This request code is shared with loadBindStatus, so both phone-bind routes return
        // through the same branch of onActivityResult.
        this.startActivityForResult(intent, 0x00)
    }

    /**
     * 手机号绑定返回成功或已绑定微信时结束页面，其余成功结果交给 QQ 登录处理。
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Worked cases for request 0x00: RESULT_OK forwards the returned data and finishes.
        // RESULT_CANCELED with isWechatBound true still finishes with RESULT_OK, because the
        // WeChat link already succeeded. RESULT_CANCELED with isWechatBound false keeps the page
        // open. Any other request code is passed to QqLogin, but only when its result is OK.
        if (requestCode == 0x00) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data)
                finish()
            } else if (isWechatBound) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } else if (resultCode == Activity.RESULT_OK) {
            QqLogin.onActivityResult(requestCode, resultCode, data!!)
        }
    }

    /**
     * 初始化界面并订阅绑定回调广播。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427397)
        // 注册广播时区分Android版本
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                receiver,
                IntentFilter("BindAccount"),
                RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(receiver, IntentFilter("BindAccount"))
        }

        // Both Delegates.notNull fields throw IllegalStateException if read before they are
        // assigned, so they are set before the listeners that start NewBindPhoneActivity are
        // attached.
        isUserInfoCome = intent.getBooleanExtra("isUserInfoCome", false)
        isNeedSpeed = intent.getBooleanExtra("isNeedSpeed", false)

        initView()
        setupListeners()
    }

    /**
     * 查询最新的绑定状态，根据结果跳转或结束页面。
     */
    private fun loadBindStatus() {
        // Asks the backend which social accounts are linked to the current uid.
        WebAPI.getLinkedSns(
            WebAPI.buildUidLanguagePayload(uid.toInt()),
            object : CallebexWebAPI.CallebexCallback() {
                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    super.onError(ex, isOnCallback)
                    app_loading_Dialog?.dismiss()
                    ToastUtils.showShort(2131689894)
                }

                override fun onSuccess(result: String) {
                    // The loading dialog is closed first, so it goes away whatever the response
                    // contains.
                    app_loading_Dialog?.dismiss()
                    val jsonObject: JSONObject = JsonDecoder.decodeJson(result)
                    try {
                        if (jsonObject.getInt("code") == 0) {
                            val data = jsonObject.getJSONObject("data")
                            val data_linked_sns = data.optJSONObject("linked_sns")
                            if (data_linked_sns != null) {
                                // Only the value 1 counts as linked; every other number leaves
                                // isWechatBound false. The shared has_bound_wechat flag is only
                                // ever raised here, never cleared.
                                isWechatBound = data_linked_sns.getInt("wechat") == 1
                                if (isWechatBound) {
                                    has_bound_wechat = true
                                    // For a guest, a linked WeChat leads on to phone binding. For
                                    // a registered user it completes the flow with RESULT_OK.
                                    if (is_guest) {
                                        // 如果只是绑定了微信，账号还是游客，则尝试绑定手机号进一步升级账号
                                        val intent = Intent(
                                            this@WechatBindActivity,
                                            NewBindPhoneActivity::class.java
                                        )
                                        intent.putExtra(
                                            "isUserInfoCome",
                                            isUserInfoCome
                                        )
                                        intent.putExtra(
                                            "isNeedSpeed",
                                            isNeedSpeed
                                        )
                                        intent.putExtra("isShowSkip", true)
                                        startActivityForResult(intent, 0x00)
                                    } else {
                                        ToastUtils.showShort(2131689560)
                                        setResult(RESULT_OK)
                                        this@WechatBindActivity.finish()
                                    }
                                } else {
                                    // The same message is shown when WeChat is not linked and when
                                    // linked_sns is absent.
                                    ToastUtils.showShort(2131689554)
                                }
                            } else {
                                ToastUtils.showShort(2131689554)
                            }
                        } else {
                            ToastUtils.showShort(jsonObject.getString("info"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        ToastUtils.showShort(e.message)
                    }
                }
            }
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so the receiver is released together with the
        // activity.
        unregisterReceiver(receiver)
    }

    companion object {
    }

    private fun showAgreementDialog() {
        val dialog = PrivacyPolicyDialog(this, object : PrivacyPolicyDialog.ConsentListener {
            // Stores consent straight away and ticks the checkbox, so the dialog is not shown
            // again on later visits.
            override fun onConfirm() {
                // 立即写入存储，确认已同意
                PreferenceUtils.put(this@WechatBindActivity, "is_agree_agreement", true)
                findViewById<CheckBox>(R.id.cbPrivacy).isChecked = true
            }

            // Declining stores false and closes the page, so the user cannot bind anything without
            // agreeing.
            override fun onCancel() {
                // 取消时写入存储，确认不同意
                PreferenceUtils.put(this@WechatBindActivity, "is_agree_agreement", false)

                finish()
            }
        })

        dialog.show()
    }
}

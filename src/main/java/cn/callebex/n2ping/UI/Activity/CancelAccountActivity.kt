/*
 * Runs an account-deletion flow through three panels: apply, confirm and complete. Each server
 * step that answers with code 0 swaps which panel is visible. Confirmation takes one of two paths.
 * Users with a bound phone pass a captcha, receive an SMS code and submit it. Users without one go
 * through WeChat login, and the UnionID comes back through a broadcast. Both paths fill the
 * completion text with the server's logout_datetime. The final button clears stored credentials,
 * runs performLogout and broadcasts a VPN stop, while a single-thread executor drives the resend
 * countdown until onDestroy shuts it down.
 */
package cn.callebex.n2ping.UI.Activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.callebex.n2ping.BaseClass.BaseActivity
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.UI.Activity.feedback.OpenFeedbackUtil
import cn.callebex.n2ping.UI.Fragment.SpeedFragment
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.ActivityStack
import cn.callebex.n2ping.util.CallebexWebAPI
import cn.callebex.n2ping.util.N2pingApplication
import cn.callebex.n2ping.util.huoshan.AppLogUtil

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortevo.lphone.R as ResourceIds
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONException

import util.core.JsonDecoder

/**
 * The visible panel (rlApplyCancel, rlConfirmCancel, rlCompleteCancel) is the only record of the
 * current step, and onBackPressed reads it back from the views.
 */
class CancelAccountActivity : BaseActivity() {

    /**
     * Set by whichever confirmation path succeeds (WeChat broadcast or SMS code) and used only to
     * format the completion text.
     */
    var logoutDatetime = ""
    /**
     * A single thread means countdown tasks from repeated successful sends run one after another,
     * never in parallel; onDestroy shuts it down.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** 广播接收器：接收微信授权后跳转回来的 UnionID */
    private val receiver = object : BroadcastReceiver() {
        // A broadcast without the extra still reaches the server, with an empty UnionID, and the
        // server's code decides the outcome.
        override fun onReceive(context: Context?, intent: Intent?) {
            val wechatUnionID = intent?.extras?.getString("GET_WECHAT_UNION_ID") ?: ""
            WebAPI.confirmWechatLogout(
                BaseInfo.uid,
                wechatUnionID,
                object : CallebexWebAPI.CallebexCallback() {
                    override fun onError(t: Throwable, isOnCallback: Boolean) {
                        ToastUtils.showShort(t.toString())
                    }

                    // A code of 0 means success; any other code only shows the server's info text,
                    // and the panels stay as they are.
                    override fun onSuccess(result: String) {
                        super.onSuccess(result)
                        val json = JsonDecoder.decodeJson(result)
                        val code = json.getInt("code")
                        val info = json.getString("info")
                        if (0 == code) {
                            val dataObject = json.getJSONObject("data")
                            logoutDatetime = dataObject.getString("logout_datetime")
                            // The server's logout_datetime is inserted as the format argument of
                            // cancel_account_complete_content.
                            findViewById<TextView>(ResourceIds.id.tvCompleteText).text =
                                getString(ResourceIds.string.cancel_account_complete_content, logoutDatetime)

                            findViewById<RelativeLayout>(ResourceIds.id.rlApplyCancel).visibility =
                                View.GONE
                            findViewById<RelativeLayout>(ResourceIds.id.rlConfirmCancel).visibility =
                                View.GONE
                            findViewById<RelativeLayout>(ResourceIds.id.rlCompleteCancel).visibility =
                                View.VISIBLE

                            // The back arrow is hidden while keeping its layout space, so the
                            // completion panel can only be left through its own button.
                            findViewById<ImageView>(ResourceIds.id.ivBack).visibility =
                                View.INVISIBLE
                        } else {
                            ToastUtils.showShort(info)
                        }
                    }
                }
            )
        }
    }

    // 网易易盾验证码
    private val captchaConfig =
        CaptchaConfiguration.Builder().captchaId("YOUR_CAPTCHA_ID")
            .mode(CaptchaConfiguration.ModeType.MODE_CAPTCHA).listener(object : CaptchaListener {
                // Closing the captcha only shows a toast, so no SMS code is requested.
                override fun onClose() {
                    Toast.makeText(
                        applicationContext,
                        "用户关闭验证码",
                        Toast.LENGTH_LONG
                    ).show()
                }

                /** do nothing */
                override fun onReady() {
                }

                // Only a non-empty validate token moves on to the SMS request, where it goes into
                // the payload as the captcha proof.
                override fun onValidate(
                    result: String,
                    validate: String,
                    message: String,
                ) {
                    if (!TextUtils.isEmpty(validate)) {
                        sendMessageCode(validate)
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "验证失败",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Captcha errors are both logged and shown to the user with their code and
                // message.
                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        "Captcha",
                        "验证出错，错误码:$errorCode 错误信息:$message"
                    )
                    Toast.makeText(
                        applicationContext,
                        "验证出错，错误码:$errorCode 错误信息:$message",
                        Toast.LENGTH_LONG
                    ).show()
                }

                /** do nothing */
                override fun onCancel() {
                }
            }).build(this)

    /**
     * The flag lets other code ask whether this screen is alive. It is true from onCreate until
     * the start of onDestroy and is shared by all instances.
     */
    companion object {
        private var active: Boolean = false

        fun isActive(): Boolean {
            return active
        }
    }

    /**
     * The layout must be set before setupViews and initListener, because both look views up by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.layout.activity_cancel_account)
        active = true

        // From API 33 the receiver can be registered as not exported, so other apps cannot deliver
        // GET_WECHAT_UNION_ID to it; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                receiver,
                IntentFilter("GET_WECHAT_UNION_ID"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                receiver,
                IntentFilter("GET_WECHAT_UNION_ID")
            )
        }

        // setupViews resets the panels to the apply step before the listeners are attached.
        setupViews()
        initListener()
    }

    /**
     * Builds the SMS request from the country code, phone number, the "LOGOUT" purpose and the
     * captcha token, then records an analytics event before sending it.
     */
    private fun sendMessageCode(validate: String) {
        val payload = WebAPI.buildSmsCodePayload(BaseInfo.country_code.toString(),
            BaseInfo.phone_number,"LOGOUT", validate)
        AppLogUtil.reportLoginGetCode("delete_account")
        WebAPI.verifyPhoneCode(payload, object : CallebexWebAPI.CallebexCallback() {
            override fun onError(t: Throwable, isOnCallback: Boolean) {
                super.onError(t, isOnCallback)
                ToastUtils.showShort(t.toString())
            }

            override fun onSuccess(result: String) {
                super.onSuccess(result)
                val json = JsonDecoder.decodeJson(result)
                val code = json.getInt("code")
                val info = json.getString("info")
                ToastUtils.showShort(info)
                // The server's info text is shown whether or not the request succeeded; the
                // countdown starts only on code 0.
                if (code != 0) return

                // 60 秒倒计时
                countdownSeconds = 60
                // Worked example: the label shows 60 at once. Each second the value drops by one
                // and the label is refreshed. After 60 ticks the value reaches 0 and the label
                // goes back to 获取验证码.
                findViewById<TextView>(ResourceIds.id.tvGetVerifyCode).text =
                    countdownSeconds.toString()
                // The sleep runs on the executor thread, and every view update goes back to the
                // main thread through runOnUiThread. shutdownNow interrupts the sleep, which ends
                // the task.
                executor.submit(Runnable {
                    while (true) {
                        Thread.sleep(1000)
                        // countdownSeconds is shared between this worker thread and the main
                        // thread that resets it to 60 on each successful send.
                        countdownSeconds--
                        if (countdownSeconds <= 0) {
                            ThreadUtils.runOnUiThread { findViewById<TextView>(ResourceIds.id.tvGetVerifyCode).text =
                                "获取验证码" }
                            break
                        } else {
                            ThreadUtils.runOnUiThread(Runnable {
                                findViewById<TextView>(ResourceIds.id.tvGetVerifyCode).text =
                                    countdownSeconds.toString()
                            })
                        }
                    }
                })
            }
        })
    }

    /**
     * The loading dialog is stored in BaseInfo so that either callback below can dismiss it.
     */
    fun performLogout() {

        BaseInfo.app_loading_Dialog = LoadingDialog(this)
        BaseInfo.app_loading_Dialog.show()
        val payload = WebAPI.buildLogoutPayload(
            BaseInfo.uid
        )

        WebAPI.logout(
            payload,
            object : CallebexWebAPI.CallebexCallback() {
                override fun onError(t: Throwable, isOnCallback: Boolean) {
                    BaseInfo.app_loading_Dialog?.dismiss()
                    Toast.makeText(
                        this@CancelAccountActivity,
                        getString(ResourceIds.string.error_network),
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onSuccess(result: String) {

                    BaseInfo.app_loading_Dialog?.dismiss()
                    val json = JsonDecoder.decodeJson(result)

                    // The pop block is optional. A missing data object or pop key is only printed,
                    // and the logout continues. When pop is 1, the whole data object is kept in
                    // BaseInfo.pop_text.
                    try {
                        val dataObject = json.getJSONObject("data")
                        val ispop = dataObject.getInt("pop")
                        if (ispop == 1) {
                            BaseInfo.pop_open = true
                            BaseInfo.pop_text = dataObject
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // The activity stack is cleared first; the WeChat login screen is started
                    // afterwards from this activity's context.
                    ActivityStack.finishAll()
                    startActivity(Intent(this@CancelAccountActivity, WechatLoginActivity::class.java))

                    // The logout survey opens only when surveyLogout is non-empty and is not a part of the
                    // text "null", such as "null" itself.
                    if (!TextUtils.isEmpty(SpeedFragment.surveyLogout)) {
                        if (!"null".contains(SpeedFragment.surveyLogout)) {
                            OpenFeedbackUtil.openFeedback(
                                this@CancelAccountActivity,
                                SpeedFragment.surveyLogout
                            )
                        }
                    }
                }
            })
    }

    /**
     * Back follows the panels. From apply it closes the screen, and from confirm it returns to
     * apply. On the completion panel it does nothing, because super is never called, so the press
     * is consumed.
     */
    override fun onBackPressed() {
        if (findViewById<RelativeLayout>(ResourceIds.id.rlApplyCancel).visibility == View.VISIBLE) {
            finish()
        } else if (findViewById<RelativeLayout>(ResourceIds.id.rlConfirmCancel).visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(ResourceIds.id.rlApplyCancel).visibility = View.VISIBLE
            findViewById<RelativeLayout>(ResourceIds.id.rlConfirmCancel).visibility = View.GONE
            findViewById<RelativeLayout>(ResourceIds.id.rlCompleteCancel).visibility = View.GONE
        } else if (findViewById<RelativeLayout>(ResourceIds.id.rlCompleteCancel).visibility == View.VISIBLE) {

        }
    }

    /**
     * The order here matters. The active flag is cleared first, then the receiver registered in
     * onCreate is released, and shutdownNow interrupts a running countdown so it stops updating
     * views.
     */
    override fun onDestroy() {
        active = false
        super.onDestroy()
        unregisterReceiver(receiver)
        executor.shutdownNow()
    }

    /**
     * Reset to 60 on every successful SMS send and counted down by the executor task.
     */
    var countdownSeconds = 60

    /**
     * All four buttons drive server calls. The panels change only inside success callbacks with
     * code 0, so a failed call leaves the user on the same step.
     */
    private fun initListener() {
        findViewById<ImageView>(ResourceIds.id.ivBack).setOnClickListener { onBackPressed() }

        // 申请注销，进入确认界面
        findViewById<TextView>(ResourceIds.id.tvApplyCancel).setOnClickListener {
            // On success, the screen moves to the confirm panel. For accounts without a bound
            // phone the confirm button is relabelled 微信验证, since no code will be typed.
            WebAPI.applyLogout(BaseInfo.uid, object : CallebexWebAPI.CallebexCallback() {
                override fun onError(t: Throwable, isOnCallback: Boolean) {
                    ToastUtils.showShort(t.toString())
                }

                override fun onSuccess(result: String) {
                    super.onSuccess(result)
                    val json = JsonDecoder.decodeJson(result)
                    val code = json.getInt("code")
                    val info = json.getString("info")
                    if (0 == code) {
                        findViewById<RelativeLayout>(ResourceIds.id.rlApplyCancel).visibility =
                            View.GONE
                        findViewById<RelativeLayout>(ResourceIds.id.rlConfirmCancel).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(ResourceIds.id.rlCompleteCancel).visibility =
                            View.GONE

                        if (!BaseInfo.has_bound_phone) {
                            findViewById<TextView>(ResourceIds.id.tvConfirmCancel).text = "微信验证"
                        }
                    } else {
                        ToastUtils.showShort(info)
                    }
                }
            })
        }

        // 注销确认，获取验证码
        findViewById<TextView>(ResourceIds.id.tvGetVerifyCode).setOnClickListener {
            // Each tap starts the captcha with the same configuration; a passed captcha reaches
            // sendMessageCode through onValidate.
            Captcha.getInstance().init(captchaConfig).validate()
        }

        // 注销确认，输入验证码进行确认
        findViewById<TextView>(ResourceIds.id.tvConfirmCancel).setOnClickListener {
            KeyboardUtils.hideSoftInput(this)
            // Without a bound phone, the phone row is hidden and WeChat login starts. The result
            // comes back later through the GET_WECHAT_UNION_ID receiver, not in this listener.
            if (!BaseInfo.has_bound_phone) {
                findViewById<LinearLayout>(ResourceIds.id.llPhone).visibility = View.INVISIBLE

                // 进行微信登录验证
                BaseInfo.loginWechat(this)
            }

            // The flag is checked again rather than with else, and the two branches still never
            // both run for one tap.
            if (BaseInfo.has_bound_phone) {
                val verifyCode = findViewById<EditText>(ResourceIds.id.etVerifyCode).text.toString()
                // A blank code is rejected locally, so no request is sent.
                if (verifyCode.isBlank()) {
                    ToastUtils.showShort("请输入验证码")
                    return@setOnClickListener
                }

                WebAPI.confirmPhoneLogout(
                    BaseInfo.uid,
                    verifyCode,
                    BaseInfo.phone_number,
                    BaseInfo.country_code.toString(),
                    object : CallebexWebAPI.CallebexCallback() {
                        override fun onError(t: Throwable, isOnCallback: Boolean) {
                            ToastUtils.showShort(t.toString())
                        }

                        override fun onSuccess(result: String) {
                            super.onSuccess(result)
                            val json = JsonDecoder.decodeJson(result)
                            val code = json.getInt("code")
                            val info = json.getString("info")
                            if (0 == code) {
                                val dataObject = json.getJSONObject("data")
                                logoutDatetime = dataObject.getString("logout_datetime")
                                findViewById<TextView>(ResourceIds.id.tvCompleteText).text =
                                    getString(ResourceIds.string.cancel_account_complete_content, logoutDatetime)

                                findViewById<RelativeLayout>(ResourceIds.id.rlApplyCancel).visibility =
                                    View.GONE
                                findViewById<RelativeLayout>(ResourceIds.id.rlConfirmCancel).visibility =
                                    View.GONE
                                findViewById<RelativeLayout>(ResourceIds.id.rlCompleteCancel).visibility =
                                    View.VISIBLE

                                findViewById<ImageView>(ResourceIds.id.ivBack).visibility =
                                    View.INVISIBLE
                            } else {
                                ToastUtils.showShort(info)
                            }
                        }
                    }
                )
            }
        }

        // 完成注销，退出账号
        findViewById<TextView>(ResourceIds.id.tvCompleteAndExit).setOnClickListener {
            // Only code 0 clears the session; the server's info text is shown in either case.
            WebAPI.completeLogout(BaseInfo.uid, object : CallebexWebAPI.CallebexCallback() {
                override fun onError(t: Throwable, isOnCallback: Boolean) {
                    super.onError(t, isOnCallback)
                    ToastUtils.showShort(t.toString())
                }
                override fun onSuccess(result: String) {
                    super.onSuccess(result)
                    val json = JsonDecoder.decodeJson(result)
                    val code = json.getInt("code")
                    ToastUtils.showShort(json.getString("info"))

                    if (0 == code) {
                        // Passing null to putString removes the key. The "callebex_n2ping" file is
                        // written synchronously with commit, and the app-wide editor
                        // asynchronously with apply.
                        try {
                            val config = getSharedPreferences(
                                "callebex_n2ping",
                                Context.MODE_PRIVATE
                            ).edit()
                            // These keys are removed from the callebex_n2ping file. The provider
                            // key is cleared in the file, though no matching BaseInfo field is
                            // reset below.
                            config.putString("access_token", null)
                            config.putString("headimgurl", null)
                            config.putString("identity", null)
                            config.putString("provider", null)
                            config.putString("nickname", null)
                            config.putString("authcode", null)
                            config.commit()

                            // The login token lives in the app-wide preferences, not in the
                            // callebex_n2ping file.
                            N2pingApplication.prefsEditor.putString("loginToken", null)
                            N2pingApplication.prefsEditor.apply()
                            // The in-memory copies are cleared as well, so the rest of the process
                            // no longer sees the old session.
                            BaseInfo.access_token = null
                            BaseInfo.headimgurl = null
                            BaseInfo.identity = null
                            BaseInfo.nickname = null
                            BaseInfo.authcode = null
                            // performLogout has to come after the credentials are cleared, because
                            // it finishes every activity and opens the WeChat login screen.
                            performLogout()
                            // An implicit broadcast with the action DortevoStopVPN is sent for any
                            // receiver that handles it, asking it to stop the VPN.
                            val vpnIntent = Intent("DortevoStopVPN")
                            sendBroadcast(vpnIntent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    }

    /**
     * Sets the starting state: only the apply panel is visible, and the phone row appears only
     * when a phone is bound.
     */
    fun setupViews() {
        findViewById<TextView>(ResourceIds.id.tvPhoneNumber).text = BaseInfo.phone_number

        findViewById<RelativeLayout>(ResourceIds.id.rlApplyCancel).visibility = View.VISIBLE
        findViewById<RelativeLayout>(ResourceIds.id.rlConfirmCancel).visibility = View.GONE
        findViewById<RelativeLayout>(ResourceIds.id.rlCompleteCancel).visibility = View.GONE

        if (!BaseInfo.has_bound_phone) {
            findViewById<LinearLayout>(ResourceIds.id.llPhone).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ResourceIds.id.llPhone).visibility = View.VISIBLE
        }
    }
}

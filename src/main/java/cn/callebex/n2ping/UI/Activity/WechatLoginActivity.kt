/*
 * Shows a login screen with WeChat, guest, QQ, Alipay, phone and saved-token sign-in, each gated
 * on the agreement checkbox. The guest, QQ, Alipay and last-token entries all end by sending the
 * server's JSON reply to the shared loginCallback, which closes the loading dialog and passes the
 * body to handleLoginResult. The WeChat and phone entries hand off to BaseInfo.loginWechat or to
 * another activity instead. handleLoginResult copies the response into global BaseInfo state and
 * preferences, then opens the main or phone-binding screen. The loginType and loadingDialog fields
 * are shared across entries and rewritten before each request.
 */
package cn.callebex.n2ping.UI.Activity

import span.SpanStyle
import span.TextSpanBuilder

import util.core.JsonDecoder
import util.core.MiscUtils
import util.core.DebugLog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import cn.callebex.n2ping.BaseClass.BaseActivity
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.BaseClass.BaseString
import cn.callebex.n2ping.UI.model.MainModel
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.ActivityStack
import cn.callebex.n2ping.util.AppInfoUtil
import cn.callebex.n2ping.util.CallebexWebAPI
import cn.callebex.n2ping.util.LoginPrefs as Login
import cn.callebex.n2ping.util.N2pingApplication
import cn.callebex.n2ping.util.PreferenceUtils
import cn.callebex.n2ping.util.StatsLogger

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortevo.lphone.R
import com.dortevo.lphone.wxapi.WXEntryActivity

import app.login.AlipayLogin
import app.login.QqLogin

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 微信一键登录 Activity
 *
 * 核心功能聚焦在「微信登录」「游客登录」「QQ登录」「支付宝登录」「手机登录」五个入口
 */
class WechatLoginActivity : BaseActivity() {

    /**
     * Channel tag set by the guest, QQ, Alipay and last-login clicks and read only to build the
     * stats event name, so "qq" gives "login_channel_qq". It stays null until one of those clicks
     * runs.
     */
    private var loginType: String? = null
    /**
     * Holds only the most recently created dialog, because each new request replaces it.
     * Callbacks, onActivityResult and onDestroy all dismiss through this field, so only the latest
     * dialog is closed.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * These getters call findViewById on every access instead of caching the view, so they resolve
     * only after setContentView has run in onCreate.
     */
    private val llAllLogin get() = findViewById<View>(R.id.llAllLogin)
    private val llLastLogin get() = findViewById<View>(R.id.llLastLogin)
    private val btWechatLogin get() = findViewById<View>(R.id.btWechatLogin)
    private val cbPrivacy get() = findViewById<CheckBox>(R.id.cbPrivacy)
    private val tvTouristLogin get() = findViewById<View>(R.id.tvTouristLogin)
    private val tvPhoneLogin get() = findViewById<View>(R.id.tvPhoneLogin)
    private val tvLastLogin get() = findViewById<View>(R.id.tvLastLogin)
    private val tvOtherLogin get() = findViewById<View>(R.id.tvOtherLogin)
    private val tvLoginAgreement get() = findViewById<TextView>(R.id.tvLoginAgreement)
    private val ivWechat get() = findViewById<View>(R.id.ivWechat)
    private val ivQQ get() = findViewById<View>(R.id.ivQQ)
    private val ivAlipay get() = findViewById<View>(R.id.ivAlipay)

    /**
     * Shared by the guest, QQ, token and Alipay union logins so that every such channel lands in
     * handleLoginResult. The dialog is dismissed before the reply is processed or any screen is
     * started. On error the exception text is added after the localized share_error prefix.
     */
    private val loginCallback: CallebexWebAPI.CallebexCallback = object : CallebexWebAPI.CallebexCallback() {
        override fun onSuccess(result: String) {
            loadingDialog?.dismiss()
            super.onSuccess(result)
            handleLoginResult(result)
        }

        override fun onError(ex: Throwable, isOnCallback: Boolean) {
            loadingDialog?.dismiss()
            ToastUtils.showShort(getString(R.string.share_error) + ex)
        }
    }

    /**
     * The layout must be set before initLoginState and initListeners, because every view getter
     * looks up its view in the current content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_login)
        initLoginState()
        initListeners()
    }

    /**
     * 初始化登录状态（心跳消息处理）
     */
    private fun initLoginState() {
        // The dialog appears only when heartbeat is true and heartbeatMsg is non-empty; if either
        // extra is missing, the dialog is skipped. It has just a dismiss button and does not block
        // the rest of the setup.
        val isHeartbeat = intent.getBooleanExtra("heartbeat", false)
        val desc = intent.getStringExtra("heartbeatMsg")
        if (isHeartbeat && !TextUtils.isEmpty(desc)) {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.pub_tip))
                    .setMessage(desc)
                    .setNegativeButton(R.string.personal_center_remind_ok) { dialog, which ->
                        dialog.dismiss()
                    }
                    .show()
        }

        // 检查是否需要显示上次登录入口
        val lastLoginToken = Login.getLastLoginToken()

        // An empty saved token shows the full list of entries, while any saved token shows only
        // the last-login panel. The tvOtherLogin click can switch back to the full list.
        if (lastLoginToken.isEmpty()) {
            llAllLogin.visibility = View.VISIBLE
            llLastLogin.visibility = View.GONE
        } else {
            llAllLogin.visibility = View.GONE
            llLastLogin.visibility = View.VISIBLE
        }

        // Restores the checkbox from preferences, so every click handler registered afterwards
        // sees the stored consent state.
        setupAgreementText()
    }

    /**
     * 初始化所有点击监听
     */
    private fun initListeners() {
        // Clears isBindAccount and WXEntryActivity.sPending before calling loginWechat. This path
        // sets no loginType and no local dialog, and its result does not pass through
        // loginCallback here.
        btWechatLogin.setOnClickListener {
            if (!cbPrivacy.isChecked) {
                ToastUtils.showShort("请先阅读并同意协议")
                return@setOnClickListener
            }
            // Login is attempted only when the WeChat package is installed; otherwise only a toast
            // appears.
            if (AppUtils.isAppInstalled("com.tencent.mm")) {
                BaseInfo.isBindAccount = false
                WXEntryActivity.sPending = false
                BaseInfo.loginWechat(this)
            } else {
                ToastUtils.showShort(R.string.wx_not_installed)
            }
        }

        // Guest login identifies the device by its Android ID. An empty ID ends the click with a
        // toast, and no request or dialog is created.
        tvTouristLogin.setOnClickListener {
            if (!cbPrivacy.isChecked) {
                ToastUtils.showShort("请先阅读并同意协议")
                return@setOnClickListener
            }
            loginType = "guest"
            val id = AppInfoUtil.getAndroidId()
            if (TextUtils.isEmpty(id)) {
                Toast.makeText(this, R.string.no_android_id, Toast.LENGTH_SHORT).show()
            } else {
                WebAPI.guestLogin(id, loginCallback)
                loadingDialog = LoadingDialog(this)
                loadingDialog!!.show()
            }
        }

        // Only opens NewLoginRegisterActivity. No loginType or dialog is set, because nothing on
        // this path returns through this screen's callback.
        tvPhoneLogin.setOnClickListener {
            if (!cbPrivacy.isChecked) {
                ToastUtils.showShort("请先阅读并同意协议")
                return@setOnClickListener
            }
            ActivityUtils.startActivity(NewLoginRegisterActivity::class.java)
        }

        // Every toggle is written under login_is_agree_agreement, which setupAgreementText reads
        // back, so consent is kept the next time the screen is created.
        cbPrivacy.setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceUtils.put(this@WechatLoginActivity, "login_is_agree_agreement", isChecked)
        }

        // 微信图标点击
        ivWechat.setOnClickListener {
            if (!cbPrivacy.isChecked) {
                ToastUtils.showShort("请先阅读并同意协议")
                return@setOnClickListener
            }
            if (AppUtils.isAppInstalled("com.tencent.mm")) {
                BaseInfo.isBindAccount = false
                WXEntryActivity.sPending = false
                // Unlike the big WeChat button, the icon path also stores a new LoadingDialog in
                // BaseInfo.app_loading_Dialog; it does not call show on it here.
                BaseInfo.app_loading_Dialog = LoadingDialog(this@WechatLoginActivity)
                BaseInfo.loginWechat(this@WechatLoginActivity)
            } else {
                ToastUtils.showShort(R.string.wx_not_installed)
            }
        }

        // QQ图标点击
        ivQQ.setOnClickListener {
            if (!cbPrivacy.isChecked) {
                ToastUtils.showShort("请先阅读并同意协议")
                return@setOnClickListener
            }
            loginType = "qq"
            loadingDialog = LoadingDialog(this)
            loadingDialog!!.show()

            // QQ login runs in two steps. QqLogin.login yields an openId and accessToken, then
            // loginWithQqOpenId sends them with loginCallback. Note that the argument order there
            // is accessToken first and openId second. The QQ result arrives through
            // onActivityResult below.
            QqLogin.login(this, object : QqLogin.QqCallback {
                override fun onTokenReceived(openId: String, accessToken: String) {
                    QqLogin.loginWithQqOpenId(accessToken, openId, loginCallback)
                }

                // This failure happens before any server call, so loginCallback will never run and
                // the dialog must be closed here.
                override fun onFailure(fail: String) {
                    loadingDialog?.dismiss()
                    ToastUtils.showShort(fail)
                }
            })
        }

        // 支付宝图标点击
        ivAlipay.setOnClickListener {
            if (!cbPrivacy.isChecked) {
                ToastUtils.showShort("请先阅读并同意协议")
                return@setOnClickListener
            }
            loginType = "alipay"
            loadingDialog = LoadingDialog(this)
            loadingDialog!!.show()
            // Alipay takes three steps: fetch auth_info from the server, pass it to AlipayLogin to
            // obtain an authCode, then call unionLogin through loginCallback. Each step that can
            // stop the flow dismisses the dialog itself.
            WebAPI.getAlipayAuthInfo(object : CallebexWebAPI.CallebexCallback() {
                override fun onSuccess(result: String) {
                    super.onSuccess(result)
                    val json = JsonDecoder.decodeJson(result)
                    // A code of 0 means the auth info is usable; any other code ends the flow with
                    // the server's info message.
                    if (json.getInt("code") == 0) {
                        val authInfo = json.getJSONObject("data").optString("auth_info")

                        AlipayLogin.login(authInfo, this@WechatLoginActivity, object : AlipayLogin.AuthCallback {
                            override fun onFailure(fail: String) {
                                ToastUtils.showShort(fail)
                                loadingDialog?.dismiss()
                            }

                            override fun onSuccess(authCode: String) {
                                // Only the channel "alipay" and the authCode are filled in; the
                                // other positions are passed as empty strings.
                                WebAPI.unionLogin("", "", "", "alipay", "", authCode, loginCallback)
                            }
                        })
                    } else {
                        loadingDialog?.dismiss()
                        ToastUtils.showShort(json.getString("info"))
                    }
                }

                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    loadingDialog?.dismiss()
                    ToastUtils.showShort(ex.toString())
                }
            })
        }

        // 上次登录按钮
        tvLastLogin.setOnClickListener {
            if (!cbPrivacy.isChecked) {
                ToastUtils.showShort("请先阅读并同意协议")
                return@setOnClickListener
            }
            loginType = "last_login"
            // Reads the token from Login at click time, so it uses whatever the last successful
            // handleLoginResult saved.
            WebAPI.loginWithToken(Login.getLastLoginToken(), loginCallback)
        }

        // 其他方式登录（返回全部登录页面）
        tvOtherLogin.setOnClickListener {
            // Only swaps the panels; the saved token is kept, so the last-login panel returns when
            // the screen is next created.
            llLastLogin.visibility = View.GONE
            llAllLogin.visibility = View.VISIBLE
        }
    }

    /**
     * 设置协议文本点击跳转
     */
    private fun setupAgreementText() {
        // The stored value defaults to false when absent, so a first launch starts unchecked.
        val isAgree = PreferenceUtils.get(this, "login_is_agree_agreement", false) as Boolean
        cbPrivacy.isChecked = isAgree

        val clickUser = { v: View -> startActivity(Intent(this@WechatLoginActivity, BrowserActivity::class.java).putExtra("url", BaseString.H5_User_Protocol)) }
        val clickPrivacy = { v: View -> startActivity(Intent(this@WechatLoginActivity, BrowserActivity::class.java).putExtra("url", BaseString.H5_Privacy)) }

        // Two spans with the same color are added in order: the user agreement first, then the
        // privacy policy. Each click opens BrowserActivity with the matching H5 address in the url
        // extra.
        TextSpanBuilder(tvLoginAgreement, getString(R.string.login_agreement))
                .addSpan(SpanStyle()
                        .setColor(resources.getColor(R.color.color_D38846))
                        .setOnClick(clickUser))
                .addSpan(SpanStyle()
                        .setColor(resources.getColor(R.color.color_D38846))
                        .setOnClick(clickPrivacy))
                .build()
    }

    /**
     * 登录后统一处理：数据存储 + 页面跳转
     */
    private fun handleLoginResult(result: String) {
        // The raw reply is saved under loginData before the code is checked, so a rejected reply
        // also replaces the stored value.
        PreferenceUtils.put(N2pingApplication.getAppContext(), "loginData", result)
        val json = JsonDecoder.decodeJson(result)

        // getInt, getString and getJSONObject throw on missing or mistyped keys, whereas the opt
        // calls fall back to defaults. Any throw is logged and shown as a toast and stops
        // navigation, but BaseInfo fields assigned before the failure keep their new values.
        try {
            // A non-zero code shows the server's info and returns before any global state is
            // touched.
            if (json.getInt("code") != 0) {
                ToastUtils.showShort(json.getString("info"))
                return
            }

            val data = json.getJSONObject("data")
            if (data.has("present_try_package_notify")) {
                MainActivity.popMessage = data.getString("present_try_package_notify")
            }
            // A first_login of 1 records a signup event and anything else a login event; for
            // example, a first guest login logs "sign_up_channel_guest".
            if (data.getInt("first_login") == 1) {
                // Each entry that reaches this screen's loginCallback assigns loginType first.
                StatsLogger.forwardEvent("Client Android Successful Signup Page", "sign_up", "sign_up_channel_" + loginType)
            } else {
                StatsLogger.forwardEvent("Client Android Successful Login Page", "login", "login_channel_" + loginType)
            }

            MiscUtils.applyShareSettings(data)
            BaseInfo.uid = data.getString("uid")
            BaseInfo.region = data.getInt("region")
            BaseInfo.loginToken = data.getString("login_token")
            // Saving the token here is what later makes initLoginState show the last-login panel.
            Login.setLastLoginToken(BaseInfo.loginToken)
            N2pingApplication.prefsEditor.putString("uid", BaseInfo.uid)
            N2pingApplication.prefsEditor.apply()

            // Each integer flag is true only for exactly 1. The has_bound fields use optInt, so a
            // missing key counts as 0 and gives false.
            BaseInfo.is_guest = data.getInt("is_guest") == 1
            BaseInfo.is_buy = data.getInt("is_buy") == 1
            BaseInfo.mNeedBindPhone = data.getInt("need_bind_phone") == 1
            BaseInfo.has_bound_phone = data.optInt("has_bound_phone") == 1
            BaseInfo.has_bound_wechat = data.optInt("has_bound_wechat") == 1
            BaseInfo.bind_wechat_popup_hour = data.optInt("bind_wechat_popup_hour")

            BaseInfo.user_id = data.getString("username")
            BaseInfo.user_date = data.getString("expire_date")
            BaseInfo.user_type = data.getString("package_name")
            BaseInfo.phone_number = data.getString("phone_number")
            BaseInfo.country_code = data.getInt("country_code")
            BaseInfo.nickname = data.getString("nick_name")

            BaseInfo.product_id = data.getString("product_id")
            BaseInfo.expired_and_pause_status = data.getInt("expired_and_pause_status")
            BaseInfo.pubnubChannel = data.getString("channel")
            BaseInfo.ad_target_user = data.getInt("ad_target_user") == 1
            BaseInfo.expired = data.getInt("expired") == 1
            BaseInfo.rest_traffic = data.getInt("rest_traffic")
            BaseInfo.package_id = data.getInt("package_id")

            // When pop is 1 the whole data object is kept as pop_text; otherwise pop_open keeps
            // whatever value it already had.
            if (data.getInt("pop") == 1) {
                BaseInfo.pop_open = true
                BaseInfo.pop_text = data
            }

            BaseInfo.package_pause = data.getInt("package_pause")
            BaseInfo.latest_act_timestamp = data.getInt("latest_act_timestamp")
            BaseInfo.act_pop = data.getInt("act_pop") == 1
            BaseInfo.act_img = data.getJSONArray("act_img")
            BaseInfo.act_pop_positioin = data.optJSONArray("pop_position")
            BaseInfo.pop_act = data.optJSONObject("pop_act")

            // pop_score is required; a missing object or field ends processing in the catch block.
            val popScore = data.getJSONObject("pop_score")
            BaseInfo.popScoreImageUrl = popScore.getString("image_url")
            BaseInfo.firstNice = popScore.getInt("first_nice")
            BaseInfo.firstSpeed = popScore.getInt("first_speed")
            BaseInfo.secondNice = popScore.getInt("second_nice")
            BaseInfo.secondSpeed = popScore.getInt("second_speed")

            BaseInfo.recommend_package = data.optJSONObject("recommend_package")
            MainModel.updateLinkedStatus(data.optJSONObject("linked_sns"))
            BaseInfo.recommend_package?.let {
                // Defaults to -1 when user_type is absent. The counter below runs only for a type
                // other than -1 or 0 on an expired account.
                BaseInfo.paid_user_Type = it.optInt("user_type", -1)
                if (BaseInfo.paid_user_Type != -1 && BaseInfo.paid_user_Type != 0
                        && BaseInfo.expired) {
                    var realTimes = 0
                    val date = TimeUtils.getNowString(
                            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
                    // The key carries today's date in yyyy-MM-dd form, so the count restarts each
                    // day; a second such login on the same day stores 2.
                    val expiredLoginTimesDate = "EXPIRED_LOGIN_TIMES_$date"
                    realTimes = SPUtils.getInstance().getInt(expiredLoginTimesDate, 0)
                    realTimes++
                    SPUtils.getInstance().put(expiredLoginTimesDate, realTimes)
                }
                // condition and card are optional. When either is absent, the matching BaseInfo
                // fields keep their previous values.
                BaseInfo.paid_countdown = it.optInt("countdown", 0)
                it.optJSONObject("condition")?.let { condition ->
                    BaseInfo.paid_package_page_times = condition.optInt("package_page_times")
                    BaseInfo.paid_buy_button_tine = condition.optInt("buy_button_times")
                    BaseInfo.paid_acce_time = condition.optInt("acce_time", 0)
                    BaseInfo.paid_login_times = condition.optInt("login_times", 0)
                }
                it.optJSONObject("card")?.let { card ->
                    BaseInfo.paid_imgUrl = card.optString("img", "")
                    BaseInfo.paid_packageId = card.optString("package_id", "")
                    BaseInfo.paid_buyTime = card.optString("buy_time", "")
                    BaseInfo.paid_log_id = card.optString("log_id", "")
                }
            }

            // A real_name_verification of 0 sends the user to NewBindPhoneActivity and stores an
            // empty loginToken. Any other value opens MainActivity and persists the token. The
            // last-login token was already saved above in both cases.
            val realNameVerification = data.getInt("real_name_verification")
            var intent = Intent(this@WechatLoginActivity, MainActivity::class.java)
            if (realNameVerification == 0) {
                intent = Intent(this@WechatLoginActivity, NewBindPhoneActivity::class.java)
                N2pingApplication.prefsEditor.putString("loginToken", "")
            } else {
                N2pingApplication.prefsEditor.putString("loginToken", BaseInfo.loginToken)
            }
            N2pingApplication.prefsEditor.apply()
            startActivity(intent)

            // 隐藏输入法
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden through the decor view's window token before ActivityStack
            // closes the activities it tracks.
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            ActivityStack.finishAll()
        } catch (e: Exception) {
            // Failures are logged under the "login" tag and the exception text is shown to the
            // user.
            DebugLog.logException("login", e)
            ToastUtils.showShort(e.toString())
        }
    }

    /**
     * Any non-OK result closes the dialog. OK results go to QqLogin, which drives the
     * onTokenReceived or onFailure callback registered in the QQ click.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            QqLogin.onActivityResult(requestCode, resultCode, data!!)
        } else {
            loadingDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing is wrapped in try so that an exception raised during teardown is printed
        // instead of thrown.
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

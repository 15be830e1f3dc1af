/*
 * Shows which phone, WeChat, QQ and Alipay accounts are linked to the current user, and lets them
 * bind or unbind those accounts, log out, or open account deletion. Binding state lives in the
 * companion-object fields. loadBindingInfo fills those fields from the server and then calls
 * updateBindingViews to redraw, so every successful bind or unbind path ends with loadBindingInfo.
 * WeChat results arrive through the "BindAccount" broadcast, QQ results through QqLogin callbacks
 * and onActivityResult, and Alipay results through nested callbacks. initViews must run before
 * setupListeners and updateBindingViews because both read the lateinit views.
 */
package cn.callebex.n2ping.UI.Activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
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
import cn.callebex.n2ping.util.CallebexWebAPI.CallebexCallback
import cn.callebex.n2ping.util.N2pingApplication
import cn.callebex.n2ping.util.huoshan.AppLogUtil

import com.blankj.utilcode.util.ToastUtils
import com.dortevo.lphone.R
import com.dortevo.lphone.wxapi.WXEntryActivity

import app.login.AlipayLogin
import app.login.QqLogin

import util.core.JsonDecoder

import org.json.JSONException

/**
 * 个人资料页面
 */
class PersonalDataActivity : BaseActivity(), View.OnClickListener {
    // ====== Views ======
    private lateinit var phoneIcon: ImageView
    private lateinit var mailIcon: ImageView
    private lateinit var socialIcon: ImageView
    /**
     * Shows the bound phone number with its middle digits masked, or is emptied when no phone is
     * linked.
     */
    private lateinit var phoneNumberText: TextView
    private lateinit var secondaryText: TextView
    /**
     * Shows the linked WeChat name from bindWechat.
     */
    private lateinit var wechatNameText: TextView

    /**
     * Acts as both the phone row's status label and its click target, and onClick routes it by
     * view id; the same holds for mailItem, wechatItem and deleteAccountView.
     */
    private lateinit var phoneItem: TextView
    private lateinit var mailItem: TextView
    private lateinit var wechatItem: TextView
    private lateinit var deleteAccountView: TextView
    private lateinit var logoutButton: Button
    private lateinit var contentLayout: RelativeLayout

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it listens only while
     * this activity exists.
     */
    private lateinit var bindAccountReceiver: BindAccountReceiver
    /**
     * Holds the latest dialog opened by unbindProvider or the QQ flow. Each new dialog replaces
     * the reference, and onStop, onActivityResult and the callbacks dismiss whichever one is
     * current.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Fields here are shared by every instance and exposed to Java as static fields. Each linked*
     * value is compared with 1: 1 means linked and anything else means not linked. They start at 0
     * and keep their last server values until loadBindingInfo overwrites them, so a new screen
     * first draws whatever an earlier load left.
     */
    companion object {
        @JvmField var linkedPhone = 0
        @JvmField var linkedMail = 0
        @JvmField var linkedQq = 0
        @JvmField var linkedWechat = 0
        @JvmField var linkedFacebook = 0
        @JvmField var linkedInstagram = 0
        @JvmField var linkedGoogle = 0
        @JvmField var linkedTwitter = 0
        @JvmField var linkedAlipay = 0

        /**
         * Raw phone number. updateBindingViews masks it for display, and onClick passes it
         * unmasked, with bindPhoneCountryCode, to CheckPhoneCodeActivity.
         */
        @JvmField var bindPhone: String? = null
        @JvmField var bindPhoneCountryCode: String? = null
        @JvmField var bindMail: String? = null
        @JvmField var bindQq: String? = null
        @JvmField var bindWechat: String? = null

        /**
         * Filled by loadBindingInfo but not shown on this screen.
         */
        @JvmField var bindFacebook: String? = null
        @JvmField var bindInstagram: String? = null
        @JvmField var bindGoogle: String? = null
        @JvmField var bindTwitter: String? = null
        @JvmField var bindAlipay: String? = null
    }

    // ====== Lifecycle ======

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal)
        setHeadTitle(R.string.personal_data)
        // Views must exist before listeners are attached and before updateBindingViews reads them.
        initViews()
        setupListeners()
        // Set while this screen is alive and cleared again in onDestroy.
        BaseInfo.isBindAccount = true

        bindAccountReceiver = BindAccountReceiver()
        val filter = IntentFilter().apply { addAction("BindAccount") }
        // The export flag on registerReceiver exists from API 33, and RECEIVER_NOT_EXPORTED limits
        // the receiver to broadcasts sent from within this app; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bindAccountReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(bindAccountReceiver, filter)
        }

        // Draws from the cached companion values right away; the server refresh follows in
        // onResume.
        updateBindingViews()
    }

    override fun onDestroy() {
        BaseInfo.isBindAccount = false
        // Drops the global dialog reference that logoutAccount or other code may have pointed at a
        // dialog belonging to this activity.
        BaseInfo.app_loading_Dialog = null
        // Pairs with the registration in onCreate; skipping it would leave a receiver registered
        // for a destroyed activity.
        unregisterReceiver(bindAccountReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after the phone bind or change activity
        // finishes, so the rows reflect the server.
        loadBindingInfo()
    }

    override fun onStop() {
        super.onStop()
        // Stops a pending QQ or unbind dialog from staying attached while the activity is not
        // visible.
        loadingDialog?.dismiss()
    }

    // ====== 初始化 ======

    fun initViews() {
        phoneItem = findViewById(R.id.addPhoneItemText)
        phoneItem.setOnClickListener(this)
        mailItem = findViewById(R.id.addMailItemText)
        mailItem.setOnClickListener(this)
        wechatItem = findViewById(R.id.addWeChatItemText)
        wechatItem.setOnClickListener(this)
        deleteAccountView = findViewById(R.id.delete_account_view)
        deleteAccountView.setOnClickListener(this)

        phoneIcon = findViewById(R.id.phone_item_icon)
        mailIcon = findViewById(R.id.mail_item_icon)
        socialIcon = findViewById(R.id.social_item_icon)

        logoutButton = findViewById(R.id.btn_logout)
        logoutButton.setOnClickListener(this)
        phoneNumberText = findViewById(R.id.item_subtext)
        secondaryText = findViewById(R.id.item_subtextSecond)
        wechatNameText = findViewById(R.id.wechat_name)

        contentLayout = findViewById(R.id.email_link)
    }

    /**
     * The QQ and Alipay status texts get lambdas here instead of going through onClick, so their
     * ids have no branch in onClick.
     */
    fun setupListeners() {
        val activity = this
        findViewById<TextView>(R.id.tvAlipayLinkedStatus).setOnClickListener { view ->
            onAlipayClick(activity, view)
        }
        findViewById<TextView>(R.id.tvQQLinkedStatus).setOnClickListener { view ->
            onQqClick(activity, view)
        }
    }

    /**
     * When Alipay is linked, the tap unbinds it. Otherwise it runs three steps in order: it
     * fetches auth_info from the server, AlipayLogin.login turns that into an auth code, and
     * loginWithAuthCode sends the code to the server. A result code of 0 at the end counts as
     * success and triggers a reload.
     */
    private fun onAlipayClick(activity: PersonalDataActivity, view: View) {
        if (linkedAlipay == 1) {
            activity.unbindProvider("alipay")
        } else {
            WebAPI.getAlipayAuthInfo(object : CallebexCallback() {
                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    ToastUtils.showShort(ex.toString())
                }

                override fun onSuccess(result: String) {
                    super.onSuccess(result)
                    val json = JsonDecoder.decodeJson(result)
                    // Any non-zero code stops the flow here, and the server's "info" message is
                    // shown instead of starting the Alipay login.
                    if (json.getInt("code") == 0) {
                        val authInfo = json.getJSONObject("data").optString("auth_info")
                        AlipayLogin.login(authInfo, activity, object : AlipayLogin.AuthCallback {
                            override fun onFailure(fail: String) {
                                ToastUtils.showShort(fail)
                            }

                            override fun onSuccess(code: String) {
                                AlipayLogin.loginWithAuthCode(code, object : CallebexCallback() {
                                    override fun onError(ex: Throwable, isOnCallback: Boolean) {
                                        ToastUtils.showShort(ex.toString())
                                    }

                                    override fun onSuccess(result: String) {
                                        val json1 = JsonDecoder.decodeJson(result)
                                        try {
                                            if (json1.getInt("code") == 0) {
                                                ToastUtils.showShort("绑定成功")
                                                activity.loadBindingInfo()
                                            } else {
                                                ToastUtils.showShort(json1.toString())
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
                        ToastUtils.showShort(json.getString("info"))
                    }
                }
            })
        }
    }

    /**
     * When QQ is linked, the tap unbinds it. Otherwise a loading dialog is shown first, and
     * QqLogin.login is started. Every outcome dismisses the dialog: a login failure, a
     * token-exchange error, a success, or the onActivityResult forwarding.
     */
    private fun onQqClick(activity: PersonalDataActivity, view: View) {
        if (linkedQq == 1) {
            activity.unbindProvider("qq")
        } else {
            val dialog = LoadingDialog(activity)
            loadingDialog = dialog
            dialog.show()
            QqLogin.login(activity, object : QqLogin.QqCallback {
                override fun onFailure(fail: String) {
                    ToastUtils.showShort(fail)
                    activity.loadingDialog?.dismiss()
                }

                // The openId and token from QQ are exchanged with the server by loginWithQqToken,
                // and a result code of 0 means the account is now bound.
                override fun onTokenReceived(openId: String, token: String) {
                    QqLogin.loginWithQqToken(token, openId, object : CallebexCallback() {
                        override fun onError(ex: Throwable, isOnCallback: Boolean) {
                            ToastUtils.showShort(ex.toString())
                            activity.loadingDialog?.dismiss()
                        }

                        override fun onSuccess(result: String) {
                            // Dismisses before parsing so a malformed reply cannot leave the
                            // dialog showing.
                            activity.loadingDialog?.dismiss()
                            val json = JsonDecoder.decodeJson(result)
                            try {
                                if (json.getInt("code") == 0) {
                                    ToastUtils.showShort("绑定成功")
                                    activity.loadBindingInfo()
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
    }

    // ====== 数据绑定 ======

    fun updateBindingViews() {
        // Each provider section follows the same rule: when its flag is 1 it shows the bound name
        // and an unbind label, and otherwise it clears the name and shows not_bind. Only the phone
        // section also toggles the visibility of its llPhone row.
        if (linkedPhone == 1) {
            phoneItem.isClickable = true
            phoneItem.setText(R.string.unbind_phone)
            // Masks the middle four digits by keeping the first three characters and everything
            // from index 7 on, so "13812345678" becomes "138****5678". This needs bindPhone to be
            // non-null; one shorter than 7 characters is shown as it is.
            val masked = if (bindPhone!!.length < 7) bindPhone else bindPhone!!.substring(0, 3) + "****" + bindPhone!!.substring(7)
            phoneNumberText.text = masked
            findViewById<LinearLayout>(R.id.llPhone).visibility = View.VISIBLE
        } else {
            // Visibility is forced back on only in the unlinked branch; the linked branch leaves
            // it as it is.
            phoneItem.visibility = View.VISIBLE
            phoneItem.isClickable = true
            phoneItem.setText(R.string.not_bind)
            phoneNumberText.text = ""
            findViewById<LinearLayout>(R.id.llPhone).visibility = View.GONE
        }

        if (linkedWechat == 1) {
            wechatNameText.text = bindWechat
            wechatItem.setText(R.string.unbind)
        } else {
            wechatNameText.text = ""
            wechatItem.setText(R.string.not_bind)
        }

        if (linkedQq == 1) {
            findViewById<TextView>(R.id.tvBindQQ).text = bindQq
            findViewById<TextView>(R.id.tvQQLinkedStatus).setText(R.string.unbind)
        } else {
            findViewById<TextView>(R.id.tvBindQQ).text = ""
            findViewById<TextView>(R.id.tvQQLinkedStatus).setText(R.string.not_bind)
        }

        if (linkedAlipay == 1) {
            findViewById<TextView>(R.id.tvBindAlipay).text = bindAlipay
            findViewById<TextView>(R.id.tvAlipayLinkedStatus).setText(R.string.unbind)
        } else {
            findViewById<TextView>(R.id.tvBindAlipay).text = ""
            findViewById<TextView>(R.id.tvAlipayLinkedStatus).setText(R.string.not_bind)
        }
    }

    /**
     * Requests the linked flags and names for BaseInfo.uid. The uid is converted with toInt before
     * it goes into buildUidLanguagePayload. Both callbacks dismiss the global app_loading_Dialog,
     * so this call also closes a dialog opened elsewhere.
     */
    fun loadBindingInfo() {
        val uid = BaseInfo.uid
        WebAPI.getLinkedSns(WebAPI.buildUidLanguagePayload(uid.toInt()), object : CallebexCallback() {
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                super.onError(ex, isOnCallback)
                BaseInfo.app_loading_Dialog?.dismiss()
                Toast.makeText(this@PersonalDataActivity, R.string.load_data_fail, Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess(result: String) {
                BaseInfo.app_loading_Dialog?.dismiss()
                val json = JsonDecoder.decodeJson(result)
                try {
                    // A non-zero code changes no fields and shows nothing, so the screen keeps its
                    // previous state.
                    if (json.getInt("code") == 0) {
                        val dataObj = json.getJSONObject("data")
                        val linkedSnsObj = dataObj.optJSONObject("linked_sns")
                        // A missing linked_sns or linked_name object leaves the matching fields at
                        // their earlier values. If one key is missing, getInt or getString throws,
                        // and the fields assigned before it keep their new values. For example,
                        // without "wechat", phone, mail and qq update, the later flags stay old,
                        // and the catch below skips updateBindingViews.
                        if (linkedSnsObj != null) {
                            linkedPhone = linkedSnsObj.getInt("phone")
                            linkedMail = linkedSnsObj.getInt("mail")
                            linkedQq = linkedSnsObj.getInt("qq")
                            linkedWechat = linkedSnsObj.getInt("wechat")
                            linkedFacebook = linkedSnsObj.getInt("facebook")
                            linkedInstagram = linkedSnsObj.getInt("instagram")
                            linkedGoogle = linkedSnsObj.getInt("google")
                            linkedTwitter = linkedSnsObj.getInt("twitter")
                            linkedAlipay = linkedSnsObj.getInt("alipay")
                        }
                        val linkedNameObj = dataObj.optJSONObject("linked_name")
                        if (linkedNameObj != null) {
                            bindPhoneCountryCode = linkedNameObj.getString("country_code")
                            bindPhone = linkedNameObj.getString("phone")
                            bindMail = linkedNameObj.getString("mail")
                            bindQq = linkedNameObj.getString("qq")
                            bindWechat = linkedNameObj.getString("wechat")
                            bindFacebook = linkedNameObj.getString("facebook")
                            bindInstagram = linkedNameObj.getString("instagram")
                            bindGoogle = linkedNameObj.getString("google")
                            bindTwitter = linkedNameObj.getString("twitter")
                            bindAlipay = linkedNameObj.getString("alipay")
                        }
                        // Redraws only after both objects have been read, so the views never show
                        // flags from one response with names from another.
                        updateBindingViews()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    // ====== 事件回调 ======

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dismisses the QQ loading dialog for any returning activity. The result goes to QqLogin
        // only on RESULT_OK, where data is assumed non-null, and the bindings reload in every
        // case.
        super.onActivityResult(requestCode, resultCode, data)
        loadingDialog?.dismiss()
        if (resultCode == RESULT_OK) {
            QqLogin.onActivityResult(requestCode, resultCode, data!!)
        }
        loadBindingInfo()
    }

    /**
     * Dispatches taps from the views wired in initViews.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Both phone branches require BaseInfo.is_buy. Unpaid users get a toast, and no
            // activity starts and no event is reported.
            R.id.addPhoneItemText -> {
                if (linkedPhone == 1) {
                    if (!BaseInfo.is_buy) {
                        ToastUtils.showShort("仅限付费用户使用")
                        return
                    }
                    AppLogUtil.reportMyAccountClick("unbind_phone")
                    val intent = Intent(this, CheckPhoneCodeActivity::class.java)
                    intent.putExtra("bind_phone", bindPhone)
                    intent.putExtra("bind_phone_country_code", bindPhoneCountryCode)
                    // type 1 tells CheckPhoneCodeActivity that it was opened to change the passed
                    // phone number.
                    intent.putExtra("type", 1)
                    startActivity(intent)
                } else {
                    if (!BaseInfo.is_buy) {
                        ToastUtils.showShort("仅限付费用户使用")
                        return
                    }
                    AppLogUtil.reportMyAccountClick("bind_phone")
                    // With no phone linked, opens the bind screen, and isUserInfoCome marks that
                    // it came from this page.
                    val intent = Intent(this, NewBindPhoneActivity::class.java)
                    intent.putExtra("isUserInfoCome", true)
                    startActivity(intent)
                }
            }
            R.id.addWeChatItemText -> {
                if (linkedWechat == 1) {
                    AppLogUtil.reportMyAccountClick("unbind_wechat")
                    unbindProvider("wechat")
                } else {
                    AppLogUtil.reportMyAccountClick("bind_wechat")
                    // WeChat login runs outside this activity. Its outcome comes back as the
                    // "BindAccount" broadcast, which BindAccountReceiver turns into a reload or an
                    // error toast.
                    BaseInfo.isBindAccount = true
                    WXEntryActivity.sPending = true
                    BaseInfo.loginWechat(this)
                }
            }
            // Logout first clears the stored credentials and the in-memory BaseInfo fields, then
            // calls the server through logoutAccount, then broadcasts DortevoStopVPN. Local
            // credentials are therefore gone even if the server call later fails.
            R.id.btn_logout -> {
                AppLogUtil.reportMyAccountClick("logout")
                try {
                    val prefs = getSharedPreferences("callebex_n2ping", MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putString("access_token", null)
                    editor.putString("headimgurl", null)
                    editor.putString("identity", null)
                    editor.putString("provider", null)
                    editor.putString("nickname", null)
                    editor.putString("authcode", null)
                    // commit writes synchronously, so the cleared values are on disk before the
                    // server request starts; loginToken below is written with apply, which is
                    // asynchronous.
                    editor.commit()
                    N2pingApplication.prefsEditor.putString("loginToken", null)
                    N2pingApplication.prefsEditor.apply()
                    BaseInfo.access_token = null
                    BaseInfo.headimgurl = null
                    BaseInfo.identity = null
                    BaseInfo.nickname = null
                    BaseInfo.authcode = null
                    logoutAccount()
                    // Sent as soon as logoutAccount has started its request, not after the server
                    // replies.
                    sendBroadcast(Intent("DortevoStopVPN"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.delete_account_view -> {
                AppLogUtil.reportMyAccountClick("delete_account")
                // Guest accounts are stopped with a toast; only non-guest users reach
                // CancelAccountActivity.
                if (BaseInfo.is_guest) {
                    ToastUtils.showShort("当前为游客账号，无需注销")
                } else {
                    startActivity(Intent(this, CancelAccountActivity::class.java))
                }
            }
        }
    }

    /**
     * Shared by the WeChat, QQ and Alipay unbind paths. The provider string goes to
     * WebAPI.unbindSns with BaseInfo.uid. Every provider is reported through reportUnbindWechat,
     * including QQ and Alipay. A code of 0 reloads the bindings; any other code shows the server's
     * "info" text.
     */
    fun unbindProvider(provider: String) {
        val dialog = LoadingDialog(this)
        loadingDialog = dialog
        dialog.show()
        WebAPI.unbindSns(BaseInfo.uid, provider, object : CallebexCallback() {
            override fun onSuccess(result: String) {
                super.onSuccess(result)
                loadingDialog?.dismiss()
                val json = JsonDecoder.decodeJson(result)
                try {
                    if (json.getInt("code") == 0) {
                        AppLogUtil.reportUnbindWechat(true, "")
                        ToastUtils.showShort(R.string.unbind_success)
                        loadBindingInfo()
                    } else {
                        // If "info" is absent, getString throws, and the catch shows the exception
                        // text instead.
                        val info = json.getString("info")
                        AppLogUtil.reportUnbindWechat(false, info)
                        Toast.makeText(this@PersonalDataActivity, info, Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this@PersonalDataActivity, e.toString(), Toast.LENGTH_LONG).show()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                super.onError(ex, isOnCallback)
                loadingDialog?.dismiss()
                AppLogUtil.reportUnbindWechat(false, "network")
                Toast.makeText(this@PersonalDataActivity, this@PersonalDataActivity.getString(R.string.network_connect_fail), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Uses the global BaseInfo.app_loading_Dialog instead of loadingDialog, so onDestroy, which
     * nulls that field, and loadBindingInfo also affect this dialog. On error, the user stays on
     * this screen with a network toast, although local credentials were already cleared in
     * onClick.
     */
    fun logoutAccount() {
        val dialog = LoadingDialog(this)
        BaseInfo.app_loading_Dialog = dialog
        dialog.show()
        WebAPI.logout(WebAPI.buildLogoutPayload(BaseInfo.uid), object : CallebexCallback() {
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                BaseInfo.app_loading_Dialog?.dismiss()
                Toast.makeText(this@PersonalDataActivity, getString(R.string.network_connect_fail), Toast.LENGTH_LONG).show()
            }

            override fun onSuccess(result: String) {
                BaseInfo.app_loading_Dialog?.dismiss()
                val json = JsonDecoder.decodeJson(result)
                try {
                    val dataObj = json.getJSONObject("data")
                    // A "pop" value of 1 stores the whole data object in BaseInfo.pop_text and
                    // sets pop_open; any other value leaves both unchanged.
                    if (dataObj.getInt("pop") == 1) {
                        BaseInfo.pop_open = true
                        BaseInfo.pop_text = dataObj
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Runs after the try block, so navigation to WechatLoginActivity happens even when
                // the reply has no "data" or "pop".
                ActivityStack.finishAll()
                startActivity(Intent(this@PersonalDataActivity, WechatLoginActivity::class.java))
                // The feedback page opens only when surveyLogout is non-empty and is not contained
                // in the text "null", so the literal string "null" is skipped.
                if (!TextUtils.isEmpty(SpeedFragment.surveyLogout)) {
                    val logoutUrl = SpeedFragment.surveyLogout
                    if (!"null".contains(logoutUrl)) {
                        OpenFeedbackUtil.openFeedback(this@PersonalDataActivity, logoutUrl)
                    }
                }
            }
        })
    }

    /**
     * Inner class so that it can call loadBindingInfo on this activity. A true "state" extra
     * reloads the bindings and shows bind_success; otherwise it shows the "error" extra, and
     * defaults to false when the extra is missing.
     */
    inner class BindAccountReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getBooleanExtra("state", false)
            if (state) {
                loadBindingInfo()
                Toast.makeText(context, R.string.bind_success, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, intent.getStringExtra("error"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/*
 * Shows a popup with close, Alipay and WeChat buttons and a tip line about phone-number login.
 * Each button calls its optional listener, if any, before dismissing. The listeners are public
 * vars that are read at tap time, so they can be assigned or changed after construction, even
 * while the popup is shown.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import razerdp.basepopup.BasePopupWindow

/**
 * A button whose listener was not assigned only closes the dialog.
 */
class BindThirdAccountDialog protected constructor(context: Context) : BasePopupWindow(context) {

    init {
        setContentView(onCreateContentView())
    }

    var onAlipayListener: (() -> Unit)? = null
    var onWechatListener: (() -> Unit)? = null
    /**
     * Chooses the tip text in onBeforeShow(). Zero selects the fixed literal, and any other value
     * fills the phone_login_disable_tips resource.
     */
    private var bindCount: Int = 0

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onAlipayClick(view: View) {
        onAlipayListener?.invoke()
        dismiss()
    }

    private fun onWechatClick(view: View) {
        onWechatListener?.invoke()
        dismiss()
    }

    fun onCreateContentView(): View = View.inflate(context, R.layout.dialog_bind_third_account, null)

    override fun onBeforeShow(): Boolean {
        val rootView = contentView

        if (bindCount != 0) {
            // The count is passed as text, so 2 becomes "2" before it fills the resource's
            // placeholder.
            rootView.findViewById<TextView>(R.id.tvPhoneLoginTips).text =
                rootView.context.getString(R.string.phone_login_disable_tips, "$bindCount")
        } else {
            rootView.findViewById<TextView>(R.id.tvPhoneLoginTips).text =
                "已禁用手机号登录，请尽快绑定以上登录方式"
        }

        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        rootView.findViewById<ImageView>(R.id.ivAlipay).setOnClickListener(this::onAlipayClick)
        rootView.findViewById<ImageView>(R.id.ivWechat).setOnClickListener(this::onWechatClick)
        return super.onBeforeShow()
    }
}

/*
 * Shows a centered popup with four account-binding choices and a close icon, and routes each tap
 * to the matching constructor callback. The layout is inflated once in init. Click handlers are
 * attached in onBeforeShow(), so they are set again on the same inflated views every time the
 * popup shows. All behaviour beyond closing comes from the caller.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import app.popup.setCenterPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * Each of the four bind options has its own callback. Tapping any option calls only its callback,
 * then dismiss().
 */
class BindAccountDialog(
    context: Context,
    private val onBindAlipayClicked: () -> Unit,
    private val onBindWechatClicked: () -> Unit,
    private val onBindQQClicked: () -> Unit,
    private val onBindPhoneClicked: () -> Unit
) : BasePopupWindow(context) {

    /**
     * Same setup as the other centered dialogs: center animation, and the width from dipToPx(300f)
     * truncated to Int.
     */
    init {
        setContentView(onCreateContentView())
        setCenterPopupAnimation()
        setWidth(dipToPx(300f).toInt())
    }

    private fun onBindAlipayClick(view: View) {
        onBindAlipayClicked()
        dismiss()
    }

    private fun onBindWechatClick(view: View) {
        onBindWechatClicked()
        dismiss()
    }

    private fun onBindQqClick(view: View) {
        onBindQQClicked()
        dismiss()
    }

    private fun onBindPhoneClick(view: View) {
        onBindPhoneClicked()
        dismiss()
    }

    /**
     * Close only dismisses, and none of the four callbacks runs.
     */
    private fun onCloseClick(view: View) {
        dismiss()
    }

    fun onCreateContentView(): View = View.inflate(context, R.layout.dialog_bind_account, null)

    /**
     * Every id looked up here must exist in dialog_bind_account. A missing view comes back as
     * null, and the chained setOnClickListener then throws when the popup is about to show.
     */
    override fun onBeforeShow(): Boolean {
        val rootView = contentView
        rootView.findViewById<ImageView>(R.id.ivBindAlipay).setOnClickListener(this::onBindAlipayClick)
        rootView.findViewById<ImageView>(R.id.ivBindWechat).setOnClickListener(this::onBindWechatClick)
        rootView.findViewById<ImageView>(R.id.ivBindQQ).setOnClickListener(this::onBindQqClick)
        rootView.findViewById<TextView>(R.id.tvBindPhone).setOnClickListener(this::onBindPhoneClick)
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        return super.onBeforeShow()
    }
}

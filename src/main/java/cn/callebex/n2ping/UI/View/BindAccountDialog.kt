package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import popup.setCenterPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * Each of the four bind options has its own callback. Tapping any option calls only its callback,
 * then k().
 */
class BindAccountDialog(
    context: Context,
    private val onBindAlipayClicked: () -> Unit,
    private val onBindWechatClicked: () -> Unit,
    private val onBindQQClicked: () -> Unit,
    private val onBindPhoneClicked: () -> Unit
) : BasePopupWindow(context) {

    /**
     * Same setup as the other centered dialogs: center animation, and the width from j(300f)
     * truncated to Int.
     */
    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
    }

    private fun onBindAlipayClick(view: View) {
        onBindAlipayClicked()
        k()
    }

    private fun onBindWechatClick(view: View) {
        onBindWechatClicked()
        k()
    }

    private fun onBindQqClick(view: View) {
        onBindQQClicked()
        k()
    }

    private fun onBindPhoneClick(view: View) {
        onBindPhoneClicked()
        k()
    }

    private fun onCloseClick(view: View) {
        k()
    }

    override fun A(): View = View.inflate(o(), R.layout.dialog_bind_account, null)

    /**
     * Alipay, WeChat and QQ are images and phone is text. The views are looked up by exact type,
     * so a layout change of view class fails at findViewById.
     */
    override fun x(): Boolean {
        val rootView = n()
        rootView.findViewById<ImageView>(R.id.ivBindAlipay).setOnClickListener(this::onBindAlipayClick)
        rootView.findViewById<ImageView>(R.id.ivBindWechat).setOnClickListener(this::onBindWechatClick)
        rootView.findViewById<ImageView>(R.id.ivBindQQ).setOnClickListener(this::onBindQqClick)
        rootView.findViewById<TextView>(R.id.tvBindPhone).setOnClickListener(this::onBindPhoneClick)
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        return super.x()
    }
}

package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import app.popup.setCenterPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * Title and message are fixed at construction and copied into the views in onBeforeShow().
 */
class ApplyPermissionDialog(
    context: Context,
    private val title: String,
    private val message: String,
    private val onConfirmClickListener: () -> Unit
) : BasePopupWindow(context) {

    /**
     * The width passed to setWidth comes from dipToPx(300f), truncated to Int.
     */
    init {
        setContentView(onCreateContentView())
        setCenterPopupAnimation()
        setWidth(dipToPx(300f).toInt())
    }

    /**
     * The caller's callback runs first, then dismiss(), so the callback fires even if the popup is
     * already closing.
     */
    private fun onConfirmClick(view: View) {
        onConfirmClickListener()
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    fun onCreateContentView(): View = View.inflate(context, R.layout.dialog_apply_permission, null)

    fun show() = showPopupWindow()

    override fun onBeforeShow(): Boolean {
        val rootView = contentView
        rootView.requireViewById<TextView>(R.id.tvTitle).text = title
        rootView.requireViewById<TextView>(R.id.tvMessage).text = message
        rootView.requireViewById<TextView>(R.id.tvGoVerify).setOnClickListener(this::onConfirmClick)
        rootView.requireViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        return super.onBeforeShow()
    }
}

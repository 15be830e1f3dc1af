/*
 * Shows a centered error popup that displays one message and closes from its single button.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView

import com.dortevo.lphone.R

import app.popup.setCenterPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * The message is fixed at construction. The only button just calls dismiss() and has no callback.
 */
class IdentityVerifyErrorDialog(context: Context, private val message: String) :
    BasePopupWindow(context) {

    /**
     * Uses the center animation and a width from dipToPx(300f), truncated to Int.
     */
    init {
        setContentView(onCreateContentView())
        setCenterPopupAnimation()
        setWidth(dipToPx(300f).toInt())
    }

    private fun onVerifyClick(view: View) {
        dismiss()
    }

    fun onCreateContentView(): View = View.inflate(context, R.layout.dialog_identity_verify_error, null)

    /**
     * The message and click handler are applied again on every show, so showing the same instance
     * again displays the same text.
     */
    override fun onBeforeShow(): Boolean {
        val rootView = contentView
        rootView.findViewById<TextView>(R.id.tvMessage).text = message
        rootView.findViewById<TextView>(R.id.tvGoVerify).setOnClickListener(this::onVerifyClick)
        return super.onBeforeShow()
    }
}

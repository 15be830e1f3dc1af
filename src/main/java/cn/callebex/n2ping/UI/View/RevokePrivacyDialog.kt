/*
 * A popup with confirm and cancel buttons. Confirm runs onConfirmClicked and then dismisses, and
 * cancel only dismisses. An outside touch also dismisses it.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.popup.setBottomPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

class RevokePrivacyDialog(private val context: Context, private val onConfirmClicked: () -> Unit) :
    BasePopupWindow(context) {


    init {
        setContentView(onCreateContentView())
        // Applies setBottomPopupAnimation while placing the popup at Gravity.CENTER, with a width
        // of 320 dp converted by dipToPx.
        setBottomPopupAnimation()
        setOutSideDismiss(true)
        setPopupGravity(Gravity.CENTER)
        setWidth(dipToPx(320f).toInt())
    }

    fun onCreateContentView(): View {
        return View.inflate(context, R.layout.dialog_revoke_privacy, null)
    }


    override fun onBeforeShow(): Boolean {
        val contentView = getContentView()
        contentView.findViewById<TextView>(R.id.tvConfirm)
            .setOnClickListener {
                onConfirmClicked.invoke()
                dismiss()
            }
        contentView.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener {
                dismiss()
            }
        return super.onBeforeShow()
    }

}

package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import popup.setBottomPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

/**
 * Confirm runs onConfirmClicked and cancel runs nothing. This popup uses the bottom animation,
 * unlike the centre animation of the other popups here.
 */
class RevokePrivacyDialog(private val context: Context, private val onConfirmClicked: () -> Unit) :
    BasePopupWindow(context) {


    init {
        setBottomPopupAnimation(this)
        X(true)
        a0(Gravity.CENTER)
        c0(j(320f).toInt())
    }

    override fun A(): View {
        val anyView = View.inflate(o(), R.layout.dialog_revoke_privacy, null)
        return anyView
    }


    override fun x(): Boolean {
        val contentView = n()
        contentView.findViewById<TextView>(R.id.tvConfirm)
            .setOnClickListener {
                onConfirmClicked.invoke()
                k()
            }
        contentView.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener {
                k()
            }
        return super.x()
    }

}

package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView
import popup.setCenterPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

/**
 * tvPay maps to onConfirmClickListener and tvDownload maps to onCancelClickListener. There is no
 * close icon, so every exit through the buttons runs one of the two callbacks.
 */
class PayOrWatchAdDialog(
    context: Context,
    private val onConfirmClickListener: () -> Unit,
    private val onCancelClickListener: () -> Unit
) : BasePopupWindow(context) {
    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
    }

    override fun A(): View {
        val anyView = View.inflate(o(), R.layout.dialog_pay_or_watch_ad, null)
        return anyView
    }


    override fun x(): Boolean {
        val contentView = n()
        contentView.findViewById<TextView>(R.id.tvPay)
            .setOnClickListener {
                onConfirmClickListener.invoke()
                k()
            }
        contentView.findViewById<TextView>(R.id.tvDownload)
            .setOnClickListener {
                onCancelClickListener.invoke()
                k()
            }
        return super.x()
    }
}

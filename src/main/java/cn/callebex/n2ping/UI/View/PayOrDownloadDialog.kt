package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import popup.setCenterPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

/**
 * tvPay runs onConfirmClickListener and tvDownload runs onCancelClickListener. Closing through
 * ivClose runs neither callback.
 */
class PayOrDownloadDialog(
    context: Context,
    private val onConfirmClickListener: () -> Unit,
    private val onCancelClickListener: () -> Unit
) : BasePopupWindow(context) {
    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
    }

    override fun A(): View {
        val anyView = View.inflate(o(), R.layout.dialog_pay_or_download, null)
        return anyView
    }


    override fun x(): Boolean {
        val contentView = n()
        contentView.findViewById<TextView>(R.id.tvPay)
            .setOnClickListener {
                // The listener runs before k(), the reverse of the order in PayExitDialog.
                onConfirmClickListener.invoke()
                k()
            }
        contentView.findViewById<TextView>(R.id.tvDownload)
            .setOnClickListener {
                onCancelClickListener.invoke()
                k()
            }
        contentView.findViewById<ImageView>(R.id.ivClose)
            .setOnClickListener {
                k()
            }
        return super.x()
    }
}

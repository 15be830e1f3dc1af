package cn.callebex.n2ping.UI.View

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import popup.setCenterPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

/**
 * Offers the user a choice when traffic is limited. message is passed as the format argument of
 * R.string.message_allow_traffic.
 */
class RateLimitedDialog(
    context: Context,
    private val message: String,
    private val onConfirmClickListener: () -> Unit,
    private val onCancelClickListener: () -> Unit
) : BasePopupWindow(context) {


    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
    }

    override fun A(): View {
        val anyView = View.inflate(o(), R.layout.dialog_rate_limited, null)
        return anyView
    }


    @SuppressLint("SetTextI18n")
    override fun x(): Boolean {
        val contentView = n()
        contentView.findViewById<TextView>(R.id.tvMessage)
            .setText(contentView.context.getString(R.string.message_allow_traffic, message))
        // tvPay runs onConfirmClickListener and tvCancel runs onCancelClickListener, each before
        // k(). ivClose runs neither callback.
        contentView.findViewById<TextView>(R.id.tvPay)
            .setOnClickListener {
                onConfirmClickListener.invoke()
                k()
            }
        contentView.findViewById<TextView>(R.id.tvCancel)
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

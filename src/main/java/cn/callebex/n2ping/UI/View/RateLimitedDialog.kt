/*
 * A centered popup, 300 dp wide, that puts the given message into a string resource and offers
 * pay, cancel and close actions. The view is inflated and set in init. The text and click
 * listeners are applied in onBeforeShow before each showing.
 */
package cn.callebex.n2ping.UI.View

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.popup.setCenterPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

class RateLimitedDialog(
    context: Context,
    private val message: String,
    private val onConfirmClickListener: () -> Unit,
    private val onCancelClickListener: () -> Unit
) : BasePopupWindow(context) {


    init {
        setContentView(onCreateContentView())
        setCenterPopupAnimation()
        setWidth(dipToPx(300f).toInt())
    }

    fun onCreateContentView(): View {
        return View.inflate(context, R.layout.dialog_rate_limited, null)
    }


    fun show() = showPopupWindow()

    @SuppressLint("SetTextI18n")
    override fun onBeforeShow(): Boolean {
        val contentView = getContentView()
        // message is passed as the format argument of message_allow_traffic, so the resource
        // decides where it appears. The text is reapplied on every show, but message itself is
        // fixed at construction.
        contentView.findViewById<TextView>(R.id.tvMessage)
            .setText(contentView.context.getString(R.string.message_allow_traffic, message))
        // tvPay runs onConfirmClickListener and tvCancel runs onCancelClickListener, each before
        // dismiss(). ivClose runs neither callback.
        contentView.findViewById<TextView>(R.id.tvPay)
            .setOnClickListener {
                onConfirmClickListener.invoke()
                dismiss()
            }
        contentView.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener {
                onCancelClickListener.invoke()
                dismiss()
            }
        contentView.findViewById<ImageView>(R.id.ivClose)
            .setOnClickListener {
                dismiss()
            }
        return super.onBeforeShow()
    }

}

/*
 * A centered popup, 300 dp wide, with two choices. tvPay runs the confirm callback and tvDownload
 * runs the cancel callback. No close icon is wired here, so only these two buttons have handlers
 * of their own.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView
import app.popup.setCenterPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

class PayOrWatchAdDialog(
    context: Context,
    private val onConfirmClickListener: () -> Unit,
    private val onCancelClickListener: () -> Unit
) : BasePopupWindow(context) {
    init {
        setContentView(onCreateContentView())
        setCenterPopupAnimation()
        setWidth(dipToPx(300f).toInt())
    }

    fun onCreateContentView(): View {
        return View.inflate(context, R.layout.dialog_pay_or_watch_ad, null)
    }


    fun show() = showPopupWindow()

    /**
     * Listeners are reattached on every showing. Each callback runs before dismiss(), so it runs
     * while the popup is still showing.
     */
    override fun onBeforeShow(): Boolean {
        val contentView = getContentView()
        contentView.findViewById<TextView>(R.id.tvPay)
            .setOnClickListener {
                onConfirmClickListener.invoke()
                dismiss()
            }
        contentView.findViewById<TextView>(R.id.tvDownload)
            .setOnClickListener {
                onCancelClickListener.invoke()
                dismiss()
            }
        return super.onBeforeShow()
    }
}

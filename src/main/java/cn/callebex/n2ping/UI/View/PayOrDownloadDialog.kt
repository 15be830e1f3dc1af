/*
 * A centered popup, 300 dp wide, that offers pay or download. tvPay runs the confirm callback,
 * tvDownload runs the cancel callback, and ivClose only dismisses. show() is shorthand for
 * showPopupWindow.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.popup.setCenterPopupAnimation
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

class PayOrDownloadDialog(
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
        return View.inflate(context, R.layout.dialog_pay_or_download, null)
    }


    fun show() = showPopupWindow()

    /**
     * Click listeners are set in onBeforeShow rather than in init, so each showing reassigns them
     * on the inflated content view. Returning the superclass result leaves the show decision to
     * BasePopupWindow.
     */
    override fun onBeforeShow(): Boolean {
        val contentView = getContentView()
        contentView.findViewById<TextView>(R.id.tvPay)
            .setOnClickListener {
                // The listener runs before dismiss(), the reverse of the order in PayExitDialog.
                onConfirmClickListener.invoke()
                dismiss()
            }
        contentView.findViewById<TextView>(R.id.tvDownload)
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

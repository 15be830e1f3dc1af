package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import popup.setCenterPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * Title and message are fixed at construction and copied into the views in x().
 */
class ApplyPermissionDialog(
    context: Context,
    private val title: String,
    private val message: String,
    private val onConfirmClickListener: () -> Unit
) : BasePopupWindow(context) {

    /**
     * The width passed to c0 comes from j(300f), truncated to Int.
     */
    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
    }

    /**
     * The caller's callback runs first, then k(), so the callback fires even if the popup is
     * already closing.
     */
    private fun onConfirmClick(view: View) {
        onConfirmClickListener()
        k()
    }

    private fun onCloseClick(view: View) {
        k()
    }

    override fun A(): View = View.inflate(o(), R.layout.dialog_apply_permission, null)

    override fun x(): Boolean {
        val rootView = n()
        rootView.findViewById<TextView>(R.id.tvTitle).text = title
        rootView.findViewById<TextView>(R.id.tvMessage).text = message
        rootView.findViewById<TextView>(R.id.tvGoVerify).setOnClickListener(this::onConfirmClick)
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        return super.x()
    }
}

package cn.callebex.n2ping.UI.View

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import razerdp.basepopup.BasePopupWindow

/**
 * Built through the no-argument constructor with no context. onAddWechatListener must be assigned
 * before the add button is tapped.
 */
class AddWeWorkDialog protected constructor() : BasePopupWindow(null, 0, 0, 0) {

    private lateinit var onAddWechatListener: (() -> Unit)

    private fun onCloseClick(view: View) {
        k()
    }

    /**
     * Runs the listener before k(). An unassigned lateinit listener throws here instead.
     */
    private fun onAddWechatClick(view: View) {
        onAddWechatListener.invoke()
        k()
    }

    override fun A(): View = View.inflate(o(), R.layout.dialog_add_we_work, null)

    /**
     * Handlers are bound on the inflated root each time x() runs, then the base result is
     * returned.
     */
    override fun x(): Boolean {
        val rootView = n()
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        rootView.findViewById<TextView>(R.id.tvAddWechat).setOnClickListener(this::onAddWechatClick)
        return super.x()
    }
}

package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import razerdp.basepopup.BasePopupWindow

/**
 * onAddWechatListener must be assigned before the add button is tapped.
 */
class AddWeWorkDialog(context: Context) : BasePopupWindow(context) {
    init {
        setContentView(onCreateContentView())
    }

    lateinit var onAddWechatListener: (() -> Unit)

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * Runs the listener before dismiss(). An unassigned lateinit listener throws here instead.
     */
    private fun onAddWechatClick(view: View) {
        onAddWechatListener.invoke()
        dismiss()
    }

    fun onCreateContentView(): View = View.inflate(context, R.layout.dialog_add_we_work, null)

    /**
     * Handlers are bound on the inflated root each time onBeforeShow() runs, then the base result
     * is returned.
     */
    override fun onBeforeShow(): Boolean {
        val rootView = contentView
        rootView.requireViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        rootView.requireViewById<TextView>(R.id.tvAddWechat).setOnClickListener(this::onAddWechatClick)
        return super.onBeforeShow()
    }
}

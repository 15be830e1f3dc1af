package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import razerdp.basepopup.BasePopupWindow

/**
 * Message may stay null, which leaves tvMessage empty. Without onVerifyListener,
 * verify only closes the dialog.
 */
class IdentityVerifyDialog protected constructor(context: Context) : BasePopupWindow(context) {

    init {
        setContentView(onCreateContentView())
    }

    private var message: String? = null

    var onVerifyListener: (() -> Unit)? = null

    private fun onVerifyClick(view: View) {
        onVerifyListener?.invoke()
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    fun onCreateContentView(): View = View.inflate(context, R.layout.dialog_identity_verify, null)

    /**
     * The message is read when onBeforeShow() runs, so it must be assigned before then.
     */
    override fun onBeforeShow(): Boolean {
        val rootView = contentView
        rootView.findViewById<TextView>(R.id.tvMessage).text = message
        rootView.findViewById<TextView>(R.id.tvGoVerify).setOnClickListener(this::onVerifyClick)
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        return super.onBeforeShow()
    }
}

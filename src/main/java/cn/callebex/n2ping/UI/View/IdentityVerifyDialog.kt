package cn.callebex.n2ping.UI.View

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dortevo.lphone.R

import razerdp.basepopup.BasePopupWindow

/**
 * Built without a context. Message may stay null, which leaves tvMessage empty. onVerifyListener
 * must be set before verify is tapped.
 */
class IdentityVerifyDialog protected constructor() : BasePopupWindow(null, 0, 0, 0) {

    private var message: String? = null

    private lateinit var onVerifyListener: (() -> Unit)

    private fun onVerifyClick(view: View) {
        onVerifyListener.invoke()
        k()
    }

    private fun onCloseClick(view: View) {
        k()
    }

    override fun A(): View = View.inflate(o(), R.layout.dialog_identity_verify, null)

    /**
     * The message is read when x() runs, so it must be assigned before then.
     */
    override fun x(): Boolean {
        val rootView = n()
        rootView.findViewById<TextView>(R.id.tvMessage).text = message
        rootView.findViewById<TextView>(R.id.tvGoVerify).setOnClickListener(this::onVerifyClick)
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        return super.x()
    }
}

package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView

import com.dortevo.lphone.R

import popup.setCenterPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * The message is fixed at construction. The only button just calls k() and has no callback.
 */
class IdentityVerifyErrorDialog(context: Context, private val message: String) :
    BasePopupWindow(context) {

    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
    }

    private fun onVerifyClick(view: View) {
        k()
    }

    /**
     * The layout is referenced by its numeric id rather than R.layout.
     */
    override fun A(): View = View.inflate(o(), 2131427470, null)

    override fun x(): Boolean {
        val rootView = n()
        rootView.findViewById<TextView>(R.id.tvMessage).text = message
        rootView.findViewById<TextView>(R.id.tvGoVerify).setOnClickListener(this::onVerifyClick)
        return super.x()
    }
}

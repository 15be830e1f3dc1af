package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView
import popup.setCenterPopupAnimation
import cn.callebex.n2ping.util.huoshan.AppLogUtil
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

/**
 * Exit prompt for payment. "Continue" and "give up" both log the choice through AppLogUtil, and
 * only "give up" runs onFinish.
 */
class PayExitDialog(context: Context, private val onFinish: () -> Unit) :
    BasePopupWindow(context) {
    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
    }

    override fun A(): View {
        val anyView = View.inflate(o(), R.layout.pay_dialog_exit, null)
        return anyView
    }


    override fun x(): Boolean {
        val contentView = n()
        contentView.findViewById<TextView>(R.id.tvContinue)
            .setOnClickListener {
                k()
                AppLogUtil.logPayExitAction("continue")
            }
        contentView.findViewById<TextView>(R.id.tvGiveUp)
            .setOnClickListener {
                // onFinish runs before the give-up action is logged.
                k()
                onFinish()
                AppLogUtil.logPayExitAction("giveup")
            }
        return super.x()
    }
}

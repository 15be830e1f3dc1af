/*
 * A centered popup, 300 dp wide, that asks whether to continue or give up. Each choice is reported
 * through AppLogUtil.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView
import app.popup.setCenterPopupAnimation
import cn.callebex.n2ping.util.huoshan.AppLogUtil
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

class PayExitDialog(context: Context, private val onFinish: () -> Unit) :
    BasePopupWindow(context) {
    init {
        setContentView(onCreateContentView())
        setCenterPopupAnimation()
        setWidth(dipToPx(300f).toInt())
    }

    fun onCreateContentView(): View {
        return View.inflate(context, R.layout.pay_dialog_exit, null)
    }


    /**
     * The listeners are installed here, before each showing. Continue only dismisses and reports.
     * Give up dismisses and runs onFinish, so onFinish runs before the giveup report is sent.
     */
    override fun onBeforeShow(): Boolean {
        val contentView = getContentView()
        contentView.findViewById<TextView>(R.id.tvContinue)
            .setOnClickListener {
                dismiss()
                AppLogUtil.reportRetentionClick("continue")
            }
        contentView.findViewById<TextView>(R.id.tvGiveUp)
            .setOnClickListener {
                dismiss()
                onFinish()
                AppLogUtil.reportRetentionClick("giveup")
            }
        return super.onBeforeShow()
    }
}

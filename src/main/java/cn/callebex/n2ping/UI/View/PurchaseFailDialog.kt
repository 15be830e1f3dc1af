/*
 * A popup that shows CheckAlipayBean.message and one button. The button's label and action depend
 * on button_type. setOutSideDismiss(false) keeps an outside touch from dismissing it, so the
 * button is the intended way to close it.
 */
package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView
import app.popup.setCenterPopupAnimation
import cn.callebex.n2ping.bean.CheckAlipayBean
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

class PurchaseFailDialog(
    context: Context,
    private val checkAlipayBean: CheckAlipayBean,
    private val oneCallback: IndexChangedListener
) : BasePopupWindow(context) {

    init {
        setContentView(onCreateContentView())
        setCenterPopupAnimation()
        setWidth(dipToPx(300f).toInt())
        setOutSideTouchable(false)
        setOutSideDismiss(false)
    }

    fun onCreateContentView(): View {
        return View.inflate(context, R.layout.dialog_purchase_fail, null)
    }

    fun show() = showPopupWindow()

    override fun onBeforeShow(): Boolean {
        val contentView = getContentView()
        contentView.findViewById<TextView>(R.id.tvMessage).setText(checkAlipayBean.message)
        // A button_type of 2 picks the first label, and the click passes agreement_id to
        // oneCallback.onIndexChanged before dismissing. Any other value shows the second label,
        // and the click only dismisses.
        if (checkAlipayBean.button_type == 2) {
            contentView.findViewById<TextView>(R.id.tvConfirm).setText("领取")
        } else {
            contentView.findViewById<TextView>(R.id.tvConfirm).setText("知道了")
        }
        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            if (checkAlipayBean.button_type == 2) {
                oneCallback.onIndexChanged(checkAlipayBean.agreement_id)
            }
            dismiss()
        }
        return super.onBeforeShow()
    }
}

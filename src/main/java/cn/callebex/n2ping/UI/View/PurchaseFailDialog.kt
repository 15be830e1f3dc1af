package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.TextView
import popup.setCenterPopupAnimation
import cn.callebex.n2ping.bean.CheckAlipayBean
import com.dortevo.lphone.R
import razerdp.basepopup.BasePopupWindow

/**
 * Shows checkAlipayBean.message. When button_type is 2, the button becomes a claim action that
 * hands agreement_id to oneCallback.
 */
class PurchaseFailDialog(
    context: Context,
    private val checkAlipayBean: CheckAlipayBean,
    private val oneCallback: OneCallback
) : BasePopupWindow(context) {

    init {
        setCenterPopupAnimation(this)
        c0(j(300f).toInt())
        Y(false)
        X(false)
    }

    override fun A(): View {
        val contentView = View.inflate(o(), R.layout.dialog_purchase_fail, null)
        return contentView
    }

    override fun x(): Boolean {
        val contentView = n()
        contentView.findViewById<TextView>(R.id.tvMessage).setText(checkAlipayBean.message)
        // The button text is a fixed literal rather than a string resource: "领取" (claim) for type
        // 2 and "知道了" (got it) otherwise.
        if (checkAlipayBean.button_type == 2) {
            contentView.findViewById<TextView>(R.id.tvConfirm).setText("领取")
        } else {
            contentView.findViewById<TextView>(R.id.tvConfirm).setText("知道了")
        }
        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // Any button_type other than 2 closes without calling oneCallback.
            if (checkAlipayBean.button_type == 2) {
                oneCallback.onIndexChanged(checkAlipayBean.agreement_id)
            }
            k()
        }
        return super.x()
    }
}

/*
 * Shows a fixed-size, non-cancelable centered dialog with a remote image and buy and close
 * buttons. It reports a statistics event when it appears and when either button is tapped. Each
 * event label is built from the card object inside BaseInfo.recommend_package, which is read at
 * that moment. If the package or its card is null, no event is sent.
 */
package cn.callebex.n2ping.UI.View

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.DensityUtil

import com.bumptech.glide.Glide
import com.dortevo.lphone.R

class PackageReferDialog(
    context: Context,
    private val img: String,
    private val onBuyClickLisenter: () -> Unit
) : Dialog(context, R.style.dialog) {

    private fun onBuyClick(view: View) {
        // optString with a "" default still sends an event when keys are missing. For example,
        // package_id "12" and no buy_time give "purchase_12_".
        var recommend_package = BaseInfo.recommend_package
        if (recommend_package != null) {
            val card = recommend_package.optJSONObject("card")

            if (card != null) {
                val package_id = card.optString("package_id", "")
                val buyTime = card.optString("buy_time", "")
                WebAPI.reportStatisticsEvent(
                    "package_refer_pop_purchase_button",
                    "purchase_${package_id}_${buyTime}"
                )
            }
        }

        // Dismisses before running the callback, unlike the popups above, so the callback runs
        // while this dialog is already closing.
        dismiss()
        onBuyClickLisenter()
    }

    private fun onCloseClick(view: View) {
        var recommend_package = BaseInfo.recommend_package
        if (recommend_package != null) {
            val card = recommend_package.optJSONObject("card")

            if (card != null) {
                val package_id = card.optString("package_id", "")
                val buyTime = card.optString("buy_time", "")
                WebAPI.reportStatisticsEvent(
                    "package_refer_pop_cancle_button",
                    "cancle_${package_id}_${buyTime}"
                )
            }
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = View.inflate(context, R.layout.dialog_image_purchase, null)

        // If img fails to load, the bg_icon_history mipmap is shown instead.
        Glide.with(view.context)
            .load(img)
            .error(R.mipmap.bg_icon_history)
            .into(view.findViewById<ImageView>(R.id.ivImage))

        view.findViewById<TextView>(R.id.tvBuy).setOnClickListener(this::onBuyClick)
        view.findViewById<TextView>(R.id.tvClose).setOnClickListener(this::onCloseClick)
        setContentView(view)

        // After setContentView, the window is sized to 300 by 416 dp, converted to pixels by
        // DensityUtil, and centered.
        val lp = window!!.attributes
        lp.width = DensityUtil.dp2px(context, 300f)
        lp.height = DensityUtil.dp2px(context, 416f)
        lp.gravity = Gravity.CENTER
        window!!.attributes = lp

        // With both turned off, back presses and outside taps are ignored, so only tvBuy or
        // tvClose can close the dialog.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    override fun show() {
        // The pop event is sent only after super.show() returns.
        super.show()

        val recommend_package = BaseInfo.recommend_package

        if (recommend_package != null) {
            val card = recommend_package.optJSONObject("card")

            if (card != null) {
                val package_id = card.optString("package_id", "")
                val buyTime = card.optString("buy_time", "")
                WebAPI.reportStatisticsEvent(
                    "package_refer_pop",
                    "pop_${package_id}_${buyTime}"
                )
            }
        }
    }
}

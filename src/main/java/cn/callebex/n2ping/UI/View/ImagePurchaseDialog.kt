/*
 * Shows a purchase offer image with buy and close buttons, and reports statistics events for the
 * showing and for each button. Each event label joins a prefix with the package_id and buy_time of
 * the card in BaseInfo.recommend_package. When recommend_package or its card is null, no event is
 * sent. The buy callback runs after the dialog is dismissed.
 */
package cn.callebex.n2ping.UI.View

import android.annotation.SuppressLint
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
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.dortevo.lphone.R

class ImagePurchaseDialog(
    context: Context,
    private val imgUrl: String,
    private val onBuyClickLisenter: () -> Unit
) : Dialog(context, R.style.dialog) {
    /**
     * Looks up tvTime through the dialog, so it works only after onCreate has set the content
     * view, that is, once the dialog has been shown. The text is the you_have string followed by
     * timeStr.
     */
    fun setCountdownText(timeStr: String) {
        findViewById<TextView>(R.id.tvTime).setText(StringUtils.getString(R.string.you_have) + timeStr)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = View.inflate(context, R.layout.dialog_image_purchase, null)
        Glide.with(view.context).load(imgUrl).error(R.drawable.bg_icon_history)
            .into(view.findViewById<ImageView>(R.id.ivImage))
        view.findViewById<TextView>(R.id.tvBuy).setOnClickListener {
            BaseInfo.recommend_package?.optJSONObject("card")?.let {
                WebAPI.reportStatisticsEvent(
                    "package_refer_pop_purchase_button",
                    "purchase_" + it.optString(
                        "package_id",
                        ""
                    ) + "_" + it.optString("buy_time", "")
                )
            }
            dismiss()
            onBuyClickLisenter()
        }
        view.findViewById<TextView>(R.id.tvClose).setOnClickListener {
            BaseInfo.recommend_package?.optJSONObject("card")?.let {
                WebAPI.reportStatisticsEvent(
                    "package_refer_pop_cancle_button",
                    "cancle_" + it.optString(
                        "package_id",
                        ""
                    ) + "_" + it.optString("buy_time", "")
                )
            }
            dismiss()
        }

        setContentView(view)
        // Window attributes are set after setContentView. The dialog is 300 by 416 dp and
        // centered, and neither the back key nor an outside touch closes it.
        val attributes = window!!.attributes
        attributes.width = DensityUtil.dpToPx(context, 300f)
        attributes.height = DensityUtil.dpToPx(context, 416f)
        attributes.gravity = Gravity.CENTER
        window!!.attributes = attributes
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    override fun show() {
        super.show()
        BaseInfo.recommend_package?.optJSONObject("card")?.let {
            WebAPI.reportStatisticsEvent(
                "package_refer_pop",
                "pop_" + it.optString("package_id", "") + "_" + it.optString("buy_time", "")
            )
        }
    }
}

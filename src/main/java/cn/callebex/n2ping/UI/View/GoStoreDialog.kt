/*
 * Decides from stored counters whether to show a store prompt, and builds that prompt.
 * showIfEligible compares the stored counters with thresholds in BaseInfo. On a match it bumps
 * goStoreTimes, zeroes both counters and shows the dialog. The store button writes goStoreTimes as
 * 2, which ends any further prompts.
 */
package cn.callebex.n2ping.UI.View

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.util.DensityUtil
import cn.callebex.n2ping.util.PreferenceUtils
import com.bumptech.glide.Glide
import com.dortevo.lphone.R

class GoStoreDialog(context: Context, theme: Int) : Dialog(context, theme) {
    companion object StorePromptHelper {

        // Shows the store prompt at most twice, once the nice or speed counters reach the configured thresholds.
        fun showIfEligible(context: Context, function: ((Boolean) -> Unit)?) {
            val goStoreTimes =
                PreferenceUtils.get(context, "goStoreTimes", 0) as Int
            val niceTimes =
                PreferenceUtils.get(context, "niceTimes", 0) as Int
            val speedTimes =
                PreferenceUtils.get(context, "speedTimes", 0) as Int
            // goStoreTimes picks the threshold pair: 0 uses the first pair, 1 uses the second, and
            // 2 or more always reports false. A threshold below 1 disables that check. For
            // example, with firstNice 3 and firstSpeed 0, a niceTimes of 3 shows the prompt
            // whatever speedTimes is.
            if (goStoreTimes == 0) {
                if (1 <= BaseInfo.firstNice && BaseInfo.firstNice <= niceTimes ||
                    1 <= BaseInfo.firstSpeed && BaseInfo.firstSpeed <= speedTimes
                ) {
                    function?.invoke(true)
                    PreferenceUtils.put(context, "goStoreTimes", goStoreTimes + 1)
                    // Both counters restart at zero, so the second pair of thresholds counts from
                    // this showing, not from the start.
                    PreferenceUtils.put(context, "niceTimes", 0)
                    PreferenceUtils.put(context, "speedTimes", 0)
                    GoStoreDialog(context, R.style.dialog).show()
                } else {
                    function?.invoke(false)
                }
            } else if (goStoreTimes == 1) {
                if (1 <= BaseInfo.secondNice && BaseInfo.secondNice <= niceTimes ||
                    1 <= BaseInfo.secondSpeed && BaseInfo.secondSpeed <= speedTimes
                ) {
                    function?.invoke(true)
                    PreferenceUtils.put(context, "goStoreTimes", goStoreTimes + 1)
                    PreferenceUtils.put(context, "niceTimes", 0)
                    PreferenceUtils.put(context, "speedTimes", 0)
                    GoStoreDialog(context, R.style.dialog).show()
                } else {
                    function?.invoke(false)
                }
            } else {
                function?.invoke(false)
            }
        }
    }

    init {
        setContentView(R.layout.dialog_go_store)
        setCancelable(true)
        val window = window
        val lp = window?.attributes
        lp?.width = DensityUtil.dpToPx(context, 303f)
        lp?.height = DensityUtil.dpToPx(context, 412f)
        window?.attributes = lp;
        // An empty or null popScoreImageUrl falls back to the bundled drawable. Otherwise Glide
        // loads the URL into the same view.
        if (TextUtils.isEmpty(BaseInfo.popScoreImageUrl)) {
            findViewById<ImageView>(R.id.ivGoStoreImage).setImageResource(R.drawable.bg_go_store)
        } else {
            Glide.with(context)
                .load(BaseInfo.popScoreImageUrl)
                .into(findViewById<ImageView>(R.id.ivGoStoreImage))
        }
        findViewById<ImageView>(R.id.tvClose).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tvGoStore).setOnClickListener {
            try {
                // This is written before the launch is tried. So showIfEligible stops prompting
                // even when the Play Store is missing and the toast is shown instead.
                PreferenceUtils.put(context, "goStoreTimes", 2)
                val intent = Intent(Intent.ACTION_VIEW)
                val appPkg = context.applicationInfo.packageName
                val marketAppPkg = "com.android.vending"
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPkg)
                intent.data = uri
                // Pinning the package makes startActivity throw when that app is absent, and the
                // catch turns this into a toast. The dialog closes either way.
                intent.setPackage(marketAppPkg)
                context.startActivity(intent)
            } catch (e: java.lang.Exception) {
                Toast.makeText(context, "No Play Store", Toast.LENGTH_LONG).show()
            }
            dismiss()
        }
    }
}

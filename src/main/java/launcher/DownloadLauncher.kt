/*
 * Starts an ACTION_VIEW intent for a URL. When no installed app resolves that intent, it starts
 * BrowserActivity instead, with the URL in the "url" extra. openUrl and launch are aliases of
 * openInBrowser.
 */
package launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import cn.callebex.n2ping.UI.Activity.BrowserActivity

/**
 * Opens a web address in an app that takes it (a browser, WeChat for its links), or in
 * BrowserActivity when none does.
 */
object DownloadLauncher {
    @JvmField
    val urlOpener = this

    fun openUrl(context: Context, url: String) = openInBrowser(context, url)

    fun launch(context: Context, url: String) = openInBrowser(context, url)

    fun openInBrowser(context: Context, url: String) {
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(context.packageManager) == null) {
            intent = Intent(context, BrowserActivity::class.java).putExtra("url", url)
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

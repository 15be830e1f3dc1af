/*
 * Sends a URL to whatever app handles ACTION_VIEW. Unlike DownloadLauncher it has no in-app
 * fallback: when no app handles the URL, it only logs.
 */
package web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Opens a link outside the app, in whatever handles it (browser, store).
 */
object UrlOpener {
    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.d("UrlOpener", "no app for $url")
        }
    }
}

/*
 * Checks and requests permission to post notifications, choosing by API level between a runtime
 * permission request and the system settings screen.
 */
package permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

object NotificationPermissionUtil {
    /**
     * Reads the current state on every call, so it picks up changes the user made in settings.
     */
    fun isNotificationEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    // API 33+ asks at run time (answered in onRequestPermissionsResult with 1015); older
    // levels open the app's notification settings.
    fun requestNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 1015)
        } else {
            // The settings screen returns no result, so the caller learns the outcome only by
            // calling isNotificationEnabled again.
            activity.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
        }
    }
}

/*
 * Keeps the app's process in the foreground by posting an ongoing notification as soon as it is
 * started, and takes the notification down when it is destroyed. Tapping the notification opens
 * MainActivity.
 */
package cn.callebex.n2ping.VPN;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.MainActivity;

public class WhiteService extends Service {
    private static final String TAG = "WhiteService";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only starting the service is.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "WhiteService->onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "WhiteService->onDestroy");
        // Passing true also removes the notification posted in onStartCommand.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "WhiteService->onStartCommand");
        // From API 26 a foreground notification needs a channel, and it always needs a small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TAG);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Intent it = new Intent(this, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent and refreshes
        // it; from API 31 the mutability flag is required.
        PendingIntent pi = PendingIntent.getActivity(this, 1, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);
        // The notification id must be non-zero; reusing 1008 on each start replaces the same
        // notification.
        startForeground(1008, builder.build());
        return super.onStartCommand(intent, flags, startId);
    }
}

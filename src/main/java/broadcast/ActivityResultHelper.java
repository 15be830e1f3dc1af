/*
 * Delivers in-app intents to receivers registered with an IntentFilter, without going through the
 * system broadcast path. One instance is kept per application context. sendBroadcast matches the
 * intent against every filter while holding the lock and posts each matching onReceive to the main
 * looper. Delivery therefore always happens after the sender's call returns, never inside it.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Broadcasts that stay inside the app, such as the area picker's choice. Receivers are called on the
 * main thread after sendBroadcast returns.
 */
public class ActivityResultHelper {
    private static ActivityResultHelper instance;
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ActivityResultHelper(Context context) {
        this.context = context;
    }

    public static synchronized ActivityResultHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the singleton, and every receiver registered on
        // the old instance is dropped with it.
        if (instance == null || instance.context != app) instance = new ActivityResultHelper(app);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        // Loops over a copy of the entries, so the map can change before the posted callbacks run
        // without affecting this pass.
        for (final Map.Entry<BroadcastReceiver, IntentFilter> e : new ArrayList<>(receivers.entrySet())) {
            // IntentFilter.match returns a negative code when there is no match, and the final
            // argument is only a log tag. A receiver unregistered after its call was posted still
            // receives that call.
            if (e.getValue().match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "ActivityResultHelper") >= 0) {
                matched = true;
                handler.post(() -> e.getKey().onReceive(context, intent));
            }
        }
        return matched;
    }
}

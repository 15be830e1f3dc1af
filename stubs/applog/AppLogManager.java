// Stand-in for the ApmInsight SDK's AppLog instance manager (not served by a public registry): one
// instance per aid; init gives it the configured device id or a new one, and listeners added
// afterwards hear that the device is registered.
package applog;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public class AppLogManager {
    private static final HashMap<String, AppLogManager> instances = new HashMap<>();
    private String did;

    public static synchronized void init(Context context, AppLogInitConfig config) {
        AppLogManager manager = getInstance(config.aid);
        manager.did = config.did != null ? config.did : UUID.randomUUID().toString();
        if (config.logger != null) {
            config.logger.log("registered " + manager.did, null);
        }
    }

    public static synchronized AppLogManager getInstance(String aid) {
        AppLogManager manager = instances.get(aid);
        if (manager == null) {
            manager = new AppLogManager();
            instances.put(aid, manager);
        }
        return manager;
    }

    public String getDid() {
        return did;
    }

    public void addRegisterListener(RegisterListener listener) {
        if (did != null) {
            listener.onRegisterSuccess(false, did, "", "", "", "", "");
        } else {
            listener.onRegisterFailure("", "", "");
        }
    }
}

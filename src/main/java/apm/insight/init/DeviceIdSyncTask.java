/*
 * Copies the AppLogManager device id for one app id into the AppSettings params under device_id,
 * once.
 */
package apm.insight.init;

import android.text.TextUtils;

import com.bytedance.apm.insight.ApmInsight;

import applog.AppLogManager;
import settings.AppSettings;

public class DeviceIdSyncTask implements Runnable {
    public final String appId;

    public DeviceIdSyncTask(ApmInsight insight, String appId) {
        this.appId = appId;
    }

    @Override
    public void run() {
        try {
            // Nothing is written when params are missing or device_id is already non-empty, so the
            // first stored id is kept; any throwable is printed, not rethrown.
            if (AppSettings.getParams() == null ||
                    !TextUtils.isEmpty(AppSettings.getParams().optString("device_id"))) {
                return;
            }
            AppSettings.putParam("device_id", AppLogManager.getInstance(appId).getDid());
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }
}

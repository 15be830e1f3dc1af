/*
 * Reacts to device registration results for one app id by scheduling a DeviceIdSyncTask on
 * AppExecutors, but only once AppLogManager already holds a non-empty device id for that app id.
 */
package apm.insight.init;

import android.text.TextUtils;

import com.bytedance.apm.insight.ApmInsight;

import applog.AppLogManager;
import applog.RegisterListener;
import executor.AppExecutors;

public class ApmInsightRegisterCallback implements RegisterListener {
    public final ApmInsight insight;
    public final String appId;

    public ApmInsightRegisterCallback(ApmInsight insight, String appId){
        this.insight = insight;
        this.appId = appId;

    }
    @Override
    public void onRegisterSuccess(boolean first, String did, String iid, String ssid, String oldDid, String oldIid, String oldSsid) {
        // Checks the manager's stored id rather than the did argument; success and failure take
        // the same path.
        if (!TextUtils.isEmpty(AppLogManager.getInstance(appId).getDid())) {
            AppExecutors.instance.execute(new DeviceIdSyncTask(insight, appId));
        }
    }

    @Override
    public void onRegisterFailure(String did, String iid, String ssid) {
        if (!TextUtils.isEmpty(AppLogManager.getInstance(appId).getDid())) {
            AppExecutors.instance.execute(new DeviceIdSyncTask(insight, appId));
        }
    }
}

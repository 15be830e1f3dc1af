/*
 * Starts the app-log side of monitoring when run. It builds an AppLogInitConfig from the
 * monitoring config and may override the device id and server URLs. It then initialises
 * AppLogManager and listens for registration results with an ApmInsightRegisterCallback, which
 * later copies the device id into AppSettings.
 */
package apm.insight.init;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.apm.insight.ApmInsight;
import com.bytedance.apm.insight.ApmInsightInitConfig;
import com.bytedance.apm.insight.IDynamicParams;

import applog.AppLogCallback;
import applog.AppLogInitConfig;
import applog.AppLogManager;
import applog.RequestConfig;
import settings.AppSettings;
import urls.UrlConstants;

public class ApmInsightStarter implements Runnable {
    public final ApmInsightInitConfig config;
    public final Context context;
    public final ApmInsight insight;
    public final IDynamicParams params;

    public ApmInsightStarter(ApmInsight apmInsight, ApmInsightInitConfig config, IDynamicParams params, Context context) {
        this.insight = apmInsight;
        this.config = config;
        this.params = params;
        this.context = context;
    }

    @Override
    public void run() {
        AppLogInitConfig ac = new AppLogInitConfig(config.getAid(), config.getToken(), config.getChannel());
        if (params != null) {
            // A device id from the dynamic params is applied only when it is non-empty; otherwise
            // none is set here.
            if (!TextUtils.isEmpty(params.getDid())) {
                ac.setDid(params.getDid());
            }
        }
        // Both URLs are UrlConstants.PREFIX plus the host plus a path, e.g. host h gives PREFIX +
        // "h/apm/device_register"; with no host, setRequestConfig is never called.
        if (!TextUtils.isEmpty(AppSettings.host)) {
            ac.setRequestConfig(new RequestConfig.RequestConfigBuilder()
                    .setRegisterUrl(UrlConstants.PREFIX + AppSettings.host + "/apm/device_register")
                    .setReportUrls(new String[]{UrlConstants.PREFIX + AppSettings.host + "/monitor/collect/c/session"})
                    .build());
        }
        ac.setLogger(new AppLogCallback() {
            @Override
            public void log(String message, Throwable throwable) {
                // Messages are dropped unless the config is in debug mode.
                if (config.isDebug()) {
                    Log.i("AppLog", message, throwable);
                }
            }
        });

        // Runs before the listener is added, so getInstance(aid) is reached only after init.
        AppLogManager.init(context, ac);
        final String aid = config.getAid();
        AppLogManager.getInstance(aid).addRegisterListener(new ApmInsightRegisterCallback(insight,aid));

    }
}

// Stand-in for ByteDance AppLog's InitConfig (not served by a public registry): holds the settings
// that the app gives.
package com.bytedance.applog;

public class InitConfig {
    final String aid;
    final String channel;
    UriConfig uriConfig;
    ILogger logger;
    boolean autoStart;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setUriConfig(UriConfig uriConfig) {
        this.uriConfig = uriConfig;
    }

    /**
     * This setter ignores its argument in this stub, as do the other empty setters below, unlike
     * AppLog's InitConfig, which keeps each setting.
     */
    public void setAbEnable(boolean enable) {
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setLogEnable(boolean enable) {
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setLanguage(String language) {
    }

    public void setRegion(String region) {
    }

    public void setH5CollectEnable(boolean enable) {
    }

    public void setAutoTrackEnabled(boolean enable) {
    }
}

package cn.callebex.n2ping.UI.View;

import util.core.MiscUtils;

import android.text.TextUtils;

public class CountryCode {
    private String appId;
    private String nonce;
    private String channel;
    private String version;
    private String appKey;
    private String extra;
    private String signature;

    public String getAppId() {
        return appId;
    }

    public String getNonce() {
        return nonce;
    }

    public String getChannel() {
        return channel;
    }

    public String getVersion() {
        return version;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getExtra() {
        return extra;
    }

    public String getSignature() {
        return signature;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }


    /**
     * Joins appId, nonce, appKey and extra in that order. A null or empty extra is passed as "",
     * and channel and version are not included. Call this after the last setter: later setter
     * calls leave the stored signature unchanged.
     */
    public void sign() {
        this.signature = MiscUtils.join(
                appId,
                nonce,
                appKey,
                TextUtils.isEmpty(extra) ? "" : extra);
    }
}

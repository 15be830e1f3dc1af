// Stand-in for the NetEase Yidun captcha SDK (not served by Maven Central). No puzzle can be shown
// here: validate() counts as solved and hands the listener a fresh validate token, unless a run has
// set `passing` to false, when it reports a failed check (empty token).
package com.netease.nis.captcha;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.UUID;

public class Captcha {
    private static Captcha instance;
    public static boolean passing = true;
    private CaptchaConfiguration configuration;

    public static synchronized Captcha getInstance() {
        if (instance == null) instance = new Captcha();
        return instance;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /** Answers on the main thread, as the SDK's page does. */
    public void validate() {
        final CaptchaListener listener = configuration.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onReady();
            try {
                if (passing) listener.onValidate("true", UUID.randomUUID().toString(), "");
                else listener.onValidate("false", "", "validate failed");
            } catch (JSONException e) {
                listener.onError(-1, e.toString());
            }
        });
    }

    public void destroy() {
        configuration = null;
    }
}

// Stand-in for the NetEase Yidun captcha SDK's configuration (see Captcha): keeps what callers set.
package com.netease.nis.captcha;

import android.content.Context;

public class CaptchaConfiguration {
    public enum ModeType { MODE_CAPTCHA }

    final String captchaId;
    final ModeType mode;
    final CaptchaListener listener;
    final Context context;

    CaptchaConfiguration(Builder b, Context context) {
        captchaId = b.captchaId;
        mode = b.mode;
        listener = b.listener;
        this.context = context;
    }

    public static class Builder {
        String captchaId;
        ModeType mode;
        CaptchaListener listener;

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public Builder mode(ModeType mode) {
            this.mode = mode;
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        /** Only keeps the context: callers build this in field initialisers, before attach. */
        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this, context);
        }
    }
}

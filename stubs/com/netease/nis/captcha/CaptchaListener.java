// Stand-in for the NetEase Yidun captcha SDK's listener (see Captcha).
package com.netease.nis.captcha;

import org.json.JSONException;

public interface CaptchaListener {
    void onReady();

    void onValidate(String result, String validate, String msg) throws JSONException;

    void onError(int code, String msg);

    void onClose();

    void onCancel();
}

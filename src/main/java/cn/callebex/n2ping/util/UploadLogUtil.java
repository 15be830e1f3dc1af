package cn.callebex.n2ping.util;

import util.core.JsonDecoder;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.WebAPI.WebAPI;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two requests in sequence: first fetch the upload URL, then upload the log file.
 */
public abstract class UploadLogUtil  {
    public static void uploadLog(){
        WebAPI.fetchLogUploadUrl(BaseInfo.uid, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.toString();
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                JSONObject rJsonObject = JsonDecoder.decodeJson(s);
                try {
                    int code = rJsonObject.optInt("code");
                    // Read before the code check, so a reply without "data" throws and is caught
                    // even when code is non-zero.
                    JSONObject jsonObject = rJsonObject.getJSONObject("data");
                    if(code == 0) {
                        // Stored before uploadLogFile is called; that call receives only the file.
                        BaseInfo.logFileUploadUrl = jsonObject.getString("url");
                        // Every ".txt" in the path is replaced, e.g. "a/log.txt" becomes
                        // "a/log_vpn.txt". The file is not checked to exist.
                        String path = LogUtils.getCurrentLogFilePath().replace(".txt","_vpn.txt");
                        File file = new File(path);
                        WebAPI.uploadLogFile(file, new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onError(Throwable throwable, boolean b) {
                                super.onError(throwable, b);
                            }

                            @Override
                            public void onSuccess(String s) {
                                super.onSuccess(s);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

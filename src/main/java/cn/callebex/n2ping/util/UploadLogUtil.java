/*
 * Asks the server for a log upload address for the current uid, stores it in BaseInfo, then
 * uploads the current log file with "_vpn" inserted before ".txt". The two requests are chained,
 * so the file upload starts only inside a success reply with code 0.
 */
package cn.callebex.n2ping.util;

import util.core.JsonDecoder;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.WebAPI.WebAPI;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadLogUtil  {
    public static void uploadLog(){
        WebAPI.fetchLogUploadUrl(BaseInfo.uid, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                throwable.toString();
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JSONObject reply = JsonDecoder.decodeJson(result);
                try {
                    int code = reply.optInt("code");
                    // data is read before code is checked, so a reply with no data object ends in
                    // the JSONException handler whatever its code.
                    JSONObject data = reply.getJSONObject("data");
                    if(code == 0) {
                        BaseInfo.logFileUploadUrl = data.getString("url");
                        // e.g. a path ending app.txt becomes app_vpn.txt; every ".txt" in the path
                        // is replaced, not only the suffix.
                        String path = LogUtils.getCurrentLogFilePath().replace(".txt","_vpn.txt");
                        File file = new File(path);
                        WebAPI.uploadLogFile(file, new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onError(Throwable throwable, boolean isOnCallback) {
                                super.onError(throwable, isOnCallback);
                            }

                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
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

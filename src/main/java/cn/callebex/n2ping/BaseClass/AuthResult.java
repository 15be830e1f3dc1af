/*
 * Parses an Alipay auth result map. resultStatus is copied as it is, and the "result" string is
 * split on & into key=value pairs, from which result_code and auth_code are taken. A missing map
 * or a missing result leaves the fields null.
 */
package cn.callebex.n2ping.BaseClass;

import java.util.Map;

/**
 * Reads the map that AuthTask.authV2 returns: resultStatus, and in "result" the
 * key=value&... pairs result_code and auth_code.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) return;
        for (String pair : result.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            String value = pair.substring(i + 1);
            // Strips one pair of surrounding double quotes; for example the value "A1" in quotes
            // becomes A1. The length check leaves a lone quote character as it is.
            if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            // Keys are matched by prefix on the whole pair, so a repeated key keeps its last
            // value.
            if (pair.startsWith("result_code=")) resultCode = value;
            if (pair.startsWith("auth_code=")) authCode = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}

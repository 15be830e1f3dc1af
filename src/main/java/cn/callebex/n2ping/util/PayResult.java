/*
 * Wraps the pay result map; parse must be called before getResultStatus, which returns null until
 * then.
 */
package cn.callebex.n2ping.util;

import java.util.Map;

/**
 * The Alipay SDK's pay result map; its "resultStatus" "9000" means paid.
 */
public class PayResult {
    private final Map<String, String> rawResult;
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        // A null map leaves the status null.
        if (rawResult != null) resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}

/*
 * Sends the app-start report, with its parameters built by WebAPI, in a single fire-and-forget
 * call.
 */
package cn.callebex.n2ping.util;

import cn.callebex.n2ping.WebAPI.StatisticsCallback;
import cn.callebex.n2ping.WebAPI.WebAPI;

/**
 * Reports the app start; StatisticsCallback keeps the statistics code from the reply.
 */
public class AppstartApiUtil {
    public static void request() {
        WebAPI.requestAppStart(WebAPI.buildAppStartParams(), new StatisticsCallback());
    }
}

/*
 * Routes report calls from reportEvent through forwardEvent to recordEvent and then trackEvent;
 * recordEvent puts the current BaseInfo uid into a Bundle.
 */
package cn.callebex.n2ping.util;

import android.app.Activity;
import android.os.Bundle;

import cn.callebex.n2ping.BaseClass.BaseInfo;

public abstract class StatsLogger {

    public static void trackPage(Activity activity, String title) {
    }

    public static void trackEvent(String eventName) {
    }

    private static void attachUid(String eventName) {
        Bundle bundle = new Bundle();
        // The uid is read at call time, so it reflects whatever the latest login parse stored.
        bundle.putString("uid", BaseInfo.uid);
    }

    public static void reportEvent(String category, String eventName, String value) {
        forwardEvent(category, eventName, value);
    }

    public static void forwardEvent(String category, String eventName, String value) {
        recordEvent(category, eventName, value);
        trackEvent(eventName);
    }

    public static void recordEvent(String category, String eventName, String value) {
        attachUid(eventName);
    }
}

/*
 * Keeps a static stack of activities so that they can all be finished together or dropped one at a
 * time. Callers must push and remove each activity themselves.
 */
package cn.callebex.n2ping.util;

import android.app.Activity;

import java.util.Stack;

public abstract class ActivityStack {
    private static Stack activities = new Stack();
    public static void pushActivity(Activity activity){
        activities.push(activity);
    }
    public static void finishAll() {
        for (Object activity : activities) {
            if (activity != null){
                ((Activity)activity).finish();
            }
        }
        // Clearing after finishing drops every reference, so a later finishAll only touches
        // activities pushed since.
        activities.clear();
    }
    public static void removeActivity(Activity activity){
        if (activity != null){
            activities.remove(activity);
        }
    }
}

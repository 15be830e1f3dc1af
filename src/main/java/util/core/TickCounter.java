/*
 * Holds a tick count and a task that increments it on a daemon timer thread.
 */
package util.core;

import java.util.Timer;
import java.util.TimerTask;

public class TickCounter {
    private int tickCount = 0;
    private Timer timer = new Timer(true);
    private TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            tickCount += 1;
        }
    };
}

/*
 * Keeps a process-wide seconds counter driven by a single java.util.Timer that fires every 1000
 * ms, created on the first addDelegate call. On each tick, elapsed increments the counter and then
 * calls run on every registered ClockDelegate with the new value, holding the list's lock the
 * whole time. removeAllDelegate cancels the timer and empties the list, and a later addDelegate
 * starts a fresh timer while the counter keeps its value.
 */
package hk.renronor.smv.androidlibrary.bg.clock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Clock {

    private static final List<ClockDelegate> sDelegates = new ArrayList<>();
    private static final Object sTimerLock = new Object();
    private static final Object sCurrentLock = new Object();
    private static long sCurrent = 0;

    private static Timer sTimer;

    static long getCurrent() {
        synchronized (sCurrentLock) {
            return sCurrent;
        }
    }

    public static void addDelegate(ClockDelegate d) {
        synchronized (sDelegates) {
            sDelegates.add(d);
        }
        // The timer is started lazily here; removeDelegate only drops the entry and leaves the
        // timer running, even when the list becomes empty.
        startIfNeeded();
    }

    public static void removeDelegate(ClockDelegate d) {
        synchronized (sDelegates) {
            sDelegates.remove(d);
        }
    }

    public static void removeAllDelegate() {
        synchronized (sTimerLock) {
            if (sTimer != null) {
                sTimer.cancel();
            }
            sTimer = null;
        }
        synchronized (sDelegates) {
            sDelegates.clear();
        }
    }

    private static void startIfNeeded() {
        synchronized (sTimerLock) {
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        elapsed();
                    }
                }, 0, 1000);
            }
        }
    }

    private static void elapsed() {
        synchronized (sCurrentLock) {
            sCurrent++;
        }
        synchronized (sDelegates) {
            for (ClockDelegate d : sDelegates) {
                d.run(sCurrent);
            }
        }
    }
}

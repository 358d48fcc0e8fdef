package hk.renronor.gws.android.sclick;

import android.os.SystemClock;

import hk.renronor.gws.android.sclick.helper.SafeClick;

import java.util.HashMap;

/**
 * Click debouncer: check(key) is true when an action under that key may proceed, false when the
 * same key already passed within the interval. Keys are shared across screens, so one key guards
 * every button that uses it. Time is the monotonic elapsed-realtime clock.
 */
public final class SClick {

    /**
     * Guarded by the class lock of the synchronized check; entries are never removed, so every key
     * used stays in the map.
     */
    private static final HashMap<String, Long> sLastPassed = new HashMap<>();

    private SClick() {
    }

    /**
     * Uses the default interval of SafeClick.getDefault().
     */
    public static boolean check(String key) {
        return check(key, SafeClick.getDefault().interval());
    }

    public static synchronized boolean check(String key, int intervalMs) {
        long now = SystemClock.elapsedRealtime();
        Long last = sLastPassed.get(key);
        // A blocked tap does not move the stored time, so with 500 ms a pass at 0 and a tap at 300
        // still let a tap at 500 pass.
        if (last != null && now - last < intervalMs) {
            return false;
        }
        sLastPassed.put(key, now);
        return true;
    }
}

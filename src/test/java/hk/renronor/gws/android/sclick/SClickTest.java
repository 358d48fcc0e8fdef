/*
 * Checks SClick's per-key debounce on Robolectric's main-looper clock: a key passes once and is
 * refused within its interval, while keys checked with their own interval are timed separately.
 */
package hk.renronor.gws.android.sclick;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * check(key) blocks the same key for SafeClick's default 750 ms; other keys and explicit
 * intervals are independent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SClickTest {

    @Test
    public void sameKeyBlockedForTheInterval() {
        assertTrue(SClick.check("sclick:test"));
        assertFalse(SClick.check("sclick:test"));
        assertTrue(SClick.check("sclick:other", 500));

        // At 749 ms the default key is still blocked, but "sclick:other" passes because 749
        // exceeds its 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(749));
        assertFalse(SClick.check("sclick:test"));
        assertTrue(SClick.check("sclick:other", 500));

        // One more millisecond reaches exactly 750, and the key passes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(SClick.check("sclick:test"));
    }
}

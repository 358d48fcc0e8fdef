package hk.renronor.smv.androidlibrary.main;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Application base of the library: keeps the running instance, so static helpers can reach a
 * Context, tells debug from release by the debuggable flag of the installed package, and posts
 * work to the main thread.
 */
public class BaseApplication extends Application {

    private static BaseApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set inside this onCreate, so subclass code running after super.onCreate can use
        // getInstance.
        sInstance = this;
    }

    /**
     * The running application, or null before onCreate.
     */
    public static BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * Debug means the package is built debuggable; before onCreate it counts as release.
     */
    public static boolean isDebug() {
        return sInstance != null
                && (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isRelease() {
        return !isDebug();
    }

    /**
     * Always posted, even from the main thread, so the runnable runs after the current message.
     */
    public static void runOnMainThread(Runnable runnable) {
        // A new Handler on each call; the runnable cannot be removed later through it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnMainThread(Runnable runnable, long delayMillis) {
        // The delay is counted on the uptime clock, so the runnable waits longer while the device
        // sleeps.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}

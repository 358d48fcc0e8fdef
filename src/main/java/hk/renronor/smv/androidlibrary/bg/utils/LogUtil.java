/*
 * Static logging front end. Each call first writes through android.util.Log, then reads the shared
 * handler field once and, if a handler is set, forwards the same tag and message to it. The class
 * exposes only v, d, i and e, each taking a tag and a message.
 */
package hk.renronor.smv.androidlibrary.bg.utils;

import android.util.Log;

/**
 * Writes to the Android log and hands every line on to the registered custom handler, if any.
 */
public class LogUtil {

    /**
     * Receives each line this class logs, after Android's log has it, synchronously on the logging
     * caller's thread.
     */
    public interface CustomHandler {
        void v(String tag, String msg);

        void v(String tag, String msg, Throwable throwable);

        void d(String tag, String msg);

        void d(String tag, String msg, Throwable throwable);

        void i(String tag, String msg);

        void i(String tag, String msg, Throwable throwable);

        void w(String tag, String msg);

        void w(String tag, String msg, Throwable throwable);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable throwable);

        void wtf(String tag, String msg);

        void wtf(String tag, String msg, Throwable throwable);
    }

    /**
     * Volatile, so a handler registered on one thread is seen by logging calls on other threads.
     */
    private static volatile CustomHandler sCustomHandler;

    /**
     * Replaces the previous handler; null stops forwarding.
     */
    public static void registerCustomHandler(CustomHandler handler) {
        sCustomHandler = handler;
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        // Read into a local once, so unregistering on another thread between the null check and
        // the call cannot cause a NullPointerException.
        CustomHandler handler = sCustomHandler;
        if (handler != null) handler.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        CustomHandler handler = sCustomHandler;
        if (handler != null) handler.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        CustomHandler handler = sCustomHandler;
        if (handler != null) handler.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        CustomHandler handler = sCustomHandler;
        if (handler != null) handler.e(tag, msg);
    }
}

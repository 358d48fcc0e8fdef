/*
 * Gates every android.util.Log call behind one switch: each static method checks
 * AnotherFragment.getDefault().isPrintLog() and forwards its tag, message and optional Throwable
 * to the matching Log level only when that returns true, otherwise the message is dropped.
 */
package hk.renronor.gws.android.afragment.utils;

import android.util.Log;

import hk.renronor.gws.android.afragment.helper.AnotherFragment;

public class LogUtil {

    /**
     * Read on every call rather than cached, so changing the print-log setting takes effect on the
     * very next log line.
     */
    private static boolean isEnable() {
        return AnotherFragment.getDefault().isPrintLog();
    }

    /**
     * The Log return value is discarded, so callers cannot tell whether anything was written.
     */
    public static void e(String tag, String msg) {
        if (isEnable()) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isEnable()) Log.e(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (isEnable()) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isEnable()) Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (isEnable()) Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isEnable()) Log.i(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (isEnable()) Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isEnable()) Log.v(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (isEnable()) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isEnable()) Log.w(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        if (isEnable()) Log.wtf(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (isEnable()) Log.wtf(tag, msg, tr);
    }
}

/*
 * Shows Android toasts from an Activity or a Fragment, taking either a literal message or a string
 * resource id. Short or long display is chosen by the method name. A null host is silently
 * ignored, so no toast is made and no exception is raised.
 */
package hk.renronor.smv.androidlibrary.ui.utils;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toast;

/**
 * Helper functions for Toast
 *
 */
public class ToastUtils {

    /**
     * Short-duration toast with the activity as the context.
     */
    public static void showShort(Activity activity, String msg) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A fragment that is not attached returns null from getActivity(), so that case is skipped
     * rather than passing a null context to Toast.
     */
    public static void showShort(Fragment fragment, String msg) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Toast.makeText(fragment.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * msgId is a string resource id, which Toast resolves through the activity's resources.
     */
    public static void showShort(Activity activity, int msgId) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Fragment fragment, int msgId) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Toast.makeText(fragment.getActivity(), msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The overloads named show use LENGTH_LONG, and the showShort ones use LENGTH_SHORT.
     */
    public static void show(Activity activity, String msg) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    public static void show(Fragment fragment, String msg) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Toast.makeText(fragment.getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    public static void show(Activity activity, int msgId) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, msgId, Toast.LENGTH_LONG).show();
    }

    public static void show(Fragment fragment, int msgId) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Toast.makeText(fragment.getActivity(), msgId, Toast.LENGTH_LONG).show();
    }

}

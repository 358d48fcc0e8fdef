package hk.renronor.smv.androidlibrary.bg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

public class AppUtil {

    /**
     * Starts the given activity in a fresh task, finishes this task's activities and ends the
     * process, so the app starts again with no state in memory.
     */
    public static void forceRestartApp(Activity activity, Class<?> launchActivity) {
        Intent intent = new Intent(activity, launchActivity);
        // With NEW_TASK, CLEAR_TASK drops every activity of the target task before the launch
        // activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
        // Killed last, after the start request has been sent.
        Process.killProcess(Process.myPid());
    }

    /**
     * The versionName of the installed package, or "" when it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

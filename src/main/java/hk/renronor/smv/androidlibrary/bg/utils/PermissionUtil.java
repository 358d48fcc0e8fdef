package hk.renronor.smv.androidlibrary.bg.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * The permissions of the list that are not granted, in list order.
     */
    public static List<String> getDeniedPermissions(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        // Checked one by one, so duplicates in the list come back duplicated when denied.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * The system's label of the permission; when the system knows no label, the permission name
     * without its package prefix.
     */
    public static String getPermissionLabel(String permission, PackageManager packageManager) {
        try {
            CharSequence label = packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager);
            // A label equal to the permission name is treated as no label.
            if (label != null && label.length() > 0 && !permission.contentEquals(label)) {
                return label.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the name below
        }
        // lastIndexOf gives -1 when the name has no dot, and the whole name is returned then.
        // "android.permission.CAMERA" gives "CAMERA".
        return permission.substring(permission.lastIndexOf('.') + 1);
    }
}

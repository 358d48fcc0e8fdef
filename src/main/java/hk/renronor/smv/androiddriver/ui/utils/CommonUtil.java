package hk.renronor.smv.androiddriver.ui.utils;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.ui.activities.base.BaseActivity;
import hk.renronor.smv.androidlibrary.bg.utils.AppUtil;
import hk.renronor.smv.androidlibrary.main.LocalConfiguration;
import hk.renronor.smv.androidlibrary.ui.color.ColorUtil;

/**
 *  some common util functions for UI.
 */

public class CommonUtil {

    public static String getAppVersionLabelString(BaseActivity baseActivity) {
        String versionName = AppUtil.getAppVersionName(baseActivity);
        String debugString;

        if (UIApplication.isDebug()) {
            // The selected debug config is used as a key into the names map.
            String envName = LocalConfiguration.getDebugConfigNames()
                    .get(LocalConfiguration.getDebugConfigSelected(baseActivity));
            debugString = String.format(" (%s)", envName);
        } else {
            debugString = "";
        }

        // The format string takes two arguments: the version name, then the debug suffix, which is
        // empty in release builds.
        return String.format(baseActivity.getString(R.string.common_app_version),
                versionName,
                debugString);
    }

    /**
     * Change the status bar colour to the given colour, optionally darkened and/or darkened
     * until it is no longer too light.
     */
    public static void setStatusBarColor(BaseActivity baseActivity, int campaignColor,
                                         boolean darkner, boolean checkVisibility) {
        // Window.setStatusBarColor exists only from Lollipop; on older releases this whole method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (darkner) {
                // A single fixed darkening step applied before any visibility check.
                campaignColor = ColorUtil.tuneColorDarkness(campaignColor, 0.7f);
            }

            if (checkVisibility) {
                // keep making it darker, so it will be visibly different from lighter colours.
                while (isColorTooLight(campaignColor)) {
                    // Each pass applies another 0.9 darkening factor, so a very light colour may
                    // need several passes before crossing the 0.4 threshold.
                    campaignColor = ColorUtil.tuneColorDarkness(campaignColor, 0.9f);
                }
            }

            Window win = baseActivity.getWindow();
            // The status bar colour is ignored while the status bar is translucent or the window
            // does not draw system bar backgrounds, so both flags are set first.
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(campaignColor);
        }
    }

    /**
     * Check if the given colour is too light to show on our UI.
     */
    private static boolean isColorTooLight(int color) {
        // Darkness below 0.4 counts as too light.
        return 0.4 > ColorUtil.getColorDarkness(color);
    }
}

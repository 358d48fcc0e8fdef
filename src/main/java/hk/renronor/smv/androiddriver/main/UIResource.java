/*
 * Static helpers that read app resources and manifest meta-data. Each one has a Fragment overload
 * that passes the fragment's activity to the Context version. The resource-reading Context
 * versions return a neutral value when the context is null: 0 for numbers, an empty string for
 * text and CHT for language. Callers therefore still get a value while a fragment has no activity.
 */
package hk.renronor.smv.androiddriver.main;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.StringRes;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;

public class UIResource {
    /**
     * Meta-data keys for use with getMetaString.
     */
    public static final String SMV_KEY_METAKEY = "smv.maps.ApiKey";
    public static final String GOOGLEAPIS_KEY_METAKEY = "googleapis.maps.ApiKey";
    public static final String LOGGER_KEY_METAKEY = "hk.renronor.smv.smvapplogger.ApiKey";

    /**
     * Language returned when no context is available.
     */
    private static final Language FALLBACK_LANGUAGE = Language.CHT;

    public static int getAppId(Fragment fragment) {
        return getAppId(fragment.getActivity());
    }

    public static int getAppId(Context context) {
        if (context == null) {
            return 0;
        } else {
            return context.getResources().getInteger(R.integer._smv_app_id);
        }
    }

    public static int getMinOrderHourly(Fragment fragment) {
        return getMinOrderHourly(fragment.getActivity());
    }

    public static int getMinOrderHourly(Context context) {
        if (context == null) {
            return 0;
        } else {
            return context.getResources().getInteger(R.integer._smv_min_order_hourly);
        }
    }

    public static int getMaxOrderHourly(Fragment fragment) {
        return getMaxOrderHourly(fragment.getActivity());
    }

    public static int getMaxOrderHourly(Context context) {
        if (context == null) {
            return 0;
        } else {
            return context.getResources().getInteger(R.integer._smv_max_order_hourly);
        }
    }

    public static String getCurrentLanguageString(Fragment fragment) {
        return getCurrentLanguageString(fragment.getActivity());
    }

    public static String getCurrentLanguageString(Context context) {
        if (context == null) {
            // A null context gives an empty string here, not the fallback language's name.
            return "";
        } else {
            return getCurrentLanguage(context).toString();
        }
    }

    public static Language getCurrentLanguage(Fragment fragment) {
        return getCurrentLanguage(fragment.getActivity());
    }

    public static Language getCurrentLanguage(Context context) {
        if (context == null) {
            return FALLBACK_LANGUAGE;
        } else {
            // The string resource must hold the exact name of a Language constant; otherwise
            // valueOf throws IllegalArgumentException.
            return Language.valueOf(context.getString(R.string._smv_language_code));
        }
    }

    public static int getStandardAnimationDuration(Fragment fragment) {
        return getStandardAnimationDuration(fragment.getActivity());
    }

    public static int getStandardAnimationDuration(Context context) {
        if (context == null) {
            return 0;
        } else {
            // Reads the platform's medium animation time, not an app resource.
            return context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        }
    }

    public static String getString(Fragment fragment, @StringRes int id) {
        return getString(fragment.getActivity(), id);
    }

    public static String getString(Context context, @StringRes int id) {
        if (context == null) {
            return "";
        } else {
            return context.getResources().getString(id);
        }
    }

    public static int getInteger(Fragment fragment, @IntegerRes int id) {
        return getInteger(fragment.getActivity(), id);
    }

    public static int getInteger(Context context, @IntegerRes int id) {
        if (context == null) {
            return 0;
        } else {
            return context.getResources().getInteger(id);
        }
    }

    public static int getColor(Fragment fragment, @ColorRes int id) {
        return getColor(fragment.getActivity(), id);
    }

    public static int getColor(Context context, @ColorRes int id) {
        if (context == null) {
            return 0;
        } else {
            // Resolves the color without applying a theme.
            return context.getResources().getColor(id);
        }
    }

    public static float getDimension(Fragment fragment, @DimenRes int id) {
        return getDimension(fragment.getActivity(), id);
    }

    public static float getDimension(Context context, @DimenRes int id) {
        if (context == null) {
            return 0f;
        } else {
            return context.getResources().getDimension(id);
        }
    }

    public static String getMetaString(Fragment fragment, String key) {
        return getMetaString(fragment.getActivity(), key);
    }

    /**
     * Unlike the other helpers, this one has no null check. Any exception is caught and turned
     * into null, including one from a null context or from an app with no meta-data. A key that is
     * absent from the meta-data also gives null.
     */
    public static String getMetaString(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (Exception ex) {
            return null;
        }
    }
}

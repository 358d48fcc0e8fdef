/*
 * Builds a Configuration whose font scale and locale come from two values kept in a private
 * SharedPreferences file, and wraps a context created from it. Callers save choices with
 * setAppFontScale and setLocale. The choices take effect on the next wrap call, which reads them
 * back through getConfiguration.
 */
package hk.renronor.smv.androiddriver.ui.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class BaseContextWrapper extends ContextWrapper {

    private static final String PREFERENCE_NAMESPACE = "__smv_basecontextwrapper";
    private static final String PREFERENCE_FONTSCALE = "__smv_fontscale";
    private static final String PREFERENCE_LANGUAGE = "__smv_language";
    /**
     * Locale choices as language and country pairs. The stored language value is an index into
     * this array, and index 0 is used when nothing is stored.
     */
    public static final String[][] SUPPORTED_LOCALE = new String[][]{{"zh","TW"}, {"zh","HK"}};

    public BaseContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        // createConfigurationContext returns a new context whose resources resolve against the
        // adjusted configuration.
        Context newContext = context.createConfigurationContext(getConfiguration(context));
        return new BaseContextWrapper(newContext);
    }

    public static Configuration getConfiguration(Context context) {
        Configuration config = context.getResources().getConfiguration();

        config.fontScale = getAppFontScale(context);

        int languageIndex = getLocale(context);
        // An index past the end, such as 5 with two entries, falls back to entry 0, zh-TW.
        String lang = SUPPORTED_LOCALE.length > languageIndex ? SUPPORTED_LOCALE[languageIndex][0] : SUPPORTED_LOCALE[0][0];
        String country = SUPPORTED_LOCALE.length > languageIndex ? SUPPORTED_LOCALE[languageIndex][1] : SUPPORTED_LOCALE[0][1];
        Locale locale = new Locale(lang, country);
        // This also changes the JVM-wide default locale, so formatting that relies on
        // Locale.getDefault follows the stored choice.
        Locale.setDefault(locale);
        // setLocale exists from API 24. Older releases only have the public locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            config.setLocale(locale);
        }else {
            config.locale = locale;
        }
        return config;
    }

    public static float getAppFontScale(Context context) {
        // Defaults to 1.0, the normal size, when no scale has been saved.
        return context.getSharedPreferences(PREFERENCE_NAMESPACE,Context.MODE_PRIVATE).getFloat(PREFERENCE_FONTSCALE,1.0f);
    }

    public static boolean setAppFontScale(Context context,float fontScale) {
        // commit writes synchronously and returns whether the write succeeded.
        return context.getSharedPreferences(PREFERENCE_NAMESPACE,Context.MODE_PRIVATE).edit().putFloat(PREFERENCE_FONTSCALE,fontScale).commit();
    }

    public static int getLocale(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAMESPACE,Context.MODE_PRIVATE).getInt(PREFERENCE_LANGUAGE,0);
    }

    public static boolean setLocale(Context context, int i) {
        return context.getSharedPreferences(PREFERENCE_NAMESPACE,Context.MODE_PRIVATE).edit().putInt(PREFERENCE_LANGUAGE,i).commit();
    }
}

package hk.renronor.smv.androidlibrary.main;

import android.content.Context;

import hk.renronor.smv.androidlibrary.R;

import java.util.Arrays;
import java.util.List;

/**
 * The named server configurations built into the app (resource arrays _smv_config_names and
 * _smv_config_urls, paired by index). Debug builds may select one, the choice is kept in the
 * preferences; release builds always use the first.
 */
public class LocalConfiguration {

    private static final String KEY_DEBUG_CONFIG = "local-configuration-debug-selected";

    public static List<String> getDebugConfigNames() {
        // Needs BaseApplication.onCreate to have run; no Context is passed in for this lookup.
        return Arrays.asList(BaseApplication.getInstance().getResources().getStringArray(R.array._smv_config_names));
    }

    /**
     * A stored index that no longer names a configuration falls back to the first.
     */
    public static int getDebugConfigSelected(Context context) {
        int selected = BasePreference.create(context).get(KEY_DEBUG_CONFIG, 0);
        // An index stored while the array was longer falls back to 0.
        return selected >= 0 && selected < getDebugConfigNames().size() ? selected : 0;
    }

    /**
     * @throws ArrayIndexOutOfBoundsException when the index names no configuration; nothing is
     *                                        stored then.
     */
    public static void setDebugConfig(Context context, int index) {
        if (index < 0 || index >= getDebugConfigNames().size()) {
            // Stored only after the check, so an invalid index never reaches the preferences.
            throw new ArrayIndexOutOfBoundsException(index);
        }
        BasePreference.create(context).setSync(KEY_DEBUG_CONFIG, index);
    }

    /**
     * URL of the configuration document to fetch: the selected configuration's in debug builds,
     * the first one's otherwise.
     */
    public static String getConfigUrl(Context context) {
        String[] urls = context.getResources().getStringArray(R.array._smv_config_urls);
        // Indices are checked against the names array only, so _smv_config_urls needs at least as
        // many entries.
        return urls[BaseApplication.isDebug() ? getDebugConfigSelected(context) : 0];
    }
}

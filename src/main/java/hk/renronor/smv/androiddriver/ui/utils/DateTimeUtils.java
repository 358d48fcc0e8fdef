/*
 * Builds a DateTimeFormatter from the localized datetime_formatter string array resource.
 */
package hk.renronor.smv.androiddriver.ui.utils;

import android.content.Context;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androidlibrary.ui.utils.DateTimeFormatter;

public class DateTimeUtils {

    /**
     * Get the localized DateTimeFormatter instance.
     */
    public static DateTimeFormatter getFormatter(Context context) {
        // A new formatter is built on each call, and nothing is cached.
        return new DateTimeFormatter(context
                .getResources()
                .getStringArray(R.array.datetime_formatter));
    }
}

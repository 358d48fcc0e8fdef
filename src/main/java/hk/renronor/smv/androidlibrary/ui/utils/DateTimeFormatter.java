/*
 * Turns a date into a short label: a whole-day word for the reference day or a day either side of
 * it, or a relative offset in seconds, minutes, hours or days, and otherwise a date formatted with
 * a SimpleDateFormat pattern in the default locale. All label text comes from one positional
 * string array, loaded from a resource by the Context constructor or passed in directly. Each
 * single-argument-shorter overload uses the current time as the reference and delegates to the
 * fuller one.
 */
package hk.renronor.smv.androidlibrary.ui.utils;

import android.content.Context;

import hk.renronor.smv.androidlibrary.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;

/**
 * Utilities for generating nice DateTime strings.
 *
 */
public class DateTimeFormatter {

    /**
     * Read by index: 0 to 2 for the day labels, 3 for under a minute, 4 to 6 as String.format
     * patterns for future offsets and 7 to 9 for past ones; a shorter array throws once a missing
     * index is reached.
     */
    private final String[] mStrings;

    public DateTimeFormatter(Context context) {
        this(context.getResources().getStringArray(R.array.datetime_formatter_default));
    }

    public DateTimeFormatter(String[] strings) {
        mStrings = strings;
    }

    public String getDateFriendly(String format, Date d){
        return getDateFriendly(format, d, new Date());
    }

    /**
     * Both dates are cut to the start of their day, so 23:50 against 00:10 the next day gives days
     * = 1 and mStrings[2]. A positive count means d falls after today, and a negative one means
     * before.
     */
    public String getDateFriendly(String format, Date d, Date today) {
        DateTime input = new DateTime(d).withTimeAtStartOfDay();
        DateTime now = new DateTime(today).withTimeAtStartOfDay();

        Days diff = Days.daysBetween(now, input);

        int days = diff.getDays();
        if(days == 0){
            return mStrings[1];
        }else if(days == 1){
            return mStrings[2];
        }else if(days == -1){
            return mStrings[0];
        }else{
            return new SimpleDateFormat(format, Locale.getDefault()).format(d);
        }
    }

    public String getRelativeTime(String format, Date timeObj){
        return getRelativeTime(format, timeObj, new Date());
    }

    /**
     * Return a Human readable duration string
     * @param format See getDateFriendly
     * @param timeObj time to describe
     * @param n reference time
     * @return relative description, or the formatted date when more than 31 days apart
     */
    public String getRelativeTime(String format, Date timeObj, Date n){
        // The duration runs from n to timeObj, so a positive length means timeObj is later.
        // Example: timeObj 90 minutes before n gives -5400 s; 5400 is under 86400, so the hours
        // branch uses mStrings[8] with 1, because standard hours are truncated.
        Duration d = new Duration(new DateTime(n), new DateTime(timeObj));

        long diffInSeconds = d.getStandardSeconds();
        long absDiffInSeconds = Math.abs(diffInSeconds);

        if(absDiffInSeconds  < 60){
            return mStrings[3];
        }else if(absDiffInSeconds <  60 * 60){
            if(diffInSeconds < 0){
                return String.format(mStrings[7], Math.abs(d.getStandardMinutes()));
            }else{
                return String.format(mStrings[4], Math.abs(d.getStandardMinutes()));
            }
        }else if(absDiffInSeconds <  60 * 60 * 24){
            if(diffInSeconds < 0){
                return String.format(mStrings[8], Math.abs(d.getStandardHours()));
            }else{
                return String.format(mStrings[5], Math.abs(d.getStandardHours()));
            }
        }else if(absDiffInSeconds <  60 * 60 * 24 * 31){
            if(diffInSeconds < 0){
                return String.format(mStrings[9], Math.abs(d.getStandardDays()));
            }else{
                return String.format(mStrings[6], Math.abs(d.getStandardDays()));
            }
        }else{
            return new SimpleDateFormat(format, Locale.getDefault()).format(timeObj);
        }
    }

}

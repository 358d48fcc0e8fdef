package hk.renronor.smv.androidlibrary.bg.time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Finds the next bookable timeslot. Timeslots start at whole minutes whose minute-of-hour is in
 * the segmentation (e.g. 0, 15, 30, 45); values outside 0..59 are ignored, and an empty
 * segmentation makes every minute a timeslot.
 */
public class TimeslotCalculator {

    /**
     * The first timeslot at or after now + autoAddInSecond, in the device's time zone.
     */
    public static Date getTimeslot(ArrayList<Integer> segmentation, int autoAddInSecond, Date now) {
        boolean[] allowed = new boolean[60];
        boolean any = false;
        for (Integer minute : segmentation) {
            if (minute != null && minute >= 0 && minute < 60) {
                allowed[minute] = true;
                any = true;
            }
        }

        Calendar calendar = Calendar.getInstance();
        // 1000L keeps the product a long; an int product would overflow at about 24.8 days.
        calendar.setTimeInMillis(now.getTime() + autoAddInSecond * 1000L);
        // A time past the start of a minute rounds up to the next whole minute.
        if (calendar.get(Calendar.SECOND) != 0 || calendar.get(Calendar.MILLISECOND) != 0) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MINUTE, 1);
        }
        // This stops within 60 steps, because any is true only when at least one minute is
        // allowed. With segmentation {0, 30}, 10:07:20 rounds up to 10:08 and then steps to 10:30.
        while (any && !allowed[calendar.get(Calendar.MINUTE)]) {
            calendar.add(Calendar.MINUTE, 1);
        }
        return calendar.getTime();
    }
}

package hk.renronor.smv.androidlibrary.bg.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Server time from the synchronised offset, the device-time accuracy judgement, and the rounding
 * of "now" up to the next bookable timeslot.
 */
public class TimeTest {

    @Test
    public void serverTimeFollowsOffsetAndJudgesDeviceClock() {
        long now = System.currentTimeMillis() / 1000;

        ServerTime.sync(now - 3600);
        assertEquals(now - 3600, ServerTime.getServerTime(), 2);
        assertEquals(ServerTime.getServerTime(), ServerTime.getServerTimeInMillis() / 1000, 1);
        assertFalse(ServerTime.isDeviceTimeAccuracy(null));

        ServerTime.sync(now + 30);
        assertTrue(ServerTime.isDeviceTimeAccuracy(null));
    }

    @Test
    public void timeslotRoundsUpToNextSegment() {
        ArrayList<Integer> quarters = new ArrayList<>(Arrays.asList(0, 15, 30, 45));

        // 10:52:30 + 600 s = 11:02:30 -> 11:15
        assertEquals(at(11, 15, 0), TimeslotCalculator.getTimeslot(quarters, 600, at(10, 52, 30)));
        // exactly on a segment stays
        assertEquals(at(10, 45, 0), TimeslotCalculator.getTimeslot(quarters, 0, at(10, 45, 0)));
        // one second past a segment moves to the next one, across the hour
        assertEquals(at(11, 0, 0), TimeslotCalculator.getTimeslot(quarters, 0, at(10, 45, 1)));
        // no segmentation: next whole minute
        assertEquals(at(10, 46, 0), TimeslotCalculator.getTimeslot(new ArrayList<Integer>(), 0, at(10, 45, 1)));
    }

    private static Date at(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.MARCH, 2, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

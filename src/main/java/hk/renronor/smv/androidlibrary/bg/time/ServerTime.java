package hk.renronor.smv.androidlibrary.bg.time;

import android.content.Context;

import java.util.Date;

/**
 * The server's clock, kept as the offset of the device clock from the server time last
 * received. Until the first sync the offset is 0, so it reads the device clock.
 */
public class ServerTime {

    /**
     * Largest difference between device and server clocks at which the device time still counts
     * as accurate (alarms and monitoring are set from the device clock).
     */
    public static final long DEVICE_TIME_TOLERANCE_MS = 60 * 1000;

    private static volatile long sOffsetMs = 0;
    private static volatile boolean sSynced = false;

    /**
     * Takes the server's UTC time in seconds (GetTimeDTO.utcTime), as received now.
     */
    public static void sync(long serverUtcTimeInSecond) {
        // The offset is server time minus device time. A server time of 1000 s while the device
        // reads 995000 ms gives +5000 ms.
        sOffsetMs = serverUtcTimeInSecond * 1000 - System.currentTimeMillis();
        sSynced = true;
    }

    /**
     * Server time in seconds.
     */
    public static long getServerTime() {
        // Integer division truncates, so 1999 ms reads as 1 s.
        return getServerTimeInMillis() / 1000;
    }

    public static long getServerTimeInMillis() {
        // The offset stays fixed until the next sync, so changing the device clock moves this
        // reading too.
        return System.currentTimeMillis() + sOffsetMs;
    }

    public static Date getServerTimeInDate() {
        return new Date(getServerTimeInMillis());
    }

    /**
     * True once the server time is known and the device clock is within
     * DEVICE_TIME_TOLERANCE_MS of it; false before the first sync, as nothing was compared yet.
     */
    public static boolean isDeviceTimeAccuracy(Context context) {
        return sSynced && Math.abs(sOffsetMs) <= DEVICE_TIME_TOLERANCE_MS;
    }
}

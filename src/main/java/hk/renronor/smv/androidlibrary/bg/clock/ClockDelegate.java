/*
 * Throttles a Runnable to run at most once per interval of Clock seconds, posting it to a Handler
 * created on the constructing thread. Clock calls run on each tick. suspend parks mLastRun at
 * Long.MAX_VALUE so the elapsed check stays false, and resume restores the saved value.
 */
package hk.renronor.smv.androidlibrary.bg.clock;

import android.os.Handler;

public class ClockDelegate {

    private final Object mLock = new Object();
    private final long mIntervalInSecond;
    private final Runnable mRunnable;
    private final Handler mHandler;
    private long mLastRun;
    private long mLastRunBeforeSuspend;

    public ClockDelegate(long intervalInSecond, long delayInSecond, Runnable r) {
        mIntervalInSecond = intervalInSecond;
        mRunnable = r;
        mHandler = new Handler();
        // Back-dates the last run so the check first passes at counter start + delay - 1: with
        // current 10, delay 5 and interval 30, mLastRun is -16, and 14 - (-16) >= 30.
        mLastRun = Clock.getCurrent() + delayInSecond - mIntervalInSecond - 1;
    }

    public ClockDelegate(long intervalInSecond, Runnable r) {
        this(intervalInSecond, 0, r);
    }

    public boolean isSuspended() {
        synchronized (mLock) {
            return mLastRun == Long.MAX_VALUE;
        }
    }

    public void runASAP() {
        synchronized (mLock) {
            // The counter starts at 0 and only grows, so counter - (-interval) >= interval passes
            // on the next tick.
            mLastRun = -mIntervalInSecond;
        }
    }


    public void run(long time) {
        synchronized (mLock) {
            if (Clock.getCurrent() - mLastRun >= mIntervalInSecond) {
                mLastRun = time;
                mHandler.post(mRunnable);
            }
        }
    }

    public void suspend() {
        if (isSuspended()) return;
        synchronized(mLock) {
            mLastRunBeforeSuspend = mLastRun;
            mLastRun = Long.MAX_VALUE;
        }
    }

    public void resume() {
        if (!isSuspended()) return;
        synchronized(mLock) {
            mLastRun = mLastRunBeforeSuspend;
            mLastRunBeforeSuspend = 0;
        }
    }
}

/*
 * Compares server time with a stored timestamp on each clock tick and tells a callback when the
 * gap exceeds the server-configured restart threshold. startMonitorApp registers a ClockDelegate
 * whose ticks run onMonitorApp; calling it again replaces the previous delegate, and
 * stopMonitorApp unregisters it.
 */
package hk.renronor.smv.androiddriver.bg.models;

import hk.renronor.smv.androidlibrary.bg.clock.Clock;
import hk.renronor.smv.androidlibrary.bg.clock.ClockDelegate;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

public class AppRestartMonitorModel {
    private final String LogName = getClass().getSimpleName();

    private Long mTimeStamp = null;
    private ClockDelegate mMonitorDelegate = null;

    private Callback mCallback;
    public interface Callback {
        void onAppNeedsRestart();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public AppRestartMonitorModel() {
    }

    public synchronized void startMonitorApp(final int refreshRateMS) {
        if (mMonitorDelegate != null) {
            Clock.removeDelegate(mMonitorDelegate);
        }

        final AppRestartMonitorModel model = this;

        // refreshRateMS / 1000 is integer division, so 2500 gives 2 and anything below 1000 gives
        // 0.
        mMonitorDelegate = new ClockDelegate(refreshRateMS / 1000, new Runnable() {
            @Override
            public void run() {
                model.onMonitorApp();
            }
        });

        Clock.addDelegate(mMonitorDelegate);
    }

    public synchronized void stopMonitorApp() {
        if (mMonitorDelegate != null) {
            Clock.removeDelegate(mMonitorDelegate);
        }
    }

    private void onMonitorApp() {
        long serverTime = ServerTime.getServerTime();
        // The first tick only records the baseline, so its interval is 0 and it never triggers.
        if (mTimeStamp == null) {
            mTimeStamp = serverTime;
        }
        int threshold = ServerConfiguration.getServerConfigDTO().driver.restartThreshold;
        long restartInterval = serverTime - mTimeStamp;
        // Strictly greater: with threshold 600 and baseline 1000, a tick at 1600 does not fire but
        // 1601 does.
        if (restartInterval > threshold) {
            LogUtil.i(LogName, "Needs restart");
            if (mCallback != null) {
                mCallback.onAppNeedsRestart();
                // The baseline resets only when a callback ran; without one, every later tick logs
                // again.
                mTimeStamp = serverTime;
            }
        }
    }
}

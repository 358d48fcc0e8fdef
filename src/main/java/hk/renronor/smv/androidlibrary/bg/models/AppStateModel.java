/*
 * Holds process-wide app state in one lazily created instance: server-config and client-feature
 * flags, a service lifecycle state moved by the onService callbacks, and a count of resumed
 * activities. Each activity resume or pause adjusts the count and schedules a check three seconds
 * later. That check posts an AppStateChangedEvent on the default EventBus only when the settled
 * count differs from the one the previous check recorded.
 */
package hk.renronor.smv.androidlibrary.bg.models;

import android.os.Handler;

import hk.renronor.smv.androidlibrary.bg.objects.events.AppStateChangedEvent;

import org.greenrobot.eventbus.EventBus;

public class AppStateModel {

    private static final int STATE_CHANGE_DELAY_MS = 3 * 1000;

    private static AppStateModel sAppStateModel;
    private boolean mServerConfigAvailable = false;
    private boolean mClientFeatureAvailable = false;

    private ServiceState mServiceState = ServiceState.NotStarted;

    private int mActivityForegroundCounter = 0;
    /**
     * Holds the count seen by the last delayed check; -1 means no check has run yet, so the first
     * check only records a baseline and posts nothing.
     */
    private int mLastActivityForegroundCounter = -1;
    private Handler mHandler = new Handler();

    public static synchronized AppStateModel getInstance() {
        sAppStateModel = (sAppStateModel == null) ? new AppStateModel() : sAppStateModel;
        return sAppStateModel;
    }

    private AppStateModel() {

    }

    public boolean isServerConfigAvailable() {
        return mServerConfigAvailable;
    }

    public void setServerConfigAvailable(boolean serverConfigAvailable) {
        mServerConfigAvailable = serverConfigAvailable;
    }

    public boolean isClientFeatureAvailable() {
        return mClientFeatureAvailable;
    }

    public void setClientFeatureAvailable(boolean clientFeatureAvailable) {
        mClientFeatureAvailable = clientFeatureAvailable;
    }

    public ServiceState getServiceState() {
        return mServiceState;
    }

    public void onServiceStarted() {
        mServiceState = ServiceState.Initialing;
    }

    public void onServiceReady() {
        mServiceState = ServiceState.Ready;
    }

    public void onServiceQuit() {
        mServiceState = ServiceState.NotStarted;
    }

    public void onActivityResume() {
        mActivityForegroundCounter += 1;
        pendingChange();
    }

    public void onActivityPause() {
        mActivityForegroundCounter -= 1;
        pendingChange();
    }

    public boolean isForeground() {
        return mActivityForegroundCounter > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    /**
     * Example: with the count at 1 and already recorded, a pause then a resume within three
     * seconds leave it at 1, so both queued checks see no difference and nothing is posted. A
     * pause that lasts three seconds makes the check see 0 against 1, so it posts.
     */
    private void pendingChange() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mActivityForegroundCounter != mLastActivityForegroundCounter
                        && mLastActivityForegroundCounter != -1) {
                    onChanged();
                }

                mLastActivityForegroundCounter = mActivityForegroundCounter;
            }
        }, STATE_CHANGE_DELAY_MS);

    }

    private void onChanged() {
        EventBus.getDefault().post(new AppStateChangedEvent());
    }

    public enum ServiceState {
        NotStarted,
        Initialing,
        Ready
    }
}

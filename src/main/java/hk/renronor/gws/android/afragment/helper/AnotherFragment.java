/*
 * Holds three process-wide flags in one lazily created instance: log printing (off by default),
 * topmost notification and throwing on lost state (both on by default). Each setter returns the
 * same instance, so calls can be chained, e.g. getDefault().printLog(true).throwStateLost(false).
 */
package hk.renronor.gws.android.afragment.helper;

public final class AnotherFragment {
    private static AnotherFragment sInstance = null;

    private boolean mPrintLog = false;
    private boolean mNotifyTopmost = true;
    private boolean mThrowStateLost = true;

    /**
     * @return the singleton
     */
    public static AnotherFragment getDefault() {
        // The instance is built on the first call and reused afterwards, so flag changes made
        // through one caller are seen by every later getDefault() caller.
        if (sInstance == null)
            sInstance = new AnotherFragment();
        return sInstance;
    }

    private AnotherFragment() {
    }

    public boolean isPrintLog() {
        return this.mPrintLog;
    }

    public AnotherFragment printLog(boolean printLog) {
        this.mPrintLog = printLog;
        return this;
    }

    public boolean isNotifyTopmost() {
        return this.mNotifyTopmost;
    }

    /**
     * set if RootFragment would be notified on fragment inside changing
     *
     * @param notifyTopmost default true
     */
    @SuppressWarnings("SameParameterValue")
    public AnotherFragment notifyTopmost(boolean notifyTopmost) {
        this.mNotifyTopmost = notifyTopmost;
        return this;
    }

    public boolean isThrowStateLost() {
        return this.mThrowStateLost;
    }

    public AnotherFragment throwStateLost(boolean throwStateLost) {
        this.mThrowStateLost = throwStateLost;
        return this;
    }

}

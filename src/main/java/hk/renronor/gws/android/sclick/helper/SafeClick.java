/*
 * Holds one shared, changeable interval value, 750 by default, in a lazily created singleton;
 * setInterval returns the instance so calls can be chained.
 */
package hk.renronor.gws.android.sclick.helper;

public class SafeClick {

    private static SafeClick sInstance;

    public static SafeClick getDefault() {
        if (sInstance == null) {
            sInstance = new SafeClick();
        }
        return sInstance;
    }

    private int mInterval = 750;

    private SafeClick() {
    }

    public int interval() {
        return mInterval;
    }

    public SafeClick setInterval(int interval) {
        mInterval = interval;
        return this;
    }
}

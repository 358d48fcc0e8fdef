/*
 * Names the preference keys used across the app on top of the base preference store.
 */
package hk.renronor.smv.androiddriver.main;

import android.content.Context;

import hk.renronor.smv.androidlibrary.main.BasePreference;

public class UIPreference extends BasePreference {
    public static final String KEY_FRESH_LAUNCH = "app-fresh-launch";
    public static final String KEY_APP_SHOULD_RUNNING = "app-should-running";
    public static final String KEY_MAIN_EXIT_ACKNOWLEDGED = "main-exit-acknowledged";
    public static final String KEY_QUEUE_SUMMARY_CARRIER = "queue-summary-carrier";
    public static final String KEY_ORDER_ALARM_DATA = "order-alarm-data-revision-2";
    public static final String KEY_ORDER_ALARM_PENDING_INTENT_ID = "order-alarm-pending-intent-id";
    public static final String KEY_LATEST_RELATIONSHIP_REMIND_HASH = "latest-relationship-remind-hash";

    /**
     * The constructor is private; code reaches preferences through UIPreference.create(context),
     * as the service receiver does.
     */
    private UIPreference(Context context) {
        super(context);
    }
}

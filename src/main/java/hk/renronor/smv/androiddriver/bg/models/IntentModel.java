/*
 * Builds Intents that open IntentActivity, carrying a type extra and order detail extras under the
 * string keys declared here. OrderIntentBuilder starts from the base builder, tags the Intent as
 * TYPE_SHOW_ORDER and lets callers chain with-methods before build returns the Intent.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.content.Context;
import android.content.Intent;

import hk.renronor.smv.androiddriver.bg.objects.events.OrderActivityReminderEvent;
import hk.renronor.smv.androiddriver.ui.activities.IntentActivity;

public class IntentModel {
    /**
     * Changing any of these strings changes the extra keys or values every built Intent carries.
     */
    public static final String EXTRA_TYPE = "type";

    public static final String TYPE_SHOW_ORDER = "smv-show-order";
    public static final String FIELD_ORDER_DETAIL_MODE = "smv-order-detail-mode";
    public static final String FIELD_ORDER_DETAIL_ID = "smv-order-detail-id";
    public static final String FIELD_ORDER_DETAIL_SOUND_ALERT = "smv-order-detail-sound-alert";
    public static final String FIELD_ORDER_DETAIL_REQUIRE_ACTION = "smv-order-detail-require-action";
    public static final String FIELD_ORDER_DETAIL_BOOKING_ALARM = "smv-order-detail-booking-alarm";
    public static final String FIELD_ORDER_DETAIL_ACTIVITY_REMINDER_SHOULD = "smv-order-detail-activity-reminder-should";
    public static final String FIELD_ORDER_DETAIL_ACTIVITY_REMINDER_NEARBY = "smv-order-detail-activity-reminder-nearby";

    static public class IntentBuilder {
        protected Intent intent;

        /**
         * Returns the same Intent instance the builder keeps mutating, so calling with-methods
         * after build still changes it.
         */
        public Intent build() {
            return intent;
        }

        public IntentBuilder(Context packageContext) {
            intent = new Intent(packageContext, IntentActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // Context such as a service or receiver; setFlags replaces any flags set earlier.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

    }

    static public class OrderIntentBuilder extends IntentBuilder {

        public OrderIntentBuilder(Context packageContext) {
            super(packageContext);
            intent.putExtra(EXTRA_TYPE, TYPE_SHOW_ORDER);
        }

        // Mode
        public OrderIntentBuilder withMode(int mode) {
            intent.putExtra(FIELD_ORDER_DETAIL_MODE, mode);
            return this;
        }

        // ID
        public OrderIntentBuilder withId(long id) {
            intent.putExtra(FIELD_ORDER_DETAIL_ID, id);
            return this;
        }

        // Sound Alert
        public OrderIntentBuilder withSoundAlert() {
            // Flags are only ever stored as true; when a with-method is not called the extra is
            // absent and the reader's default applies.
            intent.putExtra(FIELD_ORDER_DETAIL_SOUND_ALERT, true);
            return this;
        }

        // Action Request
        public OrderIntentBuilder withRequireAction() {
            intent.putExtra(FIELD_ORDER_DETAIL_REQUIRE_ACTION, true);
            return this;
        }

        // Booking Alarm
        public OrderIntentBuilder withBookingAlarm(long bookingAlarm) {
            intent.putExtra(FIELD_ORDER_DETAIL_BOOKING_ALARM, bookingAlarm);
            return this;
        }

        // Activity Reminder
        public OrderIntentBuilder withAcitivityReminder(OrderActivityReminderEvent event) {
            // Both values are stored as String extras via String.valueOf, so they must be read
            // back with getStringExtra and parsed.
            String should = String.valueOf(event.should);
            String nearBy = String.valueOf(event.nearBy);

            intent.putExtra(FIELD_ORDER_DETAIL_ACTIVITY_REMINDER_SHOULD, should);
            intent.putExtra(FIELD_ORDER_DETAIL_ACTIVITY_REMINDER_NEARBY, nearBy);
            return this;
        }

    }
}

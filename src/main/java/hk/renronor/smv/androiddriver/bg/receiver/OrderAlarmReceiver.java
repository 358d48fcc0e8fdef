/*
 * Handles an order alarm whose broadcast carries a serialized order in its "order" extra. When the
 * service state is Ready and the app is in the foreground, the order goes to the UI as an event.
 * In every other case it becomes a system notification instead.
 */
package hk.renronor.smv.androiddriver.bg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.renronor.smv.androiddriver.bg.models.NotificationModel;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderAlarmEvent;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class OrderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String orderSerialized = intent.getStringExtra("order");
        // A missing or empty extra ends the broadcast without any event or notification.
        if (StringUtils.isEmpty(orderSerialized)) {
            return;
        }

        try {
            final Order order = Order.deserialization(orderSerialized);

            final AppStateModel.ServiceState serviceState = AppStateModel.getInstance().getServiceState();
            final boolean isForeground = AppStateModel.getInstance().isForeground();

            if (serviceState == AppStateModel.ServiceState.Ready && isForeground) {
                EventBus.getDefault().post(new OrderAlarmEvent(order.orderId, order.bookingDate));
            } else {
                NotificationModel.orderAlarmNotification(context, order);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * On each broadcast it receives, it first passes the context to the order-alarm model and then
 * schedules the service monitor.
 */
package hk.renronor.smv.androiddriver.bg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.renronor.smv.androiddriver.bg.models.MaintainServiceModel;
import hk.renronor.smv.androiddriver.bg.models.OrderAlarmModel;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OrderAlarmModel.onDeviceBoot(context);
        MaintainServiceModel.scheduleMonitor(context);
    }
}

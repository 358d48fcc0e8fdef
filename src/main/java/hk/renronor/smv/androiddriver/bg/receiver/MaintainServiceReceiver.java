/*
 * Restarts the core service when the stored should-run flag is set and tags the start as coming
 * from the monitor. It then schedules the monitor again so the check repeats. When the flag is
 * unset or absent, nothing is started or scheduled, so the repeating chain stops.
 */
package hk.renronor.smv.androiddriver.bg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import hk.renronor.smv.androiddriver.bg.models.MaintainServiceModel;
import hk.renronor.smv.androiddriver.bg.services.CoreService;
import hk.renronor.smv.androiddriver.main.UIPreference;

public class MaintainServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (UIPreference.create(context).get(UIPreference.KEY_APP_SHOULD_RUNNING, false)) {
            Intent intentService = new Intent(context, CoreService.class);
            intentService.putExtra("from", "monitors");

            // From Android O on, a service started from the background must be started as a
            // foreground service; older versions use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }

            MaintainServiceModel.scheduleMonitor(context);
        }
    }
}

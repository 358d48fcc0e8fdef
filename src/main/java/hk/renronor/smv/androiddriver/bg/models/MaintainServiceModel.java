/*
 * Schedules a one-shot wake-up alarm that broadcasts to MaintainServiceReceiver one minute after
 * each call.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import hk.renronor.smv.androiddriver.bg.receiver.MaintainServiceReceiver;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

public class MaintainServiceModel {
    private static final int DELAY_MS = 60000; // 1 min
    private static final int REQUEST_CODE = 9120;

    static public void scheduleMonitor(Context context) {
        Intent intent = new Intent(context, MaintainServiceReceiver.class);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // call, so AlarmManager.set replaces any pending alarm instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggerAtTime = System.currentTimeMillis() + DELAY_MS;
        // RTC_WAKEUP uses wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        LogUtil.v("MaintainServiceModel", "ScheduleMonitor");
    }
}

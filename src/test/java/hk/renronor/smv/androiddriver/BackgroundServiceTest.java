/*
 * Tests of what CoreService keeps going while the driver is logged in: the statistics it fetches
 * and the home tab shows, a silent restart once a lowered config threshold passes, the
 * MaintainServiceReceiver watchdog alarm, and the foreground notification. The boot test needs no
 * AppRun: it sends the boot broadcast directly, checks the armed watchdog, and fires it with
 * nothing running. The last test destroys the activity and the service, fires the watchdog, and
 * rebuilds the service from the intent it started.
 */
package hk.renronor.smv.androiddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import hk.renronor.smv.androiddriver.bg.models.DriverStatisticsModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.bg.receiver.MaintainServiceReceiver;
import hk.renronor.smv.androiddriver.bg.services.CoreService;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androiddriver.ui.activities.IntentActivity;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverStatisticsDTO;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * What the service keeps running: the statistics, the periodic restart, the watchdog armed at boot
 * and by the service, and the foreground notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /**
     * Null in the boot test, which never starts a run.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** The armed watchdog alarm, or null. */
    private static ShadowAlarmManager.ScheduledAlarm watchdog() {
        // The first scheduled alarm whose intent targets MaintainServiceReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && MaintainServiceReceiver.class.getName().equals(intent.getComponent().getClassName())) return alarm;
        }
        return null;
    }

    @Test
    public void statisticsAreFetchedAndShownOnHome() {
        // Seconds at test start; a cutoffTime at or after it proves the statistics were fetched
        // during this test.
        long start = System.currentTimeMillis() / 1000;
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        AppRun.waitFor(() -> {
            GetDriverStatisticsDTO data = DriverStatisticsModel.getInstance(SessionProvideModel.getInstance()).getGetDriverStatistics();
            return data != null && data.cutoffTime >= start;
        });
        View home = main.getFragmentStore().findFragmentByTag("mainactivity:fragmenthome").getView();
        // Tab B switches home to statistics, which must show content rather than the empty view.
        home.findViewById(R.id.tvTabB).performClick();
        AppRun.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.llStatisticsContent).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.llStatisticsEmpty).getVisibility());
    }

    @Test
    public void appRestartsSilentlyOnceTheRestartThresholdPasses() {
        mRun = AppRun.start();
        ((ObjectNode) mRun.backend.state.config.get("smvdriver")).put("restartThreshold", 3);
        MainActivity main = mRun.login();
        // The flag is read before the restart; the toast, then Running with a larger flag, shows
        // that the restart happened.
        long flag = mRun.service.get().getCoreServiceStateFlag();
        AppRun.waitFor(() -> main.getString(R.string.activity_main_app_restarting).equals(ShadowToast.getTextOfLatestToast()));
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Running && mRun.service.get().getCoreServiceStateFlag() > flag);
        // Silent means MainActivity keeps running and none of the started activities is
        // LaunchActivity; the loop drains them all.
        assertFalse(main.isFinishing());
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void bootArmsTheWatchdogWhichStartsNothingWhenTheAppWasNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        // Order alarm data is stored before boot; afterwards the key holds "", so the boot
        // broadcast cleared it.
        UIPreference.create(app).setSync(UIPreference.KEY_ORDER_ALARM_DATA, "[{\"orderId\":1}]");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = watchdog();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Due about one minute out: now + 60000 ms, within 5000 ms.
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 5000);
        assertEquals("", UIPreference.create(app).get(UIPreference.KEY_ORDER_ALARM_DATA, "[]"));

        // With no service or activity running, firing starts nothing and doesn't re-arm.
        shadowOf(alarms()).fireAlarm(alarm);
        AppRun.idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(watchdog());
    }

    @Test
    public void watchdogRestartsTheKilledServiceWhichComesBackInTheForeground() {
        mRun = AppRun.start();
        mRun.login();
        Notification started = shadowOf(mRun.service.get()).getLastForegroundNotification();
        // The service started in the foreground with the app's name as title.
        assertEquals(mRun.service.get().getString(R.string.app_name), started.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The user leaves the app and the system kills its service.
        mRun.main.pause().stop().destroy();
        // The run must no longer hold the destroyed activity.
        mRun.main = null;
        mRun.service.destroy();
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so the next started service must come from the watchdog.
        shadowOf(app).clearStartedServices();

        shadowOf(alarms()).fireAlarm(watchdog());
        AppRun.idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), start.getComponent().getClassName());
        // The watchdog marks its start with "from" = "monitors", and re-arms itself.
        assertEquals("monitors", start.getStringExtra("from"));
        assertNotNull(watchdog());

        // The service is rebuilt from the watchdog's own intent and started with flags 0 and start
        // id 1.
        mRun.service = Robolectric.buildService(CoreService.class, start).create().startCommand(0, 1);
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Running);
        Notification foreground = shadowOf(mRun.service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        // Tapping the foreground notification opens IntentActivity.
        Intent tap = shadowOf(foreground.contentIntent).getSavedIntent();
        assertEquals(IntentActivity.class.getName(), tap.getComponent().getClassName());
    }
}

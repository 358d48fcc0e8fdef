package hk.renronor.smv.androiddriver.ui.fragments;

import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.dialogWith;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.press;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.text;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.topBarColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.work.Data;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.afollestad.materialdialogs.WhichButton;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueGuardStatusEvent;
import hk.renronor.smv.androiddriver.bg.workers.QueueGuardWorker;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

/**
 * The queue guard, run by its periodic worker and by new fixes, while the driver queues at Central
 * and Western: out of the region past the warning delay it warns, back in it says so (dialogs in
 * the app); with the fix lost past the threshold it says the place is lost (a notification in the
 * background). The top bar and the status panel follow.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueGuardTest {

    private AppRun mRun;

    @After
    public void tearDown() {
        // Server time is static and later() moves it, so it goes back to the wall clock for the
        // next test.
        if (mRun != null) mRun.stop();
        ServerTime.sync(System.currentTimeMillis() / 1000);
        // The guard status is sticky; left behind, the next test's subscribers would get it when
        // they register.
        EventBus.getDefault().removeStickyEvent(QueueGuardStatusEvent.class);
    }

    /** Time passes on the app's clock: server time, which runs on the wall clock, not Robolectric's. */
    private static void later(long seconds) {
        ServerTime.sync(ServerTime.getServerTime() + seconds);
    }

    /** The worker run as WorkManager runs it: made by the default factory, started on its executor. */
    private static void runWorker() {
        Context app = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor makes the worker run on the calling thread, with a random
        // id, no input and a run attempt count of zero.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The future startWork answers is not awaited; idling runs what the worker posted to the
        // main thread.
        WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, QueueGuardWorker.class.getName(), parameters).startWork();
        AppRun.idle();
    }

    @Test
    public void leavingTheRegionWarnsAndComingBackSaysSo() {
        mRun = AppRun.start();
        View screen = QueueFragmentTest.join(mRun);
        MainActivity main = mRun.main.get();

        // A fix outside the region; the run right after it gives no warning because the warning
        // delay has not yet passed.
        mRun.fix(22.3833, 114.188);
        runWorker();
        assertNull(dialogWith(main.getString(R.string.common_queue_monitor_alert_title)));
        // 130 seconds later on server time the delay has passed and the next run warns.
        later(130);
        runWorker();
        press(dialogWith(main.getString(R.string.common_queue_monitor_alert_title)), WhichButton.POSITIVE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llQueueOutOfRegion).getVisibility());
        // The top bar is read after a pause and resume so it shows the guard's state.
        mRun.main.pause().resume();
        assertEquals("Queuing at Central and Western: No. 1 (out of region)", text(main.getWindow().getDecorView(), R.id.tvMenuTopStatus));
        assertEquals(main.getColor(R.color.topBarColorQueueWrongLocation), topBarColor(main));

        // Back inside the region, the new fix alone brings the resumed dialog, with no worker run.
        mRun.fix(22.282, 114.1588);
        assertNotNull(dialogWith(main.getString(R.string.common_queue_monitor_resumed_title)));
        assertEquals(View.GONE, screen.findViewById(R.id.llQueueOutOfRegion).getVisibility());
    }

    @Test
    public void aLostLocationIsNotifiedInTheBackground() {
        mRun = AppRun.start();
        QueueFragmentTest.join(mRun);
        MainActivity main = mRun.main.get();
        // The app goes to the background: the finished LaunchActivity ends, MainActivity pauses.
        mRun.launch.pause().stop().destroy();
        mRun.launch = null;
        mRun.main.pause();

        // 600 seconds with no new fix passes the lost threshold while the app is in the
        // background.
        later(600);
        runWorker();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification lost = null;
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (main.getString(R.string.common_queue_monitor_failure_title).equals(n.extras.getString(Notification.EXTRA_TITLE))) lost = n;
        assertNotNull(lost);

        // Resuming lets the top bar take up the lost state.
        mRun.main.resume();
        assertEquals("Queuing at Central and Western: No. 1 (no location)", text(main.getWindow().getDecorView(), R.id.tvMenuTopStatus));
        assertEquals(main.getColor(R.color.topBarColorQueueNoLocation), topBarColor(main));
    }
}

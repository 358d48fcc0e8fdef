/*
 * Base for screens that need CoreService. onCreate starts the service, as a foreground service on
 * Android O and later, and creates the connection; onStart binds and onStop unbinds, so the
 * service is reachable only between start and stop. Work passed to runWithService is queued and
 * runs once the binder arrives in the connection callback, or at once if already connected. A
 * state flag read from the service is stored on stop and in saved state, so subclasses can ask
 * whether the service state changed since the activity last saw it.
 */
package hk.renronor.smv.androiddriver.ui.activities.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import hk.renronor.smv.androiddriver.bg.services.CoreService;

import java.util.LinkedList;

public abstract class CoreServiceActivity extends BaseActivity {
    /**
     * Bundle key for the service state flag written in onSaveInstanceState.
     */
    private static final String TAG_CORESERVICESTATEFLAG = "coreserviceactivity:coreservicestateflag";

    private boolean mCoreServiceConnected;
    private CoreService mCoreService;
    private CoreServiceConnection mCoreServiceConnection;
    /**
     * Null means no flag has been recorded yet, which the change check treats as changed.
     */
    private Long mCoreServicesStateFlagOnLastState;
    private LinkedList<Runnable> mPendingRunnables;

    public CoreServiceActivity() {
        super();
        mCoreServiceConnected = false;
        mCoreService = null;
        mCoreServiceConnection = null;
        mCoreServicesStateFlagOnLastState = null;
        mPendingRunnables = new LinkedList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the core service state on last close state
        if (savedInstanceState != null) {
            // Bundle.getLong returns 0 when the key is missing, such as when no service was bound
            // at save time, so a restored activity then compares against 0 rather than null.
            mCoreServicesStateFlagOnLastState = savedInstanceState.getLong(TAG_CORESERVICESTATEFLAG);
        }

        startCoreService();
        // The connection must exist before onStart, because bindCoreService does nothing while it
        // is null.
        initialCoreServiceConnection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the core service state flag
        if (getCoreService() != null) {
            outState.putLong(TAG_CORESERVICESTATEFLAG, getCoreService().getCoreServiceStateFlag());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        bindCoreService();
    }

    @Override
    protected void onStop() {
        if (getCoreService() != null) {
            // Captures the flag while the service is still bound, so the next change check
            // compares against the state seen at stop.
            mCoreServicesStateFlagOnLastState = getCoreService().getCoreServiceStateFlag();
        }

        unbindCoreService();
        super.onStop();
    }

    /* Private methods */
    private void initialCoreServiceConnection() {
        mCoreServiceConnection = new CoreServiceConnection();
    }

    /**
     * Drains the queue in FIFO order only when both a service reference and the connected flag are
     * set; otherwise tasks wait for onServiceConnected.
     */
    private void runPendingTask() {
        if (mCoreService == null) {
            return;
        }

        if (!mCoreServiceConnected) {
            return;
        }

        while (true) {
            Runnable task = mPendingRunnables.poll();
            if (task == null) {
                break;
            }

            task.run();
        }
    }

    /* Protected methods */
    protected CoreService getCoreService() {
        return mCoreService;
    }

    protected void runWithService(Runnable task) {
        // The same Runnable (by equals) is queued at most once while it is still waiting.
        if (!mPendingRunnables.contains(task)) {
            mPendingRunnables.add(task);
        }
        runPendingTask();
    }

    /**
     * On O and later the platform expects a service started this way to enter the foreground
     * shortly after it starts.
     */
    protected void startCoreService() {
        Intent intent = new Intent(this, CoreService.class);
        intent.putExtra("from", "activity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(intent);
        } else {
            this.startService(intent);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; connection results arrive through
     * CoreServiceConnection.
     */
    protected void bindCoreService() {
        if (mCoreServiceConnection != null) {
            this.bindService(
                    new Intent(this, CoreService.class),
                    mCoreServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
    }

    protected void unbindCoreService() {
        if (mCoreServiceConnection != null) {
            this.unbindService(mCoreServiceConnection);
        }
    }

    /**
     * True when no flag has been recorded, or when a recorded flag differs from the bound
     * service's current flag. Example: recorded 5 with the service now reporting 7 gives true;
     * recorded 5 with no service bound gives false.
     */
    protected final boolean isCoreServiceStateChangedSinceLastSavedInstanceState() {
        boolean isFirstConnect = mCoreServicesStateFlagOnLastState == null;
        boolean isChanged = (mCoreServicesStateFlagOnLastState != null &&
                getCoreService() != null &&
                mCoreServicesStateFlagOnLastState.longValue() != getCoreService().getCoreServiceStateFlag());

        return isFirstConnect || isChanged;
    }

    protected boolean isCoreServiceConnected() {
        return mCoreServiceConnected;
    }

    protected abstract void onCoreServiceConnected(CoreService service);

    protected abstract void onCoreServiceDisconnected();

    /* CoreServiceConnection */
    private class CoreServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only works with CoreService's own binder class, which hands back the
            // service object directly.
            CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder) iBinder;
            mCoreService = binder.getService();
            mCoreServiceConnected = true;
            // The subclass hook runs before queued tasks, so it sees the service before any
            // runWithService work executes.
            CoreServiceActivity.this.onCoreServiceConnected(mCoreService);
            runPendingTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the connection is lost, not on unbindService; queued
            // tasks then wait for the next connection.
            mCoreService = null;
            mCoreServiceConnected = false;
            CoreServiceActivity.this.onCoreServiceDisconnected();
        }
    }
}

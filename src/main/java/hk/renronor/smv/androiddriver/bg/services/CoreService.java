/*
 * Brings the driver app up as a chain of asynchronous steps: each step sets a CoreServiceState and
 * sends a request or starts a data model, and its callback moves to the next step or to
 * Interrupted or AccountRequired. The chain runs start, configFetched, timeFetched, account,
 * fullData, session, postProcess and clientData, pausing for login and vehicle choice until a
 * bound screen calls authenticate, proceed or selectVehicle. setState alone assigns mState, bumps
 * the shared flag, updates AppStateModel and posts the change event. Once the driver session is
 * open, startBackgroundWork begins polling, location tracking, the queue guard and the watchdog;
 * stopBackgroundWork undoes them.
 */
package hk.renronor.smv.androiddriver.bg.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import hk.renronor.smv.androiddriver.BuildConfig;
import hk.renronor.smv.androiddriver.bg.models.AppRestartMonitorModel;
import hk.renronor.smv.androiddriver.bg.models.DriverStatisticsModel;
import hk.renronor.smv.androiddriver.bg.models.MaintainServiceModel;
import hk.renronor.smv.androiddriver.bg.models.NotificationModel;
import hk.renronor.smv.androiddriver.bg.models.OrderAlarmModel;
import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.OrderMonitoringModel;
import hk.renronor.smv.androiddriver.bg.models.OrderPopupModel;
import hk.renronor.smv.androiddriver.bg.models.QueueGuard;
import hk.renronor.smv.androiddriver.bg.models.QueueModel;
import hk.renronor.smv.androiddriver.bg.models.SessionModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.bg.objects.events.AppNeedsRestartEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.ClientOrderResultEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CoreServiceStateChangeEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderProcessCompleteEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverMyOrderUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverOrderAssignSuccessEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderActivityReminderEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderActivityReminderUIEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueMonitorAlertEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueMonitorFailureEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueMonitorResumedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.SessionMaintenanceEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.SessionUnexpectedNullEvent;
import hk.renronor.smv.androiddriver.bg.workers.QueueGuardWorker;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.config.GetConfigCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverVehicleCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetTimeCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostAssociationTrafficSpeedingReportCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostAuthCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostMobileDeviceCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutMobileDeviceCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.config.GetConfigParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverVehicleParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetTimeParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostAssociationTrafficSpeedingReportParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostAuthParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostMobileDeviceParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutMobileDeviceParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionCenter;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenStorage;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.data.storable.BaseDataStorageController;
import hk.renronor.smv.androidlibrary.bg.data.storable.ClientDataStorageController;
import hk.renronor.smv.androidlibrary.bg.data.storable.DriverDataStorageController;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.TokenNotReadyException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.AuthorizationFailException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.InputIncorrectException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.SessionNotFoundException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.MaintenanceException;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.models.data.ClientDataModel;
import hk.renronor.smv.androidlibrary.bg.models.data.CommonDataModel;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.PushMessage;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverVehicleDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTimeDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAssociationTrafficSpeedingReportDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAuthDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostMobileDeviceDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.enums.local.DataStorageItem;
import hk.renronor.smv.androidlibrary.bg.objects.events.AppStateChangedEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.AuthorizationFailEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.FirebaseTokenChangeEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.InvalidSessionEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.InvalidTokenEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationChangedEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationExceptionEvent;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.bg.utils.PermissionUtil;
import hk.renronor.smv.androidlibrary.main.LocalConfiguration;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground service that brings the app up and keeps it running. It walks the CoreServiceState
 * steps (dependencies, configuration and server time, reference data, account, session,
 * background work, client data) and posts a CoreServiceStateChangeEvent on every state or detail
 * change, keeping AppStateModel in step. Activities bind through CoreServiceBinder to read the
 * state and to log in, continue, retry, restart, log out or exit.
 * <p>
 * Everything runs on the main thread: callers, parsers and models are built here, so their
 * network and parsing work runs on their own threads and their results come back to the main
 * looper. Each step checks that the service is still in the state that started it, so a late
 * answer after a restart or logout is dropped.
 */
public class CoreService extends Service implements SessionModel.Callback, QueueGuard.Callback,
        AppRestartMonitorModel.Callback, CommonDataModel.Callback, ClientDataModel.Callback {
    /**
     * Log tag for every line this service writes.
     */
    private final String LogName = getClass().getSimpleName();

    /**
     * Device type sent both when registering the device and when updating its push token.
     */
    private static final String DEVICE_TYPE = "Android";
    /**
     * Unique WorkManager name used both to enqueue and to cancel the periodic QueueGuardWorker;
     * the two calls must use the same name.
     */
    private static final String QUEUE_GUARD_WORK = "queue-guard";
    /**
     * WorkManager's shortest period for periodic work.
     */
    private static final int QUEUE_GUARD_PERIOD_MINUTES = 15;
    /**
     * The restart check is one comparison on the shared one-second Clock, so it runs every tick and
     * the restart follows the threshold within a second.
     */
    private static final int RESTART_MONITOR_RATE_MS = 1000;

    /**
     * Static, so a new service instance never hands out a flag that an activity saved from the
     * previous one.
     */
    private static long sStateFlag = 0;

    /**
     * The same binder is returned on every bind.
     */
    private final IBinder mBinder = new CoreServiceBinder();

    /**
     * Unknown only until onCreate; every later value is assigned through setState.
     */
    private CoreServiceState mState = CoreServiceState.Unknown;
    /**
     * Starts as NOTHING, so getCoreServiceStateDetail has a detail to return before the first
     * setState.
     */
    private CoreServiceStateDetail mStateDetail = new CoreServiceStateDetail(CoreServiceStateDetail.NOTHING);
    /**
     * Set by restart and cleared by setState when Running, Interrupted or AccountRequired is
     * reached.
     */
    private boolean mDuringRestart = false;
    /**
     * Set by retry from the update-recommended interruption and never reset on this instance, so
     * later starts and restarts skip the recommended-version check.
     */
    private boolean mUpdateRecommendAccepted = false;
    /**
     * True between startBackgroundWork and stopBackgroundWork; it makes stopping idempotent and
     * keeps several event handlers from acting before the driver session is open.
     */
    private boolean mBackgroundStarted = false;
    /**
     * Mode last subscribed with LocationProvider; reset to 0 on stop so the next
     * updateLocationMode compares against 0 instead of the old mode.
     */
    private int mLocationMode = 0;
    /**
     * Wall-clock time of the last location fix seen while background work ran; null until the
     * first one, and shown by the foreground notification.
     */
    private Long mLastLocationUpdate = null;

    /**
     * Held from authenticate until the login answer arrives, when it is saved as the stored
     * username; logout does not clear it.
     */
    private String mUsername;
    /**
     * Comes from the newly registered device or from the tested stored session; until it is set,
     * updatePushToken sends nothing.
     */
    private Long mMobileDeviceId;

    private SessionModel mSessionModel;
    private AppRestartMonitorModel mAppRestartMonitorModel;

    /**
     * One bundle for all callers and parsers below; each parser reads its own caller's tag.
     */
    private final Bundle mBundle = new Bundle();
    /**
     * Each caller is paired with a parser: setupApi wires the caller's success to the parser's
     * parseLast and the parser's result to a step method below.
     */
    private GetConfigCaller mGetConfigCaller;
    private GetConfigParser mGetConfigParser;
    private GetTimeCaller mGetTimeCaller;
    private GetTimeParser mGetTimeParser;
    private PostAuthCaller mPostAuthCaller;
    private PostAuthParser mPostAuthParser;
    private PostMobileDeviceCaller mPostMobileDeviceCaller;
    private PostMobileDeviceParser mPostMobileDeviceParser;
    private PutMobileDeviceCaller mPutMobileDeviceCaller;
    private PutMobileDeviceParser mPutMobileDeviceParser;
    private GetDriverVehicleCaller mGetDriverVehicleCaller;
    private GetDriverVehicleParser mGetDriverVehicleParser;
    private PostAssociationTrafficSpeedingReportCaller mTrafficSpeedingReportCaller;
    private PostAssociationTrafficSpeedingReportParser mTrafficSpeedingReportParser;

    /**
     * Local binder: getService hands bound activities the running instance for direct calls, so it
     * serves only clients in this process.
     */
    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    /* Life cycle */

    @Override
    public void onCreate() {
        super.onCreate();
        // Callers and parsers must exist before start() below sends the config request.
        setupApi();
        // Restores the stored sessions, so a session from the last run is tested, not recreated.
        mSessionModel = new SessionModel(this, LocationProvider.getInstance());
        // Callbacks are set before start so that session, restart and queue results can reach this
        // instance.
        mSessionModel.setCallback(this);
        mAppRestartMonitorModel = new AppRestartMonitorModel();
        mAppRestartMonitorModel.setCallback(this);
        // This instance receives the alerts of the shared QueueGuard.
        QueueGuard.getInstance().setCallback(this);
        // Registered before the first setState; the sticky FirebaseTokenChangeEvent is delivered
        // at once, and updatePushToken then does nothing because no device id is known yet.
        EventBus.getDefault().register(this);

        // Idle is posted briefly; start() moves on to PreparingDependency straight away.
        setState(CoreServiceState.Idle, CoreServiceStateDetail.IDLE_CREATED);
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates a sticky service, hence the check.
        LogUtil.i(LogName, String.format("Start command from: %s", intent != null ? intent.getStringExtra("from") : null));
        // Started with startForegroundService, so startForeground must follow every start.
        NotificationModel.foregroundNotification(this, mLastLocationUpdate);
        // A start after exit() brings the app up again.
        if (mState == CoreServiceState.Shutdown) {
            // In any other state a repeated start command leaves the chain in progress alone.
            start();
        }
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no event handler runs against a service being torn down.
        EventBus.getDefault().unregister(this);
        // Does nothing if background work was never started or was already stopped.
        stopBackgroundWork();
        // AppStateModel learns of the stop even when no Shutdown state was set, for example when
        // the system destroys the service.
        AppStateModel.getInstance().onServiceQuit();
        super.onDestroy();
    }

    /* Public methods */

    public CoreServiceState getCoreServiceState() {
        return mState;
    }

    public CoreServiceStateDetail getCoreServiceStateDetail() {
        return mStateDetail;
    }

    /**
     * Changes on every state or detail change, and never repeats across service instances.
     */
    public long getCoreServiceStateFlag() {
        return sStateFlag;
    }

    /**
     * True from a restart until the service is Running again, or stops at Interrupted or
     * AccountRequired.
     */
    public boolean isDuringRestart() {
        return mDuringRestart;
    }

    /**
     * Accepted only in AccountRequired, or in AuthenticateResult after an earlier try; any other
     * state ignores the call. The answer reaches authenticated or authenticateFailed, and both act
     * only in Authenticating.
     */
    public void authenticate(String username, String password) {
        if (mState != CoreServiceState.AccountRequired && mState != CoreServiceState.AuthenticateResult) {
            return;
        }
        mUsername = username;
        // Set before the request is sent, so the answer finds the service in Authenticating and is
        // accepted.
        setState(CoreServiceState.Authenticating, CoreServiceStateDetail.NOTHING);
        mPostAuthCaller.fetch(UserRole.Driver.toString(), username, password);
    }

    /**
     * Moves on from a successful login once the screen has shown it.
     */
    public void proceed() {
        // Any other state or detail ignores the call, so a second tap after fullData has begun
        // does nothing.
        if (isAt(CoreServiceState.AuthenticateResult)
                && mStateDetail.detailCode == CoreServiceStateDetail.AUTHENTICATERESULT_SUCCESS) {
            fullData();
        }
    }

    /**
     * Starts over from the dependency check after an interruption. Retrying past "update
     * recommended" goes on with this version.
     */
    public void retry() {
        if (mState != CoreServiceState.Interrupted) {
            return;
        }
        if (mStateDetail.detailCode == CoreServiceStateDetail.INTERRUPTED_CONFIG_APP_UPDATE_RECOMMENDED) {
            mUpdateRecommendAccepted = true;
        }
        // Tokens and sessions are left as they were, so with a token held account() skips the
        // login screen.
        start();
    }

    /**
     * Stops the background work and walks the steps again, keeping the login. A silent restart
     * leaves the current screen in place; otherwise the launch screen is opened here, so the
     * screen that asked for it does not open another one.
     */
    public void restart(boolean silent) {
        // Cleared again by setState when Running, Interrupted or AccountRequired is reached.
        mDuringRestart = true;
        // Polling and monitoring stop before the steps are walked again; postProcess starts them
        // anew.
        stopBackgroundWork();
        if (!silent) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
            // context.
            startActivity(new Intent(this, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // The token in TokenCenter survives, so account() goes straight to fullData and the stored
        // driver session is tested rather than recreated.
        start();
    }

    public void exit() {
        stopBackgroundWork();
        // Ends the watchdog chain of MaintainServiceReceiver.
        UIPreference.create(this).setSync(UIPreference.KEY_APP_SHOULD_RUNNING, false);
        // Shutdown is published before stopping so bound screens see it;
        // AppStateModel.onServiceQuit runs here and again in onDestroy.
        setState(CoreServiceState.Shutdown, CoreServiceStateDetail.NOTHING);
        // true removes the foreground notification together with foreground status.
        stopForeground(true);
        // A later start command finds Shutdown and brings the app up again through onStartCommand.
        stopSelf();
    }

    /**
     * Deletes the driver session on the server, then forgets the login; a failed deletion still
     * logs out locally.
     */
    public void logout() {
        stopBackgroundWork();
        // Without a driver session there is nothing to delete on the server, so the local logout
        // happens at once.
        if (SessionModel.hasDriverSession()) {
            // The outcome comes back through deleteDriverSuccess or deleteDriverFailure, and both
            // call toAccountRequired.
            mSessionModel.deleteDriverSession();
        } else {
            toAccountRequired(CoreServiceStateDetail.AUTHENTICATEREQUIRED_NORMAL);
        }
    }

    /* Steps */

    private void start() {
        // Every start, retry and restart begins here.
        setState(CoreServiceState.PreparingDependency, CoreServiceStateDetail.NOTHING);
        List<String> permissions = new ArrayList<>();
        // The map pairs a permission with the SDK level it applies from; only reached levels are
        // checked, e.g. an entry at 33 is skipped on an API 30 device.
        for (Map.Entry<String, Integer> entry : UIApplication.DANGEROUS_PERMISSION_REQUIRED.entrySet()) {
            if (Build.VERSION.SDK_INT >= entry.getValue()) {
                permissions.add(entry.getKey());
            }
        }
        // Any denied permission stops start-up before a request is sent; retry runs the check
        // again.
        if (!PermissionUtil.getDeniedPermissions(this, permissions).isEmpty()) {
            interrupt(CoreServiceStateDetail.INTERRUPTED_PERMISSION_DENIED, null);
            return;
        }

        setState(CoreServiceState.Beginning, CoreServiceStateDetail.BEGINNING_FETCH_CONFIG);
        // The answer travels through mGetConfigParser to configFetched; a failed request or parse
        // ends in fail with the config code.
        mGetConfigCaller.fetch(LocalConfiguration.getConfigUrl(this));
    }

    private void configFetched(ServerConfigDTO config) {
        // A config answer arriving after the state moved on, e.g. after logout or exit, is
        // dropped.
        if (!isAt(CoreServiceState.Beginning)) return;
        // Stored and flagged before the version checks, so the config is available even when a
        // check below interrupts.
        ServerConfiguration.setServerConfigDTO(config);
        AppStateModel.getInstance().setServerConfigAvailable(true);

        // E.g. androidMinVersion 120 with VERSION_CODE 118: start-up stops and retry cannot get
        // past it.
        if (config.driver.androidMinVersion > BuildConfig.VERSION_CODE) {
            interrupt(CoreServiceStateDetail.INTERRUPTED_CONFIG_APP_UPDATE_REQUIRED, null);
            return;
        }
        // E.g. androidRecommendVersion 125 with VERSION_CODE 118 interrupts until retry sets
        // mUpdateRecommendAccepted, after which this check passes.
        if (config.driver.androidRecommendVersion > BuildConfig.VERSION_CODE && !mUpdateRecommendAccepted) {
            interrupt(CoreServiceStateDetail.INTERRUPTED_CONFIG_APP_UPDATE_RECOMMENDED, null);
            return;
        }

        // Stays in Beginning with a new detail, since timeFetched also requires Beginning.
        setState(CoreServiceState.Beginning, CoreServiceStateDetail.BEGINNING_FETCH_TIME);
        mGetTimeCaller.fetch();
    }

    private void timeFetched(GetTimeDTO time) {
        if (!isAt(CoreServiceState.Beginning)) return;
        // The server clock is synced before any data step runs.
        ServerTime.sync(time.utcTime);

        setState(CoreServiceState.BasicDataProcessing, CoreServiceStateDetail.BASICDATAPROCESSING_STARTED);
        // Basic mode on driver storage; onDataFinish in BasicDataProcessing continues with
        // account().
        checkData(new DriverDataStorageController(this), RuntimeData.DEFAULT_SPACE_DRIVER, CommonDataModel.Mode.Basic);
    }

    /**
     * A stored login skips the login screen; a bad stored token comes back as an
     * InvalidTokenEvent from the first authorized request.
     */
    private void account() {
        // Only when no token is held in memory but one is stored, e.g. in a new process, is the
        // stored login loaded.
        if (!TokenCenter.hasToken() && TokenStorage.hasPersistentToken(this)) {
            TokenCenter.gotAuthenticated(TokenStorage.getPersistentToken(this),
                    TokenStorage.getPersistentRefreshToken(this),
                    TokenStorage.getPersistentRepresentId(this));
        }
        // A held token skips login; a restart lands here with its token unchanged.
        if (TokenCenter.hasToken()) {
            fullData();
        } else {
            // Waits here until the login screen calls authenticate.
            setState(CoreServiceState.AccountRequired, CoreServiceStateDetail.AUTHENTICATEREQUIRED_NORMAL);
        }
    }

    private void authenticated(PostAuthDTO auth) {
        if (!isAt(CoreServiceState.Authenticating)) return;
        // The new token is taken into memory and stored together with the username before the
        // sessions are revoked.
        TokenCenter.gotAuthenticated(auth.token, auth.refreshToken, auth.representId);
        TokenStorage.savePersistentToken(this, auth.token, auth.refreshToken, auth.representId);
        TokenStorage.savePersistentUsername(this, mUsername);
        // Sessions of an earlier login are not reused by a new one.
        SessionCenter.revokeSessions();
        // Saves the session store right after the revoke, so a later run does not find the earlier
        // sessions.
        SessionCenter.savePersistent(this);
        // Waits here until proceed() moves on to fullData.
        setState(CoreServiceState.AuthenticateResult, CoreServiceStateDetail.AUTHENTICATERESULT_SUCCESS);
    }

    private void authenticateFailed(Exception e) {
        if (!isAt(CoreServiceState.Authenticating)) return;
        // Wrong credentials give INCORRECT; any other failure, such as a failed request, gives
        // FAILED, and the login screen may try again in both cases.
        if (e instanceof InputIncorrectException || e instanceof AuthorizationFailException) {
            setState(CoreServiceState.AuthenticateResult, new CoreServiceStateDetail(CoreServiceStateDetail.AUTHENTICATERESULT_INCORRECT, e));
        } else {
            setState(CoreServiceState.AuthenticateResult, new CoreServiceStateDetail(CoreServiceStateDetail.AUTHENTICATERESULT_FAILED, e));
        }
    }

    /**
     * Reached from account() with a held token or from proceed() after a login; Full mode runs on
     * the same driver storage and space as the basic step, and its finish leads to session().
     */
    private void fullData() {
        setState(CoreServiceState.FullDataProcessing, CoreServiceStateDetail.FULLDATAPROCESSING_STARTED);
        checkData(new DriverDataStorageController(this), RuntimeData.DEFAULT_SPACE_DRIVER, CommonDataModel.Mode.Full);
    }

    /**
     * A session stored by an earlier run is tested; otherwise the device is registered, the
     * vehicle fetched and a new session opened.
     */
    private void session() {
        // Null after a fresh login, since authenticated revokes the stored sessions.
        final Session session = SessionCenter.getSession(UserRole.Driver);
        if (session == null) {
            setState(CoreServiceState.SessionProcessing, CoreServiceStateDetail.SESSIONPROCESSING_CREATE_MOBILEDEVICE);
            // Registers this device with its type, package name and ANDROID_ID; the answer reaches
            // mobileDeviceCreated.
            mPostMobileDeviceCaller.fetch(DEVICE_TYPE, getPackageName(), getUniqueDeviceId());
            return;
        }

        setState(CoreServiceState.SessionProcessing, CoreServiceStateDetail.SESSIONPROCESSING_TESTING);
        // Both outcomes check SessionProcessing, so a test result arriving in another state is
        // dropped.
        mSessionModel.testDriverSession(new SessionModel.TestCallback() {
            @Override
            public void success() {
                if (!isAt(CoreServiceState.SessionProcessing)) return;
                // The device id comes from the stored session instead of a new registration.
                mMobileDeviceId = session.mobileDeviceId;
                // The guest session is opened later with the same driver and device.
                mSessionModel.prepareSession(getDriverId(), mMobileDeviceId);
                // Now that the device id is known, the current push token can be sent.
                updatePushToken();
                // A tested session skips the vehicle fetch and session creation and goes straight
                // to background work.
                postProcess();
            }

            @Override
            public void failed(Exception ex) {
                if (!isAt(CoreServiceState.SessionProcessing)) return;
                // SessionNotFoundException gives SESSION_INVALID, any other failure
                // SESSION_FAILURE; both drop the login and return to the login screen.
                toAccountRequired(ex instanceof SessionNotFoundException
                        ? CoreServiceStateDetail.ACCOUNTREQUIRED_SESSION_INVALID
                        : CoreServiceStateDetail.ACCOUNTREQUIRED_SESSION_FAILURE);
            }
        });
    }

    private void mobileDeviceCreated(PostMobileDeviceDTO device) {
        if (!isAt(CoreServiceState.SessionProcessing)) return;
        // Needed by updatePushToken just below and later by selectVehicle.
        mMobileDeviceId = device.mobileDeviceId;
        updatePushToken();
        setState(CoreServiceState.SessionProcessing, CoreServiceStateDetail.SESSIONPROCESSING_FETCH_VEHICLE);
        // The answer reaches vehiclesFetched; a failure ends in fail with the vehicle code.
        mGetDriverVehicleCaller.fetch();
    }

    /**
     * With one vehicle the session is opened with it. Several are published with
     * VehicleSelectionRequired, for the launch screen to choose one.
     */
    private void vehiclesFetched(GetDriverVehicleDTO vehicles) {
        if (!isAt(CoreServiceState.SessionProcessing)) return;
        // A null or empty vehicle list stops start-up, since no session can be opened.
        if (vehicles.vehicles == null || vehicles.vehicles.isEmpty()) {
            interrupt(CoreServiceStateDetail.INTERRUPTED_SMV_NO_VEHICLE, null);
        } else if (vehicles.vehicles.size() > 1) {
            // The detail carries the vehicles as an array, and the service waits here until
            // selectVehicle is called.
            setState(CoreServiceState.VehicleSelectionRequired,
                    new CoreServiceStateDetail(CoreServiceStateDetail.NOTHING, null, vehicles.vehicles.toArray()));
        } else {
            selectVehicle(vehicles.vehicles.get(0));
        }
    }

    /**
     * Opens the driver session with the vehicle driven.
     */
    public void selectVehicle(GetDriverVehicleDTO.Vehicle vehicle) {
        // Sets SessionProcessing, which createDriverSuccess and createDriverFailure require, and
        // moves out of VehicleSelectionRequired.
        setState(CoreServiceState.SessionProcessing, CoreServiceStateDetail.SESSIONPROCESSING_CREATE_SESSION);
        // The driver id is the stored represent id, and the device id was set by
        // mobileDeviceCreated.
        mSessionModel.prepareSession(getDriverId(), mMobileDeviceId);
        mSessionModel.createDriverSession(vehicle.vehicleId, vehicle.type);
    }

    /**
     * Reached after a tested or newly created driver session.
     */
    private void postProcess() {
        setState(CoreServiceState.PostProcess, CoreServiceStateDetail.NOTHING);
        try {
            // startBackgroundWork sets mBackgroundStarted first, so work begun before a throw can
            // still be undone by a later stopBackgroundWork.
            startBackgroundWork();
        } catch (Exception e) {
            // Calls interrupt directly, so no exception here is reported as maintenance.
            interrupt(CoreServiceStateDetail.INTERRUPTED_SMV_POSTPROCESS_FAIL, e);
            return;
        }

        setState(CoreServiceState.ClientFullDataProcessing, CoreServiceStateDetail.CLIENTFULLDATAPROCESSING_STARTED);
        // Client data is kept under the app id in the client space; its finish leads to
        // clientData().
        checkData(new ClientDataStorageController(this, UIResource.getAppId(this)), RuntimeData.DEFAULT_SPACE_CLIENT, CommonDataModel.Mode.Full);
    }

    private void clientData() {
        setState(CoreServiceState.ClientDataProcessing, CoreServiceStateDetail.NOTHING);
        // An existing guest session is reused; otherwise createClientSuccess calls fetchClientData
        // once it is created.
        if (SessionModel.hasGuestSession()) {
            fetchClientData();
        } else {
            mSessionModel.createClientSession();
        }
    }

    private void fetchClientData() {
        // A new model for each call, reading the client runtime data space.
        ClientDataModel clientDataModel = new ClientDataModel(RuntimeData.getClient(RuntimeData.DEFAULT_SPACE_CLIENT));
        clientDataModel.setCallback(this);
        // Fetched as Guest with the shared session provider.
        clientDataModel.fetch(UserRole.Guest, SessionProvideModel.getInstance());
    }

    private void checkData(BaseDataStorageController controller, String space, CommonDataModel.Mode mode) {
        // A new model for each step; its callbacks are told apart by mState, not by the model or
        // the mode.
        CommonDataModel commonDataModel = new CommonDataModel(controller, RuntimeData.getCommon(space));
        commonDataModel.setCallback(this);
        commonDataModel.checkUpdate(mode);
    }

    /**
     * All failures of the steps end here; a server under maintenance has its own code.
     */
    private void fail(int detailCode, Exception e) {
        // E.g. a MaintenanceException while fetching time gives UNDER_MAINTENANCE instead of
        // FETCH_TIME_FAIL.
        interrupt(e instanceof MaintenanceException ? CoreServiceStateDetail.INTERRUPTED_SMV_UNDER_MAINTENANCE : detailCode, e);
    }

    private void interrupt(int detailCode, Exception e) {
        LogUtil.e(LogName, String.format(Locale.ENGLISH, "Interrupted: %d, %s", detailCode, e));
        // The exception travels in the detail so a screen can show it.
        setState(CoreServiceState.Interrupted, new CoreServiceStateDetail(detailCode, e));
    }

    /**
     * The login, the stored token and the sessions are dropped, so the next start asks to log
     * in; the username is kept for the login screen.
     */
    private void toAccountRequired(int detailCode) {
        // Polling stops first, so no further request goes out with the login being dropped.
        stopBackgroundWork();
        TokenCenter.gotLoggedOut();
        TokenStorage.clearPersistentToken(this);
        SessionCenter.revokeSessions();
        SessionCenter.savePersistent(this);
        // With the client feature off, applyIntervals skips client order polling until client data
        // loads after the next login.
        AppStateModel.getInstance().setClientFeatureAvailable(false);
        setState(CoreServiceState.AccountRequired, new CoreServiceStateDetail(detailCode));
    }

    /**
     * Events from authorized requests send the user back to login only once login is behind
     * the service; before that, the step in progress reports its own failure.
     */
    private boolean isSignedIn() {
        // Relies on the declaration order of CoreServiceState: every state declared from
        // FullDataProcessing to Running counts as signed in, so reordering the enum changes which
        // events log out.
        return mState.ordinal() >= CoreServiceState.FullDataProcessing.ordinal()
                && mState.ordinal() <= CoreServiceState.Running.ordinal();
    }

    private boolean isAt(CoreServiceState state) {
        return mState == state;
    }

    private void setState(CoreServiceState state, int detailCode) {
        // A detail holding only a code.
        setState(state, new CoreServiceStateDetail(detailCode));
    }

    private void setState(CoreServiceState state, CoreServiceStateDetail detail) {
        // mState and mStateDetail are set before the event is posted, so subscribers read the new
        // values.
        mState = state;
        mStateDetail = detail;
        // Grows on each change and jumps to wall-clock time when that is ahead: flag 1000 at time
        // 900 becomes 1001, flag 1000 at time 5000 becomes 5000.
        sStateFlag = Math.max(sStateFlag + 1, System.currentTimeMillis());

        // Running maps to ready, Shutdown to quit, and every other state, Interrupted included, to
        // started.
        if (state == CoreServiceState.Running) {
            AppStateModel.getInstance().onServiceReady();
        } else if (state == CoreServiceState.Shutdown) {
            AppStateModel.getInstance().onServiceQuit();
        } else {
            AppStateModel.getInstance().onServiceStarted();
        }
        // A restart ends where the screen must change anyway, so MainActivity follows again.
        if (state == CoreServiceState.Running || state == CoreServiceState.Interrupted
                || state == CoreServiceState.AccountRequired) {
            mDuringRestart = false;
        }

        LogUtil.i(LogName, String.format(Locale.ENGLISH, "State: %s, detail: %d", state, detail.detailCode));
        // The event carries the service; subscribers read state, detail and flag through the
        // getters.
        EventBus.getDefault().post(new CoreServiceStateChangeEvent(this));
    }

    /* Background work */

    private void startBackgroundWork() {
        // Set first, because updateLocationMode below returns early without it.
        mBackgroundStarted = true;
        // Starts order, queue and keep-alive polling at the intervals for the current foreground
        // state.
        applyIntervals();
        updateLocationMode();
        // Statistics are polled at the model's own fixed rate, not from the server config.
        DriverStatisticsModel.getInstance(SessionProvideModel.getInstance())
                .startUpdateDriverStatistics(DriverStatisticsModel.UPDATE_RATE_MS);
        mAppRestartMonitorModel.startMonitorApp(RESTART_MONITOR_RATE_MS);

        // The in-process guard is started before its periodic backup job is scheduled.
        QueueGuard.getInstance().start();
        try {
            // KEEP leaves an already enqueued job and its schedule untouched, so repeated starts
            // do not reset the period.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(QUEUE_GUARD_WORK, ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(QueueGuardWorker.class, QUEUE_GUARD_PERIOD_MINUTES, TimeUnit.MINUTES).build());
        } catch (IllegalStateException e) {
            // WorkManager is not initialised in this process; the guard still runs on location updates.
            LogUtil.e(LogName, String.format("Queue guard job not scheduled: %s", e));
        }

        // The watchdog restarts the service while this flag is set.
        UIPreference.create(this).setSync(UIPreference.KEY_APP_SHOULD_RUNNING, true);
        // Schedules the watchdog that checks the flag set just above.
        MaintainServiceModel.scheduleMonitor(this);
        // Refreshes the foreground notification with the last location time.
        NotificationModel.foregroundNotification(this, mLastLocationUpdate);
    }

    private void stopBackgroundWork() {
        // Idempotent, since logout stops background work and toAccountRequired stops it again.
        if (!mBackgroundStarted) return;
        mBackgroundStarted = false;

        // Location updates stop; updateLocationMode subscribes again after the next start.
        LocationProvider.getInstance().unsubscribeUpdates(this);
        mLocationMode = 0;
        OrderListModel orderListModel = OrderListModel.getInstance(SessionProvideModel.getInstance());
        orderListModel.stopUpdateCurrentOrder();
        orderListModel.stopUpdateDriverMyOrder();
        orderListModel.stopUpdateClientMyOrder();
        QueueModel.getInstance().stopEnquireQueue();
        DriverStatisticsModel.getInstance(SessionProvideModel.getInstance()).stopUpdateDriverStatistics();
        // Ends the keep-alive, so maintainError cannot fire during a restart or logout.
        mSessionModel.stopMaintainDriverSession();
        mAppRestartMonitorModel.stopMonitorApp();
        QueueGuard.getInstance().stop();
        try {
            // Cancelled under the same unique name used when enqueuing.
            WorkManager.getInstance(this).cancelUniqueWork(QUEUE_GUARD_WORK);
        } catch (IllegalStateException e) {
            LogUtil.e(LogName, String.format("Queue guard job not cancelled: %s", e));
        }
    }

    /**
     * Polling runs at the configured foreground or background intervals (seconds); the own-order
     * list is polled at listMyOrderRatio times the offered-order interval.
     */
    private void applyIntervals() {
        // Reads the config stored by configFetched, so it must run after that step.
        ServerConfigDTO.Driver driver = ServerConfiguration.getServerConfigDTO().driver;
        boolean foreground = AppStateModel.getInstance().isForeground();
        // Seconds for the current foreground state, at least 1: a configured 0 becomes 1.
        int listOrder = Math.max(1, foreground ? driver.listOrderForegroundRefreshInterval : driver.listOrderBackgroundRefreshInterval);
        // E.g. listOrder 10 with ratio 1.5 gives 15; a ratio of 0 or below counts as 1, giving 10.
        int myOrder = Math.max(1, Math.round(listOrder * (driver.listMyOrderRatio > 0 ? driver.listMyOrderRatio : 1)));
        int queue = Math.max(1, foreground ? driver.getQueueForegroundInterval : driver.getQueueBackgroundInterval);
        int keepAlive = Math.max(1, foreground ? driver.keepSessionAliveForegroundInterval : driver.keepSessionAliveBackgroundInterval);

        OrderListModel orderListModel = OrderListModel.getInstance(SessionProvideModel.getInstance());
        // Calling start again with new intervals is how a foreground or background switch retunes
        // the polling.
        orderListModel.startUpdateCurrentOrder(UserRole.Driver, listOrder);
        orderListModel.startUpdateDriverMyOrder(UserRole.Driver, myOrder);
        // Client orders are polled only after client data has loaded; onClientDataFinish calls
        // this method again to add them.
        if (AppStateModel.getInstance().isClientFeatureAvailable()) {
            orderListModel.startUpdateClientMyOrder(UserRole.Guest, myOrder);
        }
        // Seconds are turned into milliseconds for QueueModel; the other intervals are passed as
        // read.
        QueueModel.getInstance().startEnquireQueue(queue * 1000);
        mSessionModel.startMaintainDriverSession(keepAlive);
    }

    /**
     * Location is tracked closely while on duty or queuing, loosely otherwise.
     */
    private void updateLocationMode() {
        if (!mBackgroundStarted) return;
        int mode;
        // Checked in priority order: on duty, then queuing, then foreground, then background.
        if (OrderListModel.getInstance(SessionProvideModel.getInstance()).isOnDuty(UserRole.Driver)) {
            mode = LocationProvider.MODE_ON_DUTY;
        } else if (QueueModel.getInstance().getQueue().queuing) {
            mode = LocationProvider.MODE_QUEUING;
        } else if (AppStateModel.getInstance().isForeground()) {
            mode = LocationProvider.MODE_IDLE_FOREGROUND;
        } else {
            mode = LocationProvider.MODE_IDLE_BACKGROUND;
        }
        // An unchanged mode does not resubscribe, even though queue and order updates call this
        // often.
        if (mode == mLocationMode) return;
        mLocationMode = mode;
        try {
            // A SecurityException here means location access is not granted.
            LocationProvider.getInstance().subscribeUpdates(this, mode);
        } catch (SecurityException e) {
            // mLocationMode is already set, so a failed mode is not tried again until the mode
            // changes.
            EventBus.getDefault().post(new LocationExceptionEvent(e));
        }
    }

    private void updatePushToken() {
        // The sticky event holds the most recent push token posted.
        FirebaseTokenChangeEvent event = EventBus.getDefault().getStickyEvent(FirebaseTokenChangeEvent.class);
        // Both a token and a registered device are needed; without either nothing is sent.
        if (event != null && mMobileDeviceId != null) {
            // The answer goes through parseOrLog, so a failure here never interrupts start-up.
            mPutMobileDeviceCaller.fetch(mMobileDeviceId, DEVICE_TYPE, getPackageName(), getUniqueDeviceId(), event.token);
        }
    }

    private String getUniqueDeviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; "unknown" is sent instead.
        return id != null ? id : "unknown";
    }

    private int getDriverId() {
        // Represent id saved by authenticated or a restored login, narrowed to int.
        return (int) TokenStorage.getPersistentRepresentId(this);
    }

    private void setupApi() {
        // Every pair shares mBundle; each parser reads its own caller's tag from it.
        mGetConfigCaller = new GetConfigCaller(mBundle);
        mGetConfigParser = new GetConfigParser(mBundle);
        mGetConfigCaller.setCallerCallback(parseOrFail(mGetConfigParser, CoreServiceStateDetail.INTERRUPTED_CONFIG_FETCH_FAIL));
        mGetConfigParser.setCallback(new GetConfigParser.Callback() {
            @Override
            public void onSuccess(ServerConfigDTO serverConfigDTO) {
                configFetched(serverConfigDTO);
            }

            @Override
            public void onFailure(Exception e) {
                fail(CoreServiceStateDetail.INTERRUPTED_CONFIG_FETCH_FAIL, e);
            }
        });

        mGetTimeCaller = new GetTimeCaller(mBundle);
        mGetTimeParser = new GetTimeParser(mBundle);
        mGetTimeCaller.setCallerCallback(parseOrFail(mGetTimeParser, CoreServiceStateDetail.INTERRUPTED_SMV_FETCH_TIME_FAIL));
        mGetTimeParser.setCallback(new GetTimeParser.Callback() {
            @Override
            public void onSuccess(GetTimeDTO getTimeDTO) {
                timeFetched(getTimeDTO);
            }

            @Override
            public void onFailure(Exception e) {
                fail(CoreServiceStateDetail.INTERRUPTED_SMV_FETCH_TIME_FAIL, e);
            }
        });

        mPostAuthCaller = new PostAuthCaller(mBundle);
        mPostAuthParser = new PostAuthParser(mBundle);
        // Not parseOrFail: login failures go to authenticateFailed and AuthenticateResult rather
        // than Interrupted, so the login screen can try again.
        mPostAuthCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mPostAuthParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                authenticateFailed(e);
            }
        });
        // Parse failures join request failures in authenticateFailed.
        mPostAuthParser.setCallback(new PostAuthParser.Callback() {
            @Override
            public void onSuccess(PostAuthDTO postAuthDTO) {
                authenticated(postAuthDTO);
            }

            @Override
            public void onFailure(Exception e) {
                authenticateFailed(e);
            }
        });

        mPostMobileDeviceCaller = new PostMobileDeviceCaller(mBundle);
        mPostMobileDeviceParser = new PostMobileDeviceParser(mBundle);
        mPostMobileDeviceCaller.setCallerCallback(parseOrFail(mPostMobileDeviceParser, CoreServiceStateDetail.INTERRUPTED_SMV_FETCH_MOBILEDEVICE_FAIL));
        mPostMobileDeviceParser.setCallback(new PostMobileDeviceParser.Callback() {
            @Override
            public void onSuccess(PostMobileDeviceDTO postMobileDeviceDTO) {
                mobileDeviceCreated(postMobileDeviceDTO);
            }

            @Override
            public void onFailure(Exception e) {
                fail(CoreServiceStateDetail.INTERRUPTED_SMV_FETCH_MOBILEDEVICE_FAIL, e);
            }
        });

        // The push token is sent on the side; a failure is only logged.
        mPutMobileDeviceCaller = new PutMobileDeviceCaller(mBundle);
        mPutMobileDeviceParser = new PutMobileDeviceParser(mBundle);
        mPutMobileDeviceCaller.setCallerCallback(parseOrLog(mPutMobileDeviceParser));
        mPutMobileDeviceParser.setCallback(new PutMobileDeviceParser.Callback() {
            @Override
            public void onSuccess() {
                LogUtil.i(LogName, "Push token updated");
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e(LogName, String.format("Push token update failed: %s", e));
            }
        });

        mGetDriverVehicleCaller = new GetDriverVehicleCaller(mBundle);
        mGetDriverVehicleParser = new GetDriverVehicleParser(mBundle);
        mGetDriverVehicleCaller.setCallerCallback(parseOrFail(mGetDriverVehicleParser, CoreServiceStateDetail.INTERRUPTED_SMV_FETCH_VEHICLE_FAIL));
        mGetDriverVehicleParser.setCallback(new GetDriverVehicleParser.Callback() {
            @Override
            public void onSuccess(GetDriverVehicleDTO getDriverVehicleDTO) {
                vehiclesFetched(getDriverVehicleDTO);
            }

            @Override
            public void onFailure(Exception e) {
                fail(CoreServiceStateDetail.INTERRUPTED_SMV_FETCH_VEHICLE_FAIL, e);
            }
        });

        mTrafficSpeedingReportCaller = new PostAssociationTrafficSpeedingReportCaller(mBundle);
        mTrafficSpeedingReportParser = new PostAssociationTrafficSpeedingReportParser(mBundle);
        mTrafficSpeedingReportCaller.setCallerCallback(parseOrLog(mTrafficSpeedingReportParser));
        mTrafficSpeedingReportParser.setCallback(new PostAssociationTrafficSpeedingReportParser.Callback() {
            @Override
            public void onSuccess(PostAssociationTrafficSpeedingReportDTO dto) {
                LogUtil.i(LogName, String.format("Traffic speeding report forwarded: %s", dto.result));
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e(LogName, String.format("Traffic speeding report failed: %s", e));
            }
        });
    }

    /**
     * Shared wiring for step requests: a successful request is parsed, and a failed one ends in
     * fail with the step's code, so the maintenance mapping applies.
     */
    private RequestCaller.CallerCallback parseOrFail(final ResponseParser parser, final int detailCode) {
        return new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                parser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                fail(detailCode, e);
            }
        };
    }

    /**
     * Wiring for side requests: a failed request is only logged with the caller's tag.
     */
    private RequestCaller.CallerCallback parseOrLog(final ResponseParser parser) {
        return new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                parser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                LogUtil.e(LogName, String.format("%s failed: %s", caller.getTag(), e));
            }
        };
    }

    /* CommonDataModel.Callback: basic data, full driver data and full client data */

    @Override
    public void onDataProgress(CommonDataModel.Mode mode, DataStorageItem dataStorageItem) {
        int detailCode;
        // The mode argument is not used; the current state chooses the detail code.
        if (isAt(CoreServiceState.BasicDataProcessing)) {
            detailCode = CoreServiceStateDetail.BASICDATAPROCESSING_UPDATING;
        } else if (isAt(CoreServiceState.FullDataProcessing)) {
            detailCode = CoreServiceStateDetail.FULLDATAPROCESSING_UPDATING;
        } else if (isAt(CoreServiceState.ClientFullDataProcessing)) {
            detailCode = CoreServiceStateDetail.CLIENTFULLDATAPROCESSING_UPDATING;
        } else {
            return;
        }
        // Stays in the same state with the item as payload; each progress report bumps the flag
        // and posts an event.
        setState(mState, new CoreServiceStateDetail(detailCode, null, dataStorageItem));
    }

    @Override
    public void onDataFinish(CommonDataModel.Mode mode, List<DataStorageItem> itemList) {
        // A finish arriving in any other state, e.g. after logout, is ignored.
        if (isAt(CoreServiceState.BasicDataProcessing)) {
            account();
        } else if (isAt(CoreServiceState.FullDataProcessing)) {
            session();
        } else if (isAt(CoreServiceState.ClientFullDataProcessing)) {
            clientData();
        }
    }

    @Override
    public void onDataFailure(CommonDataModel.Mode mode, Exception exception) {
        // Each step has its own failure code; failures in other states are ignored.
        if (isAt(CoreServiceState.BasicDataProcessing)) {
            fail(CoreServiceStateDetail.INTERRUPTED_SMV_BASIC_DATA_PROCESSING_FAIL, exception);
        } else if (isAt(CoreServiceState.FullDataProcessing)) {
            fail(CoreServiceStateDetail.INTERRUPTED_SMV_FULL_DATA_PROCESSING_FAIL, exception);
        } else if (isAt(CoreServiceState.ClientFullDataProcessing)) {
            fail(CoreServiceStateDetail.INTERRUPTED_SMV_CLIENT_FULL_DATA_PROCESSING_FAIL, exception);
        }
    }

    /* ClientDataModel.Callback */

    @Override
    public void onClientDataFinish() {
        // A result arriving after logout, restart or exit is dropped.
        if (!isAt(CoreServiceState.ClientDataProcessing)) return;
        // Set before applyIntervals, which reads it to start client order polling.
        AppStateModel.getInstance().setClientFeatureAvailable(true);
        // Starts the polling of the driver's own client-side orders.
        applyIntervals();
        // Running clears mDuringRestart and marks the service ready.
        setState(CoreServiceState.Running, CoreServiceStateDetail.RUNNING_JUST_READY);
    }

    @Override
    public void onClientDataFailure(Exception e) {
        if (!isAt(CoreServiceState.ClientDataProcessing)) return;
        fail(CoreServiceStateDetail.INTERRUPTED_SMV_CLIENT_DATA_PROCESSING_FAIL, e);
    }

    /* SessionModel.Callback */

    @Override
    public void createDriverSuccess() {
        // Opening the driver session finishes the session step.
        if (isAt(CoreServiceState.SessionProcessing)) postProcess();
    }

    @Override
    public void createDriverFailure(Exception ex) {
        // Counts only while SessionProcessing; otherwise the result is dropped.
        if (isAt(CoreServiceState.SessionProcessing)) fail(CoreServiceStateDetail.INTERRUPTED_SMV_CREATE_SESSION_FAIL, ex);
    }

    @Override
    public void createClientSuccess() {
        // The new guest session lets the client data fetch proceed.
        if (isAt(CoreServiceState.ClientDataProcessing)) fetchClientData();
    }

    @Override
    public void createClientFailure(Exception ex) {
        // A guest session failure shares the client data failure code.
        if (isAt(CoreServiceState.ClientDataProcessing)) fail(CoreServiceStateDetail.INTERRUPTED_SMV_CLIENT_DATA_PROCESSING_FAIL, ex);
    }

    @Override
    public void deleteDriverSuccess() {
        // Success and failure both end the login locally.
        toAccountRequired(CoreServiceStateDetail.AUTHENTICATEREQUIRED_NORMAL);
    }

    @Override
    public void deleteDriverFailure(Exception ex) {
        toAccountRequired(CoreServiceStateDetail.AUTHENTICATEREQUIRED_NORMAL);
    }

    /**
     * Ten failed keep-alives in a row, or a lost session: a silent restart tests the session
     * again and opens a new one or asks to log in.
     */
    @Override
    public void maintainError(Exception ex) {
        // Only while Running; a silent restart keeps the current screen.
        if (isAt(CoreServiceState.Running)) restart(true);
    }

    /* QueueGuard.Callback: a dialog in the app, a notification outside it */

    @Override
    public void onFirstOutOfRegion() {
        // The in-app dialog event is always posted; the notification is added only while the app
        // is in the background.
        EventBus.getDefault().post(new QueueMonitorAlertEvent());
        if (AppStateModel.getInstance().isBackground()) {
            NotificationModel.queueMonitorAlertNotification(this);
        }
    }

    @Override
    public void onShouldDepart() {
        EventBus.getDefault().post(new QueueMonitorFailureEvent());
        if (AppStateModel.getInstance().isBackground()) {
            NotificationModel.queueMonitorFailureNotification(this);
        }
    }

    @Override
    public void onResumed() {
        EventBus.getDefault().post(new QueueMonitorResumedEvent());
        // Any alert notification is removed once the guard resumes.
        NotificationModel.dismissQueueMonitorAlert(this);
    }

    /* AppRestartMonitorModel.Callback */

    @Override
    public void onAppNeedsRestart() {
        // MainActivity restarts silently with a toast; with no screen open the service does it.
        if (AppStateModel.getInstance().isForeground()) {
            // A screen is open, so it handles the restart.
            EventBus.getDefault().post(new AppNeedsRestartEvent());
        } else {
            restart(true);
        }
    }

    /* Events */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthorizationFailEvent event) {
        // Outside the signed-in range the step in progress reports its own failure instead.
        if (isSignedIn()) toAccountRequired(CoreServiceStateDetail.ACCOUNTREQUIRED_TOKEN_FAILED);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InvalidTokenEvent event) {
        if (isSignedIn()) toAccountRequired(CoreServiceStateDetail.ACCOUNTREQUIRED_TOKEN_FAILED);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InvalidSessionEvent event) {
        // The server lost the session, so the login is dropped.
        if (isSignedIn()) toAccountRequired(CoreServiceStateDetail.ACCOUNTREQUIRED_SESSION_INVALID);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SessionUnexpectedNullEvent event) {
        // Only while Running; earlier steps still create or test the session themselves.
        if (isAt(CoreServiceState.Running)) restart(true);
    }

    /**
     * Keeps the stored login current after the access token was refreshed, so the next run
     * starts with the newest tokens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SessionMaintenanceEvent event) {
        try {
            String token = TokenCenter.getToken();
            // Saves only when the token changed, so repeated keep-alives do not rewrite storage.
            if (!token.equals(TokenStorage.getPersistentToken(this))) {
                TokenStorage.savePersistentToken(this, token, TokenCenter.getRefreshToken(), TokenCenter.getRepresentId());
            }
        } catch (TokenNotReadyException | NullPointerException e) {
            // No login is held, e.g. after logout, so nothing is saved.
            LogUtil.i(LogName, "Tokens not saved, no login at hand");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(FirebaseTokenChangeEvent event) {
        // Delivered at registration as a sticky event and again on each change; it sends nothing
        // until a device id is known.
        updatePushToken();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppStateChangedEvent event) {
        // Foreground and background switches retune intervals and location only while background
        // work runs.
        if (!mBackgroundStarted) return;
        applyIntervals();
        updateLocationMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationChangedEvent event) {
        // QueueGuard hears of every fix; the notification time is kept only while background work
        // runs.
        QueueGuard.getInstance().onLocationUpdated();
        if (mBackgroundStarted) {
            mLastLocationUpdate = System.currentTimeMillis();
            NotificationModel.foregroundNotification(this, mLastLocationUpdate);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueUpdatedEvent event) {
        // Queuing can change the location mode; the method itself returns early without background
        // work.
        updateLocationMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DriverMyOrderUpdatedEvent event) {
        if (!mBackgroundStarted) return;
        updateLocationMode();
        // Alarms and order monitoring follow the driver's updated orders.
        OrderAlarmModel.getInstance(UserRole.Driver, SessionProvideModel.getInstance()).sync(this);
        OrderMonitoringModel.getInstance(UserRole.Driver, SessionProvideModel.getInstance())
                .sync(this, LocationProvider.getInstance(), RuntimeData.getCommon(RuntimeData.DEFAULT_SPACE_DRIVER));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderProcessCompleteEvent event) {
        // Popups for current orders appear only once fully Running.
        if (!isAt(CoreServiceState.Running)) return;
        OrderPopupModel.getInstance(SessionProvideModel.getInstance())
                .onCurrentOrderUpdated(this, LocationProvider.getInstance(), RuntimeData.getCommon(RuntimeData.DEFAULT_SPACE_DRIVER));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderActivityReminderEvent event) {
        // In the foreground a screen shows the reminder; otherwise a notification is used.
        if (AppStateModel.getInstance().isForeground()) {
            EventBus.getDefault().post(new OrderActivityReminderUIEvent(event));
        } else {
            NotificationModel.orderMonitorNotification(this, event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushMessage pushMessage) {
        // Pushes before background work starts, or without a type, are ignored, as are types not
        // listed below.
        if (!mBackgroundStarted || pushMessage.type == null) return;
        OrderListModel orderListModel = OrderListModel.getInstance(SessionProvideModel.getInstance());
        switch (pushMessage.type) {
            case DriverSuitableOrder:
                // A suitable order is passed to the order list as acceptable.
                orderListModel.gotPushAcceptable(UserRole.Driver, pushMessage);
                break;
            case DriverOrderAssignSuccess:
                EventBus.getDefault().post(new DriverOrderAssignSuccessEvent(pushMessage.orderId));
                // Refreshes the driver's own orders at once instead of waiting for the next poll.
                orderListModel.updateDrierMyOrderNow();
                break;
            case ClientOrderResult:
                EventBus.getDefault().post(new ClientOrderResultEvent(pushMessage.orderId));
                orderListModel.updateClientMyOrderNow();
                break;
            case DriverQueueTimeoutAlert:
            case DriverQueueDepartedSchedully:
                // Both queue push types go to the same QueueModel call.
                QueueModel.getInstance().onOrderAccepted();
                break;
            case OrderRequestCancel:
            case OrderCancelled:
                // A cancellation refreshes the current order list and both own-order lists.
                orderListModel.updateCurrentOrderNow();
                orderListModel.updateDrierMyOrderNow();
                orderListModel.updateClientMyOrderNow();
                break;
            case TrafficSpeedingReport:
                // The report body is forwarded to the server; the outcome is only logged.
                mTrafficSpeedingReportCaller.fetch(pushMessage.message);
                break;
        }
    }
}

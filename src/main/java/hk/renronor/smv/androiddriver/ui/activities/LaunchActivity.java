/*
 * Drives the start-up screen from CoreService's state. Each state change goes through followState
 * and is handled there, whether it comes from the connection callback or from a
 * CoreServiceStateChangeEvent on the main thread. followState picks a scene fragment for the
 * single content container, or falls back to the progress view. Three fields are shared state: the
 * scene tag decides whether an existing fragment is reused, mRegistering picks between login and
 * registration, and mAwaitingAuthenticateResult decides whether login results reach the screen;
 * all three survive instance-state saving. Fragment callbacks either ask the service to act or
 * flip mRegistering and run followState again.
 */
package hk.renronor.smv.androiddriver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.bg.objects.events.CoreServiceStateChangeEvent;
import hk.renronor.smv.androiddriver.bg.services.CoreService;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.activities.base.CoreServiceActivity;
import hk.renronor.smv.androiddriver.ui.fragments.AuthenticateFragment;
import hk.renronor.smv.androiddriver.ui.fragments.InterruptedFragment;
import hk.renronor.smv.androiddriver.ui.fragments.PermissionFragment;
import hk.renronor.smv.androiddriver.ui.fragments.RegisterFragment;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.interfaces.AuthenticateHandler;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverVehicleDTO;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;
import hk.renronor.smv.androidlibrary.ui.helper.EnumTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Start-up screen. It follows CoreService's state: a plain progress view while the service works,
 * the permission screen while required permissions are missing, the login or registration screen
 * while an account is needed, a choice of vehicle when the account has several, the interrupted
 * screen (with retry where it helps) when a step fails, and MainActivity once the service is
 * running.
 * <p>
 * The fragments go straight into the window's content frame, above the progress view.
 */
public class LaunchActivity extends CoreServiceActivity implements PermissionFragment.Callback,
        AuthenticateFragment.Callback, RegisterFragment.Callback, InterruptedFragment.Callback {

    /**
     * The one fragment container; the progress bar set as content view lives in this same frame,
     * so scenes are layered over it and hidden by visibility.
     */
    private static final int CONTAINER_ID = android.R.id.content;
    /**
     * Bundle keys for the three fields saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String TAG_SCENE = "launchactivity:scene";
    private static final String TAG_REGISTERING = "launchactivity:registering";
    private static final String TAG_AWAITING_AUTHENTICATE_RESULT = "launchactivity:awaitingauthenticateresult";
    private static final String TAG_PERMISSION = "launchactivity:permission";
    private static final String TAG_AUTHENTICATE = "launchactivity:authenticate";
    private static final String TAG_REGISTER = "launchactivity:register";
    /**
     * One tag per detail code, so code 3 gives "launchactivity:interrupted:3"; a new interruption
     * reason yields a new tag and so a fresh fragment with the new message.
     */
    private static final String TAG_INTERRUPTED = "launchactivity:interrupted:%d";

    private ProgressBar mProgressBar;
    /**
     * Tag of the fragment shown, or null while the progress view shows.
     */
    private String mSceneTag;
    /**
     * When true, the account states show registration instead of login; set by requestRegister and
     * cleared by requestAuthenticate.
     */
    private boolean mRegistering;
    /**
     * Set when a login is sent from here, so a result is handed to the screen only once.
     */
    private boolean mAwaitingAuthenticateResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After the process was lost the service starts over, and the saved screens cannot show
        // without its configuration, so they are not restored.
        if (!AppStateModel.getInstance().isServerConfigAvailable()) {
            savedInstanceState = null;
        }
        // super receives the same possibly nulled bundle, so it too sees no saved state.
        super.onCreate(savedInstanceState);

        mProgressBar = new ProgressBar(this);
        setContentView(mProgressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        if (savedInstanceState != null) {
            mSceneTag = savedInstanceState.getString(TAG_SCENE);
            mRegistering = savedInstanceState.getBoolean(TAG_REGISTERING);
            mAwaitingAuthenticateResult = savedInstanceState.getBoolean(TAG_AWAITING_AUTHENTICATE_RESULT);
            // The progress bar stays visible only if no scene tag was saved.
            mProgressBar.setVisibility(mSceneTag == null ? View.VISIBLE : View.GONE);
            // Restored screens get their callbacks at once, before the service is connected.
            BaseFragment fragment = mSceneTag != null ? getFragmentStore().findFragmentByTag(mSceneTag) : null;
            // Only these four fragment types take this activity as callback; any other tag leaves
            // nothing wired.
            if (fragment instanceof PermissionFragment) {
                ((PermissionFragment) fragment).setCallback(this);
            } else if (fragment instanceof AuthenticateFragment) {
                ((AuthenticateFragment) fragment).setCallback(this);
            } else if (fragment instanceof RegisterFragment) {
                ((RegisterFragment) fragment).setCallback(this);
            } else if (fragment instanceof InterruptedFragment) {
                ((InterruptedFragment) fragment).setCallback(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null tag is saved while the progress view shows and read back as null.
        outState.putString(TAG_SCENE, mSceneTag);
        outState.putBoolean(TAG_REGISTERING, mRegistering);
        outState.putBoolean(TAG_AWAITING_AUTHENTICATE_RESULT, mAwaitingAuthenticateResult);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; state changes while stopped do not
        // arrive through the bus.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected int[] getFragmentContainerInOrder() {
        return new int[] {CONTAINER_ID};
    }

    @Override
    protected boolean isFragmentContainerAllowEmpty(int fragmentContainerId) {
        // The single container is never allowed to be empty.
        return false;
    }

    @Override
    public void onContainerChange(int fragmentContainerId) {}

    @Override
    public void onContainerEmpty(int fragmentContainerId) {}

    /**
     * Back on the registration screen steps back through its cards, then returns to login.
     */
    @Override
    protected boolean onBackStarted() {
        // Only the registration scene consumes back here; every other scene returns false and
        // leaves back to the default handling.
        if (TAG_REGISTER.equals(mSceneTag)) {
            RegisterFragment registerFragment = getFragmentStore().findFragmentByTag(TAG_REGISTER);
            // A missing fragment, or one with no earlier card to step back to, sends the driver
            // back to login.
            if (registerFragment == null || !registerFragment.onBackPressed()) {
                requestAuthenticate();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onCoreServiceConnected(CoreService service) {
        // The current state is applied as soon as the service connects, without waiting for an
        // event.
        followState(service);
    }

    @Override
    protected void onCoreServiceDisconnected() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CoreServiceStateChangeEvent event) {
        followState(event.coreService);
    }

    private void followState(CoreService service) {
        // Once finishing, later state changes are ignored, so a repeated Running state cannot
        // start MainActivity twice.
        if (isFinishing()) {
            return;
        }
        CoreServiceState state = service.getCoreServiceState();
        CoreServiceStateDetail detail = service.getCoreServiceStateDetail();
        switch (state) {
            case Running:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case Shutdown:
                finish();
                break;
            case AccountRequired:
            case Authenticating:
            case AuthenticateResult:
                // All three account states share one screen; showAccount decides what the screen
                // is told.
                showAccount(service, state, detail);
                break;
            case VehicleSelectionRequired:
                showVehicleSelection(detail);
                break;
            case Interrupted:
                // A permission denial gets the permission screen; every other interruption code
                // gets the interrupted screen.
                if (detail.detailCode == CoreServiceStateDetail.INTERRUPTED_PERMISSION_DENIED) {
                    showPermission();
                } else {
                    showInterrupted(detail);
                }
                break;
            default:
                // Any other state shows only the progress view.
                showProgress();
                break;
        }
    }

    private void showProgress() {
        if (mSceneTag != null) {
            // The scene is flushed and its tag cleared only when one is shown, so the next show
            // method builds a new fragment.
            getFragmentStore().flush(CONTAINER_ID);
            mSceneTag = null;
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showScene(BaseFragment fragment, String tag) {
        // The tag is recorded with the replace so the show methods can later find and reuse this
        // fragment.
        getFragmentStore().replace(CONTAINER_ID, fragment, tag);
        mSceneTag = tag;
        mProgressBar.setVisibility(View.GONE);
    }

    private void showPermission() {
        // The fragment is reused only while it is the current scene; the callback is set again in
        // both cases because a reused or restored fragment may not have it yet.
        PermissionFragment fragment = TAG_PERMISSION.equals(mSceneTag) ? getFragmentStore().findFragmentByTag(TAG_PERMISSION) : null;
        if (fragment == null) {
            fragment = new PermissionFragment();
            showScene(fragment, TAG_PERMISSION);
        }
        fragment.setCallback(this);
    }

    /**
     * Asks which of the account's vehicles is driven; the service opens the session with it.
     */
    private void showVehicleSelection(CoreServiceStateDetail detail) {
        // Any scene is removed first, so the dialog sits over the progress view.
        showProgress();
        List<String> labels = new ArrayList<>();
        for (Object extra : detail.extras) {
            // Each extra is cast to a vehicle; a vehicle with license X whose type translates to T
            // is listed as "X (T)".
            GetDriverVehicleDTO.Vehicle vehicle = (GetDriverVehicleDTO.Vehicle) extra;
            labels.add(vehicle.license + " (" + EnumTranslator.translate(RuntimeData.getCommon(RuntimeData.DEFAULT_SPACE_DRIVER),
                    "VehicleType", vehicle.type, UIResource.getCurrentLanguage(this)) + ")");
        }
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.launch_select_vehicle_title, null)
                .cancelable(false);
        DialogListExtKt.listItems(dialog, null, labels, null, false, (materialDialog, index, text) -> {
            // Labels were built in the order of detail.extras, so the chosen index maps back to
            // the same vehicle.
            runWithService(() -> getCoreService().selectVehicle((GetDriverVehicleDTO.Vehicle) detail.extras[index]));
            return null;
        }).show();
        ensureDialogSafe(dialog);
    }

    private void showInterrupted(CoreServiceStateDetail detail) {
        // Locale.ENGLISH keeps the code's digits in ASCII whatever the device locale is, so the
        // tag stays stable.
        String tag = String.format(Locale.ENGLISH, TAG_INTERRUPTED, detail.detailCode);
        // The same code reuses the shown fragment; a different code replaces it, because the tags
        // differ.
        InterruptedFragment fragment = tag.equals(mSceneTag) ? getFragmentStore().findFragmentByTag(tag) : null;
        if (fragment == null) {
            fragment = new InterruptedFragment();
            Bundle args = new Bundle();
            args.putString(InterruptedFragment.TAG_MESSAGE, getInterruptedMessage(detail.detailCode));
            // Only a required update cannot be got past by trying again.
            args.putBoolean(InterruptedFragment.TAG_RETRIABLE,
                    detail.detailCode != CoreServiceStateDetail.INTERRUPTED_CONFIG_APP_UPDATE_REQUIRED);
            fragment.setArguments(args);
            showScene(fragment, tag);
        }
        fragment.setCallback(this);
    }

    private String getInterruptedMessage(int detailCode) {
        switch (detailCode) {
            case CoreServiceStateDetail.INTERRUPTED_CONFIG_FETCH_FAIL:
                return getString(R.string.launch_interrupted_config_fetch_fail);
            case CoreServiceStateDetail.INTERRUPTED_CONFIG_APP_UPDATE_REQUIRED:
                return getString(R.string.launch_interrupted_app_update_required);
            case CoreServiceStateDetail.INTERRUPTED_CONFIG_APP_UPDATE_RECOMMENDED:
                return getString(R.string.launch_interrupted_app_update_recommended);
            case CoreServiceStateDetail.INTERRUPTED_SMV_UNDER_MAINTENANCE:
                return getString(R.string.launch_interrupted_under_maintenance);
            case CoreServiceStateDetail.INTERRUPTED_SMV_NO_VEHICLE:
                return getString(R.string.launch_interrupted_no_vehicle);
            default:
                // Codes without their own text fall back to the general message with the code
                // filled in.
                return getString(R.string.launch_interrupted_general, detailCode);
        }
    }

    /**
     * Shows login or registration, and hands the result of a login sent from here to it.
     */
    private void showAccount(CoreService service, CoreServiceState state, CoreServiceStateDetail detail) {
        AuthenticateHandler handler;
        if (mRegistering) {
            // Same reuse rule as the other scenes: the existing fragment is kept only if
            // registration is already the current scene.
            RegisterFragment fragment = TAG_REGISTER.equals(mSceneTag) ? getFragmentStore().findFragmentByTag(TAG_REGISTER) : null;
            if (fragment == null) {
                fragment = new RegisterFragment();
                showScene(fragment, TAG_REGISTER);
            }
            fragment.setCallback(this);
            handler = fragment;
        } else {
            AuthenticateFragment fragment = TAG_AUTHENTICATE.equals(mSceneTag) ? getFragmentStore().findFragmentByTag(TAG_AUTHENTICATE) : null;
            if (fragment == null) {
                fragment = new AuthenticateFragment();
                showScene(fragment, TAG_AUTHENTICATE);
            }
            fragment.setCallback(this);
            handler = fragment;
        }

        // Without a login sent from here, the screen is not told of progress or results.
        if (!mAwaitingAuthenticateResult) {
            // A login that succeeded while this screen was away goes on without the screen.
            if (state == CoreServiceState.AuthenticateResult
                    && detail.detailCode == CoreServiceStateDetail.AUTHENTICATERESULT_SUCCESS) {
                // Only a successful result moves the service on; other results leave the account
                // screen waiting for input.
                service.proceed();
            }
            return;
        }
        // Authenticating leaves the flag set, so the result that follows is still handed over.
        if (state == CoreServiceState.Authenticating) {
            handler.onAuthenticating();
        } else if (state == CoreServiceState.AuthenticateResult) {
            // Cleared on the first result so a later repeat of the same state is not delivered
            // twice.
            mAwaitingAuthenticateResult = false;
            if (detail.detailCode == CoreServiceStateDetail.AUTHENTICATERESULT_SUCCESS) {
                handler.onAuthenticateSuccess();
            } else if (detail.detailCode == CoreServiceStateDetail.AUTHENTICATERESULT_INCORRECT) {
                handler.onAuthenticateIncorrect();
            } else {
                // The handler always gets a non-null exception, a generic one when the detail has
                // none.
                handler.onAuthenticateFailed(detail.exception != null ? detail.exception : new Exception("Authenticate failed"));
            }
        }
    }

    /* PermissionFragment.Callback */

    @Override
    public void onPermissionGranted() {
        runWithService(() -> {
            // The retry is sent only if the service is still interrupted for permissions; if it
            // has moved on, nothing happens.
            if (getCoreService().getCoreServiceState() == CoreServiceState.Interrupted
                    && getCoreService().getCoreServiceStateDetail().detailCode == CoreServiceStateDetail.INTERRUPTED_PERMISSION_DENIED) {
                getCoreService().retry();
            }
        });
    }

    /* InterruptedFragment.Callback */

    @Override
    public void retry() {
        // Retries whatever step interrupted the service; the next state change replaces this
        // screen.
        runWithService(() -> getCoreService().retry());
    }

    /* AuthenticateFragment.Callback and RegisterFragment.Callback */

    @Override
    public void doAuthenticate(String username, String password) {
        // Set before the login is sent, so the Authenticating and AuthenticateResult states it
        // causes reach the screen.
        mAwaitingAuthenticateResult = true;
        runWithService(() -> getCoreService().authenticate(username, password));
    }

    @Override
    public void requestContinue() {
        // Lets the service go on past the current state, such as after a login success shown on
        // screen.
        runWithService(() -> getCoreService().proceed());
    }

    /**
     * Shows the help message that the server configuration holds for this app's carrier, in the
     * app's language.
     */
    @Override
    public void requestAssist() {
        String message = null;
        ServerConfigDTO config = ServerConfiguration.getServerConfigDTO();
        // A missing configuration or an absent assist list leaves message null, and no dialog is
        // shown.
        if (config != null && config.driver.assist != null) {
            for (ServerConfigDTO.Driver.Assist assist : config.driver.assist) {
                // Each entry for this app's carrier overwrites the message, so the last matching
                // entry wins.
                if (assist.carrierId == UIResource.getAppId(this) && assist.message != null) {
                    // The message map is looked up by the current language string; a missing
                    // language gives null, and no dialog is shown.
                    message = assist.message.get(UIResource.getCurrentLanguageString(this));
                }
            }
        }
        if (message == null) {
            return;
        }
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(null, message, null)
                .positiveButton(R.string.common_control_button_ok, null, d -> {
                    d.dismiss();
                    return null;
                });
        ensureDialogSafe(dialog);
        dialog.show();
    }

    @Override
    public void requestRegister() {
        // The flag is set before followState runs again, so showAccount swaps to registration; in
        // a non-account state it only takes effect later.
        mRegistering = true;
        runWithService(() -> followState(getCoreService()));
    }

    @Override
    public void requestAuthenticate() {
        // Clearing the flag and running followState again swaps the registration scene back to
        // login while the service is in an account state.
        mRegistering = false;
        runWithService(() -> followState(getCoreService()));
    }
}

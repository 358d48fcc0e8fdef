/*
 * Runs the driver's main screen: four bottom tabs backed by fragments in a main container, a queue
 * panel, and order-detail fragments stacked in an order container and keyed by order id, all
 * placed through the fragment store from the base activity. The activity is subscribed to EventBus
 * only between onStart and onStop, and its handlers turn queue, order, alarm, reminder and
 * core-service events into status text, top-bar colours, a badge count, dialogs, sounds or new
 * order fragments. Each tab keeps a list of fragment tags (its virtual containers); these tags
 * decide which fragments are shown with the selected tab, whether the top back button appears, and
 * which fragment gets a back press before the exit prompt. The menu index, the tab tag lists and
 * the open order ids go into the saved-instance bundle, and onCreate reads them back so the same
 * fragments can be found by tag after recreation.
 */
package hk.renronor.smv.androiddriver.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.gws.android.afragment.ui.fragmentmanage.FragmentStore;
import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.NotificationModel;
import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.OrderMonitoringModel;
import hk.renronor.smv.androiddriver.bg.models.QueueModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.bg.objects.events.AppNeedsRestartEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CoreServiceStateChangeEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderNumberChangedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverMyOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverMyOrderUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.NewOrderAlertEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.NotificationExceptionEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderActivityReminderEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderActivityReminderUIEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderAlarmEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueGuardStatusEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueMonitorAlertEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueMonitorFailureEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueMonitorResumedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueuePreferenceUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.RequestShowOrderEvent;
import hk.renronor.smv.androiddriver.bg.objects.local.QueueInfo;
import hk.renronor.smv.androiddriver.bg.services.CoreService;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.main.UIIntentHolder;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.activities.base.CoreServiceActivity;
import hk.renronor.smv.androiddriver.ui.activities.base.TabActivity;
import hk.renronor.smv.androiddriver.ui.fragments.HomeFragment;
import hk.renronor.smv.androiddriver.ui.fragments.ListClientMyOrderFragment;
import hk.renronor.smv.androiddriver.ui.fragments.ListOrderFragment;
import hk.renronor.smv.androiddriver.ui.fragments.MoreFragment;
import hk.renronor.smv.androiddriver.ui.fragments.OrderFragment;
import hk.renronor.smv.androiddriver.ui.fragments.QueueFragment;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.helpers.TopBarColorizer;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.models.order.DriverOrderRejectModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverQueueDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationExceptionEvent;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.AppUtil;
import hk.renronor.smv.androidlibrary.bg.utils.ArrayUtil;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.LocalConfiguration;
import hk.renronor.smv.androidlibrary.ui.sensors.ShakeDetector;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.fractionlayout.FractionLinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends CoreServiceActivity implements TabActivity, OrderFragment.Callback {

    /**
     * Records the visibility last applied to the top back layout. NONE is only the starting value,
     * so the first toggleBackButton call that works out HIDE or SHOW always differs from it and
     * sets the visibility.
     */
    private static final int BACKBUTTON_STATE_NONE = 1000;
    private static final int BACKBUTTON_STATE_HIDE = 1001;
    private static final int BACKBUTTON_STATE_SHOW = 1002;
    /**
     * Saved-instance bundle keys. onSaveInstanceState writes them, and onCreate and
     * restoreOrderFragment read them.
     */
    private static final String BUNDLETAG_MENUINDEX = "mainactivity:menuindex";
    private static final String BUNDLETAG_TABVIRTUALCONTAINERS = "mainactivity:tabvirtualcontainers";
    private static final String BUNDLETAG_ORDERFRAGMENTS = "mainactivity:orderfragments";
    /**
     * Fragment-store tags let initialFragments find the existing fragment instances after
     * recreation instead of adding a second copy.
     */
    private static final String TAG_FRAGMENTQUEUE = "mainactivity:fragmentqueue";
    private static final String TAG_FRAGMENTHOME = "mainactivity:fragmenthome";
    private static final String TAG_FRAGMENTLISTORDER = "mainactivity:fragmentlistorder";
    private static final String TAG_FRAGMENTMORE = "mainactivity:fragmentmore";
    private static final String TAG_FRAGMENTLISTMYORDER = "mainactivity:fragmenneworder";
    /**
     * Format for per-order tags, filled with the order id; order 42 gives the tag ending in
     * fragmentorder:42. restoreOrderFragment must format the tag the same way to find the fragment
     * again.
     */
    private static final String TAG_FRAGMENTORDERS = "mainactivity:fragmentorder:%d";
    // Containers
    public static final int MAIN_CONTAINER_ID = R.id.flMainContainer;
    /**
     * The queue container holds only the queue panel, and the main container holds the four tab
     * root fragments plus their tagged extra fragments. Order details go into the order container.
     * The new order container is only watched in onContainerChange here.
     */
    public static final int QUEUE_CONTAINER_ID = R.id.flQueueContainer;
    public static final int ORDER_CONTAINER_ID = R.id.flOrderContainer;
    public static final int NEWORDER_CONTAINER_ID = R.id.flNewOrderContainer;
    // View
    private ViewGroup mMenuTopLayout;
    /**
     * Status line under the top bar; its text is rebuilt by updateQueueInfo.
     */
    private TextView mMenuTopStatusTextView;
    private FractionLinearLayout mMenuTopBackLayout;
    private ImageButton mMenuTopBackButton;
    private ImageButton mMenuTopMoreButton;
    /**
     * Badge on the second bottom tab, set by updateCount from the sticky
     * CurrentOrderNumberChangedEvent.
     */
    private TextView mMenuBottomBadge2TextView;
    /**
     * The four bottom-menu views. An item's position in this array is the tab index used by
     * mTabFragments, mTabVirtualContainers and mMenuIndex.
     */
    private View[] mMenuItem;
    // Dialog
    private Dialog mExitAcknowledgeDialog;
    /**
     * These dialogs are built once in onCreate and reused. mQueueMonitorDialog gets its title and
     * message overwritten by each queue-monitor event just before it is shown.
     */
    private Dialog mTimeSettingDialog;
    private MaterialDialog mQueueMonitorDialog;
    // Member Object
    private Sensor mAccelerometer;
    /**
     * Set only in debug builds, so onResume and onPause check for null before registering or
     * unregistering the shake detector.
     */
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    /**
     * Open order-detail fragments keyed by order id. requestOrderFragment adds entries and
     * dismissOrderFragment removes them, together with the matching fragment-store change. The
     * keys are saved so restoreOrderFragment can link the fragments again.
     */
    private LongSparseArray<OrderFragment> mOrderFragments = new LongSparseArray<>();
    // Fragments
    private BaseFragment[] mTabFragments;
    /**
     * Each fragment below is either found again by its TAG_ constant or created and added once by
     * initialFragments.
     */
    private QueueFragment mQueueFragment;
    private HomeFragment mHomeFragment;
    private ListOrderFragment mListOrderFragment;
    private ListClientMyOrderFragment mListClientMyOrderFragment;
    private MoreFragment mMoreFragment;
    // Menu
    private int mMenuIndex = -1;
    /**
     * Holds one of the three BACKBUTTON_STATE_ values; toggleBackButton compares against it so the
     * view is only touched when the state changes.
     */
    private int mBackButtonState = BACKBUTTON_STATE_NONE;
    /**
     * For each tab (keys 0 to 3), the tags of fragments added on top of its root fragment. The
     * selected tab's list is shown with it, gives it a back button and is unwound by onBackTab.
     * The whole map is stored in the bundle as a Serializable.
     */
    private HashMap<Integer, ArrayList<String>> mTabVirtualContainers;
    /**
     * One player shared by the new-order sound and the order-alarm sound. Starting either sound
     * replaces this reference, and stopping either checks this same player.
     */
    private MediaPlayer mMediaPlayer;
    // Debug
    private MaterialDialog mDebugConfigDialog;

    /**
     * Builds views, dialogs and listeners, then fragments, then selects a tab, and finally checks
     * battery optimization. Fragments must exist before menuItemClick, because that method shows
     * and hides them through mTabFragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Force restart app
        if (savedInstanceState != null
                && !AppStateModel.getInstance().isServerConfigAvailable())
        {
            // A recreated instance without server config restarts from LaunchActivity. The return
            // skips every view, dialog and fragment step below.
            AppUtil.forceRestartApp(this, LaunchActivity.class);
            return;
        }

        // View
        this.mMenuTopLayout = findViewById(R.id.rlMenuTop);
        this.mMenuTopStatusTextView = findViewById(R.id.tvMenuTopStatus);
        this.mMenuTopBackLayout = findViewById(R.id.llMenuTopBack);
        this.mMenuTopBackButton = findViewById(R.id.ibMenuTopBack);
        this.mMenuTopMoreButton = findViewById(R.id.ibMenuTopMore);
        this.mMenuBottomBadge2TextView = findViewById(R.id.tvMenuBottomBadge2);
        // The order here fixes the tab numbers: item 1 is tab 0 (home), item 2 is tab 1 (order
        // list, with the badge), item 3 is tab 2 (my orders), item 4 is tab 3 (more). This matches
        // mTabFragments.
        this.mMenuItem = new View[] {
                findViewById(R.id.llMenuBottomItem1),
                findViewById(R.id.rlMenuBottomItem2),
                findViewById(R.id.llMenuBottomItem3),
                findViewById(R.id.llMenuBottomItem4)
        };
        // Dialog
        this.mExitAcknowledgeDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
        .title(R.string.activity_main_exit_acknowledge_title, null)
        .message(R.string.activity_main_exit_acknowledge_message, null, null)
        .negativeButton(R.string.activity_main_exit_acknowledge_acknowledged_button, null, e -> {
            // Stores the acknowledgement, so from then on exitIntended shows a toast instead of
            // this dialog. The negative button carries the acknowledged label and the positive
            // button is cancel.
            UIPreference.create(this).setSync("main-exit-acknowledged", true);
            e.dismiss();
            return null;
        }).positiveButton(R.string.common_control_button_cancel, null, e -> {
            e.dismiss();
            return null;
        })
        .cancelable(false);
        // checkDeviceTime shows this on every onStart while the device clock is judged inaccurate.
        // It cannot be cancelled, so the settings button is the only way to close it.
        this.mTimeSettingDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
        .title(R.string.activity_main_time_not_sync_title, null)
        .message(R.string.activity_main_time_not_sync_message, null, null)
        .positiveButton(R.string.common_control_please_setting, null, e -> {
            e.dismiss();
            try {
                // Starting the date settings screen may throw if no activity handles the intent;
                // the error is only printed and the dialog is already dismissed.
                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }).cancelable(false);
        // Title and message start empty because each queue-monitor event handler fills them in
        // before calling show.
        this.mQueueMonitorDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
        .title(null, "")
        .message(null, "", null)
        .positiveButton(R.string.common_control_button_ok, null, e -> {
            e.dismiss();
            return null;
        }).cancelable(false);
        // Ensure safe
        this.ensureDialogSafe(this.mExitAcknowledgeDialog);
        this.ensureDialogSafe(this.mTimeSettingDialog);
        this.ensureDialogSafe(this.mQueueMonitorDialog);
        // Add top bar to top bar colorizer
        TopBarColorizer.add(this, this.mMenuTopLayout);
        // Control
        this.mMenuTopMoreButton.setOnClickListener(e -> {
            // SClick prevent multi click more button
            if(!SClick.check("sclick:button-click"))
                return;
            // Show queue scene
            this.showQueueScene();
            // Logging
            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Main-Button", "MenuTopMore"));
        });
        // Each top-bar button is guarded by SClick.check with its own key; when the check fails,
        // the tap does nothing and nothing is logged.
        this.mMenuTopBackButton.setOnClickListener(e -> {
            // SClick prevent multi click back button
            if(!SClick.check("sclick:navigation-click"))
                return;
            // Back to parents active screen
            this.onBackTab();
            // Logging
            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Main-Button", "MenuTopBack"));
        });
        // tabIndex is copied into a final local so each click lambda captures its own value 0 to 3
        // rather than the changing loop variable.
        for(int x = 0; x < this.mMenuItem.length; x++) {
            final int tabIndex = x;
            this.mMenuItem[x].setOnClickListener(e -> {
                // SClick prevent multi click menu item
                if(!SClick.check("menu", 500))
                    return;
                // Menu item's click
                this.menuItemClick(tabIndex);
                // Logging
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("Main-Tab", String.valueOf(tabIndex)));
            });
        }
        // Debug or release
        if(UIApplication.isDebug()) {
            // Debug builds only: a single-choice list of local configurations, with the current
            // one preselected, that opens when the shake detector reports a count of 5.
            List<String> configNames = LocalConfiguration.getDebugConfigNames();
            int configSelected = LocalConfiguration.getDebugConfigSelected(this);
            this.mDebugConfigDialog = DialogSingleChoiceExtKt.listItemsSingleChoice(new MaterialDialog(
                    this,
                    MaterialDialog.getDEFAULT_BEHAVIOR()
            ).title(R.string.debug_select_config_title, null)
            .negativeButton(R.string.common_control_button_cancel, null, e -> {
                e.dismiss();
                return null;
            }).positiveButton(R.string.common_control_button_ok, null, e -> {
                e.dismiss();
                return null;
            }).cancelable(false), null, configNames, null, configSelected, true, (e, index, c) -> {
                // The chosen index is checked against the configuration list again before use, and
                // changeDebugConfig also catches an out-of-range index from the setter.
                if (ArrayUtil.inRange(LocalConfiguration.getDebugConfigNames(), index))
                    this.changeDebugConfig(index);
                return null;
            });
            // Only debug builds reach this, which is why these sensor fields stay null in release
            // builds.
            this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            this.mAccelerometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.mShakeDetector = new ShakeDetector();
            // A count of exactly 5 opens the config dialog; every other count is ignored.
            this.mShakeDetector.setOnShakeListener((count) -> {
                switch(count) {
                    case 5: {
                        if(this.mDebugConfigDialog != null)
                            this.mDebugConfigDialog.show();
                        break;
                    }
                    default: break;
                }
            });
            this.ensureDialogSafe(this.mDebugConfigDialog);
        }
        // Fragments
        this.initialFragments(savedInstanceState);
        // Restore order fragment(s)
        this.restoreOrderFragment(savedInstanceState);
        // Menu state
        if(savedInstanceState != null) {
            // Virtual containers
            this.mTabVirtualContainers = (HashMap<Integer, ArrayList<String>>)savedInstanceState
                    .getSerializable(BUNDLETAG_TABVIRTUALCONTAINERS);
            // Menu index
            int menuIndex = savedInstanceState.getInt(MainActivity.BUNDLETAG_MENUINDEX);
            // On recreation the saved tag map replaces the empty one that initialFragments just
            // made, and it is assigned before menuItemClick so toggleTabFragments sees the
            // restored tags. getInt gives 0 when the key is missing. A saved -1 (no tab chosen
            // yet) becomes tab 0. mMenuIndex is still -1 on this new instance, so menuItemClick
            // never returns early for the restored index.
            this.menuItemClick( menuIndex < 0 ? 0 : menuIndex);
        } else
            this.menuItemClick(0);
        // Check battery optimization
        this.checkBatteryOptimization();
    }

    /**
     * Events only arrive between onStart and onStop, so this re-reads queue state, the top-bar
     * colour, back-button state and the badge from the models and sticky events. It also drains
     * queued intents and asks NotificationModel to dismiss notifications each time the screen
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Register sensor listener
        if(mSensorManager != null && mAccelerometer != null && mShakeDetector != null)
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        // Refresh queue info
        this.updateQueueInfo();
        // Refresh top bar color
        this.toggleTopBarColor();
        // Update back button state
        this.toggleBackButton();
        // Set order number
        this.updateCount();
        // Process intent
        this.processIntent();
        // Dismiss all notification
        NotificationModel.dismissAll(this);
    }

    /**
     * The new intent itself is not read. processIntent drains UIIntentHolder, so order requests
     * reach this screen through that holder.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Process intent
        this.processIntent();
    }

    /**
     * Stops shake detection while paused; the listener is registered again in onResume.
     */
    @Override
    protected void onPause() {
        // Unregister sensor listener
        if(mSensorManager != null)
            mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        this.checkDeviceTime();
    }

    /**
     * Unregistering here means non-sticky events posted while stopped are not received. Both alert
     * sounds are also stopped so they do not keep playing in the background.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Stop new order alert
        this.stopNewOrderAlert();
        // Stop order alarm alert
        this.stopOrderAlarmAlert();
        super.onStop();
    }

    /**
     * Saves only order ids, the tag map and the menu index. restoreOrderFragment later finds each
     * order fragment by its formatted tag.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Store order fragment(s)
        List<Long> orderIds = new ArrayList<>();
        for(int x = 0; x < mOrderFragments.size(); x++)
            orderIds.add(mOrderFragments.keyAt(x));
        // ArrayUtils.toPrimitive turns the boxed list into a long[]. With orders 7 and 12 open,
        // the saved array is {7, 12}.
        outState.putLongArray(BUNDLETAG_ORDERFRAGMENTS, ArrayUtils.toPrimitive(orderIds.toArray(
                new Long[orderIds.size()]
        )));
        // Store virtual container(s)
        outState.putSerializable(BUNDLETAG_TABVIRTUALCONTAINERS, mTabVirtualContainers);
        // Store menu index
        outState.putInt(BUNDLETAG_MENUINDEX, mMenuIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Consumes the back press whenever the queue panel is visible. The panel's own onBackPressed
     * runs first, and the panel is hidden only if that returns false. Returns false when the panel
     * is not visible.
     */
    @Override
    public boolean onBackStarted() {
        // Hide queue fragment if possible
        if(mQueueFragment != null && mQueueFragment.isVisible()) {
            // Queue fragment has higher priority handle back press
            if(!mQueueFragment.onBackPressed())
                this.hideQueueScene();
            return true;
        } else
            return false;
    }

    /**
     * Always returns true. If onBackTab finds nothing to unwind in the current tab, exitIntended
     * decides between a warning and moving to the background.
     */
    @Override
    public boolean onBackEnded() {
        // Parents active fragment has higher priority handle back press
        if(this.onBackTab()) {
            return true;
        } else { // Exit now
            this.exitIntended();
            return true;
        }
    }

    /**
     * Only the order and new order containers are listed; the main and queue containers are
     * handled separately through tabs and show/hide.
     */
    @Override
    protected int[] getFragmentContainerInOrder() {
        return new int[] {
                // Lower priority
                ORDER_CONTAINER_ID,
                // Higher priority
                NEWORDER_CONTAINER_ID
        };
    }

    /**
     * Main container: the back button is recomputed, since tagged tab fragments may have been
     * added or removed. Order container: order monitoring is unlocked once the last order fragment
     * is gone. New order container: the status bar uses the app background colour while it is
     * occupied and its normal colour once it is empty.
     */
    @Override
    public void onContainerChange(int fragmentContainerId) {
        if(fragmentContainerId == MAIN_CONTAINER_ID) {
            this.toggleBackButton();
        } else if(fragmentContainerId == ORDER_CONTAINER_ID) {
            // If no more order container
            if(this.getFragmentStore().isEmpty(ORDER_CONTAINER_ID))
                // Unlock monitoring
                OrderMonitoringModel.getInstance(UserRole.Driver, SessionProvideModel.getInstance())
                        .setLocked(false);
        } else if(fragmentContainerId == NEWORDER_CONTAINER_ID) {
            // If no more new order container
            if(this.getFragmentStore().isEmpty(NEWORDER_CONTAINER_ID))
                // Restore the color of status bar
                TopBarColorizer.restoreStatusBarColor(this);
            else
                // Override the color of status bar
                TopBarColorizer.overrideStatusBarColor(
                        this,
                        UIResource.getColor(this, R.color.appBackground)
                );
        }
    }

    /**
     * Every container, including the tab and order containers, may become empty; onContainerEmpty
     * below does nothing in that case.
     */
    @Override
    protected boolean isFragmentContainerAllowEmpty(int fragmentContainerId) {
        return true;
    }

    @Override
    public void onContainerEmpty(int fragmentContainerId) {}

    /**
     * Logs the state and detail code, or NULL when either is missing. State handling is run again
     * only when the base class reports a change since the last saved instance, so a reconnect with
     * the same state does not redirect.
     */
    @Override
    protected void onCoreServiceConnected(CoreService coreService) {
        LogUtil.i(this.LogName, String.format("CoreServiceConnected, State: %s",
                coreService.getCoreServiceState() != null
                        ? coreService.getCoreServiceState().toString()
                        : "NULL"));
        LogUtil.i(this.LogName, String.format("CoreServiceConnected, StateDetail: %s",
                coreService.getCoreServiceStateDetail() != null
                        ? String.valueOf(coreService.getCoreServiceStateDetail().detailCode)
                        : "NULL"));
        // If core service state changed since last saved instance state
        if(this.isCoreServiceStateChangedSinceLastSavedInstanceState())
            this.onCoreServiceStateChange(coreService);
    }

    @Override
    protected void onCoreServiceDisconnected() {
        LogUtil.i(this.LogName, "CoreServiceDisconnected");
    }

    /**
     * Unlike onCoreServiceConnected, every broadcast state change is passed to
     * onCoreServiceStateChange.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CoreServiceStateChangeEvent coreServiceStateChangeEvent) {
        CoreService coreService = coreServiceStateChangeEvent.coreService;
        LogUtil.i(this.LogName, String.format("CoreServiceStateChangeEvent, State: %s",
                coreService.getCoreServiceState() != null
                        ? coreService.getCoreServiceState().toString()
                        : "NULL"));
        LogUtil.i(this.LogName, String.format("CoreServiceStateChangeEvent, StateDetail: %s",
                coreService.getCoreServiceStateDetail() != null
                        ? String.valueOf(coreService.getCoreServiceStateDetail().detailCode)
                        : "NULL"));
        // Handle core service state change
        this.onCoreServiceStateChange(coreService);
    }

    /**
     * Only an exception, a status change or a position change refreshes the status line and
     * colour; other queue updates are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueUpdatedEvent queueUpdatedEvent) {
        if(queueUpdatedEvent.exception
                || queueUpdatedEvent.statusChanged
                || queueUpdatedEvent.positionChanged)
            // Update queue info
            this.updateQueueInfo();
    }

    /**
     * Queue preferences can change the preferred carrier, which changes the position shown by
     * updateQueueInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueuePreferenceUpdatedEvent queuePreferenceUpdatedEvent) {
        // Update queue info
        this.updateQueueInfo();
    }

    /**
     * Changes to the driver's own orders can change the on-duty state, which has top priority in
     * the status line and colour.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DriverMyOrderUpdatedEvent driverMyUpdatedEvent) {
        // Update queue info
        this.updateQueueInfo();
    }


    /**
     * The badge value comes from the sticky copy of this event, so updateCount reads the latest
     * total rather than this event's fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderNumberChangedEvent currentOrderNumberChangedEvent) {
        // Update order info
        this.updateCount();
    }

    /**
     * Plays the new-order sound; any alarm sound still playing on the shared player is stopped
     * first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NewOrderAlertEvent newOrderAlertEvent) {
        this.playNewOrderAlert();
    }

    /**
     * Shows the booking reminder with sound. Tapping View opens the order in driver mode, with no
     * sound alert and no required action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderAlarmEvent orderAlarmEvent) {
        // Show order alarm
        this.showOrderAlarm(orderAlarmEvent.bookingDate, true, () -> {
            // Request order fragment
            this.requestOrderFragment(OrderFragment.MODE_DRIVER,
                    orderAlarmEvent.orderId, false, false
            );
        });
    }

    /**
     * Maps the reminder's should value to exactly one ask flag. For example, Should.Arrive gives
     * askCall false, askArrive true and askFinish false, and nearBy is passed through as
     * askNearby.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderActivityReminderUIEvent orderActivityReminderEvent) {
        // Request order fragment with activity reminder
        this.requestOrderFragment(OrderFragment.MODE_DRIVER,
                orderActivityReminderEvent.orderActivityReminderEvent.order.orderId, false, false,
                orderActivityReminderEvent.orderActivityReminderEvent.should == OrderActivityReminderEvent.Should.Call,
                orderActivityReminderEvent.orderActivityReminderEvent.should == OrderActivityReminderEvent.Should.Arrive,
                orderActivityReminderEvent.orderActivityReminderEvent.should == OrderActivityReminderEvent.Should.Finish,
                orderActivityReminderEvent.orderActivityReminderEvent.nearBy
        );
    }

    /**
     * Only a SecurityException produces a toast; other notification exceptions are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotificationExceptionEvent notificationExceptionEvent) {
        // Security exception
        if(notificationExceptionEvent.exception instanceof SecurityException)
            ToastUtils.show(this, R.string.common_notification_security_exception);
    }

    /**
     * Same rule as for notifications: only a SecurityException produces a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationExceptionEvent locationExceptionEvent) {
        // Security exception
        if(locationExceptionEvent.exception instanceof SecurityException)
            ToastUtils.show(this, R.string.common_location_security_exception);
    }

    /**
     * Each queue-monitor handler overwrites the shared dialog's title and message before show, so
     * the dialog shows the text of the most recent event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueMonitorAlertEvent queueMonitorAlertEvent) {
        // Show alert
        this.mQueueMonitorDialog.title(R.string.common_queue_monitor_alert_title, null);
        this.mQueueMonitorDialog.message(R.string.common_queue_monitor_alert_detail, null, null);
        this.mQueueMonitorDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueMonitorFailureEvent queueMonitorFailureEvent) {
        // Show alert
        this.mQueueMonitorDialog.title(R.string.common_queue_monitor_failure_title, null);
        this.mQueueMonitorDialog.message(R.string.common_queue_monitor_failure_detail, null, null);
        this.mQueueMonitorDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueMonitorResumedEvent queueMonitorResumedEvent) {
        // Show alert
        this.mQueueMonitorDialog.title(R.string.common_queue_monitor_resumed_title, null);
        this.mQueueMonitorDialog.message(R.string.common_queue_monitor_resumed_detail, null, null);
        this.mQueueMonitorDialog.show();
    }

    /**
     * Opens the requested order in the given mode, with no sound alert and no required action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestShowOrderEvent requestShowOrderEvent) {
        this.requestOrderFragment(
                requestShowOrderEvent.mode,
                requestShowOrderEvent.orderId,
                false, false
        );
    }

    /**
     * Restarts the core service quietly and shows a restarting toast; the same path is used for
     * the two update failures below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppNeedsRestartEvent appNeedsRestartEvent) {
        // Silent restart app
        this.restartSilent();
    }

    /**
     * An update failure is handled by the same silent restart rather than by a local retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DriverMyOrderUpdateFailEvent driverMyOrderUpdateFailEvent) {
        // Retry by restart app
        this.restartSilent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderUpdateFailEvent currentOrderUpdateFailEvent) {
        // Retry by restart app
        this.restartSilent();
    }

    /**
     * Reads the order id from the fragment's arguments. A fragment with no arguments leaves the id
     * null, and then the whole order container is flushed instead of removing a single tracked
     * entry.
     */
    @Override
    public void onRequestDismiss(OrderFragment orderFragment) {
        Long orderFragmentOrderId;
        Bundle orderFragmentBundle = orderFragment.getArguments();
        if(orderFragmentBundle != null)
            orderFragmentOrderId = orderFragmentBundle.getLong("id");
        else
            orderFragmentOrderId = null;
        // If order fragment order id not set
        if(orderFragmentOrderId == null) {
            // Flush order container
            this.getFragmentStore().flush(ORDER_CONTAINER_ID);
            return;
        }
        // Dismiss order fragment
        this.dismissOrderFragment(orderFragmentOrderId);
    }

    /**
     * Dismisses the fragment the same way as onRequestDismiss and then sends the reject request.
     * The fragment is removed before the server answers, and a failure is only printed.
     */
    @Override
    public void onRequestRejectAndDismiss(OrderFragment orderFragment) {
        Long orderFragmentOrderId;
        Bundle orderFragmentBundle = orderFragment.getArguments();
        if(orderFragmentBundle != null)
            orderFragmentOrderId = orderFragmentBundle.getLong("id");
        else
            orderFragmentOrderId = null;
        // If order fragment order id not set
        if(orderFragmentOrderId == null) {
            // Flush order container
            this.getFragmentStore().flush(ORDER_CONTAINER_ID);
            return;
        }
        // Dismiss order fragment
        this.dismissOrderFragment(orderFragmentOrderId);
        // Reject order
        new DriverOrderRejectModel(SessionProvideModel.getInstance(), new DriverOrderRejectModel.Callback() {
            @Override
            public void success() {
                // Runs after a successful reject, so the order list model marks the order as
                // rejected. orderFragmentOrderId is assigned exactly once above, which makes it
                // effectively final and lets this callback capture it.
                OrderListModel.getInstance(SessionProvideModel.getInstance())
                        .rejectedOrder(orderFragmentOrderId);
                // Logging
                LogUtil.i(LogName, String.format(
                        Locale.getDefault(),
                        "Rejected order: %d",
                        orderFragmentOrderId
                ));
            }
            @Override
            public void failure(Exception e) {
                // Logging
                e.printStackTrace();
            }
        }).rejectOrder(orderFragmentOrderId);
    }

    /**
     * Redirects to LaunchActivity only when the service is not restarting and its state is neither
     * Running nor Shutdown. For example, a null state outside a restart reaches the last branch
     * and redirects.
     */
    private void onCoreServiceStateChange(CoreService coreService) {
        CoreServiceState coreServiceState = coreService.getCoreServiceState();
        // If during restart
        if(coreService.isDuringRestart()) {
            // do nothing
        } else if(coreServiceState == CoreServiceState.Running) {
            // do nothing
        } else if(coreServiceState == CoreServiceState.Shutdown) {
            // do nothing
        } else { // Otherwise go to launch activity
            this.goLaunchActivity();
        }
    }

    /**
     * Opens the raw sound as a file descriptor and stops whatever the shared player is playing. It
     * then prepares a new MediaPlayer on the descriptor's offset and length and plays the sound
     * once. The completion listener stops and releases that player when playback ends. Any failure
     * is printed and the sound is skipped.
     */
    private void playNewOrderAlert() {
        try {
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.order_notification
            );
            // If file is null
            if(file == null)
                return;
            // Stop any sound still playing
            this.stopNewOrderAlert();
            // Play the sound
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            mMediaPlayer.setLooping(false);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener((e) -> {
                try {
                    e.stop();
                    e.release();
                } catch(Exception ex) {
                    // Logging
                    ex.printStackTrace();
                }
            });
            mMediaPlayer.start();
            // The descriptor is closed only after setDataSource and prepare have used it.
            file.close();
        } catch(Exception ex) {
            // Logging
            ex.printStackTrace();
        }
    }

    /**
     * Stops and releases the shared player only while it is playing; any exception is printed. The
     * same code serves both sounds because they share mMediaPlayer.
     */
    private void stopNewOrderAlert() {
        try {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch(Exception ex) {
            // Logging
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as playNewOrderAlert, but with the order_alarm sound. Because the player is
     * shared, the stop call here also cuts off a new-order sound that is still playing.
     */
    private void playOrderAlarmAlert() {
        try {
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.order_alarm
            );
            // If file is null
            if(file == null)
                return;
            // Stop any sound still playing
            this.stopOrderAlarmAlert();
            // Play the sound
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            mMediaPlayer.setLooping(false);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener((e) -> {
                try {
                    e.stop();
                    e.release();
                } catch(Exception ex) {
                    // Logging
                    ex.printStackTrace();
                }
            });
            mMediaPlayer.start();
            file.close();
        } catch(Exception ex) {
            // Logging
            ex.printStackTrace();
        }
    }

    /**
     * Identical check on the shared player; called from onStop and before each alarm sound.
     */
    private void stopOrderAlarmAlert() {
        try {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch(Exception ex) {
            // Logging
            ex.printStackTrace();
        }
    }

    /**
     * bookingDate is in seconds and is multiplied by 1000 for Date, so 3600 becomes 3,600,000 ms.
     * A value of 0 or less means no booking time, and the method returns before building a dialog
     * or playing a sound. The sound plays only when soundAlert is true: event-driven alarms pass
     * true, and alarms from queued intents pass false.
     */
    private void showOrderAlarm(long bookingDate, boolean soundAlert, Runnable onViewAction) {
        // If time unavailable
        if(bookingDate <= 0) return;
        // Format start time string
        String startTimeString = DateTimeUtils.getFormatter(this).getRelativeTime(
                "dd/MM HH:mm",
                new Date(bookingDate * 1000));
        // Alert content
        String alertText = String.format(
                getString(R.string.activity_main_booking_reminder_message),
                startTimeString
        );
        // Show System Dialog
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(null, alertText, null)
                .positiveButton(R.string.activity_main_booking_reminder_action_view, null, e -> {
                    // View Action to activate
                    onViewAction.run();
                    // Dismiss dialog
                    e.dismiss();
                    return null;
                }).negativeButton(R.string.activity_main_booking_reminder_action_ignore, null, e -> {
                    // Dismiss dialog
                    e.dismiss();
                    return null;
                }).cancelable(true);
        // Each call builds a new cancelable dialog. The caller's action runs only from the View
        // button, before the dialog is dismissed.
        dialog.show();
        this.ensureDialogSafe(dialog);
        // Sound alert if needed
        if(soundAlert) this.playOrderAlarmAlert();
    }

    /**
     * Drains UIIntentHolder until poll returns null, so every queued intent is handled in one
     * pass. Intents with no extras, or whose type is not smv-show-order, are dropped.
     */
    private void processIntent() {
        // Walk through the pending intents
        Intent intent;
        while((intent = UIIntentHolder.poll()) != null) {
            Bundle bundle = intent.getExtras();
            // If bundle not set
            if(bundle == null) continue;
            // Check operation
            if(!"smv-show-order".equals(bundle.getString("type")))
                continue;
            // The detail fields come from extras with fixed key names. Sound alert and required
            // action default to false when absent.
            int mode = bundle.getInt("smv-order-detail-mode", -1);
            long orderId = bundle.getLong("smv-order-detail-id", -1);
            boolean soundAlert = bundle.getBoolean("smv-order-detail-sound-alert",  false);
            boolean requireAction = bundle.getBoolean(
                    "smv-order-detail-require-action",
                    false
            );
            // If mode or id not set
            if(mode == 0 || orderId == 0)
                continue;
            // A non-zero booking alarm takes priority over the reminder fields. It shows the alarm
            // dialog without sound, and the order opens only if View is tapped.
            long bookingAlarm = bundle.getLong("smv-order-detail-booking-alarm", 0);
            String should = bundle.getString("smv-order-detail-activity-reminder-should");
            String nearBy = bundle.getString("smv-order-detail-activity-reminder-nearby");
            // Parse should and near
            OrderActivityReminderEvent.Should shouldValue = null;
            Boolean nearByValue = null;
            // Both reminder strings must be non-empty. If should is not an enum constant, valueOf
            // throws and both values stay null, so the plain request below is used.
            // Boolean.valueOf never throws, so any nearby text other than true reads as false.
            if(StringUtils.isNotEmpty(should) && StringUtils.isNotEmpty(nearBy))
                try {
                    shouldValue = OrderActivityReminderEvent.Should.valueOf(should);
                    nearByValue = Boolean.valueOf(nearBy);
                } catch(Exception ex) {
                    // Logging
                    ex.printStackTrace();
                }
            // If booking alarm available
            if(bookingAlarm != 0)
                // Show order alarm
                this.showOrderAlarm(bookingAlarm, false, () -> {
                    // Request order fragment
                    this.requestOrderFragment(mode, orderId, soundAlert, requireAction);
                });
            // If should and near not null
            else if(shouldValue != null && nearByValue != null) // Request order fragment expecting input
                this.requestOrderFragment(mode, orderId, soundAlert, requireAction,
                        shouldValue == OrderActivityReminderEvent.Should.Call,
                        shouldValue == OrderActivityReminderEvent.Should.Arrive,
                        shouldValue == OrderActivityReminderEvent.Should.Finish,
                        nearByValue
                );
            else // Request order fragment
                this.requestOrderFragment(mode, orderId, soundAlert, requireAction);
        }
    }

    /**
     * Picks the status text in priority order: on duty, then updating, then queuing (with region
     * and position), then rollbackable, otherwise no queue. It then recolours the top bar to
     * match.
     */
    private void updateQueueInfo() {
        boolean isOnDuty = OrderListModel.getInstance(SessionProvideModel.getInstance())
                .isOnDuty(UserRole.Driver);
        QueueInfo queue = QueueModel.getInstance().getQueue();
        // Queue & Out of region or no location
        QueueGuardStatusEvent cachedQueueGuardStatus = EventBus.getDefault().getStickyEvent(
                QueueGuardStatusEvent.class
        );
        // Region and location warnings apply only while queuing, and only when a sticky
        // QueueGuardStatusEvent is cached. Without one, both flags stay false.
        boolean absentRegion =
                queue.queuing
                && cachedQueueGuardStatus != null
                && cachedQueueGuardStatus.outOfRegion;
        // Requires absentRegion as well, so a missing location is only reported when out of region
        // too. noLocation alone changes nothing.
        boolean absentLocation =
                absentRegion
                && cachedQueueGuardStatus.noLocation;
        if(isOnDuty)
            this.mMenuTopStatusTextView.setText(R.string.activity_main_queue_onduty);
        else if(queue.updating)
            this.mMenuTopStatusTextView.setText(R.string.activity_main_queue_updating);
        else if(queue.queuing) {
            // The region name is taken in the current UI language; an unknown region id gives an
            // empty name.
            GetDistrictListDTO.Region region = RuntimeData.getCommon("DRIVER")
                    .getRegion(queue.originRegionId);
            String regionName = region != null
                    ? region.name.get(UIResource.getCurrentLanguageString(this))
                    : "";
            // Use the position of the preferred carrier if set
            int position = queue.globalPosition;
            // A preferred carrier (stored as -1 when unset) replaces the global position with that
            // carrier's position. If several entries share the id, the last one wins. If none
            // match, the global position stays.
            int preferedCarrierId = UIPreference.create(this).get("queue-summary-carrier", -1);
            if(preferedCarrierId != -1)
                for(GetDriverQueueDTO.Position.CarrierPosition carrierPosition : queue.carrierPositions) {
                    if(carrierPosition.carrierId != preferedCarrierId)
                        continue;
                    position = carrierPosition.position;
                }
            // Picks the string in the same order as toggleTopBarColor: no location, then wrong
            // region, then the normal queuing text.
            int queuingStringId;
            if(absentLocation)
                queuingStringId = R.string.activity_main_queue_queuing_nolocation;
            else {
                if(absentRegion)
                    queuingStringId = R.string.activity_main_queue_queuing_warning;
                else
                    queuingStringId = R.string.activity_main_queue_queuing;
            }
            // The region name and position are passed as the two format arguments, in that order.
            String queuingText = String.format(this.getString(queuingStringId), regionName, position);
            this.mMenuTopStatusTextView.setText(queuingText);
        }
        else if(queue.rollbackable)
            this.mMenuTopStatusTextView.setText(R.string.activity_main_queue_rollbackable);
        else
            this.mMenuTopStatusTextView.setText(R.string.activity_main_queue_no_queue);
        // Change top bar color
        this.toggleTopBarColor();
    }

    /**
     * finishAffinity closes this activity and the activities below it in the task, so
     * LaunchActivity is left as the entry point.
     */
    private void goLaunchActivity() {
        // Go to launch activity
        this.startActivity(new Intent(this, LaunchActivity.class));
        this.finishAffinity();
    }

    /**
     * Always starts with empty tag lists for tabs 0 to 3; onCreate then replaces them with the
     * saved lists on recreation. After recreation each fragment is looked up by its tag. Any
     * fragment not found, which is all of them on a fresh start, is created and added: the queue
     * panel in the queue container, the four tab roots in the main container. The More callback is
     * set every time because it is attached here, not restored. The tab array order must match
     * mMenuItem.
     */
    private void initialFragments(Bundle savedInstanceState) {
        // One virtual container list per tab
        this.mTabVirtualContainers = new HashMap<>();
        this.mTabVirtualContainers.put(0, new ArrayList<>());
        this.mTabVirtualContainers.put(1, new ArrayList<>());
        this.mTabVirtualContainers.put(2, new ArrayList<>());
        this.mTabVirtualContainers.put(3, new ArrayList<>());
        // Resolve fragment(s) from saved instance
        if(savedInstanceState != null) {
            // Resolve queue fragment
            this.mQueueFragment = (QueueFragment)this.getFragmentStore()
                    .findFragmentByTag(TAG_FRAGMENTQUEUE);
            // Resolve queue fragment
            this.mQueueFragment = (QueueFragment)this.getFragmentStore()
                    .findFragmentByTag(TAG_FRAGMENTQUEUE);
            // Resolve home fragment
            this.mHomeFragment = (HomeFragment)this.getFragmentStore()
                    .findFragmentByTag(TAG_FRAGMENTHOME);
            // Resolve list order fragment
            this.mListOrderFragment = (ListOrderFragment)this.getFragmentStore()
                    .findFragmentByTag(TAG_FRAGMENTLISTORDER);
            // Resolve list my order fragment
            this.mListClientMyOrderFragment = (ListClientMyOrderFragment)this.getFragmentStore()
                    .findFragmentByTag(TAG_FRAGMENTLISTMYORDER);
            // Resolve more fragment
            this.mMoreFragment = (MoreFragment) this.getFragmentStore()
                    .findFragmentByTag(TAG_FRAGMENTMORE);
        }
        // Create default fragment if required
        if(this.mQueueFragment == null) {
            // Added only when no tagged queue fragment was found, so recreation does not stack a
            // second queue panel.
            this.mQueueFragment = new QueueFragment();
            this.getFragmentStore().add(
                    QUEUE_CONTAINER_ID,
                    this.mQueueFragment,
                    true,
                    TAG_FRAGMENTQUEUE
            );
        }
        // Create default fragment if required
        if(this.mHomeFragment == null) {
            this.mHomeFragment = new HomeFragment();
            this.getFragmentStore().add(
                    MAIN_CONTAINER_ID,
                    this.mHomeFragment,
                    true,
                    TAG_FRAGMENTHOME
            );
        }
        // Create default fragment if required
        if(this.mListOrderFragment == null) {
            this.mListOrderFragment = new ListOrderFragment();
            this.getFragmentStore().add(
                    MAIN_CONTAINER_ID,
                    this.mListOrderFragment,
                    true,
                    TAG_FRAGMENTLISTORDER
            );
        }
        // Create default fragment if required
        if(this.mListClientMyOrderFragment == null) {
            this.mListClientMyOrderFragment = new ListClientMyOrderFragment();
            this.getFragmentStore().add(
                    MAIN_CONTAINER_ID,
                    this.mListClientMyOrderFragment,
                    true,
                    TAG_FRAGMENTLISTMYORDER
            );
        }
        // Create default fragment if required
        if(this.mMoreFragment == null) {
            this.mMoreFragment = new MoreFragment();
            this.getFragmentStore().add(
                    MAIN_CONTAINER_ID,
                    this.mMoreFragment,
                    true,
                    TAG_FRAGMENTMORE
            );
        }
        // Set callback
        this.mMoreFragment.setCallback(new MoreFragment.Callback() {
            @Override
            public void onRequireLogout() {
                MainActivity.this.logout();
            }
            @Override
            public void onRequireShutdown() {
                MainActivity.this.shutdown();
            }
            @Override
            public void onRequireRestart() {
                MainActivity.this.restart();
            }
        });
        // Setup array
        this.mTabFragments = new BaseFragment[] {
                mHomeFragment, mListOrderFragment, mListClientMyOrderFragment, mMoreFragment
        };
    }

    /**
     * The queue panel stays added and is only shown or hidden; onBackStarted checks its visibility
     * to decide who handles back.
     */
    private void showQueueScene() {
        // Show queue scene
        this.getFragmentStore().show(mQueueFragment);
    }

    private void hideQueueScene() {
        // Hide queue scene
        this.getFragmentStore().hide(mQueueFragment);
    }

    /**
     * For every tab, walks its tag list from last to first, showing the fragments for the selected
     * tab and hiding them for the others, then does the same for the tab's root fragment. Tags
     * whose fragment no longer exists are skipped.
     */
    private void toggleTabFragments() {
        for(int x = 0; x < this.mTabFragments.length; x++) {
            BaseFragment sourceFragment = this.mTabFragments[x];
            List<String> sourceFragmentVirtualContainers = this.mTabVirtualContainers.get(x);
            // Toggle
            if(x == this.mMenuIndex) {
                // Show all virtual container(s) fragment(s)
                for(int y = sourceFragmentVirtualContainers.size() - 1; y >= 0; y--) {
                    // A stale tag returns null here, because its fragment may have been removed
                    // without the tag being taken off the list.
                    BaseFragment virtualContainerFragment = (BaseFragment) this.getFragmentStore()
                            .findFragmentByTag(sourceFragmentVirtualContainers.get(y));
                    // If target fragment available
                    if(virtualContainerFragment != null)
                        this.getFragmentStore().show(virtualContainerFragment);
                }
                // Show target fragment
                this.getFragmentStore().show(sourceFragment);
            } else {
                // Hide all virtual container(s) fragment(s)
                for(int y = sourceFragmentVirtualContainers.size() - 1; y >= 0; y--) {
                    BaseFragment virtualContainerFragment = (BaseFragment) this.getFragmentStore()
                            .findFragmentByTag(sourceFragmentVirtualContainers.get(y));
                    // If target fragment available
                    if(virtualContainerFragment != null)
                        this.getFragmentStore().hide(virtualContainerFragment);
                }
                // Hide target fragment
                this.getFragmentStore().hide(sourceFragment);
            }
        }
    }

    /**
     * Links each saved order id to the fragment found under its formatted tag. Ids with no
     * fragment are dropped. Each fragment that is found gets this activity as its callback again
     * and is tracked in mOrderFragments.
     */
    private void restoreOrderFragment(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Resolve order fragments
            long[] orderIds = savedInstanceState.getLongArray(BUNDLETAG_ORDERFRAGMENTS);
            if(orderIds != null) {
                for(long orderId : orderIds) {
                    OrderFragment orderFragment = (OrderFragment)this.getFragmentStore()
                            .findFragmentByTag(String.format(
                                    Locale.getDefault(),
                                    TAG_FRAGMENTORDERS,
                                    orderId
                            ));
                    // If order fragment found
                    if(orderFragment != null) {
                        // Set callback
                        orderFragment.setCallback(this);
                        // Put to array for manage
                        mOrderFragments.put(orderId, orderFragment);
                    }
                }
            }
        }
    }

    /**
     * The plain request leaves all four activity-reminder ask flags false.
     */
    private void requestOrderFragment(int mode, long orderId, boolean soundAlert, boolean requireAction) {
        this.requestOrderFragment(mode, orderId, soundAlert, requireAction, false, false, false, false);
    }

    /**
     * Returns without change if the fragment store is not ready, or if the same order's fragment
     * is already added, visible and on top of the order container. Otherwise any fragment for that
     * id is removed, and a new one with fresh arguments is added and tracked. A repeated request
     * with different flags therefore replaces the old view.
     */
    private void requestOrderFragment(int mode, long orderId, boolean soundAlert, boolean requireAction,
                                      boolean askCall, boolean askArrive,
                                      boolean askFinish, boolean askNearby) {
        FragmentStore fragmentStore = this.getFragmentStore();
        // If fragment store not available yet
        if(fragmentStore == null)
            return;
        // If targeted order fragment opened
        OrderFragment orderFragment = mOrderFragments.get(orderId);
        // A tracked fragment that is hidden, detached or below another order fragment is replaced
        // rather than brought to the front.
        if(orderFragment != null) {
            // If order fragment added and visible and top fragment
            if(orderFragment.isAdded() && orderFragment.isVisible()
                    && orderFragment.equals(fragmentStore.getTopFragment(ORDER_CONTAINER_ID)))
                // Do nothing
                return;
            // Dismiss order fragment
            this.dismissOrderFragment(orderId);
        }
        // Show order fragment
        Bundle orderFragmentBundle = new Bundle();
        // OrderFragment reads these argument keys; "id" is also the key onRequestDismiss and
        // onRequestRejectAndDismiss read back.
        orderFragmentBundle.putInt("mode", mode);
        orderFragmentBundle.putLong("id", orderId);
        orderFragmentBundle.putBoolean("sound-alert", soundAlert);
        orderFragmentBundle.putBoolean("require-action", requireAction);
        // Activity reminder related
        orderFragmentBundle.putBoolean("ask-call", askCall);
        orderFragmentBundle.putBoolean("ask-arrive", askArrive);
        orderFragmentBundle.putBoolean("ask-finish", askFinish);
        orderFragmentBundle.putBoolean("ask-nearby", askNearby);
        // Show fragment
        OrderFragment newOrderFragment = new OrderFragment();
        newOrderFragment.setArguments(orderFragmentBundle);
        newOrderFragment.setDefaultAnimation();
        newOrderFragment.setCallback(this);
        // The tag must use the same format as in restoreOrderFragment, or the fragment cannot be
        // found after recreation.
        this.getFragmentStore().add(
                ORDER_CONTAINER_ID,
                newOrderFragment,
                String.format(Locale.getDefault(), TAG_FRAGMENTORDERS, orderId)
        );
        // Add to manage array
        mOrderFragments.put(orderId, newOrderFragment);
    }

    /**
     * An id that is not tracked does nothing. Otherwise the fragment is removed from the order
     * container and dropped from tracking, so the saved order ids stay in step.
     */
    private void dismissOrderFragment(long orderId) {
        OrderFragment orderFragment = mOrderFragments.get(orderId);
        // If order fragment not found
        if(orderFragment == null)
            return;
        // Remove order fragment
        this.getFragmentStore().remove(ORDER_CONTAINER_ID, orderFragment);
        // Remove from manage array
        mOrderFragments.remove(orderId);
    }

    /**
     * Ignores indexes past the last menu item and taps on the tab that is already active.
     * Otherwise it records the index and then updates the tab fragments, the back button and the
     * menu highlight. toggleBackButton reads the new mMenuIndex, so the index is set first.
     */
    private void menuItemClick(int index) {
        if(index >= mMenuItem.length)
            return;
        // If it is already active
        if(index == this.mMenuIndex)
            return;
        mMenuIndex = index;
        // Toggle tab fragments
        this.toggleTabFragments();
        // Toggle back button
        this.toggleBackButton();
        // Change menu item style
        this.toggleMenuBarItems();
    }

    /**
     * Counts the tags in the current tab's list whose fragment still exists. For example, two tags
     * with one fragment gone count as 1, which shows the back button; 0 hides it. If the map or
     * the index's list is missing, the previous state is kept.
     */
    private void toggleBackButton() {
        int backButtonState = this.mBackButtonState;
        // If parent tab available
        if(mTabVirtualContainers != null && mTabVirtualContainers.containsKey(mMenuIndex)) {
            // Only fragments that still exist count, so a stale tag left in the list does not keep
            // the back button visible.
            int availableVirtualContainers = 0;
            // Check the available virtual container
            for (String virtualContainerTag : mTabVirtualContainers.get(mMenuIndex))
                if (this.getFragmentStore().findFragmentByTag(virtualContainerTag) != null)
                    // Up number
                    availableVirtualContainers++;
            // Set back button state
            if (availableVirtualContainers == 0)
                backButtonState = BACKBUTTON_STATE_HIDE;
            else // If total of active fragments more than 0
                backButtonState = BACKBUTTON_STATE_SHOW;
        }
        // If no need change back button visibility
        if(this.mBackButtonState == backButtonState)
            return;
        // Change back button visibility
        this.mMenuTopBackLayout.setVisibility(backButtonState == BACKBUTTON_STATE_SHOW
                ? View.VISIBLE
                : View.GONE
        );
        // Save state
        this.mBackButtonState = backButtonState;
    }

    /**
     * Finds the earliest-added tag in the current tab's list whose fragment still exists and gives
     * that fragment the back press. If it returns false, the fragment is removed from the main
     * container. Returns false only when no such fragment exists, which leads onBackEnded to
     * exitIntended.
     */
    private boolean onBackTab() {
        // Check tab fragment has higher priority use back press
        if(mTabVirtualContainers != null && mTabVirtualContainers.size() > mMenuIndex)
            for(String virtualContainerTag : mTabVirtualContainers.get(mMenuIndex)) {
                BaseFragment virtualContainerFragment = (BaseFragment) this.getFragmentStore()
                        .findFragmentByTag(virtualContainerTag);
                // If virtual container not available
                if(virtualContainerFragment == null)
                    continue;
                // Override back press
                if(!virtualContainerFragment.onBackPressed())
                    this.getFragmentStore().remove(MAIN_CONTAINER_ID, virtualContainerFragment);
                // Only one tagged fragment is handled per back press, even when several are
                // present.
                return true;
            }
        return false;
    }

    /**
     * Tab fragments call this to record a tag under the currently selected tab. add does not check
     * for duplicates, so the same tag can appear twice.
     */
    @Override
    public void addFragmentToCurrentTab(String tag) {
        this.addFragmentToTab(tag, mMenuIndex);
    }

    /**
     * Only tabs 0 to 3 have lists; any other index finds no list.
     */
    @Override
    public void addFragmentToTab(String tag, int tabIndex) {
        mTabVirtualContainers.get(tabIndex).add(tag);
    }

    @Override
    public void removeFragmentToCurrentTab(String tag) {
        this.removeFragmentToTab(tag, mMenuIndex);
    }

    /**
     * ArrayList.remove(Object) removes only the first matching tag.
     */
    @Override
    public void removeFragmentToTab(String tag, int tabIndex) {
        mTabVirtualContainers.get(tabIndex).remove(tag);
    }

    /**
     * Follows the same priorities as updateQueueInfo: on duty first, then queuing with its
     * no-location and wrong-region shades, then rollbackable, otherwise the normal colour.
     */
    private void toggleTopBarColor() {
        boolean isOnDuty = OrderListModel.getInstance(SessionProvideModel.getInstance())
                .isOnDuty(UserRole.Driver);
        QueueInfo queue = QueueModel.getInstance().getQueue();
        // Rollback colouring applies only when not queuing, because queuing is checked first.
        boolean isInRollback = !queue.queuing && queue.rollbackable;
        // Queue & Out of region or no location
        QueueGuardStatusEvent cachedQueueGuardStatus = EventBus.getDefault().getStickyEvent(
                QueueGuardStatusEvent.class
        );
        // Same region and location rule as in updateQueueInfo: both flags need active queuing and
        // a cached guard status.
        boolean absentRegion =
                queue.queuing
                && cachedQueueGuardStatus != null
                && cachedQueueGuardStatus.outOfRegion;
        boolean absentLocation =
                absentRegion
                && cachedQueueGuardStatus.noLocation;
        if(isOnDuty)
            TopBarColorizer.setColor(this, UIResource.getColor(this, R.color.topBarColorDuty));
        else if(queue.queuing)
            if(absentLocation)
                TopBarColorizer.setColor(this, UIResource.getColor(this, R.color.topBarColorQueueNoLocation));
            else {
                if(absentRegion)
                    TopBarColorizer.setColor(
                            this,
                            UIResource.getColor(this, R.color.topBarColorQueueWrongLocation)
                    );
                else
                    TopBarColorizer.setColor(this, UIResource.getColor(this, R.color.topBarColorQueue));
            }
        else if(isInRollback)
            TopBarColorizer.setColor(this, UIResource.getColor(this, R.color.topBarColorRollbackable));
        else
            TopBarColorizer.setColor(this, UIResource.getColor(this, R.color.topBarColorNormal));
    }

    /**
     * Marks exactly the item at mMenuIndex as selected; with an index of -1 none is selected.
     */
    private void toggleMenuBarItems() {
        for(int x = 0; x < mMenuItem.length; x++)
            this.mMenuItem[x].setSelected(this.mMenuIndex == x);
    }

    /**
     * Shows totals 1 to 9 as the number and totals above 9 as "+", so 12 shows "+". The badge is
     * hidden when there is no sticky event or the total is 0 or less.
     */
    private void updateCount() {
        // Update order info
        CurrentOrderNumberChangedEvent currentOrderNumberChangedEvent = EventBus.getDefault()
                .getStickyEvent(CurrentOrderNumberChangedEvent.class);
        if (currentOrderNumberChangedEvent != null
                && currentOrderNumberChangedEvent.total > 0
                && currentOrderNumberChangedEvent.total <= 9) {
            mMenuBottomBadge2TextView.setText(String.valueOf(currentOrderNumberChangedEvent.total));
            mMenuBottomBadge2TextView.setVisibility(View.VISIBLE);
        } else if (currentOrderNumberChangedEvent != null
                && currentOrderNumberChangedEvent.total > 9) {
            // Totals of 10 or more are shown as a single "+" so the badge keeps one character.
            mMenuBottomBadge2TextView.setText("+");
            mMenuBottomBadge2TextView.setVisibility(View.VISIBLE);
        } else
            mMenuBottomBadge2TextView.setVisibility(View.GONE);
    }

    /**
     * When SClick.check with key exit-intended and 1250 passes, the user is warned: the dialog
     * until they acknowledge it, a toast after that. When the check fails, the task moves to the
     * background without finishing the activity.
     */
    private void exitIntended() {
        if(SClick.check("exit-intended", 1250)) {
            // If need acknowledge
            if(!UIPreference.create(this).get(
                    "main-exit-acknowledged",
                    false
            ))
                // Show acknowledge
                this.mExitAcknowledgeDialog.show();
            else // Show toast with hint
                ToastUtils.show(this, R.string.activity_main_exit_message);
        } else
            // Move to background
            this.moveTaskToBack(true);
    }

    /**
     * Runs on every onStart, so the time dialog comes back after each return until the clock is
     * judged accurate.
     */
    private void checkDeviceTime() {
        // If device time not accurate
        if(!ServerTime.isDeviceTimeAccuracy(this))
            // Show dialog
            this.mTimeSettingDialog.show();
    }

    /**
     * API 23 and above only. When the app is not exempt from battery optimizations, a new
     * non-cancelable dialog offers the system exemption request for this package. Only onCreate
     * calls it.
     */
    private void checkBatteryOptimization() {
        // Check current Android level number
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(!pm.isIgnoringBatteryOptimizations(packageName)) {
                MaterialDialog remindDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                        .title(R.string.activity_main_battery_alert_title, null)
                        .message(R.string.activity_main_battery_alert_message, null, null)
                        .negativeButton(R.string.common_control_button_cancel, null, e -> {
                            e.dismiss();
                            return null;
                        }).positiveButton(R.string.common_control_button_ok, null, e -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // The request screen needs this app's package as a package: URI in the
                            // intent data.
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                            e.dismiss();
                            return null;
                        }).cancelable(false);
                this.ensureDialogSafe(remindDialog);
                remindDialog.show();
            }
        }
    }

    /**
     * runWithService runs the action with the core service available; logout itself is left to the
     * service.
     */
    private void logout() {
        this.runWithService(() -> this.getCoreService().logout());
    }

    /**
     * The toast is shown right away and does not wait for the restart to finish. Passing true
     * selects the silent restart.
     */
    private void restartSilent() {
        this.runWithService(() -> this.getCoreService().restart(true));
        // Show the restart toast
        ToastUtils.show(this, this.getString(R.string.activity_main_app_restarting));
    }

    /**
     * Finishes every activity in this task before the service restarts without the silent flag.
     */
    private void restart() {
        this.runWithService(() -> {
            this.finishAffinity();
            this.getCoreService().restart(false);
        });
    }

    /**
     * Finishes the task's activities first, then asks the core service to exit.
     */
    private void shutdown() {
        this.runWithService(() -> {
            this.finishAffinity();
            this.getCoreService().exit();
        });
    }

    /**
     * Stores the chosen debug configuration and force-restarts from LaunchActivity so the new
     * configuration is used.
     */
    private void changeDebugConfig(int index) {
        try {
            // Set debug config
            LocalConfiguration.setDebugConfig(this, index);
            // Force restart app
            AppUtil.forceRestartApp(this, LaunchActivity.class);
        } catch(ArrayIndexOutOfBoundsException ex) {
            // An index the setter rejects gives a generic error toast, and the app does not
            // restart.
            ToastUtils.show(this, R.string.common_exception);
        }
    }
}

/*
 * Shows one order on a screen with two modes, driver or client, chosen by the mode argument, and
 * drives the actions each side can take on it. checkOrder reads the order from OrderDataModel, or
 * fetches it through OrderPendingModel when it is missing, and EventBus events trigger later
 * checks. renderView fills in the fixed details, and updateAction picks the visible buttons and
 * slides the action panel through setActionLayout. While the fragment is resumed, a Handler loop
 * runs updateStatus once a second to draw the status line, the driver's accept countdown with its
 * optional auto-decline, and client arrival tracking. Commands go through model objects whose
 * callbacks clear a shared loading flag and refetch the order.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.model.LatLng;

import hk.renronor.gws.android.afragment.ui.fragmentmanage.FragmentStore;
import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.convertor.DriverOrderCancelReasonConvertor;
import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.OrderMonitoringModel;
import hk.renronor.smv.androiddriver.bg.models.QueueModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.enums.DriverOrderConfirmCancelReason;
import hk.renronor.smv.androiddriver.bg.objects.enums.DriverOrderGiveupCancelReason;
import hk.renronor.smv.androiddriver.bg.objects.events.ClientOrderResultEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderProcessCompleteEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverOrderAssignSuccessEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderAwaitingActionEvent;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.helpers.TopBarColorizer;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.models.InputValidationModel;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.models.order.ClientOrderCancelModel;
import hk.renronor.smv.androidlibrary.bg.models.order.ClientOrderTrackingModel;
import hk.renronor.smv.androidlibrary.bg.models.order.DriverOrderAcceptModel;
import hk.renronor.smv.androidlibrary.bg.models.order.DriverOrderActionModel;
import hk.renronor.smv.androidlibrary.bg.models.order.DriverOrderCancelModel;
import hk.renronor.smv.androidlibrary.bg.models.order.OrderDataModel;
import hk.renronor.smv.androidlibrary.bg.models.order.OrderPendingModel;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndexAcceptable;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.CustomerOrderCancelReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverOrderAcceptFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderStatus;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.events.OrderUpdateFailEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.OrderUpdatedEvent;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;
import hk.renronor.smv.androidlibrary.ui.helper.EnumTranslator;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.fractionlayout.FractionLinearLayout;
import hk.renronor.smv.androidlibrary.ui.views.scrollview.MeasurableScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment reads its arguments in onCreateView, so they must be set before its view is
 * created. The flags taken from them stay in the fields below and are changed by user actions for
 * the rest of the instance's life. Closing always goes through dismiss or rejectAndDismiss, which
 * give the request to the Callback when one is set.
 */
public class OrderFragment extends BaseFragment {

    /**
     * Argument keys. ARGS_MODE must hold MODE_DRIVER or MODE_CLIENT when a bundle is given.
     * ARGS_ORDER_ID defaults to -1, and with that value checkOrder and checkOrderIndex close the
     * fragment at once.
     */
    public static final String ARGS_MODE = "mode";
    public static final String ARGS_ORDER_ID = "id";
    /**
     * ARGS_SOUND_ALERT starts a looping alert in onStart and stops it in onStop.
     * ARGS_REQUIRE_ACTION hides the close button, makes back presses do nothing and posts a sticky
     * OrderAwaitingActionEvent until driverActionTook clears it.
     */
    public static final String ARGS_SOUND_ALERT = "sound-alert";
    public static final String ARGS_REQUIRE_ACTION = "require-action";
    /**
     * The four ask flags are passed to remindOrderAction only in driver mode. They pick which
     * prompt appears (call, arrive or finish) and whether the nearby wording is used.
     */
    public static final String ARGS_ASK_CALL = "ask-call";
    public static final String ARGS_ASK_ARRIVE = "ask-arrive";
    public static final String ARGS_ASK_FINISH = "ask-finish";
    public static final String ARGS_ASK_NEARBY = "ask-nearby";
    /**
     * Mode values. MODE_UNDEFINED is the default, and a bundle that lacks ARGS_MODE makes
     * onCreateView throw.
     */
    public static final int MODE_DRIVER = 1000;
    public static final int MODE_CLIENT = 1001;
    private static final int MODE_UNDEFINED = -1;

    /**
     * Action panel states. setActionLayout maps them to a yFraction of 1.0 for HIDE, 0.1 for
     * EXPAND and 0.55 for COLLAPSE. The panel starts in HIDE.
     */
    public static final int ACTIONSTATUS_HIDE = 2000;
    public static final int ACTIONSTATUS_EXPAND = 2001;
    public static final int ACTIONSTATUS_COLLAPSE = 2002;

    /**
     * Lets the host take over closing. When a callback is set, dismiss calls onRequestDismiss and
     * rejectAndDismiss calls onRequestRejectAndDismiss, and the fragment does not remove itself.
     * The reject variant is reached only from the driver decline path, whether manual or
     * automatic.
     */
    public interface Callback {
        void onRequestDismiss(OrderFragment fragment);
        void onRequestRejectAndDismiss(OrderFragment fragment);
    }

    /**
     * These durations are in seconds, the same unit as ServerTime.getServerTime(), which this
     * class multiplies by 1000 to build Date objects. The interval limits clientTracking requests,
     * the validity limits the age of tracking data, and the early threshold is used by
     * getClientTrackingValue.
     */
    private static final int TRACKING_INTERVAL = 60;
    private static final int TRACKING_DATA_VALID = 180;
    private static final int TRACKING_VALUE_EARLY_THRESHOLD = 300;

    private Callback mCallback;
    private int mMode = MODE_UNDEFINED;
    /**
     * Holds -1 until the arguments supply an id, and -1 means there is no order to show.
     */
    private long mOrderId = -1;
    private boolean mSoundAlert = false;
    private boolean mRequireAction = false;
    /**
     * Set only by driverActionTook. driverAutoRejectOrder checks it so that a scheduled
     * auto-decline does nothing once the driver has accepted, declined or otherwise acted.
     */
    private boolean mTookRequireAction = false;
    /**
     * Set when an arrive or finish request is sent, before its result comes back.
     * remindOrderAction checks them so it does not ask about a step already taken.
     */
    private boolean mTookArriveAction = false;
    private boolean mTookFinishAction = false;
    /**
     * True when the loaded order's driverId equals the session's representId. It picks the matched
     * or unmatched branch in updateActionForDriver and updateStatus, and it decides whether
     * customer contact details, addresses, recipients and contacts are shown.
     */
    private boolean mDriverMatch;
    /**
     * Set by fetchOrder and cleared when checkOrder finds the order. While it is set, the action
     * panel collapses to the updating row, and a matching OrderUpdateFailEvent opens the retry
     * dialog.
     */
    private boolean mAwaitingOrder = false;
    /**
     * Set around model calls through toggleActionLoading. Only updateActionForDriver reads it, and
     * it then shows the updating row in place of any driver buttons.
     */
    private MutableBoolean mActionLoading = new MutableBoolean(false);
    /**
     * mAccepting covers the time between sending an accept request and its result. mAcceptSucceed
     * stays true after success, so the unmatched WaitForDriver and Arranging cases keep the panel
     * collapsed rather than dismissing.
     */
    private boolean mAccepting = false;
    private boolean mAcceptSucceed = false;
    /**
     * The last state passed to setActionLayout. Comparing against it lets the panel animate only
     * when the state actually changes.
     */
    private int mActionStatus = ACTIONSTATUS_HIDE;
    /**
     * Raised when updateAction could not apply, for example while the fragment is paused or the
     * order is not yet loaded. The next driver checkOrder then redraws even if the order is
     * unchanged, and clears the flag.
     */
    private volatile boolean mUpdateActionPending = false;
    /**
     * Index picked in whichever reason list was open last. The driver cancel, driver give-up and
     * client cancel dialogs all share it, and each confirm method checks it against its own enum's
     * length.
     */
    private int mCancelReasonIndex = -1;
    /**
     * Stops the confirm-cancel dialog from being built again each time updateAction runs while the
     * order stays in Cancelling. Failure callbacks reset it so the dialog can appear again.
     */
    private boolean mConfirmCancelOrderShown = false;
    /**
     * Client tracking results. Each value is paired with the server time it was reported for, and
     * mTrackingLastTime marks the last request so clientTracking can space them out.
     */
    private Long mTrackingLocationTime;
    private LatLng mTrackingLocation;
    private Long mTrackingValueTime;
    private Long mTrackingValue;
    private Long mTrackingLastTime;

    /**
     * Lookup tables used for districts, roads, tolls, services and enum translations. Both modes
     * read the same "DRIVER" entry.
     */
    private IRuntimeDataCommon mRuntimeDataCommon;

    private MediaPlayer mMediaPlayer;

    /**
     * Format strings loaded once in onCreateView and later filled in by String.format in
     * renderView and renderTrips.
     */
    private String mTimeImmediateFormat;
    private String mTimeBookingFormat;
    private String mPassengersZeroString;
    private String mPassengersFormat;
    private String mHourlyFormat;
    private String mNonHourlyString;
    private String mThroughFormat;
    private String mDistrictViaFormat;
    private String mEstimationDistanceFormat;
    private String mEstimationTimeFormat;
    private String mPriceAmountString;
    private String mPriceQuoteString;
    private String mPricelistRemarkFormat;
    private String mCustomerNoNameString;
    private String mVipString;

    /**
     * mOrder is replaced on each checkOrder that finds the order. mOrderIndexAcceptable is the
     * acceptance window from OrderListModel, set only in driver mode, and updateStatus uses it for
     * the countdown.
     */
    private Order mOrder;
    private OrderIndexAcceptable mOrderIndexAcceptable;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * fragment. It runs the status loop, the auto-decline and the dialog auto-dismiss timers.
     */
    private Handler mHandler = new Handler();
    /**
     * The status loop body. updateStatus posts it again after one second, onResume starts it and
     * onPause removes it.
     */
    private Runnable mUpdateStatusRunnable = () -> updateStatus();
    private ObjectAnimator mActionAnimator;
    /**
     * Dialogs built once in onCreateView and shown again as needed. The others are created when
     * they are used.
     */
    private Dialog mOrderRetryDialog;
    private MaterialDialog mOrderStatusExceptionDialog;
    private Dialog mOrderAcceptBookingDialog;
    private Dialog mRollbackAlertDialog;
    private Dialog mOrderAssignedDialog;
    private Dialog mOrderCancelledDialog;

    /**
     * Three states: null means not yet decided, and true or false records the decision that
     * updateStatus makes the first time the accept window is due. Keeping it means the
     * auto-decline is scheduled at most once per fragment.
     */
    private Boolean mWillAutoDecline;

    private RelativeLayout mHeaderLayout;
    private TextView mHeaderTextView;
    private ImageButton mHeaderCloseButton;
    private MeasurableScrollView mMainScrollView;
    private FractionLinearLayout mActionLayout;
    private View mDriverActionCallLayout;
    private View mDriverActionNavigationLayout;
    private View mDriverActionArriveLayout;
    private View mDriverActionFinishLayout;
    private View mDriverActionCancelLayout;
    private View mDriverActionGiveupLayout;
    private View mDriverActionUndoCancelLayout;
    private View mDriverActionAcceptLayout;
    private View mDriverActionDeclineLayout;
    private View mClientActionCallLayout;
    private View mClientActionCancelLayout;
    private View mNonActionNoneLayout;
    private View mNonActionUpdateLayout;
    private View mStatusLayout;
    private MaterialProgressBar mStatusClientProgressBar;
    private MaterialProgressBar mStatusDriverProgressBar;
    private TextView mStatusTextView;
    private View mOrderAcceptableDescriptionDividerView;
    private TextView mOrderTimeDetailTextView;
    private TextView mOrderOtherDetailTextView;
    private View mOrderDriverCarrierInfoView;
    private TextView mOrderCarrierTextView;
    private TextView mOrderCarrierVipTextView;
    private ImageView mOrderClientIconImageView;
    private TextView mOrderThroughTextView;
    private TextView mOrderRemarkTextView;
    private ViewGroup mOrderTripsLayout;
    private ViewGroup mOrderServicesLayout;
    private View mOrderServicesDividerView;
    private View mOrderEstimationDistanceLayout;
    private TextView mOrderEstimationDistanceTextView;
    private View mOrderEstimationTimeLayout;
    private TextView mOrderEstimationTimeTextView;
    private View mOrderEstimationDividerView;
    private ViewGroup mOrderPriceTollContainerLayout;
    private ViewGroup mOrderPriceContainerLayout;
    private ViewGroup mOrderPriceRemarkContainerLayout;
    private View mOrderPriceTollDividerView;
    private View mOrderPriceRemarkDividerView;
    private View mOrderCustomerLayout;
    private TextView mOrderCustomerNameTextView;
    private TextView mOrderCustomerBusinessTextView;
    private TextView mOrderCustomerPhoneNumberTextView;
    private View mOrderDriverLayout;
    private TextView mOrderDriverNameTextView;
    private TextView mOrderDriverLicenseTextView;
    private View mOrderContactDividerView;

    /**
     * Must be called before any close request if the host wants to handle closing. Without a
     * callback the fragment removes itself from R.id.flOrderContainer through its FragmentStore.
     */
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);

        // Both modes use the same runtime data entry, which the render methods query for names and
        // translations.
        mRuntimeDataCommon = RuntimeData.getCommon("DRIVER");

        mHeaderLayout = (RelativeLayout)view.findViewById(R.id.rlHeader);
        mHeaderTextView = (TextView)view.findViewById(R.id.tvHeaderTitle);
        mHeaderCloseButton = (ImageButton)view.findViewById(R.id.ibHeaderClose);
        mMainScrollView = (MeasurableScrollView)view.findViewById(R.id.svMain);
        mActionLayout = (FractionLinearLayout)view.findViewById(R.id.flAction);
        mDriverActionCallLayout = view.findViewById(R.id.llDriverActionCall);
        mDriverActionNavigationLayout = view.findViewById(R.id.llDriverActionNavigation);
        mDriverActionArriveLayout = view.findViewById(R.id.llDriverActionArrive);
        mDriverActionFinishLayout = view.findViewById(R.id.llDriverActionFinish);
        mDriverActionCancelLayout = view.findViewById(R.id.llDriverActionCancel);
        mDriverActionGiveupLayout = view.findViewById(R.id.llDriverActionGiveup);
        mDriverActionUndoCancelLayout = view.findViewById(R.id.llDriverActionUndoCancel);
        mDriverActionAcceptLayout = view.findViewById(R.id.llDriverActionAccept);
        mDriverActionDeclineLayout = view.findViewById(R.id.llDriverActionDecline);
        mClientActionCallLayout = view.findViewById(R.id.llClientActionCall);
        mClientActionCancelLayout = view.findViewById(R.id.llClientActionCancel);
        mNonActionNoneLayout = view.findViewById(R.id.llNonActionNone);
        mNonActionUpdateLayout = view.findViewById(R.id.llNonActionUpdate);
        mStatusLayout = view.findViewById(R.id.cvStatus);
        mStatusClientProgressBar = (MaterialProgressBar)view.findViewById(R.id.mpbStatusClient);
        mStatusDriverProgressBar = (MaterialProgressBar)view.findViewById(R.id.mpbStatusDriver);
        mStatusTextView = (TextView)view.findViewById(R.id.tvStatus);
        mOrderAcceptableDescriptionDividerView = view.findViewById(R.id.vAcceptableDescriptionDivider);
        mOrderTimeDetailTextView = (TextView)view.findViewById(R.id.tvTimeDetail);
        mOrderOtherDetailTextView = (TextView)view.findViewById(R.id.tvOtherDetail);
        mOrderDriverCarrierInfoView = view.findViewById(R.id.llDriverCarrierInfo);
        mOrderCarrierTextView = (TextView)view.findViewById(R.id.tvCarrier);
        mOrderCarrierVipTextView = (TextView)view.findViewById(R.id.tvCarrierVip);
        mOrderClientIconImageView = (ImageView)view.findViewById(R.id.ivClient);
        mOrderThroughTextView = (TextView)view.findViewById(R.id.tvThrough);
        mOrderRemarkTextView = (TextView)view.findViewById(R.id.tvRemark);
        mOrderTripsLayout = (ViewGroup)view.findViewById(R.id.llTrips);
        mOrderServicesLayout = (ViewGroup)view.findViewById(R.id.llServices);
        mOrderServicesDividerView = view.findViewById(R.id.vServicesDivider);
        mOrderEstimationDistanceLayout = view.findViewById(R.id.llEstimationDistance);
        mOrderEstimationDistanceTextView = (TextView)view.findViewById(R.id.tvEstimationDistance);
        mOrderEstimationTimeLayout = view.findViewById(R.id.llEstimationTime);
        mOrderEstimationTimeTextView = (TextView)view.findViewById(R.id.tvEstimationTime);
        mOrderEstimationDividerView = view.findViewById(R.id.vEstimationDivider);
        mOrderPriceTollContainerLayout = (ViewGroup)view.findViewById(R.id.llPriceTollContainer);
        mOrderPriceContainerLayout = (ViewGroup)view.findViewById(R.id.llPriceContainer);
        mOrderPriceRemarkContainerLayout = (ViewGroup)view.findViewById(R.id.llPriceRemarkContainer);
        mOrderPriceTollDividerView = view.findViewById(R.id.vPriceTollDivider);
        mOrderPriceRemarkDividerView = view.findViewById(R.id.vPriceRemarkDivider);
        mOrderCustomerLayout = view.findViewById(R.id.llCustomer);
        mOrderCustomerNameTextView = (TextView)view.findViewById(R.id.tvCustomerName);
        mOrderCustomerBusinessTextView = (TextView)view.findViewById(R.id.tvCustomerBusiness);
        mOrderCustomerPhoneNumberTextView = (TextView)view.findViewById(R.id.tvCustomerPhoneNumber);
        mOrderDriverLayout = view.findViewById(R.id.llDriver);
        mOrderDriverNameTextView = (TextView) view.findViewById(R.id.tvDriverName);
        mOrderDriverLicenseTextView = (TextView) view.findViewById(R.id.tvDriverLicense);
        mOrderContactDividerView = view.findViewById(R.id.vContactDivider);

        // The client bar only spins while a driver is being looked for. The driver bar gets an
        // explicit progress value from updateStatus, so it is left determinate.
        mStatusClientProgressBar.setIndeterminate(true);
        mStatusClientProgressBar.setInterpolator(new AccelerateDecelerateInterpolator());
        // Places the panel at the HIDE position so that the first setActionLayout call, which
        // animates from 1.0, starts from where the panel really is.
        mActionLayout.setYFraction(1f);

        TopBarColorizer.add(getActivity(), mHeaderLayout);

        // Shown by the OrderUpdateFailEvent handler while a fetch is outstanding. Retry runs
        // checkOrder again, which fetches once more if the order is still missing, and Cancel
        // closes the fragment. Because the dialog cannot be cancelled, one of the two must be
        // chosen.
        mOrderRetryDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(R.string.order_download_error_message, null, null)
                .positiveButton(R.string.common_control_button_retry, null, materialDialog -> {
                    materialDialog.dismiss();
                    checkOrder();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    dismiss();
                    return null;
                })
                .cancelable(false);

        // Its message is filled in by showStatusExceptionDialog just before it is shown. OK closes
        // the whole fragment, because an order in the Exception state cannot be handled here.
        mOrderStatusExceptionDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .negativeButton(R.string.common_control_button_ok, null, materialDialog -> {
                    materialDialog.dismiss();
                    dismiss();
                    return null;
                })
                .cancelable(false);
        // With noAutoDismiss, each button handler dismisses the dialog itself. OK starts
        // driverAcceptOrder and then closes the dialog, and Cancel only closes it.
        mOrderAcceptBookingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.order_accept_booking_confirm_title, null)
                .message(R.string.order_accept_booking_confirm_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    driverAcceptOrder();
                    materialDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .noAutoDismiss()
                .cancelable(false);
        // Informational only, and it can be cancelled. showRollbackAlert shows it over the cancel
        // or give-up reason list.
        mRollbackAlertDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.order_cannot_rollback_alert_title, null)
                .message(R.string.order_cannot_rollback_alert_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(true);
        // Shown when another driver got the order or the driver's accept request lost. Closing it
        // closes the fragment through the listener set below.
        mOrderAssignedDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.order_assigned_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(false);

        // Shown when an unmatched driver sees the order cancelled or with no driver. Like the
        // assigned dialog, closing it closes the fragment.
        mOrderCancelledDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.order_cancelled_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(false);

        // Any dismissal, whether from OK or from the five-second timer in showAssignedDialog or
        // showCancelledDialog, closes the fragment.
        mOrderAssignedDialog.setOnDismissListener(dialog -> dismiss());
        mOrderCancelledDialog.setOnDismissListener(dialog -> dismiss());

        ensureDialogSafe(mOrderRetryDialog);
        ensureDialogSafe(mOrderStatusExceptionDialog);
        ensureDialogSafe(mOrderAcceptBookingDialog);
        ensureDialogSafe(mRollbackAlertDialog);
        ensureDialogSafe(mOrderAssignedDialog);

        // When there are no arguments at all, mMode and mOrderId keep their defaults. The first
        // checkOrder from onResume then sees id -1 and dismisses.
        Bundle args = getArguments();
        if (args != null) {
            mMode = args.getInt(ARGS_MODE, MODE_UNDEFINED);
            // A bundle without a mode is a programming error, so it fails fast instead of showing
            // an order with no role.
            if (mMode == MODE_UNDEFINED) {
                throw new IllegalArgumentException("Mode undefined");
            }
            mOrderId = args.getLong(ARGS_ORDER_ID, -1);
            mSoundAlert = args.getBoolean(ARGS_SOUND_ALERT, false);
            mRequireAction = args.getBoolean(ARGS_REQUIRE_ACTION, false);
            boolean askCall = args.getBoolean(ARGS_ASK_CALL, false);
            boolean askArrive = args.getBoolean(ARGS_ASK_ARRIVE, false);
            boolean askFinish = args.getBoolean(ARGS_ASK_FINISH, false);
            boolean askNearby = args.getBoolean(ARGS_ASK_NEARBY, false);
            // The reminder is built here, before the order is loaded. Because mOrder is usually
            // still null at this point, remindOrderAction's contactTime check for the call prompt
            // does not apply then.
            if (mMode == MODE_DRIVER)
                remindOrderAction(askCall, askArrive, askFinish, askNearby);
            // The sticky event lets other subscribers see that this order waits for the driver.
            // onStop and driverActionTook remove it, but only when its orderId still matches this
            // fragment's.
            if (mRequireAction)
                EventBus.getDefault().postSticky(new OrderAwaitingActionEvent(mOrderId));
        }

        mTimeImmediateFormat = UIResource.getString(this, R.string.order_time_immediate);
        mTimeBookingFormat = UIResource.getString(this, R.string.order_time_booking);
        mPassengersZeroString = UIResource.getString(this, R.string.order_passengers_zero);
        mPassengersFormat = UIResource.getString(this, R.string.order_passengers_ppl);
        mHourlyFormat = UIResource.getString(this, R.string.order_hourly);
        mThroughFormat = UIResource.getString(this, R.string.order_through);
        mNonHourlyString = UIResource.getString(this, R.string.order_nonhourly);
        mDistrictViaFormat = UIResource.getString(this, R.string.order_district_via);
        mEstimationDistanceFormat = UIResource.getString(this, R.string.order_estimation_distance);
        mEstimationTimeFormat = UIResource.getString(this, R.string.order_estimation_time);
        mPriceAmountString = UIResource.getString(this, R.string.order_price_amount);
        mPriceQuoteString = UIResource.getString(this, R.string.order_price_quote);
        mPricelistRemarkFormat = UIResource.getString(this, R.string.order_pricelistremark_format);
        mCustomerNoNameString = UIResource.getString(this, R.string.order_customer_noname);
        mVipString = UIResource.getString(this, R.string.order_vip);

        // Records one content view per created view, tagged with the order id and whether the
        // client or driver layout is shown.
        Answers.getInstance().logContentView(new ContentViewEvent()
            .putContentId(String.valueOf(mOrderId))
            .putContentType(mMode == MODE_CLIENT ? "Client" : "Driver"));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // While an action is required, the close tap is only logged and the screen stays open.
        // Otherwise it closes and is logged separately, so the two cases can be told apart.
        mHeaderCloseButton.setOnClickListener(v -> {
            if (mRequireAction) {
                Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Order-Button", "HeaderClose (Ignored)"));
            } else {
                dismiss();
                Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Order-Button", "HeaderClose"));
            }
        });

        mDriverActionCallLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverCallCustomer();
            Answers.getInstance().logCustom(new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverActionCall"));
        });

        mDriverActionNavigationLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverNavigation();
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverActionNavigation")));
        });

        mDriverActionArriveLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverArrive(false);
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverActionArrive")));
        });

        mDriverActionFinishLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverFinish(false);
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverActionFinish")));
        });

        mDriverActionCancelLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverCancelOrderIntention();
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverActionCancel")));
        });

        mDriverActionGiveupLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverGiveupOrder();
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverActionGiveup")));
        });

        mDriverActionUndoCancelLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverUndoCancelOrder();
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverActionUndoCancel")));
        });

        // A short tap never accepts. It shows a toast telling the driver to long-press, and it
        // does nothing when the order has not loaded.
        mDriverActionAcceptLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            if (mOrder == null) {
                return;
            }
            ToastUtils.showShort(this, R.string.order_accept_long_press);
            Answers.getInstance().logCustom(new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverAccept (Ignored)"));
        });

        // Returns true to consume the long press. Booking orders ask for confirmation through
        // mOrderAcceptBookingDialog first, and other order types are accepted at once. Returning
        // false when the order is missing leaves the event unconsumed.
        mDriverActionAcceptLayout.setOnLongClickListener(v -> {
            if (mOrder == null) {
                return false;
            }
            if (mOrder.type == OrderType.Booking)
                mOrderAcceptBookingDialog.show();
            else
                driverAcceptOrder();
            Answers.getInstance().logCustom(new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverAccept"));
            return true;
        });

        mDriverActionDeclineLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            ToastUtils.showShort(this, R.string.order_reject_long_press);
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverDecline (Ignored)")));
        });

        // Declining needs a long press but skips the SClick gate and the mOrder check.
        // driverRejectOrder clears the required action and hands closing to rejectAndDismiss.
        mDriverActionDeclineLayout.setOnLongClickListener(v -> {
            driverRejectOrder();
            Answers.getInstance().logCustom((new CustomEvent("click")
                .putCustomAttribute("Order-Button", "DriverDecline")));
            return true;
        });

        mClientActionCallLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            clientCallDriver();
            Answers.getInstance().logCustom(new CustomEvent("click")
                .putCustomAttribute("Order-Button", "ClientCall"));
        });

        mClientActionCancelLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            clientCancelOrder();
            Answers.getInstance().logCustom(new CustomEvent("click")
                .putCustomAttribute("Order-Button", "ClientCancel"));
        });

        // Tapping the customer block calls the customer. renderView makes the block visible only
        // for the matched driver, so other users cannot reach this handler.
        mOrderCustomerLayout.setOnClickListener(v -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }
            driverCallCustomer();
            Answers.getInstance().logCustom(new CustomEvent("click")
                .putCustomAttribute("Order-Button", "CustomerLayout (Call)"));
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mSoundAlert) {
            playSoundAlert();
        }
    }

    @Override
    public void onStop() {
        OrderAwaitingActionEvent orderAwaitingActionEvent = EventBus.getDefault().getStickyEvent(OrderAwaitingActionEvent.class);
        if (orderAwaitingActionEvent != null && orderAwaitingActionEvent.orderId == mOrderId) {
            EventBus.getDefault().removeStickyEvent(orderAwaitingActionEvent);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mSoundAlert) {
            stopSoundAlert();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkOrder();
        mHandler.post(mUpdateStatusRunnable);
        if (mMode == MODE_DRIVER)
            checkOrderIndex();
        updateCloseButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdateStatusRunnable);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
        else {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mRequireAction) {
            // ignore
        }
        else if (mAccepting) {
            // ignore
        }
        else {
            dismiss();
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderProcessCompleteEvent event) {
        checkOrder();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderUpdatedEvent event) {
        if (mMode == MODE_DRIVER)
            checkOrderIndex();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderUpdatedEvent event) {
        if (event.orderIds.contains(mOrderId))
            checkOrder();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderUpdateFailEvent event) {
        if (mAwaitingOrder) {
            if (event.orderIds.contains(mOrderId)) {
                mOrderRetryDialog.show();
            }
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(DriverOrderAssignSuccessEvent event) {
        if (mMode == MODE_DRIVER) {
            if (event.orderId == mOrderId) {
                if (mAccepting && !mAcceptSucceed) {
                    driverAcceptOrderSuccess();
                }
            }
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(ClientOrderResultEvent event) {
        if (mMode == MODE_CLIENT) {
            if (event.orderId == mOrderId) {
                fetchOrder();
            }
        }
    }

    /**
     * Plays the raw order_alert resource on a loop. A null descriptor returns quietly, and any
     * exception is printed and swallowed, so a broken sound never blocks the screen. The
     * descriptor is closed only after start. It is synchronized with stopSoundAlert so the two do
     * not run on the player at the same time.
     */
    private synchronized void playSoundAlert() {
        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.order_alert);
            if (afd == null) {
                return;
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(mp -> {
                try {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });
            mMediaPlayer.start();
            afd.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player only when it is playing. Errors are printed and ignored.
     */
    private synchronized void stopSoundAlert() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the fragment as awaiting and updates the panel at once, so the driver sees the
     * updating row. It then asks OrderPendingModel for the order with the role that matches the
     * mode. It does not wait for the result: a later checkOrder, triggered by OrderUpdatedEvent or
     * a retry, picks the order up from OrderDataModel.
     */
    private synchronized void fetchOrder() {
        mAwaitingOrder = true;
        updateAction();
        if (mMode == MODE_DRIVER) {
            OrderPendingModel.getInstance(SessionProvideModel.getInstance()).onRequired(UserRole.Driver, mOrderId);
        }
        else if (mMode == MODE_CLIENT) {
            OrderPendingModel.getInstance(SessionProvideModel.getInstance()).onRequired(UserRole.Guest, mOrderId);
        }
    }

    /**
     * The single entry point that loads mOrder. When the order is not in OrderDataModel, it shows
     * the progress bar and fetches. When it is found, it clears the awaiting state and redraws
     * only when the data or the pending flags call for it. Driver mode reads the session first so
     * it can work out mDriverMatch.
     */
    private synchronized void checkOrder() {
        // The -1 sentinel means no order was given, so the screen closes instead of fetching.
        if (mOrderId == -1) {
            dismiss();
        }
        else if (mMode == MODE_DRIVER) {
            Order order = OrderDataModel.getInstance(SessionProvideModel.getInstance()).getOrder(UserRole.Driver, mOrderId);
            if (order == null) {
                setProgressBar(true);
                fetchOrder();
            }
            else {
                // Saved before mAwaitingOrder is cleared so that the first check after a fetch
                // redraws even when lastChangeTime is unchanged. Otherwise the panel could stay on
                // the updating row.
                boolean isPending = mAwaitingOrder;
                mAwaitingOrder = false;
                setProgressBar(false);
                // The redraw runs inside the session callback because setOrderForDriver needs the
                // session's representId to work out mDriverMatch.
                SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session -> {
                    boolean shouldUpdateView = false;
                    // setOrderForDriver is called first so that mOrder and mDriverMatch are
                    // updated even when the other two flags alone would force the redraw.
                    if (setOrderForDriver(order, session.representId) || isPending || mUpdateActionPending) {
                        shouldUpdateView = true;
                    }
                    if (shouldUpdateView) {
                        renderView();
                        if (mUpdateActionPending) {
                            mUpdateActionPending = false;
                        }
                        updateAction();
                        // If the popup still waits for an action but the order has left
                        // WaitForDriver, the matter is settled elsewhere. driverActionTook then
                        // stops the alert and drops the required-action state.
                        if (mRequireAction) {
                            if (mOrder.status != OrderStatus.WaitForDriver) {
                                driverActionTook();
                            }
                        }
                    }
                });
            }
        }
        else if (mMode == MODE_CLIENT) {
            Order order = OrderDataModel.getInstance(SessionProvideModel.getInstance()).getOrder(UserRole.Guest, mOrderId);
            if (order == null) {
                setProgressBar(true);
                fetchOrder();
            }
            else {
                // Client mode has no session lookup and no pending snapshot. It redraws only when
                // the order is first loaded or its lastChangeTime differs.
                mAwaitingOrder = false;
                setProgressBar(false);
                if (setOrderForClient(order)) {
                    renderView();
                    updateAction();
                }
            }
        }
    }

    /**
     * Returns whether a redraw is needed. That is the case when there was no order yet or
     * lastChangeTime differs, for example 1700 stored against 1712 fetched. mOrder and
     * mDriverMatch are replaced in every case, even when nothing changed.
     */
    private boolean setOrderForDriver(Order order, long representId) {
        boolean changed = false;
        if (mOrder == null) {
            changed = true;
        }
        else if (mOrder.lastChangeTime != order.lastChangeTime) {
            changed = true;
        }
        mOrder = order;
        mDriverMatch = mOrder.driverId == representId;
        return changed;
    }

    /**
     * Same change test as setOrderForDriver, without the driver match, because client mode never
     * reads mDriverMatch.
     */
    private boolean setOrderForClient(Order order) {
        boolean changed = false;
        if (mOrder == null) {
            changed = true;
        }
        else if (mOrder.lastChangeTime != order.lastChangeTime) {
            changed = true;
        }
        mOrder = order;
        return changed;
    }

    /**
     * Refreshes the acceptance window from OrderListModel and redraws the action panel only when
     * the window changed. An order id of -1 dismisses, just as checkOrder does.
     */
    private void checkOrderIndex() {
        if (mMode != MODE_DRIVER) {
            return;
        }
        if (mOrderId == -1) {
            dismiss();
        }
        else {
            OrderIndexAcceptable orderIndex = OrderListModel.getInstance(SessionProvideModel.getInstance()).findIndex(mOrderId, false);
            if(!setOrderIndex(orderIndex)) {
                return;
            }
            updateAction();
        }
    }

    /**
     * Decides whether the window changed. Two non-null windows are compared with equals. Exactly
     * one null, the old or the new, counts as a change. Two nulls count as unchanged. The new
     * value is stored in every case.
     */
    private boolean setOrderIndex(OrderIndexAcceptable orderIndex) {
        boolean changed = false;
        if (mOrderIndexAcceptable != null && orderIndex != null) {
            if (!mOrderIndexAcceptable.equals(orderIndex)) {
                changed = true;
            }
        }
        else if (mOrderIndexAcceptable != null || orderIndex != null) {
            changed = true;
        }
        mOrderIndexAcceptable = orderIndex;
        return changed;
    }

    /**
     * Asks the driver about one step of the order while OrderMonitoringModel is locked, and
     * unlocks it when the dialog closes. Arrive takes priority over finish, and finish over call,
     * when choosing the message. The button handlers check askCall first.
     */
    private void remindOrderAction(boolean askCall, final boolean askArrive, final boolean askFinish, final boolean askNearby) {
        // askNearby alone shows nothing. It only changes the wording and the button actions of an
        // arrive or finish prompt.
        if (!askCall && !askArrive && !askFinish) {
            return;
        }
        // Each of the next three checks drops the whole prompt once its step is done: the customer
        // already contacted, or an arrive or finish request already sent.
        if (askCall) {
            if (mOrder != null) {
                if (mOrder.contactTime > 0) {
                    return;
                }
            }
        }
        if (askArrive) {
            if (mTookArriveAction) {
                return;
            }
        }
        if (askFinish) {
            if (mTookFinishAction) {
                return;
            }
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The lock is taken before the dialog is built, and only the dismiss listener near the end
        // of this method releases it.
        OrderMonitoringModel.getInstance(UserRole.Driver, SessionProvideModel.getInstance()).setLocked(true);
        String message;
        String positiveButtonText;
        String negativeButtonText;
        // The nearby variants ask a yes or no question. The plain variants offer the step itself
        // as the negative button, using the answer_arrive or answer_finish text.
        if (askArrive) {
            if (askNearby) {
                message = getStringSafety(R.string.ordermonitoring_question_arrive_nearby);
                positiveButtonText = getStringSafety(R.string.common_control_button_yes);
                negativeButtonText = getStringSafety(R.string.common_control_button_no);
            }
            else {
                message = getStringSafety(R.string.ordermonitoring_question_arrive);
                positiveButtonText = getStringSafety(R.string.common_control_button_yes);
                negativeButtonText = getStringSafety(R.string.ordermonitoring_answer_arrive);
            }
        }
        else if (askFinish) {
            if (askNearby) {
                message = getStringSafety(R.string.ordermonitoring_question_finish_nearby);
                positiveButtonText = getStringSafety(R.string.common_control_button_yes);
                negativeButtonText = getStringSafety(R.string.common_control_button_no);
            }
            else {
                message = getStringSafety(R.string.ordermonitoring_question_finish);
                positiveButtonText = getStringSafety(R.string.common_control_button_yes);
                negativeButtonText = getStringSafety(R.string.ordermonitoring_answer_finish);
            }
        }
        else {
            message = getStringSafety(R.string.ordermonitoring_question_call);
            positiveButtonText = getStringSafety(R.string.order_action_call);
            negativeButtonText = getStringSafety(R.string.common_control_button_cancel);
        }
        // Positive calls the customer for a call prompt, and for a nearby prompt it sends arrive
        // or finish without the location and time checks. Negative sends the checked arrive or
        // finish only for a plain prompt. Every other combination just closes the dialog.
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
            .message(null, message, null)
            .positiveButton(null, positiveButtonText, materialDialog -> {
                if (askCall) {
                    driverCallCustomer();
                }
                else if (askNearby) {
                    if (askArrive) {
                        driverArrive(true);
                    }
                    else {
                        driverFinish(true);
                    }
                }
                materialDialog.dismiss();
                return null;
            })
            .negativeButton(null, negativeButtonText, materialDialog -> {
                if (!askCall && !askNearby) {
                    if (askArrive) {
                        driverArrive(false);
                    }
                    else {
                        driverFinish(false);
                    }
                }
                materialDialog.dismiss();
                return null;
            })
            .cancelable(askFinish);
        dialog.setOnDismissListener(dialog1 -> OrderMonitoringModel.getInstance(UserRole.Driver, SessionProvideModel.getInstance()).setLocked(false));
        dialog.show();
        ensureDialogSafe(dialog);
    }

    /**
     * Fills every detail section from mOrder and then rebuilds the trip, service, price and
     * price-remark lists. It does nothing when the fragment is detached, the order is missing or
     * no activity is available, so early events cannot touch missing views.
     */
    private synchronized void renderView() {
        if (!isAdded())
            return;
        if (mOrder == null)
            return;
        Activity activity = getActivity();
        if (activity == null)
            return;
        mMainScrollView.setVisibility(View.VISIBLE);
        mActionLayout.setVisibility(View.VISIBLE);
        // The header shows the numeric id with a hash, for example 4821 becomes "#4821".
        mHeaderTextView.setText(String.format(Locale.getDefault(), "#%d", mOrder.orderId));
        // bookingDate is in seconds, so it is multiplied by 1000 for Date. 1700000000 becomes a
        // Date at 1700000000000 ms, shown as a friendly day and as HH:mm.
        String bookingDateStringDay = DateTimeUtils.getFormatter(activity).getDateFriendly("dd/MM", new Date(mOrder.bookingDate * 1000));
        String bookingDateStringTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(mOrder.bookingDate * 1000));
        // A future booking time uses the booking format with day and time for Booking orders, and
        // the immediate format with time only for other types. A past time shows the plain day and
        // time.
        if (mOrder.bookingDate > ServerTime.getServerTime()) {
            if (mOrder.type == OrderType.Booking)
                mOrderTimeDetailTextView.setText(String.format(Locale.getDefault(), mTimeBookingFormat, String.format("%s %s", bookingDateStringDay, bookingDateStringTime)));
            else
                mOrderTimeDetailTextView.setText(String.format(Locale.getDefault(), mTimeImmediateFormat, bookingDateStringTime));
        }
        else {
            mOrderTimeDetailTextView.setText(String.format("%s %s", bookingDateStringDay, bookingDateStringTime));
        }
        if (mMode == MODE_DRIVER) {
            if (mOrder.carrier != null) {
                // A returning customer swaps the plain carrier line for the VIP line, formatted as
                // "(" + mVipString + ") " + carrier name, and hides the other line so exactly one
                // shows. With no carrier at all, the plain line is hidden.
                if (mOrder.customer != null && mOrder.customer.returned) {
                    mOrderCarrierTextView.setVisibility(View.GONE);
                    mOrderCarrierVipTextView.setVisibility(View.VISIBLE);
                    mOrderCarrierVipTextView.setText(
                        String.format("(%s) %s",
                            mVipString,
                            mOrder.carrier.name.get(UIResource.getCurrentLanguageString(this))
                        )
                    );
                }
                else {
                    mOrderCarrierVipTextView.setVisibility(View.GONE);
                    mOrderCarrierTextView.setVisibility(View.VISIBLE);
                    mOrderCarrierTextView.setText(mOrder.carrier.name.get(UIResource.getCurrentLanguageString(this)));
                }
            }
            else {
                mOrderCarrierTextView.setVisibility(View.GONE);
            }
            // Translates the numeric through value through the "OrderThrough" enum table before
            // placing it in mThroughFormat.
            String throughString = EnumTranslator.translate(mRuntimeDataCommon, "OrderThrough", String.valueOf(mOrder.through), UIResource.getCurrentLanguage(this));
            String throughStringFormatted = String.format(Locale.getDefault(), mThroughFormat, throughString);
            mOrderThroughTextView.setText(throughStringFormatted);
            mOrderDriverCarrierInfoView.setVisibility(View.VISIBLE);
            mOrderClientIconImageView.setVisibility(View.GONE);
        }
        else if (mMode == MODE_CLIENT) {
            mOrderDriverCarrierInfoView.setVisibility(View.GONE);
            mOrderClientIconImageView.setVisibility(View.VISIBLE);
        }
        if (StringUtils.isBlank(mOrder.remarks)) {
            mOrderRemarkTextView.setVisibility(View.GONE);
        }
        else {
            mOrderRemarkTextView.setVisibility(View.VISIBLE);
            mOrderRemarkTextView.setText(mOrder.remarks);
        }
        // Zero passengers and zero hourly each switch to their fixed string. For example, 3
        // passengers and 0 hours become the passengers format with 3, followed by ", " and
        // mNonHourlyString.
        String passengersText = mOrder.passengers == 0 ? mPassengersZeroString : String.format(Locale.getDefault(), mPassengersFormat, mOrder.passengers);
        String hourlyText = mOrder.hourly == 0 ? mNonHourlyString : String.format(Locale.getDefault(), mHourlyFormat, mOrder.hourly);
        mOrderOtherDetailTextView.setText(String.format(Locale.getDefault(), "%s, %s", passengersText, hourlyText));
        boolean anyEstimationShown = false;
        // The distance is divided by 1000 before formatting, so 12500 is shown as 12.5. A missing
        // estimation or a distance of 0 hides the row.
        if (mOrder.estimation != null && mOrder.estimation.distance > 0) {
            mOrderEstimationDistanceLayout.setVisibility(View.VISIBLE);
            mOrderEstimationDistanceTextView.setText(String.format(mEstimationDistanceFormat, (float)mOrder.estimation.distance / 1000.0f));
            anyEstimationShown = true;
        }
        else {
            mOrderEstimationDistanceLayout.setVisibility(View.GONE);
        }
        if (mOrder.estimation != null && mOrder.estimation.duration > 0) {
            mOrderEstimationTimeLayout.setVisibility(View.VISIBLE);
            // Both durations are divided by 60, so a duration of 900 and a durationInPractice of
            // 1200 fill the format with 15.0 and 20.0.
            mOrderEstimationTimeTextView.setText(String.format(mEstimationTimeFormat, (float)mOrder.estimation.duration / 60.0f, (float)mOrder.estimation.durationInPractice / 60.0f));
            anyEstimationShown = true;
        }
        else {
            mOrderEstimationTimeLayout.setVisibility(View.GONE);
        }
        // The divider below the estimation rows shows only when at least one of the two rows is
        // visible.
        if (anyEstimationShown)
            mOrderEstimationDividerView.setVisibility(View.VISIBLE);
        else
            mOrderEstimationDividerView.setVisibility(View.GONE);
        if (mMode == MODE_DRIVER) {
            mOrderDriverLayout.setVisibility(View.GONE);
            // Customer name, business and phone are shown only to the driver the order is assigned
            // to. An unmatched driver viewing an offer sees none of them, and the call handler on
            // this block can then never run.
            if (mOrder.customer != null && mDriverMatch) {
                mOrderCustomerLayout.setVisibility(View.VISIBLE);
                mOrderContactDividerView.setVisibility(View.VISIBLE);
                mOrderCustomerNameTextView.setText(StringUtils.defaultIfEmpty(mOrder.customer.name, mCustomerNoNameString));
                // The phone number is followed by a tap-to-call hint because the whole customer
                // block is clickable.
                mOrderCustomerPhoneNumberTextView.setText(String.format("%s %s", mOrder.phoneNumber, getStringSafety(R.string.order_click_to_call)));
                if (StringUtils.isEmpty(mOrder.customer.businessName)) {
                    mOrderCustomerBusinessTextView.setVisibility(View.GONE);
                }
                else {
                    mOrderCustomerBusinessTextView.setVisibility(View.VISIBLE);
                    mOrderCustomerBusinessTextView.setText(mOrder.customer.businessName);
                }
            }
            else {
                mOrderCustomerLayout.setVisibility(View.GONE);
                mOrderContactDividerView.setVisibility(View.GONE);
            }
        }
        else if (mMode == MODE_CLIENT) {
            mOrderCustomerLayout.setVisibility(View.GONE);
            // The client sees the driver block only when both driver and vehicle are present. The
            // license line reads "AB1234 (Model)" when a model is known, or just the license
            // otherwise.
            if (mOrder.driver != null && mOrder.vehicle != null) {
                mOrderDriverLayout.setVisibility(View.VISIBLE);
                mOrderContactDividerView.setVisibility(View.VISIBLE);
                mOrderDriverNameTextView.setText(StringUtils.defaultIfEmpty(mOrder.driver.nickName, ""));
                String vehicleLicense = StringUtils.defaultIfEmpty(mOrder.vehicle.license, "");
                String vehicleModel = mOrder.vehicle.model;
                if (StringUtils.isEmpty(vehicleModel)) {
                    mOrderDriverLicenseTextView.setText(vehicleLicense);
                }
                else {
                    mOrderDriverLicenseTextView.setText(String.format("%s (%s)", vehicleLicense, vehicleModel));
                }
            }
            else {
                mOrderDriverLayout.setVisibility(View.GONE);
                mOrderContactDividerView.setVisibility(View.GONE);
            }
        }
        // Each of these rebuilds its own container from scratch, so calling renderView again never
        // duplicates rows.
        renderTrips();
        renderServices();
        renderPrice();
        renderPriceRemark();
    }

    /**
     * Builds the route list. Districts and roads are placed by their sequence numbers into one
     * SparseArray and added in key order, and toll rows are added after them. Full stop details
     * appear only for the matched driver or the client.
     */
    private void renderTrips() {
        if (mOrder == null) {
            return;
        }
        Activity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // One map shared by districts and roads. A road and a district with the same sequence
        // share a key, and put keeps whichever was added last, which is the road.
        SparseArray<View> tripViews = new SparseArray<>();
        for (int i = 0; i < mOrder.districts.size(); i++) {
            Order.OrderDistrict orderDistrict = mOrder.districts.get(i);
            GetDistrictListDTO.District district = mRuntimeDataCommon.getDistrict(orderDistrict.districtId);
            // A district id missing from the runtime data produces no row, but its position still
            // counts for the first and last checks below.
            if (district == null) {
                continue;
            }
            View view = null;
            // The first and last district positions use the end-point layout with an outgoing or
            // incoming icon, and inner ones use the plain layout. With a single district, i is
            // both 0 and the last index, and the first-branch icon is chosen.
            if (i == 0 || i == mOrder.districts.size() - 1) {
                view = layoutInflater.inflate(R.layout.element_order_content_trip_tail, mOrderTripsLayout, false);
                ImageView ivIcon = (ImageView)view.findViewById(R.id.ivIcon);
                if (i == 0) {
                    ivIcon.setImageResource(R.drawable.ic_call_made_black_18dp);
                }
                else if (i == mOrder.districts.size() - 1) {
                    ivIcon.setImageResource(R.drawable.ic_call_received_black_18dp);
                }
            }
            else {
                view = layoutInflater.inflate(R.layout.element_order_content_trip, mOrderTripsLayout, false);
            }
            TextView textViewName = (TextView)view.findViewById(R.id.tvName);
            TextView textViewAddress = (TextView)view.findViewById(R.id.tvAddress);
            TextView textViewRecipient = (TextView)view.findViewById(R.id.tvRecipient);
            TextView textViewContact = (TextView)view.findViewById(R.id.tvContact);
            textViewName.setText(district.name.get(UIResource.getCurrentLanguageString(this)));
            // Address, recipient and contact each need two things: a non-empty value, and a viewer
            // who is either the client or the matched driver.
            if (!StringUtils.isEmpty(orderDistrict.address)
                && ((mMode == MODE_DRIVER && mDriverMatch) || mMode == MODE_CLIENT)) {
                textViewAddress.setVisibility(View.VISIBLE);
                // When the address equals the stop name it is shown once. Otherwise the text is
                // "name, address".
                if (orderDistrict.address.equals(orderDistrict.name)) {
                    textViewAddress.setText(orderDistrict.address);
                }
                else {
                    textViewAddress.setText(String.format("%s, %s", orderDistrict.name, orderDistrict.address));
                }
            }
            else {
                textViewAddress.setVisibility(View.GONE);
            }
            if (!StringUtils.isEmpty(orderDistrict.recipient)
                && ((mMode == MODE_DRIVER && mDriverMatch) || mMode == MODE_CLIENT)) {
                textViewRecipient.setVisibility(View.VISIBLE);
                textViewRecipient.setText(String.format(getStringSafety(R.string.order_district_recipient), orderDistrict.recipient));
            }
            else {
                textViewRecipient.setVisibility(View.GONE);
            }
            if (!StringUtils.isEmpty(orderDistrict.contact)
                && ((mMode == MODE_DRIVER && mDriverMatch) || mMode == MODE_CLIENT)) {
                textViewContact.setVisibility(View.VISIBLE);
                final String contractStringFinal = orderDistrict.contact;
                String contractString = String.format(getStringSafety(R.string.order_district_contact), contractStringFinal);
                // Only a contact that passes the phone check gets the tap hint and a call handler.
                // Other contacts are plain text, and the listener is set to null so no handler is
                // left on the view.
                if (InputValidationModel.isValidPhoneNumber(orderDistrict.contact)) {
                    textViewContact.setText(String.format("%s %s", contractString, getStringSafety(R.string.order_click_to_call)));
                    textViewContact.setOnClickListener(v -> driverCallDistrictContract(contractStringFinal));
                }
                else {
                    textViewContact.setText(contractString);
                    textViewContact.setOnClickListener(null);
                }
            }
            else {
                textViewContact.setVisibility(View.GONE);
                textViewContact.setOnClickListener(null);
            }
            tripViews.put(orderDistrict.sequence, view);
        }
        for (Order.OrderRoad orderRoad : mOrder.roads) {
            GetRoadListDTO.Road road = mRuntimeDataCommon.getRoad(orderRoad.roadId);
            if (road == null) {
                continue;
            }
            View view = layoutInflater.inflate(R.layout.element_order_content_trip_via, mOrderTripsLayout, false);
            TextView textViewName = (TextView)view.findViewById(R.id.tvName);
            textViewName.setText(String.format(mDistrictViaFormat, road.name.get(UIResource.getCurrentLanguageString(this))));
            tripViews.put(orderRoad.sequence, view);
        }
        // Cleared right before adding so the list matches the current order even when this runs
        // many times.
        mOrderTripsLayout.removeAllViews();
        // get(i) looks up key i, not position i, so rows come out in ascending sequence for keys 0
        // through size minus one, and keys without an entry are passed over.
        for (int i = 0; i < tripViews.size(); i++) {
            if (tripViews.get(i) != null) {
                mOrderTripsLayout.addView(tripViews.get(i));
            }
        }
        // Tolls have no sequence, so they follow all district and road rows, using the same via
        // layout and format.
        for (int orderTollId : mOrder.tolls) {
            GetTollListDTO.Toll toll = mRuntimeDataCommon.getToll(orderTollId);
            if (toll == null) {
                continue;
            }
            View view = layoutInflater.inflate(R.layout.element_order_content_trip_via, mOrderTripsLayout, false);
            TextView textViewName = (TextView)view.findViewById(R.id.tvName);
            textViewName.setText(String.format(mDistrictViaFormat, toll.name.get(UIResource.getCurrentLanguageString(this))));
            mOrderTripsLayout.addView(view);
        }
    }

    /**
     * Adds one row per service id found in the runtime data. Unknown ids are skipped.
     */
    private void renderServices() {
        if (mOrder == null) {
            return;
        }
        Activity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        mOrderServicesLayout.removeAllViews();
        for (int orderServiceId : mOrder.services) {
            GetServiceListDTO.Service service = mRuntimeDataCommon.getService(orderServiceId);
            if (service == null) {
                continue;
            }
            View view = layoutInflater.inflate(R.layout.element_order_content_service, mOrderServicesLayout, false);
            TextView textViewName = (TextView)view.findViewById(R.id.tvName);
            textViewName.setText(service.name.get(UIResource.getCurrentLanguageString(this)));
            mOrderServicesLayout.addView(view);
        }
        // The visibility of the section and its divider follows the number of service ids on the
        // order, not the number of rows added.
        if (mOrder.services.size() > 0) {
            mOrderServicesLayout.setVisibility(View.VISIBLE);
            mOrderServicesDividerView.setVisibility(View.VISIBLE);
        }
        else {
            mOrderServicesLayout.setVisibility(View.GONE);
            mOrderServicesDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the toll header and the charge rows, then a total row. Charges with a zero value that
     * are not quotes get no row, and any quote charge makes the total show the quote text as well.
     */
    private void renderPrice() {
        if (mOrder == null) {
            return;
        }
        Activity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        mOrderPriceContainerLayout.removeAllViews();
        mOrderPriceTollContainerLayout.removeAllViews();
        boolean anyToll = false;
        // The first pass only looks for a "toll" item with a value above 0, compared without case.
        // The extra final index gives a null charge, which is passed over, and the loop stops at
        // the first match.
        for (int i = 0; i <= mOrder.charges.size(); i++) {
            Order.OrderCharge orderCharge = null;
            if (i < mOrder.charges.size()) {
                orderCharge = mOrder.charges.get(i);
            }
            if (orderCharge != null) {
                if (StringUtils.equalsIgnoreCase(orderCharge.item, "toll")) {
                    if (orderCharge.value > 0) {
                        anyToll = true;
                        break;
                    }
                }
            }
        }
        // The toll header is a single inflated view, so the container is cleared above to keep at
        // most one header.
        if (anyToll) {
            View view1 = layoutInflater.inflate(R.layout.element_order_content_pricetoll, mOrderPriceTollContainerLayout, false);
            mOrderPriceTollContainerLayout.addView(view1);
            mOrderPriceTollContainerLayout.setVisibility(View.VISIBLE);
            mOrderPriceTollDividerView.setVisibility(View.VISIBLE);
        }
        else {
            mOrderPriceTollContainerLayout.setVisibility(View.GONE);
            mOrderPriceTollDividerView.setVisibility(View.GONE);
        }
        boolean anyQuote = false;
        // the extra last iteration (null charge) renders the total amount row
        for (int i = 0; i <= mOrder.charges.size(); i++) {
            Order.OrderCharge orderCharge = null;
            if (i < mOrder.charges.size()) {
                orderCharge = mOrder.charges.get(i);
            }
            // Example: charges of 300, 0 and a quote give rows for 300 and the quote, skip the 0
            // row, then add the total row.
            if (orderCharge == null || orderCharge.value != 0 || orderCharge.quote) {
                View view = layoutInflater.inflate(R.layout.element_order_content_pricing, mOrderPriceContainerLayout, false);
                TextView textViewName = (TextView)view.findViewById(R.id.tvName);
                TextView textViewPrice = (TextView)view.findViewById(R.id.tvPrice);
                if (orderCharge != null) {
                    String itemString = EnumTranslator.translate(mRuntimeDataCommon, "OrderChargeItem", orderCharge.item, UIResource.getCurrentLanguage(this));
                    String itemStringCustom = orderCharge.name.get(UIResource.getCurrentLanguageString(this));
                    // A custom name in the current language replaces the translated item name.
                    // Otherwise the "OrderChargeItem" translation stays.
                    if (!StringUtils.isEmpty(itemStringCustom)) {
                        itemString = itemStringCustom;
                    }
                    String priceString = null;
                    if (orderCharge.quote) {
                        anyQuote = true;
                        priceString = mPriceQuoteString;
                    }
                    else {
                        // Rounded to whole units with a dollar sign, so 123.6 becomes "$124" and
                        // 80.0 becomes "$80".
                        priceString = String.format(Locale.getDefault(), "$%.0f", orderCharge.value);
                    }
                    textViewName.setText(itemString);
                    textViewPrice.setText(priceString);
                }
                else {
                    String priceString = null;
                    // The total row comes last because anyQuote must already reflect every charge.
                    // One quote makes the total read mPriceQuoteString instead of the amount.
                    if (anyQuote) {
                        priceString = mPriceQuoteString;
                    }
                    else {
                        priceString = String.format(Locale.getDefault(), "$%.0f", mOrder.amount);
                    }
                    textViewName.setText(mPriceAmountString);
                    textViewPrice.setText(priceString);
                }
                mOrderPriceContainerLayout.addView(view);
            }
        }
    }

    /**
     * Adds one remark per pricelist entry whose start and end districts are both known and whose
     * remark in the current language is not blank. The section and its divider show only when at
     * least one row was added.
     */
    private void renderPriceRemark() {
        if (mOrder == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        mOrderPriceRemarkContainerLayout.removeAllViews();
        boolean anyOrderRemark = false;
        for (Order.OrderPricelistRemark orderPricelistRemark : mOrder.pricelistRemarks) {
            View view = layoutInflater.inflate(R.layout.element_order_content_priceremark, mOrderPriceRemarkContainerLayout, false);
            TextView tvName = (TextView)view.findViewById(R.id.tvName);
            TextView tvRemark = (TextView)view.findViewById(R.id.tvRemark);
            GetDistrictListDTO.District fromDistrict = mRuntimeDataCommon.getDistrict(orderPricelistRemark.from);
            GetDistrictListDTO.District toDistrict = mRuntimeDataCommon.getDistrict(orderPricelistRemark.to);
            String remark = orderPricelistRemark.remark.get(UIResource.getCurrentLanguageString(activity));
            if (fromDistrict != null && toDistrict != null && !StringUtils.isBlank(remark)) {
                tvName.setText(String.format(mPricelistRemarkFormat,
                    fromDistrict.name.get(UIResource.getCurrentLanguageString(activity)),
                    toDistrict.name.get(UIResource.getCurrentLanguageString(activity))));
                tvRemark.setText(remark);
                mOrderPriceRemarkContainerLayout.addView(view);
                anyOrderRemark = true;
            }
        }
        if (anyOrderRemark) {
            mOrderPriceRemarkContainerLayout.setVisibility(View.VISIBLE);
            mOrderPriceRemarkDividerView.setVisibility(View.VISIBLE);
        }
        else {
            mOrderPriceRemarkContainerLayout.setVisibility(View.GONE);
            mOrderPriceRemarkDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets or clears the shared loading flag and redraws the panel right away, so each model call
     * shows the updating row while it runs and the normal buttons afterwards.
     */
    private synchronized void toggleActionLoading(boolean loading) {
        mActionLoading.setValue(loading);
        updateAction();
    }

    /**
     * Sends the redraw to the method for the current mode. When that method could not apply,
     * because the fragment was not added or not resumed, the order was missing or the mode did not
     * match, mUpdateActionPending records it so the next driver checkOrder redraws.
     */
    private synchronized void updateAction() {
        boolean updated = false;
        if (mMode == MODE_DRIVER) {
            updated = updateActionForDriver();
        }
        else if (mMode == MODE_CLIENT) {
            updated = updateActionForClient();
        }
        if (!updated) {
            mUpdateActionPending = true;
        }
    }

    /**
     * Chooses the driver's buttons and panel state from the loading flags, whether the order
     * belongs to this driver, the order status and whether the acceptance window covers the
     * current server time. All choices are made first, then applied together, so every button's
     * visibility is set on each successful call.
     */
    private synchronized boolean updateActionForDriver() {
        if (!isAdded()) {
            return false;
        }
        if (!isResumed()) {
            return false;
        }
        if (mOrder == null) {
            return false;
        }
        if (mMode != MODE_DRIVER) {
            return false;
        }
        int newActionStatus = mActionStatus;
        boolean displayActionCall = false;
        boolean displayActionNavigation = false;
        boolean displayActionArrive = false;
        boolean displayActionFinish = false;
        boolean displayActionCancel = false;
        boolean displayActionGiveup = false;
        boolean displayActionUndoCancel = false;
        boolean displayActionAccept = false;
        boolean displayActionDecline = false;
        boolean displayNonActionNone = false;
        boolean displayNonActionUpdate = false;
        long serverTime = ServerTime.getServerTime();
        // A window counts as due when startTime <= now <= endTime. With start 1000, end 1030 and
        // now 1015, the window is due. At now 1031 it is not, and an offer still WaitForDriver is
        // then dismissed.
        OrderIndexAcceptable orderIndexDue = OrderListModel.getInstance(SessionProvideModel.getInstance()).findIndex(mOrderId, true);
        boolean orderDue = orderIndexDue != null && orderIndexDue.startTime <= serverTime && orderIndexDue.endTime >= serverTime;
        // A fetch or model call in progress wins over every status, so the driver cannot press a
        // second action while one is running.
        if (mAwaitingOrder || mActionLoading.getValue()) {
            newActionStatus = ACTIONSTATUS_COLLAPSE;
            displayNonActionUpdate = true;
        }
        else if (mDriverMatch) {
            switch (mOrder.status) {
                case DoubleConfirmed:
                    newActionStatus = ACTIONSTATUS_EXPAND;
                    displayActionCall = true;
                    displayActionNavigation = true;
                    displayActionArrive = true;
                    displayActionCancel = true;
                    // Give-up appears only when canGiveup allows it. It can only be true here for
                    // DoubleConfirmed, so it never shows for InProgress.
                    displayActionGiveup = canGiveup();
                    break;
                case InProgress:
                    newActionStatus = ACTIONSTATUS_EXPAND;
                    displayActionCall = true;
                    displayActionNavigation = true;
                    displayActionFinish = true;
                    displayActionCancel = true;
                    displayActionGiveup = canGiveup();
                    break;
                // A blank customer reason means the driver asked to cancel, so they can still undo
                // it. A customer reason means the customer asked, so the driver must confirm
                // through the dialog, which mConfirmCancelOrderShown keeps to one at a time.
                case Cancelling:
                    if (StringUtils.isBlank(mOrder.customerCancelReason)) {
                        newActionStatus = ACTIONSTATUS_EXPAND;
                        displayActionCall = true;
                        displayActionUndoCancel = true;
                    }
                    else {
                        driverConfirmCancelOrder();
                        newActionStatus = ACTIONSTATUS_COLLAPSE;
                        displayNonActionNone = true;
                    }
                    break;
                default:
                    newActionStatus = ACTIONSTATUS_COLLAPSE;
                    displayNonActionNone = true;
                    break;
            }
        }
        else {
            // An order that is not this driver's is an offer. It can be accepted while due, or it
            // ends with the assigned or cancelled dialog, or the screen closes.
            switch (mOrder.status) {
                case WaitForDriver:
                    // While an accept is in flight or has just succeeded, the order can still read
                    // WaitForDriver. The panel then collapses instead of dismissing or offering
                    // accept again.
                    if (mAccepting || mAcceptSucceed) {
                        // waiting success
                        newActionStatus = ACTIONSTATUS_COLLAPSE;
                        displayNonActionNone = true;
                    }
                    else if (!orderDue) {
                        unlisted();
                    }
                    else {
                        newActionStatus = ACTIONSTATUS_EXPAND;
                        displayActionAccept = true;
                        displayActionDecline = true;
                    }
                    break;
                case DoubleConfirmed:
                case InProgress:
                case Completed:
                    // Another driver holds the order. The dialog closes the fragment when
                    // dismissed or after five seconds.
                    showAssignedDialog();
                    newActionStatus = ACTIONSTATUS_COLLAPSE;
                    displayNonActionNone = true;
                    break;
                case Cancelling:
                case Cancelled:
                case NoDriver:
                    showCancelledDialog();
                    newActionStatus = ACTIONSTATUS_COLLAPSE;
                    displayNonActionNone = true;
                    break;
                case Arranging:
                    if (mAccepting || mAcceptSucceed) {
                        // waiting success
                        newActionStatus = ACTIONSTATUS_COLLAPSE;
                        displayNonActionNone = true;
                    }
                    else {
                        unlisted();
                    }
                    break;
                case Beginning:
                    newActionStatus = ACTIONSTATUS_COLLAPSE;
                    displayNonActionNone = true;
                    break;
                // The message carries the order id and lastChangeTime for support, for example
                // "ID: 4821, LCT: 1712". Closing it closes the fragment.
                case Exception:
                    showStatusExceptionDialog(String.format(Locale.getDefault(), "ID: %s, LCT: %d", mOrder.orderId, mOrder.lastChangeTime));
                    newActionStatus = ACTIONSTATUS_COLLAPSE;
                    displayNonActionNone = true;
                    break;
                // Any other status leaves the panel where it is, with every button hidden.
                default:
                    break;
            }
        }
        // The animation runs first, then the visibilities are set. Both client buttons are always
        // hidden in driver mode.
        setActionLayout(newActionStatus);
        mDriverActionCallLayout.setVisibility(displayActionCall ? View.VISIBLE : View.GONE);
        mDriverActionNavigationLayout.setVisibility(displayActionNavigation ? View.VISIBLE : View.GONE);
        mDriverActionArriveLayout.setVisibility(displayActionArrive ? View.VISIBLE : View.GONE);
        mDriverActionFinishLayout.setVisibility(displayActionFinish ? View.VISIBLE : View.GONE);
        mDriverActionCancelLayout.setVisibility(displayActionCancel ? View.VISIBLE : View.GONE);
        mDriverActionGiveupLayout.setVisibility(displayActionGiveup ? View.VISIBLE : View.GONE);
        mDriverActionUndoCancelLayout.setVisibility(displayActionUndoCancel ? View.VISIBLE : View.GONE);
        mDriverActionAcceptLayout.setVisibility(displayActionAccept ? View.VISIBLE : View.GONE);
        mDriverActionDeclineLayout.setVisibility(displayActionDecline ? View.VISIBLE : View.GONE);
        mClientActionCallLayout.setVisibility(View.GONE);
        mClientActionCancelLayout.setVisibility(View.GONE);
        mNonActionNoneLayout.setVisibility(displayNonActionNone ? View.VISIBLE : View.GONE);
        mNonActionUpdateLayout.setVisibility(displayNonActionUpdate ? View.VISIBLE : View.GONE);
        updateCloseButton();
        return true;
    }

    /**
     * The client's version of the panel. It shows Cancel while a driver is being found, Call and
     * Cancel once confirmed, and only Call while a driver-asked cancel is pending. It reads
     * mAwaitingOrder but not mActionLoading.
     */
    private synchronized boolean updateActionForClient() {
        if (!isAdded()) {
            return false;
        }
        if (!isResumed()) {
            return false;
        }
        if (mOrder == null) {
            return false;
        }
        if (mMode != MODE_CLIENT) {
            return false;
        }
        int newActionStatus = mActionStatus;
        boolean displayClientActionCall = false;
        boolean displayClientActionCancel = false;
        boolean displayNonActionNone = false;
        boolean displayNonActionUpdate = false;
        if (mAwaitingOrder) {
            newActionStatus = ACTIONSTATUS_COLLAPSE;
            displayNonActionUpdate = true;
        }
        else {
            switch (mOrder.status) {
                case WaitForDriver:
                    newActionStatus = ACTIONSTATUS_EXPAND;
                    displayClientActionCancel = true;
                    break;
                case DoubleConfirmed:
                    newActionStatus = ACTIONSTATUS_EXPAND;
                    displayClientActionCall = true;
                    displayClientActionCancel = true;
                    break;
                case Cancelling:
                    // A blank driver reason means the client asked to cancel, so only Call stays.
                    // A driver reason opens the client's confirm dialog, which lets the client
                    // confirm or look for another driver.
                    if (StringUtils.isBlank(mOrder.driverCancelReason)) {
                        newActionStatus = ACTIONSTATUS_EXPAND;
                        displayClientActionCall = true;
                    }
                    else {
                        clientConfirmCancelOrder();
                        newActionStatus = ACTIONSTATUS_COLLAPSE;
                        displayNonActionNone = true;
                    }
                    break;
                default:
                    newActionStatus = ACTIONSTATUS_COLLAPSE;
                    displayNonActionNone = true;
                    break;
            }
        }
        // Hides every driver button, then shows only the client buttons chosen above.
        setActionLayout(newActionStatus);
        mDriverActionCallLayout.setVisibility(View.GONE);
        mDriverActionNavigationLayout.setVisibility(View.GONE);
        mDriverActionArriveLayout.setVisibility(View.GONE);
        mDriverActionFinishLayout.setVisibility(View.GONE);
        mDriverActionCancelLayout.setVisibility(View.GONE);
        mDriverActionGiveupLayout.setVisibility(View.GONE);
        mDriverActionUndoCancelLayout.setVisibility(View.GONE);
        mDriverActionAcceptLayout.setVisibility(View.GONE);
        mDriverActionDeclineLayout.setVisibility(View.GONE);
        mClientActionCallLayout.setVisibility(displayClientActionCall ? View.VISIBLE : View.GONE);
        mClientActionCancelLayout.setVisibility(displayClientActionCancel ? View.VISIBLE : View.GONE);
        mNonActionNoneLayout.setVisibility(displayNonActionNone ? View.VISIBLE : View.GONE);
        mNonActionUpdateLayout.setVisibility(displayNonActionUpdate ? View.VISIBLE : View.GONE);
        return true;
    }

    /**
     * The close button shows only when no action is required and no accept is in flight, matching
     * the conditions onBackPressed uses. It does nothing unless the fragment is added and resumed,
     * so onResume calls it again.
     */
    private synchronized void updateCloseButton() {
        if (!isAdded()) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        mHeaderCloseButton.setVisibility(mRequireAction == false && mAccepting == false ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the status card once a second, re-posting itself at the end. The early returns skip
     * the re-post, so the loop stops when the fragment is detached or paused and restarts in
     * onResume. The matched driver and the client see fixed status texts, and an unmatched driver
     * sees the accept countdown.
     */
    private synchronized void updateStatus() {
        Activity activity = null;
        boolean statusClientProgress = false;
        boolean statusDriverProgress = false;
        String statusString = null;
        if (!isAdded()) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mOrder != null) {
            if (mMode == MODE_DRIVER) {
                if (mDriverMatch) {
                    // A matched driver gets no status text for WaitForDriver or any unlisted
                    // status, which hides the card below.
                    switch (mOrder.status) {
                        case WaitForDriver:
                            break;
                        case DoubleConfirmed:
                            String dateString = DateTimeUtils.getFormatter(activity).getRelativeTime("dd/MM", new Date(mOrder.bookingDate * 1000));
                            statusString = String.format(getStringSafety(R.string.order_status_doubleconfirmed), dateString);
                            break;
                        case InProgress:
                            statusString = getStringSafety(R.string.order_status_inprogress);
                            break;
                        case Cancelling:
                            statusString = getStringSafety(R.string.order_status_cancelling);
                            break;
                        case Completed:
                            statusString = getStringSafety(R.string.order_status_completed);
                            break;
                        case Cancelled:
                            statusString = getStringSafety(R.string.order_status_cancelled);
                            break;
                    }
                }
                else {
                    switch (mOrder.status) {
                        case WaitForDriver:
                            long serverTime = ServerTime.getServerTime();
                            long serverTimeMs = serverTime * 1000;
                            // Uses the stored mOrderIndexAcceptable from checkOrderIndex, not a
                            // fresh lookup. The countdown is hidden as soon as an accept starts or
                            // succeeds.
                            boolean orderDue = !mAccepting && !mAcceptSucceed && mOrderIndexAcceptable != null && mOrderIndexAcceptable.startTime <= serverTime && mOrderIndexAcceptable.endTime >= serverTime;
                            if (orderDue) {
                                // Seconds left until the window closes. With start 1000, end 1030
                                // and now 1015, that is 15.
                                long timeOffsetSecond = mOrderIndexAcceptable.endTime - serverTime;
                                float durationMillis = (float)(mOrderIndexAcceptable.endTime - mOrderIndexAcceptable.startTime) * 1000;
                                long dueMillis = mOrderIndexAcceptable.endTime * 1000;
                                // 500 times the fraction of the window still left. Continuing the
                                // example: 500 / 30000 × (1030000 − 1015000) = 250. The bar shows
                                // only while this is above 0.
                                int progress = (int)(500f / durationMillis * (dueMillis - serverTimeMs));
                                mStatusDriverProgressBar.setProgress(progress);
                                statusDriverProgress = progress > 0;
                                // Decided once, on the first due tick, from the server
                                // configuration read at that moment.
                                if (mWillAutoDecline == null) {
                                    boolean orderPopupAutoRejectEnable = ServerConfiguration.getServerConfigDTO().driver.orderPopupAutoRejectEnable;
                                    int orderPopupAutoRejectMinTime = ServerConfiguration.getServerConfigDTO().driver.orderPopupAutoRejectMinTime;
                                    // An auto-decline is scheduled only when an action is
                                    // required, the feature is on and more seconds are left than
                                    // the configured minimum. With 15 seconds left and a minimum
                                    // of 5, it is scheduled.
                                    if (mRequireAction && orderPopupAutoRejectEnable && timeOffsetSecond > orderPopupAutoRejectMinTime) {
                                        mWillAutoDecline = true;
                                        // Fires one second before the window closes: 15 seconds
                                        // left gives a 14000 ms delay. driverAutoRejectOrder then
                                        // does nothing if the driver has acted.
                                        mHandler.postDelayed(() -> this.driverAutoRejectOrder(), 1000L * (timeOffsetSecond - 1));
                                    }
                                    else {
                                        mWillAutoDecline = false;
                                    }
                                }
                                String reasonString = EnumTranslator.translate(mRuntimeDataCommon, "OrderAssignableReason", mOrderIndexAcceptable.reason.toString(), UIResource.getCurrentLanguage(activity));
                                // Adds the auto-decline notice with one second subtracted to match
                                // the scheduled delay, so 15 seconds left shows 14. At 1 second or
                                // less, only the reason is shown.
                                if (mWillAutoDecline == true && timeOffsetSecond > 1) {
                                    reasonString = String.format("%s - %s", reasonString, String.format(getStringSafety(R.string.order_auto_decline_message), timeOffsetSecond - 1));
                                }
                                statusString = reasonString;
                            }
                            break;
                        case DoubleConfirmed:
                            break;
                        case InProgress:
                            break;
                        case Cancelling:
                            break;
                        case Completed:
                            break;
                        case Arranging:
                            statusString = getStringSafety(R.string.order_status_arranging);
                            break;
                        case NoDriver:
                            break;
                        case Cancelled:
                            break;
                    }
                }
                // An empty status hides the card and its divider. Only the driver bar can show in
                // driver mode.
                if (StringUtils.isNotEmpty(statusString)) {
                    mStatusDriverProgressBar.setVisibility(statusDriverProgress ? View.VISIBLE : View.GONE);
                    mStatusClientProgressBar.setVisibility(View.GONE);
                    mStatusLayout.setVisibility(View.VISIBLE);
                    mOrderAcceptableDescriptionDividerView.setVisibility(View.VISIBLE);
                    mStatusTextView.setText(statusString);
                }
                else {
                    mStatusLayout.setVisibility(View.GONE);
                    mOrderAcceptableDescriptionDividerView.setVisibility(View.GONE);
                }
            }
            else if (mMode == MODE_CLIENT) {
                // Client status texts. Searching states spin the indeterminate bar, and confirmed
                // or in-progress orders switch to the timed texts when getClientTrackingValue
                // gives a positive number of minutes.
                switch (mOrder.status) {
                    case WaitForDriver:
                        statusClientProgress = true;
                        statusString = getStringSafety(R.string.order_status_client_waitingfordriver);
                        break;
                    case DoubleConfirmed:
                        statusString = getStringSafety(R.string.order_status_client_doubleconfirmed);
                        Long timeCountdown = getClientTrackingValue();
                        if (timeCountdown != null && timeCountdown > 0) {
                            statusString = String.format(getStringSafety(R.string.order_status_client_doubleconfirmed_time), timeCountdown);
                        }
                        break;
                    case InProgress:
                        statusString = getStringSafety(R.string.order_status_inprogress);
                        Long timeProgress = getClientTrackingValue();
                        if (timeProgress != null && timeProgress > 0) {
                            statusString = String.format(getStringSafety(R.string.order_status_inprogress_time), timeProgress);
                        }
                        break;
                    case Cancelling:
                        statusString = getStringSafety(R.string.order_status_cancelling);
                        break;
                    case Completed:
                        statusString = getStringSafety(R.string.order_status_completed);
                        break;
                    case Arranging:
                        statusClientProgress = true;
                        statusString = getStringSafety(R.string.order_status_arranging);
                        break;
                    case NoDriver:
                        statusString = getStringSafety(R.string.order_status_client_nodriver);
                        break;
                    case Cancelled:
                        statusString = getStringSafety(R.string.order_status_cancelled);
                        break;
                }
                if (StringUtils.isNotEmpty(statusString)) {
                    mStatusDriverProgressBar.setVisibility(View.GONE);
                    mStatusClientProgressBar.setVisibility(statusClientProgress ? View.VISIBLE : View.GONE);
                    mStatusLayout.setVisibility(View.VISIBLE);
                    mOrderAcceptableDescriptionDividerView.setVisibility(View.VISIBLE);
                    mStatusTextView.setText(statusString);
                }
                else {
                    mStatusLayout.setVisibility(View.GONE);
                    mOrderAcceptableDescriptionDividerView.setVisibility(View.GONE);
                }
                // Tracking requests start from the status loop, limited by TRACKING_INTERVAL, and
                // only while a driver is on the way or the trip is running.
                if (mOrder.status == OrderStatus.DoubleConfirmed || mOrder.status == OrderStatus.InProgress) {
                    clientTracking();
                }
            }
        }
        // Re-posted only after a full pass, so one runnable repeats every second and onPause can
        // stop it with removeCallbacks.
        mHandler.postDelayed(mUpdateStatusRunnable, 1000);
    }

    /**
     * Animates the action panel's yFraction from the current state's position to the new one and
     * records the new state. It returns early without an activity, since the duration comes from
     * it, and when the state is unchanged.
     */
    private void setActionLayout(int newActionStatus) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mActionStatus == newActionStatus) {
            return;
        }
        // With the mapping below, collapse to expand moves from 0.55 to 0.1, and hide to collapse
        // moves from 1.0 to 0.55. Unknown values keep the 0.1 default.
        float yFractionFrom = 0.1f;
        float yFractionTo = 0.1f;
        switch (mActionStatus) {
            case ACTIONSTATUS_HIDE:
                yFractionFrom = 1.0f;
                break;
            case ACTIONSTATUS_EXPAND:
                yFractionFrom = 0.1f;
                break;
            case ACTIONSTATUS_COLLAPSE:
                yFractionFrom = 0.55f;
                break;
        }
        switch (newActionStatus) {
            case ACTIONSTATUS_HIDE:
                yFractionTo = 1.0f;
                break;
            case ACTIONSTATUS_EXPAND:
                yFractionTo = 0.1f;
                break;
            case ACTIONSTATUS_COLLAPSE:
                yFractionTo = 0.55f;
                break;
        }
        mActionStatus = newActionStatus;
        // A running animation is cancelled first so two animators never drive the same property at
        // once.
        if (mActionAnimator != null)
            mActionAnimator.cancel();
        mActionAnimator = ObjectAnimator.ofFloat(mActionLayout, "yFraction", yFractionFrom, yFractionTo);
        mActionAnimator.setDuration(UIResource.getStandardAnimationDuration(activity));
        mActionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mActionAnimator.start();
    }

    /**
     * Fills in the reusable exception dialog's message before showing it, so the latest order id
     * and change time appear each time.
     */
    private void showStatusExceptionDialog(String orderInformation) {
        String message = String.format(getStringSafety(R.string.order_status_exception_message), orderInformation);
        mOrderStatusExceptionDialog.message(null, message, null);
        mOrderStatusExceptionDialog.show();
    }

    /**
     * Shows the assigned dialog and dismisses it after five seconds. Its dismiss listener then
     * closes the fragment, so the notice never waits for a tap.
     */
    private void showAssignedDialog() {
        if (getBaseActivity() == null) {
            return;
        }
        mOrderAssignedDialog.show();
        mHandler.postDelayed(() -> mOrderAssignedDialog.dismiss(), 5000);
    }

    /**
     * Same pattern as showAssignedDialog, for orders an unmatched driver sees cancelled or with no
     * driver.
     */
    private void showCancelledDialog() {
        if (getBaseActivity() == null) {
            return;
        }
        mOrderCancelledDialog.show();
        mHandler.postDelayed(() -> mOrderCancelledDialog.dismiss(), 5000);
    }

    /**
     * Warns only when simple cancel applies and the rollback expiry, if one is set (above 0), has
     * passed. With expiry 5000 and now 5200 the alert shows. At now 4900, or with expiry 0, it
     * does not.
     */
    private void showRollbackAlert() {
        if (mOrder == null) {
            return;
        }
        long currentTime = ServerTime.getServerTime();
        if (mOrder.simpleCancel && mOrder.rollbackExpireTime > 0 && mOrder.rollbackExpireTime < currentTime) {
            mRollbackAlertDialog.show();
        }
    }

    /**
     * Sends the accept request and marks the required action as taken first, which stops the
     * alert, removes the sticky event and hides the close button. updateAction then collapses the
     * panel while mAccepting is set. Each callback clears mAccepting and refetches, except
     * success, which goes through driverAcceptOrderSuccess.
     */
    private synchronized void driverAcceptOrder() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mAccepting = true;
        driverActionTook();
        updateAction();
        ToastUtils.show(activity, R.string.order_accepting_message);
        DriverOrderAcceptModel model = new DriverOrderAcceptModel(
                mOrderId,
                SessionProvideModel.getInstance(),
                new DriverOrderAcceptModel.Callback() {
                    @Override
                    public void success() {
                        // The same method also handles DriverOrderAssignSuccessEvent. Its
                        // mAccepting guard makes whichever route arrives first win.
                        driverAcceptOrderSuccess();
                    }

                    @Override
                    public void lose() {
                        // Lost to another driver. The assigned dialog closes the fragment when
                        // dismissed, and the refetch keeps the data current until then.
                        mAccepting = false;
                        mOrderAssignedDialog.show();
                        fetchOrder();
                    }

                    @Override
                    public void failure(DriverOrderAcceptFailReason reason) {
                        mAccepting = false;
                        Activity activity = getActivity();
                        if (activity != null) {
                            // The reason is translated through the "DriverOrderAcceptFailReason"
                            // table and placed in the failure message. The dialog is skipped when
                            // the fragment has lost its activity, but the refetch still runs.
                            String reasonString = EnumTranslator.translate(mRuntimeDataCommon, "DriverOrderAcceptFailReason", reason.toString(), UIResource.getCurrentLanguage(activity));
                            String message = String.format(Locale.getDefault(), getStringSafety(R.string.order_accepting_failure_message), reasonString);
                            Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                                .message(null, message, null)
                                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                                    materialDialog.dismiss();
                                    return null;
                                })
                                .cancelable(true);
                            dialog.show();
                            ensureDialogSafe(dialog);
                        }
                        fetchOrder();
                    }

                    @Override
                    public void exception(Exception e) {
                        // An unexpected error gets a generic dialog. mAccepting is cleared first
                        // so the close button and back press work again.
                        mAccepting = false;
                        if (getActivity() != null) {
                            Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                                    .title(R.string.order_accepting_exception_title, null)
                                    .message(R.string.order_accepting_exception_message, null, null)
                                    .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                                        materialDialog.dismiss();
                                        return null;
                                    })
                                    .cancelable(true);
                            dialog.show();
                            ensureDialogSafe(dialog);
                        }
                        fetchOrder();
                    }
                }
        );
        model.accept();
    }

    /**
     * Runs at most once per accept: mAccepting is cleared before anything else, so a second call
     * from the event or the callback returns at the guard. It records success, redraws, refetches
     * and tells QueueModel that an order was accepted.
     */
    private synchronized void driverAcceptOrderSuccess() {
        if (!mAccepting) {
            return;
        }
        mAccepting = false;
        mAcceptSucceed = true;
        updateAction();
        fetchOrder();
        QueueModel.getInstance().onOrderAccepted();
        ToastUtils.show(this, R.string.order_accepting_success_message);
    }

    /**
     * The decline counts as the driver's action, which stops the alert and clears the sticky
     * event, before the host is asked to reject and close.
     */
    private void driverRejectOrder() {
        driverActionTook();
        rejectAndDismiss();
    }

    /**
     * Called by the timer set in updateStatus. It does nothing if the driver already acted, so a
     * manual accept or decline before the deadline wins.
     */
    private void driverAutoRejectOrder() {
        if (mTookRequireAction) {
            return;
        }
        driverRejectOrder();
        ToastUtils.show(this, R.string.order_auto_declined_message);
    }

    @SuppressLint("MissingPermission")
    private void driverCallCustomer() {
        if (mOrder == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(String.format("tel:%s", mOrder.phoneNumber)));
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
            Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.order_call_manually_title, null)
                .message(null, String.valueOf(mOrder.phoneNumber), null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(true);
            dialog.show();
            ensureDialogSafe(dialog);
        }
        if (mOrder.contactTime == 0) {
            new DriverOrderActionModel(SessionProvideModel.getInstance(), null).actionCall(mOrderId, ServerTime.getServerTime());
        }
    }

    @SuppressLint("MissingPermission")
    private void driverCallDistrictContract(String contractString) {
        if (mOrder == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(String.format("tel:%s", contractString)));
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
            Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.order_call_manually_title, null)
                    .message(null, String.valueOf(contractString), null)
                    .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                        materialDialog.dismiss();
                        return null;
                    })
                    .cancelable(true);
            dialog.show();
            ensureDialogSafe(dialog);
        }
    }

    /**
     * Picks the pickup, which is the first district, while the order is DoubleConfirmed, and the
     * drop-off, which is the last, while it is InProgress. Other statuses and empty district lists
     * do nothing.
     */
    private void driverNavigation() {
        if (mOrder == null) {
            return;
        }
        Order.OrderDistrict orderDistrictLocate = null;
        if (mOrder.status == OrderStatus.DoubleConfirmed) {
            if (mOrder.districts.size() > 0) {
                orderDistrictLocate = mOrder.districts.get(0);
            }
        }
        else if (mOrder.status == OrderStatus.InProgress) {
            if (mOrder.districts.size() > 0) {
                orderDistrictLocate = mOrder.districts.get(mOrder.districts.size() - 1);
            }
        }
        if (orderDistrictLocate != null) {
            // When the stop's own coordinate reports emptyIsland(), the district's coordinate is
            // used after the driver confirms. A district id missing from the runtime data does
            // nothing.
            if (orderDistrictLocate.coordinate.emptyIsland()) {
                GetDistrictListDTO.District district = mRuntimeDataCommon.getDistrict(orderDistrictLocate.districtId);
                if (district == null) {
                    return;
                }
                final GetDistrictListDTO.District finalDistrict = district;
                MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.order_navigation_district_only_title, null)
                    .message(R.string.order_navigation_district_only_message, null, null)
                    .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                        materialDialog.dismiss();
                        return null;
                    })
                    .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                        driverLaunchGoogleDirection(finalDistrict.coordinate);
                        materialDialog.dismiss();
                        return null;
                    })
                    .cancelable(true);
                dialog.show();
                ensureDialogSafe(dialog);
            }
            else {
                driverLaunchGoogleDirection(orderDistrictLocate.coordinate);
            }
        }
    }

    /**
     * Sends the arrive action. With ignoreChecking false, it first compares the time and the last
     * known location against OrderMonitoringModel's rules and the configured distance threshold. A
     * failing check asks for confirmation, and OK calls this method again with true.
     */
    private void driverArrive(boolean ignoreChecking) {
        if (mOrder == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (!ignoreChecking) {
            CoordinateRange coordinate = LocationProvider.getInstance().getLastKnownLocation();
            int orderMonitoringDistanceThreshold = ServerConfiguration.getServerConfigDTO().driver.orderMonitoringDistanceThreshold;
            boolean reasonableArriveTime = OrderMonitoringModel.isReasonableArriveTime(mOrder);
            boolean nearOrigin = OrderMonitoringModel.isNearOrigin(mRuntimeDataCommon, coordinate, mOrder, orderMonitoringDistanceThreshold);
            if (!reasonableArriveTime || !nearOrigin) {
                // The location message is chosen when the time is fine, so the actual problem
                // is what gets reported.
                int messageResId = reasonableArriveTime ? R.string.order_arrive_nonreasonable_location_message : R.string.order_arrive_nonreasonable_time_message;
                Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                        .title(R.string.order_arrive_nonreasonable_title, null)
                        .message(messageResId, null, null)
                        .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                            materialDialog.dismiss();
                            return null;
                        })
                        .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                            driverArrive(true);
                            materialDialog.dismiss();
                            return null;
                        })
                        .cancelable(true);
                dialog.show();
                ensureDialogSafe(dialog);
                return;
            }
        }
        // Loading is shown before the request, and mTookArriveAction is set at once, so a later
        // remindOrderAction will not ask about arriving even if the request fails.
        toggleActionLoading(true);
        mTookArriveAction = true;
        // Both outcomes refetch before clearing the loading flag. Failures also show a generic
        // toast.
        DriverOrderActionModel model = new DriverOrderActionModel(SessionProvideModel.getInstance(), new DriverOrderActionModel.Callback() {
            @Override
            public void success() {
                fetchOrder();
                toggleActionLoading(false);
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                fetchOrder();
                toggleActionLoading(false);
                ToastUtils.show(OrderFragment.this, R.string.common_exception);
            }
        });
        model.actionArrive(mOrderId, ServerTime.getServerTime());
    }

    /**
     * Sends the finish action with the same check-then-confirm flow as driverArrive, using the
     * finish time and destination rules, and marks mTookFinishAction when the request is sent.
     */
    private void driverFinish(boolean ignoreChecking) {
        if (mOrder == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (!ignoreChecking) {
            CoordinateRange coordinate = LocationProvider.getInstance().getLastKnownLocation();
            int orderMonitoringDistanceThreshold = ServerConfiguration.getServerConfigDTO().driver.orderMonitoringDistanceThreshold;
            boolean reasonableFinishTime = OrderMonitoringModel.isReasonableFinishTime(mOrder);
            boolean nearDestination = OrderMonitoringModel.isNearDestination(mRuntimeDataCommon, coordinate, mOrder, orderMonitoringDistanceThreshold);
            if (!reasonableFinishTime || !nearDestination) {
                int messageResId = reasonableFinishTime ? R.string.order_finish_nonreasonable_location_message : R.string.order_finish_nonreasonable_time_message;
                Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                        .title(R.string.order_finish_nonreasonable_title, null)
                        .message(messageResId, null, null)
                        .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                            materialDialog.dismiss();
                            return null;
                        })
                        .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                            driverFinish(true);
                            materialDialog.dismiss();
                            return null;
                        })
                        .cancelable(true);
                dialog.show();
                ensureDialogSafe(dialog);
                return;
            }
        }
        toggleActionLoading(true);
        mTookFinishAction = true;
        DriverOrderActionModel model = new DriverOrderActionModel(SessionProvideModel.getInstance(), new DriverOrderActionModel.Callback() {
            @Override
            public void success() {
                fetchOrder();
                toggleActionLoading(false);
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                fetchOrder();
                toggleActionLoading(false);
                // A NegativeBooleanResult gets its own finish-failed message. Every other
                // exception gets the generic one.
                if (e instanceof NegativeBooleanResult) {
                    ToastUtils.show(OrderFragment.this, R.string.order_finish_fail_exception);
                }
                else {
                    ToastUtils.show(OrderFragment.this, R.string.common_exception);
                }
            }
        });
        model.actionFinish(mOrderId, ServerTime.getServerTime());
    }

    /**
     * When giving up is allowed, the driver chooses between give up, the positive button, and a
     * normal cancel, the negative one. Otherwise it goes straight to the cancel reason list.
     */
    private void driverCancelOrderIntention() {
        if (mOrder == null) {
            return;
        }
        if (canGiveup()) {
            MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.order_cancel_ask_for_giveup_title, null)
                    .message(R.string.order_cancel_ask_for_giveup_message, null, null)
                    .negativeButton(R.string.order_cancel_ask_for_giveup_action_cancel, null, materialDialog -> {
                        driverCancelOrder();
                        materialDialog.dismiss();
                        return null;
                    })
                    .positiveButton(R.string.order_cancel_ask_for_giveup_action_giveup, null, materialDialog -> {
                        driverGiveupOrder();
                        materialDialog.dismiss();
                        return null;
                    })
                    .cancelable(true);
            dialog.show();
            ensureDialogSafe(dialog);
        }
        else {
            driverCancelOrder();
        }
    }

    /**
     * Opens a single-choice list of cancel reasons, translated through the
     * "DriverOrderCancelReason" table. The rollback alert may appear over it.
     */
    private void driverCancelOrder() {
        if (mOrder == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The list follows DriverOrderConfirmCancelReason.values() order, and
        // driverCancelOrderConfirmed maps the chosen index back through the same values() array.
        List<String> cancelReasons = new ArrayList<>();
        for (DriverOrderConfirmCancelReason reason : DriverOrderConfirmCancelReason.values()) {
            cancelReasons.add(EnumTranslator.translate(mRuntimeDataCommon, "DriverOrderCancelReason", reason.toString(), UIResource.getCurrentLanguage(activity)));
        }
        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.order_cancel_reason_select_title, null)
                .negativeButton(R.string.common_control_button_cancel, null, null)
                .positiveButton(R.string.common_control_button_ok, null, null)
                .cancelable(true);
        // No item starts selected (initial selection -1). With waitForPositiveButton true, the
        // selection callback runs when OK is pressed, storing the index and sending the cancel.
        DialogSingleChoiceExtKt.listItemsSingleChoice(
                dialog,
                null,
                cancelReasons,
                null,
                -1,
                true,
                (materialDialog, index, text) -> {
                    mCancelReasonIndex = index;
                    driverCancelOrderConfirmed();
                    return null;
                }
        ).show();
        ensureDialogSafe(dialog);
        showRollbackAlert();
    }

    /**
     * Sends the chosen reason after converting it through DriverOrderCancelReasonConvertor. An
     * index outside the enum's range, such as -1, sends nothing. Success refetches and closes the
     * screen, and failure refetches and shows a toast.
     */
    private void driverCancelOrderConfirmed() {
        if (mOrder == null) {
            return;
        }
        if (mCancelReasonIndex >= 0 && mCancelReasonIndex < DriverOrderConfirmCancelReason.values().length) {
            String reasonString = DriverOrderCancelReasonConvertor
                    .asDriverOrderCancelReason(DriverOrderConfirmCancelReason.values()[mCancelReasonIndex])
                    .toString();
            toggleActionLoading(true);
            DriverOrderCancelModel model = new DriverOrderCancelModel(SessionProvideModel.getInstance(), new DriverOrderCancelModel.Callback() {
                @Override
                public void success() {
                    fetchOrder();
                    toggleActionLoading(false);
                    dismiss();
                }

                @Override
                public void failure(Exception e) {
                    e.printStackTrace();
                    fetchOrder();
                    toggleActionLoading(false);
                    ToastUtils.show(OrderFragment.this, R.string.common_exception);
                }
            });
            model.cancel(UserRole.Driver, mOrderId, reasonString);
        }
    }

    /**
     * Same flow as driverCancelOrder, but the reasons come from DriverOrderGiveupCancelReason,
     * while the translation table stays "DriverOrderCancelReason".
     */
    private void driverGiveupOrder() {
        if (mOrder == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<String> giveupReasons = new ArrayList<>();
        for (DriverOrderGiveupCancelReason reason : DriverOrderGiveupCancelReason.values()) {
            giveupReasons.add(EnumTranslator.translate(mRuntimeDataCommon, "DriverOrderCancelReason", reason.toString(), UIResource.getCurrentLanguage(activity)));
        }
        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
            .title(R.string.order_giveup_reason_select_title, null)
            .negativeButton(R.string.common_control_button_cancel, null, null)
            .positiveButton(R.string.common_control_button_ok, null, null)
            .cancelable(true);
        DialogSingleChoiceExtKt.listItemsSingleChoice(
            dialog,
            null,
            giveupReasons,
            null,
            -1,
            true,
            (materialDialog, index, text) -> {
                mCancelReasonIndex = index;
                driverGiveupOrderConfirm();
                return null;
            }
        ).show();
        ensureDialogSafe(dialog);
        showRollbackAlert();
    }

    /**
     * Sends the give-up as a cancel with the extra true argument. Its index check and callbacks
     * mirror driverCancelOrderConfirmed.
     */
    private void driverGiveupOrderConfirm() {
        if (mOrder == null) {
            return;
        }
        if (mCancelReasonIndex >= 0 && mCancelReasonIndex < DriverOrderGiveupCancelReason.values().length) {
            String reasonString = DriverOrderCancelReasonConvertor
                    .asDriverOrderCancelReason(DriverOrderGiveupCancelReason.values()[mCancelReasonIndex])
                    .toString();
            toggleActionLoading(true);
            DriverOrderCancelModel model = new DriverOrderCancelModel(SessionProvideModel.getInstance(), new DriverOrderCancelModel.Callback() {
                @Override
                public void success() {
                    fetchOrder();
                    toggleActionLoading(false);
                    dismiss();
                }

                @Override
                public void failure(Exception e) {
                    e.printStackTrace();
                    fetchOrder();
                    toggleActionLoading(false);
                    ToastUtils.show(OrderFragment.this, R.string.common_exception);
                }
            });
            model.cancel(UserRole.Driver, mOrderId, reasonString, true);
        }
    }

    /**
     * Asks for confirmation before withdrawing the driver's own cancel request.
     */
    private void driverUndoCancelOrder() {
        if (mOrder == null) {
            return;
        }
        Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.order_undocancel_confirm_title, null)
                .message(R.string.order_undocancel_confirm_message, null, null)
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    driverUndoCancelOrderConfirmed();
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(true);
        dialog.show();
        ensureDialogSafe(dialog);
    }

    /**
     * Sends the undo. Both outcomes refetch and clear loading, and the panel goes back to normal
     * once the refreshed status arrives.
     */
    private void driverUndoCancelOrderConfirmed() {
        toggleActionLoading(true);
        DriverOrderCancelModel model = new DriverOrderCancelModel(SessionProvideModel.getInstance(), new DriverOrderCancelModel.Callback() {
            @Override
            public void success() {
                fetchOrder();
                toggleActionLoading(false);
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                fetchOrder();
                toggleActionLoading(false);
                ToastUtils.show(OrderFragment.this, R.string.common_exception);
            }
        });
        model.undo(UserRole.Driver, mOrderId);
    }

    /**
     * Shows the customer's cancel reason, translated through "CustomerOrderCancelReason". The
     * dialog cannot be cancelled, so OK is the only way out. The flag is set before showing so the
     * repeated updateAction calls during Cancelling do not open copies.
     */
    private void driverConfirmCancelOrder() {
        if (mOrder == null) {
            return;
        }
        if (mConfirmCancelOrderShown) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mConfirmCancelOrderShown = true;
        String reasonString = EnumTranslator.translate(mRuntimeDataCommon, "CustomerOrderCancelReason", mOrder.customerCancelReason, UIResource.getCurrentLanguage(activity));
        String message = String.format(Locale.getDefault(), getStringSafety(R.string.order_custom_require_cancel_message), reasonString);
        Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.order_custom_require_cancel_title, null)
                .message(null, message, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    driverConfirmCancelOrderConfirmed();
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(false);
        dialog.show();
        ensureDialogSafe(dialog);
    }

    /**
     * Sends the driver's confirmation of the customer cancel. Only failure clears
     * mConfirmCancelOrderShown, so the dialog can come back if the order is still Cancelling.
     */
    private void driverConfirmCancelOrderConfirmed() {
        toggleActionLoading(true);
        DriverOrderCancelModel model = new DriverOrderCancelModel(SessionProvideModel.getInstance(), new DriverOrderCancelModel.Callback() {
            @Override
            public void success() {
                fetchOrder();
                toggleActionLoading(false);
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                fetchOrder();
                toggleActionLoading(false);
                mConfirmCancelOrderShown = false;
                ToastUtils.show(OrderFragment.this, R.string.common_exception);
            }
        });
        model.confirm(UserRole.Driver, mOrderId);
    }

    /**
     * Opens map directions to the destination. It starts from the last known location when there
     * is one and leaves out the start otherwise. Locale.US keeps the decimal point a dot, so 22.3
     * is written as 22.300000 on every device. Failure to launch is only printed.
     */
    private void driverLaunchGoogleDirection(Coordinate destination) {
        if (getActivity() == null) {
            return;
        }
        Coordinate coordinateOrigin = LocationProvider.getInstance().getLastKnownLocation();
        String uri = null;
        if (coordinateOrigin != null) {
            uri = String.format(
                    Locale.US,
                    "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                    coordinateOrigin.latitude, coordinateOrigin.longitude,
                    destination.latitude, destination.longitude
            );
        }
        else {
            uri = String.format(
                    Locale.US,
                    "http://maps.google.com/maps?daddr=%f,%f",
                    destination.latitude, destination.longitude
            );
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The common bookkeeping when the driver acts. It clears the required action, stops and
     * disables the alert, shows the close button again and removes this order's sticky awaiting
     * event. Other orders' events are left alone.
     */
    private void driverActionTook() {
        mRequireAction = false;
        mTookRequireAction = true;
        stopSoundAlert();
        mSoundAlert = false;
        updateCloseButton();
        OrderAwaitingActionEvent orderAwaitingActionEvent = EventBus.getDefault().getStickyEvent(OrderAwaitingActionEvent.class);
        if (orderAwaitingActionEvent != null && orderAwaitingActionEvent.orderId == mOrderId) {
            EventBus.getDefault().removeStickyEvent(orderAwaitingActionEvent);
        }
    }

    @SuppressLint("MissingPermission")
    private void clientCallDriver() {
        if (mOrder == null) {
            return;
        }
        if (mOrder.driver == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(String.format("tel:%s", mOrder.driver.phoneNumber)));
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
            Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.order_call_manually_title, null)
                    .message(null, String.valueOf(mOrder.driver.phoneNumber), null)
                    .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                        materialDialog.dismiss();
                        return null;
                    })
                    .cancelable(true);
            dialog.show();
            ensureDialogSafe(dialog);
        }
    }

    /**
     * While the order is still WaitForDriver, the client only confirms without a reason. Later
     * statuses open the single-choice reason list, whose index is sent through
     * clientCancelOrderConfirmed.
     */
    private void clientCancelOrder() {
        if (mOrder == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<String> cancelReasons = new ArrayList<>();
        for (CustomerOrderCancelReason reason : CustomerOrderCancelReason.values()) {
            cancelReasons.add(EnumTranslator.translate(mRuntimeDataCommon, "CustomerOrderCancelReason", reason.toString(), UIResource.getCurrentLanguage(activity)));
        }
        if (mOrder.status == OrderStatus.WaitForDriver) {
            Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.order_client_cancel_without_reason_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    clientCancelOrderConfirmed(false);
                    materialDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, materialDialog -> {
                    materialDialog.dismiss();
                    return null;
                })
                .cancelable(true);
            dialog.show();
            ensureDialogSafe(dialog);
        }
        else {
            MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.order_cancel_reason_select_title, null)
                .negativeButton(R.string.common_control_button_cancel, null, null)
                .positiveButton(R.string.common_control_button_ok, null, null)
                .cancelable(true);
            DialogSingleChoiceExtKt.listItemsSingleChoice(
                dialog,
                null,
                cancelReasons,
                null,
                -1,
                true,
                (materialDialog, index, text) -> {
                    mCancelReasonIndex = index;
                    clientCancelOrderConfirmed(true);
                    return null;
                }
            ).show();
            ensureDialogSafe(dialog);
        }
    }

    /**
     * With withReason, the chosen CustomerOrderCancelReason is sent, and an index out of range
     * sends nothing. Without a reason, DriverNotFound is sent as the reason. Both paths refetch
     * and clear loading on either outcome.
     */
    private void clientCancelOrderConfirmed(boolean withReason) {
        if (mOrder == null) {
            return;
        }
        if (withReason) {
            if (mCancelReasonIndex >= 0 && mCancelReasonIndex < CustomerOrderCancelReason.values().length) {
                String reasonString = CustomerOrderCancelReason.values()[mCancelReasonIndex].toString();
                toggleActionLoading(true);
                ClientOrderCancelModel model = new ClientOrderCancelModel(SessionProvideModel.getInstance(), new ClientOrderCancelModel.Callback() {
                    @Override
                    public void success() {
                        fetchOrder();
                        toggleActionLoading(false);
                    }

                    @Override
                    public void failure(Exception e) {
                        e.printStackTrace();
                        fetchOrder();
                        toggleActionLoading(false);
                        ToastUtils.show(OrderFragment.this, R.string.common_exception);
                    }
                });
                model.cancel(UserRole.Guest, mOrderId, reasonString);
            }
        }
        else {
            toggleActionLoading(true);
            ClientOrderCancelModel model = new ClientOrderCancelModel(SessionProvideModel.getInstance(), new ClientOrderCancelModel.Callback() {
                @Override
                public void success() {
                    fetchOrder();
                    toggleActionLoading(false);
                }

                @Override
                public void failure(Exception e) {
                    e.printStackTrace();
                    fetchOrder();
                    toggleActionLoading(false);
                    ToastUtils.show(OrderFragment.this, R.string.common_exception);
                }
            });
            model.cancel(UserRole.Guest, mOrderId, CustomerOrderCancelReason.DriverNotFound.toString());
        }
    }

    /**
     * Shows the driver's cancel reason, translated through "DriverOrderCancelReason". The client
     * either accepts the cancel, the negative button that sends newRequest false, or looks for
     * another driver, the positive button that sends true. The flag keeps one dialog at a time.
     */
    private void clientConfirmCancelOrder() {
        if (mOrder == null) {
            return;
        }
        if (mConfirmCancelOrderShown) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mConfirmCancelOrderShown = true;
        String reasonString = EnumTranslator.translate(mRuntimeDataCommon, "DriverOrderCancelReason", mOrder.driverCancelReason, UIResource.getCurrentLanguage(activity));
        String message = String.format(Locale.getDefault(), getStringSafety(R.string.order_driver_require_cancel_message), reasonString);
        Dialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
            .title(R.string.order_driver_require_cancel_title, null)
            .message(null, message, null)
            .negativeButton(R.string.order_driver_require_cancel_confirm, null, materialDialog -> {
                clientConfirmCancelOrderConfirmed(false);
                materialDialog.dismiss();
                return null;
            })
            .positiveButton(R.string.order_driver_require_cancel_findanother, null, materialDialog -> {
                clientConfirmCancelOrderConfirmed(true);
                materialDialog.dismiss();
                return null;
            })
            .cancelable(false);
        dialog.show();
        ensureDialogSafe(dialog);
    }

    /**
     * Sends the client's answer. Both outcomes clear mConfirmCancelOrderShown, unlike the driver
     * version, which clears it only on failure.
     */
    private void clientConfirmCancelOrderConfirmed(boolean newRequest) {
        toggleActionLoading(true);
        ClientOrderCancelModel model = new ClientOrderCancelModel(SessionProvideModel.getInstance(), new ClientOrderCancelModel.Callback() {
            @Override
            public void success() {
                fetchOrder();
                toggleActionLoading(false);
                mConfirmCancelOrderShown = false;
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                fetchOrder();
                toggleActionLoading(false);
                mConfirmCancelOrderShown = false;
                ToastUtils.show(OrderFragment.this, R.string.common_exception);
            }
        });
        model.confirm(UserRole.Guest, mOrderId, newRequest);
    }

    /**
     * Requests a tracking update for the current destination at most once per TRACKING_INTERVAL,
     * and only while DoubleConfirmed or InProgress. The callbacks store results only when they are
     * newer and still match the destination, so answers for an earlier leg are dropped.
     */
    private void clientTracking() {
        if (!isAdded()) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        if (mOrder == null) {
            return;
        }
        // With the last request at 1000, a call at 1059 is not due and one at 1060 is. The first
        // call, when the stamp is null, is always due.
        boolean trackingDue = mTrackingLastTime == null || mTrackingLastTime + TRACKING_INTERVAL <= ServerTime.getServerTime();
        boolean orderStatusIsValid = mOrder.status == OrderStatus.DoubleConfirmed || mOrder.status == OrderStatus.InProgress;
        if (!trackingDue || !orderStatusIsValid) {
            return;
        }
        Coordinate coordinate = getClientTrackingForDestination();
        // MODE_ALL covers the pickup phase or a two-stop trip. Otherwise MODE_LOCATION_ONLY is used and any old
        // time value is cleared.
        int modeTracking = ClientOrderTrackingModel.MODE_LOCATION_ONLY;
        // MODE_ALL is used on the way to pickup or on a two-district trip. Other cases use
        // MODE_LOCATION_ONLY, and the old time value is cleared so a stale estimate is not shown.
        if (mOrder.status == OrderStatus.DoubleConfirmed || mOrder.districts.size() == 2) {
            modeTracking = ClientOrderTrackingModel.MODE_ALL;
        }
        if (modeTracking == ClientOrderTrackingModel.MODE_LOCATION_ONLY) {
            mTrackingValue = null;
            mTrackingValueTime = null;
        }
        // Without a usable coordinate, every tracking result is cleared and no request is made.
        if (coordinate == null || coordinate.emptyIsland()) {
            mTrackingLocation = null;
            mTrackingLocationTime = null;
            mTrackingValue = null;
            mTrackingValueTime = null;
        }
        else {
            ClientOrderTrackingModel.get(modeTracking, SessionProvideModel.getInstance(), coordinate, mOrder, UserRole.Guest, new ClientOrderTrackingModel.Callback() {
                @Override
                public void trackingLocationUpdate(Coordinate coordinateOriginal, Coordinate coordinateAdjusted, long time) {
                    Coordinate coordinateExpected = getClientTrackingForDestination();
                    // Exact coordinate equality with the current destination ties the result to
                    // the leg it was requested for. After the status moves from DoubleConfirmed to
                    // InProgress, pickup results no longer match and are ignored.
                    if ((mTrackingLocationTime == null || time > mTrackingLocationTime) && coordinateOriginal.latitude == coordinateExpected.latitude && coordinateOriginal.longitude == coordinateExpected.longitude) {
                        mTrackingLocation = new LatLng(coordinateAdjusted.latitude, coordinateAdjusted.longitude);
                        mTrackingLocationTime = time;
                    }
                }

                @Override
                public void trackingTimeUpdated(Coordinate coordinate, long timeApproaching, long time) {
                    Coordinate coordinateExpected = getClientTrackingForDestination();
                    if ((mTrackingValueTime == null || time > mTrackingValueTime) && coordinate.latitude == coordinateExpected.latitude && coordinate.longitude == coordinateExpected.longitude) {
                        mTrackingValue = timeApproaching;
                        mTrackingValueTime = time;
                    }
                }

                @Override
                public void trackingNotAvailable() {
                }

                @Override
                public void trackingFailure(Exception e) {
                    e.printStackTrace();
                }
            });
        }
        // Stamped even when no request was sent because of an empty coordinate, so the next
        // attempt still waits the full interval.
        mTrackingLastTime = ServerTime.getServerTime();
    }

    /**
     * The pickup, the first district, while DoubleConfirmed, and the last district otherwise. It
     * needs mOrder set and at least one district.
     */
    private Coordinate getClientTrackingForDestination() {
        return mOrder.status == OrderStatus.DoubleConfirmed ? mOrder.districts.get(0).coordinate : mOrder.districts.get(mOrder.districts.size() - 1).coordinate;
    }

    /**
     * Returns the tracked location only while it is younger than TRACKING_DATA_VALID. A location
     * stamped at 1000 is returned until now reaches 1180.
     */
    private LatLng getClientTrackingLocation() {
        long currentTime = ServerTime.getServerTime();
        if (mTrackingLocationTime == null || mTrackingLocation == null) {
            return null;
        }
        if (mTrackingLocationTime + TRACKING_DATA_VALID <= currentTime) {
            return null;
        }
        return mTrackingLocation;
    }

    /**
     * Turns the stored approach time into whole minutes left. With 600 stamped at 1000 and now
     * 1090, the result is (600 − 90) / 60 = 8. It returns null when the data is 180 seconds old or
     * more, or when now plus the value plus 300 is not past bookingDate.
     */
    private Long getClientTrackingValue() {
        long currentTime = ServerTime.getServerTime();
        boolean dataIsValid = mTrackingValueTime != null && mTrackingValue != null && mTrackingValueTime + TRACKING_DATA_VALID > currentTime;
        boolean trackingValid = mOrder != null && mTrackingValue != null && mTrackingValue + currentTime + TRACKING_VALUE_EARLY_THRESHOLD > mOrder.bookingDate;
        if (dataIsValid && trackingValid) {
            long value = (mTrackingValue - (currentTime - mTrackingValueTime)) / 60;
            // Clamped so an estimate that has already run out shows 0, not a negative count.
            // updateStatus only uses values above 0.
            if (value < 0) {
                value = 0;
            }
            return value;
        }
        return null;
    }

    /**
     * Giving up needs simple cancel, DoubleConfirmed status and a current time before bookingDate
     * plus the configured limit. With booking 10000 and limit 600, it is allowed at 10500 and not
     * at 10600.
     */
    private boolean canGiveup() {
        long currentTime = ServerTime.getServerTime();
        int orderGiveupTimeLimit = ServerConfiguration.getServerConfigDTO().driver.orderGiveupTimeLimit;
        return mOrder != null && mOrder.simpleCancel && mOrder.status == OrderStatus.DoubleConfirmed && mOrder.bookingDate + orderGiveupTimeLimit > currentTime;
    }

    /**
     * Closes an offer that is no longer open to this driver, using the same route as dismiss.
     */
    private void unlisted() {
        dismiss();
    }

    /**
     * Hands closing to the Callback when one is set. Otherwise the fragment removes itself from
     * R.id.flOrderContainer through its FragmentStore, and it does nothing if there is no store.
     */
    private void dismiss() {
        if (mCallback != null) {
            mCallback.onRequestDismiss(this);
            return;
        }
        FragmentStore fragmentStore = getFragmentStore();
        if (fragmentStore != null) {
            fragmentStore.remove(R.id.flOrderContainer, this);
        }
    }

    /**
     * Same routing as dismiss, but tells the callback the order was declined. Without a callback,
     * the removal is the same as a plain dismiss.
     */
    private void rejectAndDismiss() {
        if (mCallback != null) {
            mCallback.onRequestRejectAndDismiss(this);
            return;
        }
        FragmentStore fragmentStore = getFragmentStore();
        if (fragmentStore != null) {
            fragmentStore.remove(R.id.flOrderContainer, this);
        }
    }

}

/*
 * Runs the driver's queue screen: a display-only map with two sliding panels, one for preparing or
 * changing a queue entry and one for showing the current queue status. The queue flags read from
 * QueueModel (updating, queuing) decide which mode is shown. initialMode and requestUpdateMode
 * pick a mode, changeMode animates the panels, and startPrepare or startStatus fills them. In
 * prepare mode, location events flow through located into nearby origin regions, then an origin
 * tap, destination toggles and confirm lead to createQueue or updateQueue. Map drawing is shared
 * by all modes through the mLocatedCoordinate, mAvailableOrigins and selected-region fields, which
 * cleanState resets. Nothing decides a mode until onMapCreated sets mReady; after that, resume,
 * show and queue events re-derive the mode.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.QueueModel;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueGuardStatusEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueuePreferenceUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.local.QueueInfo;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.MapFragment;
import hk.renronor.smv.androiddriver.ui.helpers.TopBarColorizer;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.QueuePrepareDestinationAdapter;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.QueuePrepareOriginAdapter;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.QueueStatusPositionAdapter;
import hk.renronor.smv.androiddriver.ui.recyclerviews.itemdecorations.GridSpacingItemDecoration;
import hk.renronor.smv.androiddriver.ui.recyclerviews.itemdecorations.VerticalDividerItemDecoration;
import hk.renronor.smv.androidlibrary.bg.comparators.QueueDirectionComparator;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationChangedEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationUnavailableEvent;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.DistrictUtil;
import hk.renronor.smv.androidlibrary.ui.views.fractionlayout.FractionLayout;
import hk.renronor.smv.androidlibrary.ui.views.fractionlayout.FractionLinearLayout;
import hk.renronor.smv.androidlibrary.ui.views.mapview.EnhancedMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds UI state for one view lifetime: views, adapters, dialogs, the current mode and prepare
 * step, and the location and region choices that the map drawing methods read.
 */
public class QueueFragment extends MapFragment {

    /**
     * Screen modes. MODE_NONE is only the starting value, so the first changeMode after view
     * creation always differs from it and runs. MODE_PREPARE and MODE_UPDATE both use the prepare
     * panel, and MODE_STATUS uses the status panel.
     */
    private static final int MODE_NONE = 1000;
    private static final int MODE_PREPARE = 1001;
    private static final int MODE_UPDATE = 1002;
    private static final int MODE_STATUS = 1003;

    /**
     * Steps inside the prepare panel. A new queue goes from ORIGIN to DESTINATION; changing an
     * existing queue opens directly at UPDATE, which reuses the destination list with a different
     * header.
     */
    private static final int PREPARE_STEP_ORIGIN = 2000;
    private static final int PREPARE_STEP_DESTINATION = 2001;
    private static final int PREPARE_STEP_UPDATE = 2002;

    /**
     * 1000 * 10 * 60 = 600000 ms, ten minutes; isLocationValid accepts a located position only
     * while it is younger than this.
     */
    private static final int QUEUE_MODE_TIMEOUT_MS = 1000 * 10 * 60;

    private EnhancedMapView mMapView;

    private RelativeLayout mHeaderLayout;
    private ImageButton mHeaderCloseButton;

    private FractionLayout mPrepareWrapperLayout;

    private View mPrepareOriginHeaderView;
    private View mPrepareDestinationHeaderView;
    private View mPrepareDestinationHeaderUpdateView;
    private View mPrepareDestinationHeaderDestinationView;

    private View mPrepareOriginView;
    private RecyclerView mPrepareOriginRecyclerView;

    private View mPrepareDestinationView;
    private RecyclerView mPrepareDestinationRecyclerView;
    private LinearLayout mPrepareDestinationFilterWrapperLayout;
    private SparseArray<TextView> mPrepareDestinationFilterViews;
    private ImageButton mPrepareDestinationBackButton;

    private FractionLinearLayout mPrepareConfirmLayout;
    private Button mPrepareConfirmButton;

    private FractionLayout mStatusWrapperLayout;

    private TextView mStatusHeaderTitleLine1TextView;
    private TextView mStatusHeaderTitleLine2TextView;
    private Button mStatusHeaderQuitButton;
    private Button mStatusHeaderUpdateButton;
    private View mStatusOutOfRegionView;

    private View mStatusPositionHeaderView;
    private RecyclerView mStatusPositionRecyclerView;

    private VerticalDividerItemDecoration mVerticalDividerItemDecoration;
    private GridSpacingItemDecoration mGridSpacingItemDecoration;

    private LinearLayoutManager mQueuePrepareOriginLayoutManager;
    private GridLayoutManager mQueuePrepareDestinationLayoutManager;
    private LinearLayoutManager mQueueStatusPositionLayoutManager;

    private QueuePrepareOriginAdapter mQueuePrepareOriginAdapter;
    private QueueStatusPositionAdapter mQueueStatusPositionAdapter;
    private QueuePrepareDestinationAdapter mQueuePrepareDestinationAdapter;

    private AnimatorSet mModeAnimatorSet;
    private ObjectAnimator mPrepareConfirmButtonAnimator;

    private Dialog mQuitQueueDialog;
    private Dialog mLoadingDialog;
    private Dialog mLocationUnavailableDialog;
    private Dialog mLocationInvalidDialog;
    private Dialog mRollbackSuccessDialog;
    private Dialog mActionFailDialog;

    /**
     * Set true only at the end of onMapCreated. onResume, onHiddenChanged and QueueUpdatedEvent
     * check it so they never pick a mode before the map and its district polygons exist.
     */
    private boolean mReady;
    private int mMode;
    /**
     * Starts at 0, which matches no step constant, so the first togglePrepareStep call always
     * updates view visibility.
     */
    private int mStep;
    /**
     * Tracks whether the confirm bar is shown or on its way in, so togglePrepareConfirm starts an
     * animation only when the value actually changes.
     */
    private boolean mConfirmable;

    /**
     * SystemClock.elapsedRealtime() at the last accepted position in the origin step; cleanState
     * sets it back to 0.
     */
    private long mLocatedTime;
    private Coordinate mLocatedCoordinate;
    /**
     * Regions offered as origins for the located position; null means no position or no matching
     * district, and the origin list then shows its unknown state.
     */
    private List<GetDistrictListDTO.Region> mAvailableOrigins;
    /**
     * Destination selection used for drawing: taken from the destination adapter while preparing,
     * or copied from the live queue in showStatusNormal.
     */
    private List<Integer> mSelectedDestinationRegionIds;

    /**
     * Boxed so null can mean no origin chosen yet; updateCurrentCoordinateMarker draws the pin
     * only while it is null.
     */
    private Integer mSelectedOriginRegionId;
    private Marker mCurrentCoordinateMarker;

    /**
     * Source of the area, region, district and queue-direction lists used for filters, origin
     * lookup and polygon drawing.
     */
    private IRuntimeDataCommon mRuntimeDataCommon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and builds adapters and dialogs here; listeners are attached later in
        // onViewCreated, and the map itself arrives asynchronously in onMapCreated.
        View view = inflater.inflate(R.layout.fragment_queue, container, false);

        // Fetched first because initialPrepareDestinationFilterViews and
        // initialPrepareDestinationData below read their lists from it.
        mRuntimeDataCommon = RuntimeData.getCommon("DRIVER");

        // inflateMapView comes from the MapFragment base; the GoogleMap is not usable until the
        // base calls onMapCreated.
        mMapView = inflateMapView(view.findViewById(R.id.mvMain));

        mHeaderLayout = view.findViewById(R.id.rlHeader);
        mHeaderCloseButton = view.findViewById(R.id.ibHeaderClose);

        mPrepareWrapperLayout = view.findViewById(R.id.rlPrepareWrapper);

        mPrepareOriginHeaderView = view.findViewById(R.id.rlPrepareOriginHeader);
        mPrepareDestinationHeaderView = view.findViewById(R.id.rlPrepareDestinationHeader);
        mPrepareDestinationHeaderUpdateView = view.findViewById(R.id.rlPrepareDestinationHeaderUpdate);
        mPrepareDestinationHeaderDestinationView = view.findViewById(R.id.rlPrepareDestinationHeaderDestination);
        mPrepareOriginView = view.findViewById(R.id.rlPrepareOrigin);
        mPrepareDestinationView = view.findViewById(R.id.rlPrepareDestination);

        mPrepareOriginRecyclerView = view.findViewById(R.id.rvPrepareOrigin);
        mPrepareDestinationRecyclerView = view.findViewById(R.id.rvPrepareDestination);
        mPrepareDestinationFilterWrapperLayout = view.findViewById(R.id.llPrepareDestinationFilterWrapper);
        mPrepareDestinationBackButton = view.findViewById(R.id.ibPrepareDestinationBack);
        mPrepareConfirmLayout = view.findViewById(R.id.llPrepareConfirm);
        mPrepareConfirmButton = view.findViewById(R.id.btnPrepareConfirm);

        mStatusWrapperLayout = view.findViewById(R.id.rlStatusWrapper);

        mStatusHeaderTitleLine1TextView = view.findViewById(R.id.tvStatusTitleLine1);
        mStatusHeaderTitleLine2TextView = view.findViewById(R.id.tvStatusTitleLine2);
        mStatusHeaderUpdateButton = view.findViewById(R.id.btnStatusUpdate);
        mStatusHeaderQuitButton = view.findViewById(R.id.btnStatusQuit);
        mStatusOutOfRegionView = view.findViewById(R.id.llQueueOutOfRegion);

        mStatusPositionHeaderView = view.findViewById(R.id.llStatusPositionHeader);
        mStatusPositionRecyclerView = view.findViewById(R.id.rvStatusPosition);

        // ---

        mVerticalDividerItemDecoration = new VerticalDividerItemDecoration.Builder()
                .color(UIResource.getColor(this, R.color.appDivide))
                .paddingX(10, 10)
                .size(1)
                .build();

        // spanCount 4 must match the 4 columns of the GridLayoutManager built just below, or the
        // edge spacing is computed for the wrong column count.
        mGridSpacingItemDecoration = new GridSpacingItemDecoration.Builder()
                .includeEdge(true)
                .spacing(7.5f)
                .spanCount(4)
                .build();

        mQueuePrepareOriginLayoutManager = new LinearLayoutManager(getActivity());
        mQueuePrepareDestinationLayoutManager = new GridLayoutManager(getActivity(), 4);
        mQueueStatusPositionLayoutManager = new LinearLayoutManager(getActivity());

        mQueuePrepareOriginAdapter = new QueuePrepareOriginAdapter(getActivity());
        mQueueStatusPositionAdapter = new QueueStatusPositionAdapter(getActivity());
        mQueuePrepareDestinationAdapter = new QueuePrepareDestinationAdapter(getActivity());

        // The same divider decoration instance is added to both the origin list and the status
        // list.
        mPrepareOriginRecyclerView.addItemDecoration(mVerticalDividerItemDecoration);
        mPrepareOriginRecyclerView.setLayoutManager(mQueuePrepareOriginLayoutManager);
        mPrepareOriginRecyclerView.setAdapter(mQueuePrepareOriginAdapter);

        mPrepareDestinationRecyclerView.addItemDecoration(mGridSpacingItemDecoration);
        mPrepareDestinationRecyclerView.setLayoutManager(mQueuePrepareDestinationLayoutManager);
        mPrepareDestinationRecyclerView.setAdapter(mQueuePrepareDestinationAdapter);

        mStatusPositionRecyclerView.addItemDecoration(mVerticalDividerItemDecoration);
        mStatusPositionRecyclerView.setLayoutManager(mQueueStatusPositionLayoutManager);
        mStatusPositionRecyclerView.setAdapter(mQueueStatusPositionAdapter);

        // ---

        mPrepareWrapperLayout.setYFraction(1.0f);
        // yFraction 1.0 is the hidden position and 0.0 the shown one in animateMode; both panels
        // start hidden until the first mode is chosen.
        mStatusWrapperLayout.setYFraction(1.0f);

        TopBarColorizer.add(getActivity(), mHeaderLayout);

        // ---

        initialPrepareDestinationFilterViews();
        // Filter chips and destination data are built once per view creation, from the runtime
        // data as it is at that moment.
        initialPrepareDestinationData();

        // Not cancelable, so the wait message stays until a queue action callback or one of the
        // handleAction methods dismisses it.
        mLoadingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.common_please_wait, null, null)
                .cancelable(false);

        // noAutoDismiss leaves closing to the positive-button lambda, which dismisses explicitly.
        mLocationUnavailableDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_queue_prepare_location_unavaulable_title, null)
                .message(R.string.fragment_queue_prepare_location_unavaulable_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .noAutoDismiss()
                .cancelable(true);

        mLocationInvalidDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_queue_prepare_location_invalid_title, null)
                .message(R.string.fragment_queue_prepare_location_invalid_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .cancelable(true);

        mRollbackSuccessDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_queue_create_rollbackable_queue_success_title, null)
                .message(R.string.fragment_queue_create_rollbackable_queue_success_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .noAutoDismiss()
                .cancelable(true);

        // Confirmation for leaving the queue: Cancel only closes it, and OK starts deleteQueue
        // before closing.
        mQuitQueueDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_queue_quit_confirm_title, null)
                .message(R.string.fragment_queue_quit_confirm_message, null, null)
                .negativeButton(R.string.common_control_button_cancel, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                    deleteQueue();

                    dialog.dismiss();
                    return null;
                })
                .noAutoDismiss()
                .cancelable(true);

        mActionFailDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(R.string.fragment_queue_action_fail_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .noAutoDismiss()
                .cancelable(false);

        // Runs the base-class ensureDialogSafe step on these dialogs before any of them is shown.
        ensureDialogSafe(mLoadingDialog);
        ensureDialogSafe(mLocationUnavailableDialog);
        ensureDialogSafe(mLocationInvalidDialog);
        ensureDialogSafe(mRollbackSuccessDialog);
        ensureDialogSafe(mActionFailDialog);

        // Starts at MODE_NONE so the first initialMode after view creation always goes through
        // changeMode and animates a panel in.
        mMode = MODE_NONE;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every tap handler below first calls SClick.check with the same key and does nothing when
        // it returns false; the Answers event is logged only after the action runs.
        mHeaderCloseButton.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            exit();

            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-Button", "HeaderClose"));
        });

        mQueuePrepareOriginAdapter.setOnClickListener(new QueuePrepareOriginAdapter.OnClickListener() {

            @Override
            public void onRegionClick(GetDistrictListDTO.Region region) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }

                // Moves prepare to the destination step with the tapped region as origin.
                originSelected(region.regionId);

                Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-PrepareOrigin", "Region"));
            }

            @Override
            public void onOtherClick(int type) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }

                // MODE_UNKNOWN is the row the origin adapter shows when no location is available (see
                // located); tapping it retries from the start. Other types are only logged.
                if (type == QueuePrepareOriginAdapter.MODE_UNKNOWN) {

                    startPrepareAgain();

                    Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-PrepareOrigin", "Other"));

                } else {

                    // ignored

                    Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-PrepareOrigin", "Other (Ignored)"));
                }
            }

        });

        // No SClick guard here, so every destination toggle immediately recomputes the filter
        // chips, polygons and confirm bar.
        mQueuePrepareDestinationAdapter.setOnClickListener(() -> {
            destinationChanged();

            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-PrepareDestination-List", "Changed"));
        });

        // The int passed in is the carrier preference chosen in the status list, stored by
        // updatePreference.
        mQueueStatusPositionAdapter.setOnClickListener(preference -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            updatePreference(preference);

            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-StatusPosition-List", "Preference"));
        });

        mPrepareDestinationBackButton.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            // Back from destinations discards the origin and location and starts the origin step
            // again.
            startPrepareAgain();

            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-PrepareDestination-Button", "Back"));
        });

        mPrepareConfirmButton.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            destinationsSelected();

            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-Prepare-Button", "Confirm"));
        });

        mStatusHeaderUpdateButton.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            // requestUpdateMode can lead to MODE_UPDATE, MODE_STATUS or MODE_PREPARE, depending on
            // the queue flags at tap time.
            requestUpdateMode();

            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-Status-Button", "Update"));
        });

        mStatusHeaderQuitButton.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            // Only asks for confirmation; the queue is left only through the dialog's OK button.
            mQuitQueueDialog.show();

            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Queue-Status-Button", "Quit"));
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The isRegistered check is needed because onHiddenChanged also registers, and EventBus
        // rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before the map is ready, onMapCreated makes the first mode decision instead.
        if (mReady) {
            initialMode();
        }
    }

    @Override
    public void onStop() {
        // --- on stop

        if (EventBus.getDefault().isRegistered(this)) {
            // Unregistered before super.onStop, so no queue or location event reaches the view
            // while stopped.
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding stops event delivery; showing re-derives the mode, registers again and asks for a
        // new location.
        if (hidden) {
            // --- on hide

            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

        } else {
            // --- on show

            if (mReady) {
                initialMode();
            }

            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // Registration happens just above, so the location events that this refresh leads to
            // can reach the subscribers.
            updateLocation();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only in the destination step of a new queue, where it returns to origin
        // selection; in every other mode or step the host handles it.
        if (mMode == MODE_PREPARE && mStep == PREPARE_STEP_DESTINATION) {
            startPrepareAgain();

            return true;
        }

        return false;
    }

    @Override
    public void onMapCreated(GoogleMap map) {
        // Without an activity the style resource cannot be loaded, so the map stays unset and
        // mReady stays false.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // ---

        double paddingBottom = mMapView.getMeasuredHeight() * 0.6d;
        map.setPadding(0, 0, 0, (int) paddingBottom);

        // ---

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ServerTime.getServerTimeInDate());
        // Hour of the server clock, not the device clock, decides the style.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // The day style is used only for hours 7 to 19 inclusive: hour 6 and hour 20 both get the
        // night style.
        if (hour > 6 && hour < 20) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_queue_day));
        } else {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_queue_night));
        }

        // ---

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        // All gestures are off, so the map can change only through the camera moves and overlays
        // made here.
        uiSettings.setAllGesturesEnabled(false);

        // ---

        mapPrepareElements(mRuntimeDataCommon);

        mapGoHomeTown(mRuntimeDataCommon);

        // ---

        initialMode();

        mMapView.setVisibility(View.VISIBLE);

        // Set last, after the first mode has been chosen, so event handlers that check it only run
        // against a fully prepared map.
        mReady = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueUpdatedEvent event) {
        // Until the map exists, queue changes are ignored; onMapCreated reads the current queue
        // anyway.
        if (!mReady) {
            return;
        }

        // If the shown mode no longer fits the queue flags, the mode is re-derived; if it still
        // fits, only the status panel is refreshed. A matching MODE_UPDATE (queue still queuing)
        // is left untouched.
        if (!checkMode()) {
            initialMode();

        } else {
            if (mMode == MODE_STATUS) {
                startStatus();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationChangedEvent event) {
        // Positions matter only while preparing; located also checks the step, and MODE_UPDATE
        // never reaches it because its mode is not MODE_PREPARE.
        if (mMode == MODE_PREPARE) {
            located(event.coordinateRange);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationUnavailableEvent event) {
        // No fix can come (location switched off): located treats it as a missing fix.
        if (mMode == MODE_PREPARE) {
            located(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueGuardStatusEvent event) {
        // startStatus re-reads the sticky guard event, so the out-of-region banner follows each
        // guard update.
        if (mMode == MODE_STATUS) {
            startStatus();
        }
    }

    // ----

    private void initialPrepareDestinationFilterViews() {
        // Builds one filter chip per area, keyed by area id, so destinationChanged can mark the
        // chips whose regions are all selected.
        mPrepareDestinationFilterViews = new SparseArray<>();

        for (GetDistrictListDTO.Area area : mRuntimeDataCommon.listArea()) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.element_queue_prepare_destination_filter_item, mPrepareDestinationFilterWrapperLayout, false);
            final TextView contentButton = view.findViewById(R.id.tvContent);

            // Area names are a map keyed by the current language string.
            contentButton.setText(area.name.get(UIResource.getCurrentLanguageString(this)));

            // Tapping a chip passes that area's region ids to applyFilter on the destination
            // adapter; this path has no SClick guard.
            contentButton.setOnClickListener(view1 -> {
                List<Integer> regionIds = new ArrayList<>();

                for (GetDistrictListDTO.Region region : area.regions) {
                    regionIds.add(region.regionId);
                }

                mQueuePrepareDestinationAdapter.applyFilter(regionIds);
            });

            mPrepareDestinationFilterViews.put(area.areaId, contentButton);
            mPrepareDestinationFilterWrapperLayout.addView(view);
        }
    }

    private void initialPrepareDestinationData() {
        // Sorts a copy so the runtime data's own list order is untouched; the comparator orders
        // queue directions using the region list.
        List list = new ArrayList<>(mRuntimeDataCommon.listQueueDirection());
        Collections.sort(
                list,
                new QueueDirectionComparator(mRuntimeDataCommon.listRegion())
        );

        mQueuePrepareDestinationAdapter.setData(list);
        mQueuePrepareDestinationAdapter.notifyDataSetChanged();
    }

    /**
     * Each panel's start and end are set only by the modes: 0.0 when the mode shows it, 1.0 when
     * not. Example: NONE to PREPARE slides prepare 1 to 0 while status stays at 1, and PREPARE to
     * STATUS slides prepare 0 to 1 and status 1 to 0.
     */
    private void animateMode(int prevMode, int nextMode) {
        if (mModeAnimatorSet != null) {
            // A running set is cancelled first so two sets never drive the same yFraction at once;
            // the new set then starts from the mode-derived value, not from wherever the panel
            // stopped.
            mModeAnimatorSet.cancel();
        }

        float prepareStartY;
        if (prevMode == MODE_PREPARE || prevMode == MODE_UPDATE) {
            prepareStartY = 0.0f;
        } else {
            prepareStartY = 1.0f;
        }

        float statusStartY;
        if (prevMode == MODE_STATUS) {
            statusStartY = 0.0f;
        } else {
            statusStartY = 1.0f;
        }

        float prepareEndY;
        if (nextMode == MODE_PREPARE || nextMode == MODE_UPDATE) {
            prepareEndY = 0.0f;
        } else {
            prepareEndY = 1.0f;
        }

        float statusEndY;
        if (nextMode == MODE_STATUS) {
            statusEndY = 0.0f;
        } else {
            statusEndY = 1.0f;
        }

        ObjectAnimator prepareAnimator = ObjectAnimator.ofFloat(mPrepareWrapperLayout, "yFraction", prepareStartY, prepareEndY);
        ObjectAnimator statusAnimator = ObjectAnimator.ofFloat(mStatusWrapperLayout, "yFraction", statusStartY, statusEndY);

        mModeAnimatorSet = new AnimatorSet();
        mModeAnimatorSet.setDuration(UIResource.getStandardAnimationDuration(this));
        mModeAnimatorSet.playTogether(prepareAnimator, statusAnimator);
        mModeAnimatorSet.start();
    }

    /**
     * Never chooses MODE_UPDATE: no flags gives MODE_PREPARE, and either flag gives MODE_STATUS,
     * so calling this during an update returns the screen to status.
     */
    private void initialMode() {
        QueueInfo queue = QueueModel.getInstance().getQueue();

        int nextMode;
        if (!queue.updating && !queue.queuing) {
            nextMode = MODE_PREPARE;
        } else {
            nextMode = MODE_STATUS;
        }

        // Prepare choices are cleared only when the mode actually changes; staying in the same
        // mode keeps them, because changeMode then does nothing.
        if (mMode != nextMode) {
            cleanState();
        }

        changeMode(nextMode);
    }

    /**
     * Maps the flags for the Update button: an update already in progress shows status, a queued
     * driver gets MODE_UPDATE, and a driver with no queue gets a fresh prepare.
     */
    private void requestUpdateMode() {
        QueueInfo queue = QueueModel.getInstance().getQueue();

        int nextMode;
        if (queue.updating) {
            nextMode = MODE_STATUS;

        } else if (queue.queuing) {
            nextMode = MODE_UPDATE;

        } else {
            nextMode = MODE_PREPARE;
        }

        if (mMode != nextMode) {
            cleanState();
        }

        changeMode(nextMode);
    }

    /**
     * Returns early for the same mode, so startPrepare and startStatus run only on a real change;
     * callers that need a refresh call startStatus directly.
     */
    private void changeMode(int mode) {
        if (mMode == mode) {
            return;
        }

        int prevMode = mMode;

        animateMode(prevMode, mode);

        // mMode is stored before startPrepare or startStatus runs, because both read it to decide
        // what to show.
        mMode = mode;

        switch (mMode) {
            case MODE_PREPARE:
            case MODE_UPDATE:
                startPrepare();
                break;

            case MODE_STATUS:
                startStatus();
                break;
        }
    }

    /**
     * Valid combinations: updating allows only STATUS; queuing allows STATUS or UPDATE; neither
     * flag allows only PREPARE.
     */
    private boolean checkMode() {
        // ---
        // check whether current mode abided by internal state

        QueueInfo queue = QueueModel.getInstance().getQueue();

        boolean pass = false;
        if (queue.updating) {
            pass = mMode == MODE_STATUS;

        } else if (queue.queuing) {
            pass = mMode == MODE_STATUS || mMode == MODE_UPDATE;

        } else {
            pass = mMode == MODE_PREPARE;
        }

        return pass;
    }

    private void cleanState() {
        // ---
        // clean up state from prepare step

        mLocatedTime = 0L;
        // Fields are cleared before the two map calls below: with a null coordinate the marker
        // call only removes the old pin, and with null origins the polygon call hides every
        // district.
        mLocatedCoordinate = null;

        mAvailableOrigins = null;

        mSelectedOriginRegionId = null;
        mSelectedDestinationRegionIds = null;

        // With the location and origin cleared, these calls remove the pin and all district
        // polygons.
        updateCurrentCoordinateMarker();
        updateAvailableOriginPolygons();

        // The pin was already removed above; the reference is dropped so no later call touches it.
        mCurrentCoordinateMarker = null;

        // ---
        // clean up state of destination adapter

        mQueuePrepareDestinationAdapter.reset();
    }

    // ---- prepare

    private void startPrepare() {
        // Without an activity the panel is not filled; the mode value stays as changeMode left it.
        if (getActivity() == null) {
            return;
        }

        QueueInfo queue = QueueModel.getInstance().getQueue();

        // A new queue: the origin step shows its pending state, and the last known location, if
        // there is one, is applied at once instead of waiting for a LocationChangedEvent.
        if (!queue.updating && !queue.queuing && mMode == MODE_PREPARE) {
            // --- state => new queue

            togglePrepareStep(PREPARE_STEP_ORIGIN);

            // ---

            mQueuePrepareOriginAdapter.setData(QueuePrepareOriginAdapter.MODE_PENDING, null);
            // MODE_PENDING is the origin adapter's first state, shown before any fix arrives.
            mQueuePrepareOriginAdapter.notifyDataSetChanged();

            CoordinateRange coordinateRange = LocationProvider.getInstance().getLastKnownLocation();
            if (coordinateRange != null) {
                // located takes a Coordinate, so the CoordinateRange from the provider is passed
                // as one.
                located(coordinateRange);
            }

        } else if (!queue.updating && queue.queuing && mMode == MODE_UPDATE) {
            // --- state => updating queue

            togglePrepareStep(PREPARE_STEP_UPDATE);

            // ---

            mSelectedOriginRegionId = queue.originRegionId;
            updateSelectedOriginPolygons();

        } else {
            // --- state => unexpected

            initialMode();
        }
    }

    /**
     * Used by the Back button, the retry row and both invalid-location paths: it wipes prepare
     * state and the destination selection, then reruns startPrepare for the current mode.
     */
    private void startPrepareAgain() {
        cleanState();
        startPrepare();
    }

    // ----

    private void located(Coordinate coordinate) {
        // Both steps return early without an activity, because the mock check below needs it on
        // older platforms.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mStep == PREPARE_STEP_ORIGIN) {
            // ---
            // reject mocked location in release builds

            boolean isMocked;
            // From API 18 (JELLY_BEAN_MR2) the provider reports whether the current location is
            // mocked; older platforms can only ask whether mocking is possible. Outside release
            // builds isMocked is always false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isMocked = UIApplication.isRelease() && LocationProvider.getInstance().isMockLocation();

            } else {
                isMocked = UIApplication.isRelease() && LocationProvider.canMockLocation(activity);
            }

            // A mocked location blocks the origin step; the position is not recorded and no
            // polygons are drawn.
            if (isMocked) {
                // MODE_MOCK is the mocked-location state of the origin adapter.
                mQueuePrepareOriginAdapter.setData(QueuePrepareOriginAdapter.MODE_MOCK, null);
                mQueuePrepareOriginAdapter.notifyDataSetChanged();
                return;
            }

            // ---

            if (coordinate == null) {
                mAvailableOrigins = null;

                mLocationUnavailableDialog.show();

            } else {
                // The time is recorded here, so isLocationValid measures from the last accepted
                // position, not from when the origin was tapped.
                mLocatedTime = SystemClock.elapsedRealtime();
                mLocatedCoordinate = coordinate;

                mAvailableOrigins = getOriginsFromCoordinate(coordinate);
            }

            // Also reached with a real position that lies outside every district or in a missing
            // region, since getOriginsFromCoordinate then returns null.
            if (mAvailableOrigins == null) {
                // MODE_UNKNOWN is the no-location state; its row calls startPrepareAgain when tapped.
                mQueuePrepareOriginAdapter.setData(QueuePrepareOriginAdapter.MODE_UNKNOWN, null);
                mQueuePrepareOriginAdapter.notifyDataSetChanged();

            } else {
                mQueuePrepareOriginAdapter.setData(QueuePrepareOriginAdapter.MODE_NORMAL, mAvailableOrigins);
                mQueuePrepareOriginAdapter.notifyDataSetChanged();

                // The pin is drawn now because mSelectedOriginRegionId is still null in the origin
                // step.
                updateCurrentCoordinateMarker();
                updateAvailableOriginPolygons();
            }

        } else if (mStep == PREPARE_STEP_DESTINATION) {
            boolean valid = false;

            if (coordinate != null) {
                List<GetDistrictListDTO.Region> regions = getOriginsFromCoordinate(coordinate);

                if (regions != null && mSelectedOriginRegionId != null) {
                    for (GetDistrictListDTO.Region region : regions) {
                        if (region.regionId == mSelectedOriginRegionId) {
                            valid = true;

                            break;
                        }
                    }
                }
            }

            if (!valid) {
                mLocationInvalidDialog.show();

                startPrepareAgain();
            }
        }
    }

    /**
     * Visibility changes only when the step differs, but the step is always stored. DESTINATION
     * and UPDATE share the destination list and differ only in which header sub-view is visible.
     */
    private void togglePrepareStep(int nextPrepareStep) {
        if (mStep != nextPrepareStep) {
            if (nextPrepareStep == PREPARE_STEP_ORIGIN) {
                mPrepareDestinationHeaderView.setVisibility(View.GONE);
                mPrepareOriginHeaderView.setVisibility(View.VISIBLE);

                mPrepareDestinationView.setVisibility(View.GONE);
                mPrepareOriginView.setVisibility(View.VISIBLE);

            } else if (nextPrepareStep == PREPARE_STEP_DESTINATION) {
                mPrepareOriginHeaderView.setVisibility(View.GONE);
                mPrepareDestinationHeaderView.setVisibility(View.VISIBLE);

                mPrepareOriginView.setVisibility(View.GONE);
                mPrepareDestinationView.setVisibility(View.VISIBLE);

                mPrepareDestinationHeaderUpdateView.setVisibility(View.GONE);
                mPrepareDestinationHeaderDestinationView.setVisibility(View.VISIBLE);

            } else if (nextPrepareStep == PREPARE_STEP_UPDATE) {
                mPrepareOriginHeaderView.setVisibility(View.GONE);
                mPrepareDestinationHeaderView.setVisibility(View.VISIBLE);

                mPrepareOriginView.setVisibility(View.GONE);
                mPrepareDestinationView.setVisibility(View.VISIBLE);

                mPrepareDestinationHeaderUpdateView.setVisibility(View.VISIBLE);
                mPrepareDestinationHeaderDestinationView.setVisibility(View.GONE);
            }
        }

        mStep = nextPrepareStep;
    }

    /**
     * Slides the confirm bar in (yFraction 1 to 0) or out (0 to 1) when the value changes, and
     * only then.
     */
    private void togglePrepareConfirm(boolean confirmable) {
        if (mConfirmable != confirmable) {
            if (mPrepareConfirmButtonAnimator != null) {
                // Android also calls onAnimationEnd on cancel, so a cancelled hide sets GONE
                // first, and the show animator's onAnimationStart, which runs after it, makes the
                // bar visible again.
                mPrepareConfirmButtonAnimator.cancel();
            }

            if (confirmable) {
                mPrepareConfirmButtonAnimator = ObjectAnimator.ofFloat(mPrepareConfirmLayout, "yFraction", 1.0f, 0.0f)
                        .setDuration(UIResource.getStandardAnimationDuration(this));
                mPrepareConfirmButtonAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Made visible at the start of the slide-in so the bar can be seen while
                        // it moves.
                        mPrepareConfirmLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                });
                mPrepareConfirmButtonAnimator.start();

            } else {
                mPrepareConfirmButtonAnimator = ObjectAnimator.ofFloat(mPrepareConfirmLayout, "yFraction", 0.0f, 1.0f)
                        .setDuration(UIResource.getStandardAnimationDuration(this));
                mPrepareConfirmButtonAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Set to GONE only after the slide-out ends, so the bar stays visible
                        // while it leaves.
                        mPrepareConfirmLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                });
                mPrepareConfirmButtonAnimator.start();
            }
        }

        mConfirmable = confirmable;
    }

    /**
     * The step changes before the origin is stored, and the map calls run after it: with an origin
     * set, the marker call only removes the pin, and the polygon call keeps just that region's
     * districts.
     */
    private void originSelected(int regionId) {
        togglePrepareStep(PREPARE_STEP_DESTINATION);

        mSelectedOriginRegionId = regionId;

        updateCurrentCoordinateMarker();
        updateSelectedOriginPolygons();
    }

    /**
     * Reads the adapter's selection, marks each area chip whose regions are all selected, redraws
     * the map and shows the confirm bar only when at least one region is chosen. Example: area
     * regions [1, 2, 3] with selection [1, 2, 3, 7] marks that chip; selection [1, 2] does not.
     */
    private synchronized void destinationChanged() {
        mSelectedDestinationRegionIds = mQueuePrepareDestinationAdapter.getSelectedRegionIds();

        // ---

        for (GetDistrictListDTO.Area area : mRuntimeDataCommon.listArea()) {
            List<Integer> regionIds = new ArrayList<>();

            for (GetDistrictListDTO.Region region : area.regions) {
                regionIds.add(region.regionId);
            }

            boolean matched = mQueuePrepareDestinationAdapter.isAllSelected(regionIds);

            // Areas without a chip in the SparseArray give null and are skipped.
            TextView view = mPrepareDestinationFilterViews.get(area.areaId);
            if (view != null) {
                view.setSelected(matched);
            }
        }

        // ---

        updateDestinationPolygons();

        // ---
        // confirm button

        togglePrepareConfirm(mSelectedDestinationRegionIds.size() > 0);
    }

    private void destinationsSelected() {
        // A new queue needs a position under ten minutes old. Example: located at elapsed 1000000
        // ms, confirmed at 1700000 ms, gives 700000 ms, which is at least 600000, so prepare
        // restarts. Update mode skips this check.
        if (mMode == MODE_PREPARE && !isLocationValid()) {
            mLocationInvalidDialog.show();

            startPrepareAgain();
            return;
        }

        // In prepare mode nothing is sent without an origin; update mode uses the queue's own
        // origin inside QueueModel.
        if (mMode == MODE_PREPARE && mSelectedOriginRegionId == null) {
            return;
        }

        List<Integer> selectedRegionIds = mQueuePrepareDestinationAdapter.getSelectedRegionIds();
        // An empty or null selection sends nothing; the confirm bar is normally hidden then
        // anyway.
        if (selectedRegionIds == null || selectedRegionIds.size() == 0) {
            return;
        }

        if (mMode == MODE_PREPARE) {
            createQueue(mSelectedOriginRegionId, selectedRegionIds);

        } else if (mMode == MODE_UPDATE) {
            updateQueue(selectedRegionIds);
        }
    }

    // ---- geolocation

    private void updateLocation() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Asks LocationProvider for a new location; results come back through the
        // LocationChangedEvent and LocationUnavailableEvent subscribers.
        LocationProvider.getInstance().triggerUpdate(activity);
    }

    private boolean isLocationValid() {
        // Elapsed realtime is used, so changes to the wall clock do not affect the ten-minute
        // window.
        return (SystemClock.elapsedRealtime() - mLocatedTime) < QUEUE_MODE_TIMEOUT_MS;
    }

    // ----

    private void startStatus() {
        // An update in progress shows only a waiting title; an active queue shows the full panel;
        // no queue hands control back to initialMode, which picks prepare.
        QueueInfo queue = QueueModel.getInstance().getQueue();

        if (queue.updating) {
            showStatusLoading();

        } else if (queue.queuing) {
            showStatusNormal();

        } else {
            // --- state => not in queue

            initialMode();
        }
    }

    /**
     * Hides the quit and update buttons and empties the list, so neither action can be started
     * while an update is running.
     */
    private void showStatusLoading() {
        mQueueStatusPositionAdapter.setData(null);
        mQueueStatusPositionAdapter.notifyDataSetChanged();

        mStatusPositionHeaderView.setVisibility(View.GONE);

        mStatusHeaderQuitButton.setVisibility(View.GONE);
        mStatusHeaderUpdateButton.setVisibility(View.GONE);

        mStatusHeaderTitleLine1TextView.setText("");
        mStatusHeaderTitleLine2TextView.setText(R.string.fragment_queue_status_header_title_updating);
    }

    private void showStatusNormal() {
        QueueInfo queue = QueueModel.getInstance().getQueue();

        // The adapter gets the live queue; the origin and destinations are copied into the fields
        // so updateDestinationPolygons draws this queue's route.
        mQueueStatusPositionAdapter.setData(queue);
        mQueueStatusPositionAdapter.notifyDataSetChanged();

        mSelectedOriginRegionId = queue.originRegionId;
        mSelectedDestinationRegionIds = queue.destinationRegionIds;

        updateDestinationPolygons();

        mStatusPositionHeaderView.setVisibility(View.VISIBLE);

        mStatusHeaderQuitButton.setVisibility(View.VISIBLE);
        mStatusHeaderUpdateButton.setVisibility(View.VISIBLE);

        GetDistrictListDTO.Region region = mRuntimeDataCommon.getRegion(queue.originRegionId);

        String originRegionName = "";
        if (region != null) {
            originRegionName = region.name.get(UIResource.getCurrentLanguageString(this));
        }

        // 24-hour time from the device locale, for example 14:05, inserted into the title format
        // string.
        String createDateText = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(queue.createDate);
        String headerTitle = String.format(getStringSafety(R.string.fragment_queue_status_header_title), createDateText);

        mStatusHeaderTitleLine1TextView.setText(headerTitle);
        mStatusHeaderTitleLine2TextView.setText(originRegionName);

        // --- out of region view

        QueueGuardStatusEvent event = EventBus.getDefault().getStickyEvent(QueueGuardStatusEvent.class);

        boolean outOfRegion = event != null && event.outOfRegion ? true : false;

        mStatusOutOfRegionView.setVisibility(outOfRegion ? View.VISIBLE : View.GONE);
    }

    // ---- origins from coordinate

    private List<GetDistrictListDTO.Region> getOriginsFromCoordinate(Coordinate coordinate) {
        // Finds the district that contains the coordinate, then that district's region, then the
        // regions DistrictUtil lists as near it. The result is null when the coordinate is null,
        // no district contains it, or the region is not found.
        if (coordinate != null) {
            // ---
            // get district

            GetDistrictListDTO.District district = DistrictUtil.locationInDistrict(
                    new ArrayList<>(mRuntimeDataCommon.listDistrict()),
                    coordinate
            );

            // ---
            // candidates near the region of the district

            GetDistrictListDTO.Region originRegion = district != null ? mRuntimeDataCommon.getRegion(district.regionId) : null;

            return originRegion != null ?
                    DistrictUtil.listNearBy(new ArrayList<>(mRuntimeDataCommon.listRegion()), originRegion, true) : null;

        } else {

            return null;
        }
    }

    // ---- map rendering

    private void updateCurrentCoordinateMarker() {
        // The previous pin is always removed first, so at most one pin exists; a new one is drawn
        // only when there is a position and no origin yet.
        if (mCurrentCoordinateMarker != null) {
            mCurrentCoordinateMarker.remove();
        }

        // --- no location, or origin already selected

        if (mLocatedCoordinate == null || mSelectedOriginRegionId != null) {
            return;
        }

        // ---

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(mLocatedCoordinate.latitude, mLocatedCoordinate.longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pushpin_red_u50_v75_50dp))
                .anchor(0.5f, 0.75f);

        mCurrentCoordinateMarker = getMap().addMarker(markerOptions);
    }

    /**
     * Shows, in the origin colour, every district whose region is among the available origins,
     * hides all others, and zooms to fit all vertices of the shown districts; with no origins,
     * every district polygon is hidden.
     */
    private void updateAvailableOriginPolygons() {
        if (mAvailableOrigins != null) {
            List<LatLng> boundsCandidates = new ArrayList<>();

            // ---
            // collect all candidate area(s)

            for (GetDistrictListDTO.District district : mRuntimeDataCommon.listDistrict()) {
                boolean candidate = false;

                // For each district, it checks every available origin, so the cost grows with
                // districts times origins.
                for (GetDistrictListDTO.Region region : mAvailableOrigins) {
                    if (district.regionId == region.regionId) {
                        candidate = true;

                        break;
                    }
                }

                // ---

                Polygon polygon = mapGetDistrictPolygon(mRuntimeDataCommon, district.districtId);

                if (candidate) {
                    for (Coordinate coordinate : district.polygon.coordinates) {
                        boundsCandidates.add(new LatLng(coordinate.latitude, coordinate.longitude));
                    }

                    colorizeAnsShowPolygon(polygon, R.color.queueMapOriginOverlay);

                } else {

                    hidePolygon(polygon);
                }
            }

            // ---

            mapAutoZoom(mRuntimeDataCommon, boundsCandidates);

        } else {

            mapHideAllDistrictPolygons(mRuntimeDataCommon);
        }
    }

    /**
     * Same drawing as for available origins, but limited to the districts of the one chosen origin
     * region; used after an origin tap and when entering update mode.
     */
    private void updateSelectedOriginPolygons() {
        if (mSelectedOriginRegionId != null) {
            List<LatLng> boundsCandidates = new ArrayList<>();

            // ---
            // collect all candidate area(s)

            for (GetDistrictListDTO.District district : mRuntimeDataCommon.listDistrict()) {
                Polygon polygon = mapGetDistrictPolygon(mRuntimeDataCommon, district.districtId);

                if (district.regionId == mSelectedOriginRegionId) {
                    for (Coordinate coordinate : district.polygon.coordinates) {
                        boundsCandidates.add(new LatLng(coordinate.latitude, coordinate.longitude));
                    }

                    colorizeAnsShowPolygon(polygon, R.color.queueMapOriginOverlay);

                } else {

                    hidePolygon(polygon);
                }
            }

            // ---

            mapAutoZoom(mRuntimeDataCommon, boundsCandidates);

        } else {

            mapHideAllDistrictPolygons(mRuntimeDataCommon);
        }
    }

    /**
     * Colours per district: in both origin and destinations gives the overlap colour, destinations
     * only the destination colour, origin only the origin colour, neither hidden. Example: origin
     * 5 and destinations [5, 8] give region 5 the overlap colour and region 8 the destination
     * colour, and the zoom covers both.
     */
    private void updateDestinationPolygons() {
        if (mSelectedOriginRegionId != null && mSelectedDestinationRegionIds != null) {
            List<LatLng> boundsCandidates = new ArrayList<>();

            // ---
            // collect all candidate area(s)

            for (GetDistrictListDTO.District district : mRuntimeDataCommon.listDistrict()) {
                boolean candidate = false;

                for (Integer selectedRegionId : mSelectedDestinationRegionIds) {
                    if (district.regionId == selectedRegionId) {
                        candidate = true;

                        break;
                    }
                }

                // ---

                Polygon polygon = mapGetDistrictPolygon(mRuntimeDataCommon, district.districtId);

                if (candidate || district.regionId == mSelectedOriginRegionId) {
                    for (Coordinate coordinate : district.polygon.coordinates) {
                        boundsCandidates.add(new LatLng(coordinate.latitude, coordinate.longitude));
                    }

                    if (candidate) {
                        colorizeAnsShowPolygon(polygon, district.regionId == mSelectedOriginRegionId ? R.color.queueMapOverlapOverlay : R.color.queueMapDestinationOverlay);

                    } else {
                        colorizeAnsShowPolygon(polygon, R.color.queueMapOriginOverlay);
                    }

                } else {

                    hidePolygon(polygon);
                }
            }

            // ---

            mapAutoZoom(mRuntimeDataCommon, boundsCandidates);

        } else {

            mapHideAllDistrictPolygons(mRuntimeDataCommon);
        }
    }

    // ---- operation polygon on map

    private void colorizeAnsShowPolygon(Polygon polygon, int colorResId) {
        // Lookups for a district without a prepared polygon return null and are skipped here and
        // in hidePolygon.
        if (polygon == null) {
            return;
        }

        // ---

        polygon.setFillColor(UIResource.getColor(this, colorResId));
        // Zero stroke width leaves only the fill, so neighbouring districts of one colour merge
        // visually.
        polygon.setStrokeWidth(0.0f);
        polygon.setVisible(true);
    }

    private void hidePolygon(Polygon polygon) {
        if (polygon == null) {
            return;
        }

        polygon.setVisible(false);
    }

    // ---- actions

    private void createQueue(int originRegionId, List<Integer> destinationRegionIds) {
        // The loading dialog stays until a callback or handler dismisses it.
        mLoadingDialog.show();

        try {
            QueueModel.getInstance().newQueue(originRegionId, destinationRegionIds, new QueueModel.NewQueueCallback() {

                @Override
                public void success(boolean rollbackable) {
                    // UI is touched only while the fragment is attached and resumed; otherwise the
                    // result is dropped, and the mode is derived on the next resume or show.
                    if (!isAdded()) {
                        return;
                    }

                    if (!isResumed()) {
                        return;
                    }

                    // ---

                    mLoadingDialog.dismiss();

                    // ---

                    if (rollbackable) {
                        mRollbackSuccessDialog.show();
                    }

                    initialMode();
                }

                @Override
                public void failure(Exception e) {
                    e.printStackTrace();

                    handleActionFail();
                }

            });

        } catch (IllegalStateException e) {

            handleActionException();
        }
    }

    /**
     * Same flow as createQueue; the origin stays as the queue already has it, so only destinations
     * are sent.
     */
    private void updateQueue(List<Integer> destinationRegionIds) {
        mLoadingDialog.show();

        try {
            QueueModel.getInstance().updateQueue(destinationRegionIds, new QueueModel.ActionCallback() {

                @Override
                public void success() {
                    if (!isAdded()) {
                        return;
                    }

                    if (!isResumed()) {
                        return;
                    }

                    // ---

                    mLoadingDialog.dismiss();

                    // ---

                    initialMode();
                }

                @Override
                public void failure(Exception e) {
                    e.printStackTrace();

                    handleActionFail();
                }

            });

        } catch (IllegalStateException e) {

            handleActionException();
        }
    }

    /**
     * Started only from the quit dialog's OK button; on success, initialMode finds no queue and
     * switches to prepare.
     */
    private void deleteQueue() {
        mLoadingDialog.show();

        try {
            QueueModel.getInstance().quitQueue(new QueueModel.ActionCallback() {

                @Override
                public void success() {
                    if (!isAdded()) {
                        return;
                    }

                    if (!isResumed()) {
                        return;
                    }

                    // ---

                    mLoadingDialog.dismiss();

                    // ---

                    initialMode();
                }

                @Override
                public void failure(Exception e) {
                    e.printStackTrace();

                    handleActionFail();
                }

            });

        } catch (IllegalStateException e) {

            handleActionException();
        }
    }

    // ---- error handling

    private void handleActionFail()
    {
        // Same attached-and-resumed rule as the success callbacks; it then swaps the wait message
        // for the failure dialog and keeps the current mode.
        if (!isAdded()) {
            return;
        }

        if (!isResumed()) {
            return;
        }

        // ---

        mLoadingDialog.dismiss();

        mActionFailDialog.show();
    }

    /**
     * Like handleActionFail, but it also re-derives the mode, because a synchronous rejection can
     * mean the queue state differs from what the screen shows.
     */
    private void handleActionException()
    {
        if (!isAdded()) {
            return;
        }

        if (!isResumed()) {
            return;
        }

        // ---

        mLoadingDialog.dismiss();

        mActionFailDialog.show();

        initialMode();
    }

    // ---- queue preference

    private void updatePreference(int carrierPreference) {
        // The preference is stored only when an activity exists to build UIPreference from.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // ---

        UIPreference.create(activity).setSync("queue-summary-carrier", carrierPreference);

        mQueueStatusPositionAdapter.notifyDataSetChanged();

        // ---

        EventBus.getDefault().post(new QueuePreferenceUpdatedEvent());
    }

    // ---- navigation

    private void exit() {
        // Hides this fragment through the fragment store, when one exists; the close button uses
        // this, and the queue itself is left unchanged.
        if (getFragmentStore() != null) {
            getFragmentStore().hide(this);
        }
    }

}

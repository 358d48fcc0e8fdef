/*
 * Lists the driver's current orders under three tabs, all, immediate and booking, with a
 * highlighter that slides between positions 0, 1 and 2. The chosen mode is kept in the saved
 * instance state; with none saved, the booking tab is picked when the driver is on duty and the
 * all tab otherwise. changeMode animates the highlighter, stores the mode and calls updateList,
 * which fetches the matching current orders from OrderListModel, sorts them and passes them to the
 * adapter. While started, EventBus events refresh the list, the update-failure banner and the tab
 * counts, which come from the sticky CurrentOrderNumberChangedEvent.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderNumberChangedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderProcessCompleteEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.ListOrderAdapter;
import hk.renronor.smv.androidlibrary.bg.comparators.OrderBookingDateComparator;
import hk.renronor.smv.androidlibrary.bg.comparators.OrderDistanceComparator;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.ui.views.fractionlayout.FractionLayout;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListOrderFragment extends BaseFragment {

    /**
     * Bundle key under which mMode is saved and read back into mModeInitial.
     */
    private static final String BUNDLETAG_MODE = "listorderfragment:mode";

    /**
     * MODE_NONE means no tab has been chosen yet; a saved MODE_NONE is turned into MODE_ALL on
     * restore.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_ALL = 1000;
    private static final int MODE_BOOKING = 1001;
    private static final int MODE_IMMEDIATE = 1002;

    // UI.
    private TextView mTabATextView;
    private TextView mTabBTextView;
    private TextView mTabCTextView;
    private FractionLayout mTabHighlighterView;
    private RecyclerView mListRecyclerView;
    private View mUnableUpdateView;
    private View mEmptyView;
    private LinearLayoutManager mLayoutManager;
    private ListOrderAdapter mListOrderAdapter;
    private ObjectAnimator mModeAnimator;

    // State.
    private int mModeInitial = MODE_NONE;
    /**
     * Starting at MODE_NONE makes the first animateMode start from position 2, e.g. an initial
     * MODE_ALL slides the highlighter from 2 to 0.
     */
    private int mMode = MODE_NONE;

    @Override
    public boolean canBack() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listorder, container, false);
        mTabATextView = rootView.findViewById(R.id.tvTabA);
        mTabBTextView = rootView.findViewById(R.id.tvTabB);
        mTabCTextView = rootView.findViewById(R.id.tvTabC);
        mTabHighlighterView = rootView.findViewById(R.id.vTabHighlighter);
        mListRecyclerView = rootView.findViewById(R.id.rvList);
        mUnableUpdateView = rootView.findViewById(R.id.llUnableUpdate);
        mEmptyView = rootView.findViewById(R.id.llEmpty);
        mLayoutManager = new LinearLayoutManager(getActivity());
        // The adapter gets the runtime data stored under "DRIVER", the same key updateList uses
        // for districts.
        mListOrderAdapter = new ListOrderAdapter(getActivity(), RuntimeData.getCommon("DRIVER"));
        mListOrderAdapter.setHasStableIds(true);
        mListRecyclerView.setLayoutManager(mLayoutManager);
        mListRecyclerView.setAdapter(mListOrderAdapter);
        if (savedInstanceState != null) {
            mModeInitial = savedInstanceState.getInt(BUNDLETAG_MODE, MODE_NONE);
            // Any restored instance therefore skips the on-duty check in initialMode; a saved
            // MODE_IMMEDIATE comes back as MODE_IMMEDIATE, and a saved MODE_NONE as MODE_ALL.
            mModeInitial = mModeInitial == MODE_NONE ? MODE_ALL : mModeInitial;
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabATextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                changeMode(MODE_ALL);
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("ListOrder-Tab", "All"));
            }
        });
        mTabBTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                changeMode(MODE_IMMEDIATE);
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("ListOrder-Tab", "Immediate"));
            }
        });
        mTabCTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                changeMode(MODE_BOOKING);
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("ListOrder-Tab", "Booking"));
            }
        });
        // Runs after the tab listeners are set and before onStart, so the first list is filled
        // even though EventBus is not yet registered.
        initialMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tab counts are re-read from the sticky event on each resume, because changes may have
        // been missed while stopped.
        updateCount();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The mode is written before the super call, which saves the rest of the fragment state.
        outState.putInt(BUNDLETAG_MODE, mMode);
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderProcessCompleteEvent event) {
        // Only a completed order process rebuilds the list; number changes update just the tab
        // labels.
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderUpdateFailEvent event) {
        toggleUpdateError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrentOrderNumberChangedEvent event) {
        updateCount();
    }

    /**
     * Animation to specific mode.
     */
    private void animateMode(int from, final int target) {
        // A running slide is cancelled so two animators never drive the highlighter at once; the
        // new one jumps to the fixed start position of from rather than the animated position
        // where it stopped.
        if (mModeAnimator != null) {
            mModeAnimator.cancel();
        }
        float fromFraction;
        float toFraction;
        // Positions follow the tab order: A is all at 0, B is immediate at 1, and booking or
        // MODE_NONE falls through to 2.
        if (from == MODE_ALL) {
            fromFraction = 0f;
        } else if (from == MODE_IMMEDIATE) {
            fromFraction = 1f;
        } else {
            // Default pos is at the rightest.
            fromFraction = 2f;
        }
        if (target == MODE_ALL) {
            toFraction = 0f;
        } else if (target == MODE_IMMEDIATE) {
            toFraction = 1f;
        } else {
            // Default pos is at the rightest.
            toFraction = 2f;
        }
        // ObjectAnimator sets "xFraction" through a setXFraction(float) method found by reflection
        // on the FractionLayout.
        mModeAnimator = ObjectAnimator.ofFloat(mTabHighlighterView, "xFraction", fromFraction, toFraction);
        mModeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Tab slides take half the standard animation duration.
        mModeAnimator.setDuration(UIResource.getStandardAnimationDuration(this) / 2);
        mModeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Selection is switched when the slide starts, so the tab text updates at once
                // rather than waiting for the highlighter to arrive.
                mTabATextView.setSelected(target == MODE_ALL);
                mTabBTextView.setSelected(target == MODE_IMMEDIATE);
                mTabCTextView.setSelected(target == MODE_BOOKING);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // UNUSED.
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // UNUSED.
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // UNUSED.
            }
        });
        mModeAnimator.start();
    }

    private void initialMode() {
        if (mModeInitial == MODE_NONE) {
            // Being on duty puts the booking tab in front on a first creation.
            boolean watchBooking = OrderListModel.getInstance(SessionProvideModel.getInstance()).isOnDuty(UserRole.Driver);
            if (watchBooking) {
                changeMode(MODE_BOOKING);
            } else {
                changeMode(MODE_ALL);
            }
        } else {
            changeMode(mModeInitial);
        }
    }

    private void changeMode(int mode) {
        // animateMode must be passed the old mMode before it is overwritten, otherwise the slide
        // would start and end at the same position.
        animateMode(mMode, mode);
        mMode = mode;
        updateList();
    }

    private void updateList() {
        // Guards against calls from events or clicks after the fragment has been detached.
        if (getActivity() == null) {
            return;
        }
        IRuntimeDataCommon common = RuntimeData.getCommon("DRIVER");
        List data;
        if (mMode == MODE_BOOKING) {
            // Booking orders are sorted by booking date; immediate orders by distance from the
            // last known location, using the district list, and by booking date when no location
            // is known.
            data = OrderListModel.getInstance(SessionProvideModel.getInstance()).getCurrentOrders(OrderType.Booking);
            Collections.sort(data, new OrderBookingDateComparator());
        } else if (mMode == MODE_IMMEDIATE) {
            data = OrderListModel.getInstance(SessionProvideModel.getInstance()).getCurrentOrders(OrderType.Immediately);
            CoordinateRange currentLocation = LocationProvider.getInstance().getLastKnownLocation();
            if (currentLocation != null) {
                Collections.sort(data, new OrderDistanceComparator(currentLocation, common.listDistrict()));
            } else {
                Collections.sort(data, new OrderBookingDateComparator());
            }
        } else {
            // The all tab passes null instead of an OrderType and sorts the result by booking
            // date.
            data = OrderListModel.getInstance(SessionProvideModel.getInstance()).getCurrentOrders(null);
            Collections.sort(data, new OrderBookingDateComparator());
        }

        // Show data.
        mListOrderAdapter.setData(data);
        mListOrderAdapter.notifyDataSetChanged();

        // Show empty view.
        if (data.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }

        // Toggle update error indicator.
        toggleUpdateError();
    }

    private void toggleUpdateError() {
        // A CurrentOrderUpdateFailEvent still held as sticky means the last update failed.
        boolean updateError = EventBus.getDefault().getStickyEvent(CurrentOrderUpdateFailEvent.class) != null;
        mUnableUpdateView.setVisibility(updateError ? View.VISIBLE : View.GONE);
    }

    private void updateCount() {
        CurrentOrderNumberChangedEvent event = EventBus.getDefault().getStickyEvent(CurrentOrderNumberChangedEvent.class);
        // A count is added to a tab only when it is above zero, e.g. immediate = 3 gives the
        // immediate label followed by " (3)", while 0 or no sticky event shows the plain label.
        if (event != null && event.immediate > 0) {
            mTabBTextView.setText(String.format(Locale.getDefault(), "%s (%d)", getStringSafety(R.string.fragment_listorder_immediate), event.immediate));
        } else {
            mTabBTextView.setText(R.string.fragment_listorder_immediate);
        }
        if (event != null && event.booking > 0) {
            mTabCTextView.setText(String.format(Locale.getDefault(), "%s (%d)", getStringSafety(R.string.fragment_listorder_booking), event.booking));
        } else {
            mTabCTextView.setText(R.string.fragment_listorder_booking);
        }
    }
}

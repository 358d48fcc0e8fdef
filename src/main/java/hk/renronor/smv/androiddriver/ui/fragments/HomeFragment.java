/*
 * Drives a four-tab home screen: notices, statistics, upcoming orders and past orders, with one
 * highlighter bar sliding under the tabs. changeMode is the single entry point for switching tabs;
 * it animates the bar, shows exactly one content layout and loads that tab's data. Notices come
 * from a two-step request where the caller's success hands off to a parser whose callback fills
 * the notice list, while orders and statistics are read from singleton models and redrawn on
 * EventBus events while the fragment is started and visible. While resumed, a Clock delegate
 * periodically refreshes the order view holders, and the shown tab survives recreation through the
 * saved-state Bundle.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.comparators.NoticeComparator;
import hk.renronor.smv.androiddriver.bg.models.DriverStatisticsModel;
import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverMyOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverMyOrderUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverStatisticsUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.RequestShowOrderEvent;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.ListDriverMyOrderAdapter;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.NoticeAdapter;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.github.GistsCommentsCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.github.GistsCommentsParser;
import hk.renronor.smv.androidlibrary.bg.clock.Clock;
import hk.renronor.smv.androidlibrary.bg.clock.ClockDelegate;
import hk.renronor.smv.androidlibrary.bg.comparators.OrderBookingDateComparator;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.github.GetGistsCommentsDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverStatisticsDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;
import hk.renronor.smv.androidlibrary.ui.color.ColorUtil;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.fractionlayout.FractionLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment implements RequestCaller.CallerCallback {


    /**
     * Key under which onSaveInstanceState stores mMode; onCreateView reads it back into
     * mModeInitial.
     */
    private static final String BUNDLETAG_MODE = "homefragment:mode";
    /**
     * MODE_NONE means no tab has been shown yet; because mMode starts here and initialMode never
     * passes it on, the first changeMode call always goes past its same-mode check.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_NOTICES = 1000;
    private static final int MODE_UPCOMING = 1001;
    private static final int MODE_PASS = 1002;
    private static final int MODE_STATISTICS = 1003;


    /**
     * Chart kinds for renderStatistics: earnings stacks each carrier's amount, number stacks each
     * carrier's order count.
     */
    private static final int CHART_EARNINGS = 2000;
    private static final int CHART_NUMBER = 2001;


    /**
     * The same Bundle instance is given to both the comments caller and its parser in setupApi.
     */
    private Bundle mBundle;
    private GistsCommentsCaller mGistsCommentsCaller;
    private GistsCommentsParser mGistsCommentsParser;
    /**
     * Tab to open once the view exists; notices by default, replaced by the saved mode when state
     * is restored.
     */
    private int mModeInitial;
    private int mMode;
    /**
     * Last rendered chart kind, kept so updateStatistics redraws the same chart the user chose and
     * the switch button knows which kind to toggle to.
     */
    private int mChart;
    /**
     * Kept so a tab switch can cancel a highlighter animation still running from the previous
     * switch.
     */
    private ObjectAnimator mModeAnimator;
    private ListDriverMyOrderAdapter mListDriverMyOrderAdapter;
    private NoticeAdapter mNoticeAdapter;

    /**
     * Tabs A, B, C and D map to notices, statistics, upcoming and pass, matching highlighter
     * positions 0 to 3 in animateMode.
     */
    private TextView mTabATextView, mTabBTextView, mTabCTextView, mTabDTextView;
    /**
     * Moved by animating its "xFraction" property between tab positions.
     */
    private FractionLayout mTabHighlighterView;
    private View mListLayout, mNoticeLayout, mStatisticsLayout;
    private View mStatisticsContentLayout, mStatisticsEmptyView, mListEmptyView, mNoticeEmptyView;
    private View mListUnableUpdateView;
    private RecyclerView mListRecyclerView, mNoticeRecyclerView;
    private ColumnChartView mStatisticsChart;
    private TextView mStatisticsDetailTextView;
    private Button mStatisticsSwitchButton;
    private LinearLayoutManager mListLayoutManager, mNoticeLayoutManager;

    /**
     * Registered with Clock in onResume and removed in onPause; null until the first resume.
     */
    private ClockDelegate mUpdateViewHolderDelegate;


    /**
     * Fields get defaults here; mModeInitial may later be overwritten from saved state before
     * initialMode uses it.
     */
    public HomeFragment() {
        super();
        mBundle = new Bundle();
        mModeInitial = MODE_NOTICES;
        mMode = MODE_NONE;
        mChart = CHART_EARNINGS;
    }

    /**
     * Binds views and builds both adapters, but only records the mode to restore; the actual tab
     * switch waits for onViewCreated, after setupApi has created the notice caller.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mTabATextView = view.findViewById(R.id.tvTabA);
        mTabBTextView = view.findViewById(R.id.tvTabB);
        mTabCTextView = view.findViewById(R.id.tvTabC);
        mTabDTextView = view.findViewById(R.id.tvTabD);
        mTabHighlighterView = view.findViewById(R.id.vTabHighlighter);
        mNoticeLayout = view.findViewById(R.id.rlNotice);
        mStatisticsLayout = view.findViewById(R.id.rlStatistics);
        mStatisticsContentLayout = view.findViewById(R.id.llStatisticsContent);
        mListLayout = view.findViewById(R.id.rlList);
        mNoticeRecyclerView = view.findViewById(R.id.rvNotice);
        mListRecyclerView = view.findViewById(R.id.rvList);

        mStatisticsChart = view.findViewById(R.id.ccvStatistics);
        mStatisticsDetailTextView = view.findViewById(R.id.tvStatisticsDetail);
        mStatisticsSwitchButton = view.findViewById(R.id.btnStatisticsSwitch);

        mNoticeEmptyView = view.findViewById(R.id.llNoticeEmpty);
        mStatisticsEmptyView = view.findViewById(R.id.llStatisticsEmpty);
        mListUnableUpdateView = view.findViewById(R.id.llUnableUpdate);
        mListEmptyView = view.findViewById(R.id.llListEmpty);

        // 訂單
        mListLayoutManager = new LinearLayoutManager(getActivity());
        mListDriverMyOrderAdapter = new ListDriverMyOrderAdapter(getActivity(), RuntimeData.getCommon("DRIVER"));
        // Stable ids let RecyclerView match rows across the notifyDataSetChanged calls in
        // updateList.
        mListDriverMyOrderAdapter.setHasStableIds(true);
        // Tapping an order posts a RequestShowOrderEvent in driver mode; this fragment does not
        // open the order itself, an EventBus subscriber does.
        mListDriverMyOrderAdapter.setOnClickListener(order -> EventBus.getDefault().post(new RequestShowOrderEvent(OrderFragment.MODE_DRIVER, order)));

        // 公告
        mNoticeLayoutManager = new LinearLayoutManager(getActivity());
        mNoticeAdapter = new NoticeAdapter(getActivity());

        mListRecyclerView.setLayoutManager(mListLayoutManager);
        mListRecyclerView.setAdapter(mListDriverMyOrderAdapter);


        mNoticeRecyclerView.setLayoutManager(mNoticeLayoutManager);
        mNoticeRecyclerView.setAdapter(mNoticeAdapter);

        // Restore the last shown mode

        if (savedInstanceState != null) {
            // A saved state without the key yields MODE_NONE, which initialMode turns into the
            // notices tab.
            mModeInitial = savedInstanceState.getInt(BUNDLETAG_MODE, MODE_NONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every click handler here returns early unless SClick.check passes for the shared key
        // "sclick:button-click", so all tabs and the switch button go through one gate; only a
        // passing click changes mode and logs an Answers event.
        mTabATextView.setOnClickListener(v -> {
            if(!SClick.check("sclick:button-click")){
                return;
            }
            changeMode(MODE_NOTICES);
            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Home-Tab", "Notices"));
        });

        mTabBTextView.setOnClickListener(v -> {

            if(!SClick.check("sclick:button-click")){
                return;
            }
            changeMode(MODE_STATISTICS);
            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Home-Tab", "Statistics"));
        });

        mTabCTextView.setOnClickListener(v -> {

            if(!SClick.check("sclick:button-click")){
                return;
            }
            changeMode(MODE_UPCOMING);
            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Home-Tab", "Upcoming"));
        });

        mTabDTextView.setOnClickListener(v -> {

            if(!SClick.check("sclick:button-click")){
                return;
            }
            changeMode(MODE_PASS);
            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Home-Tab", "Pass"));
        });

        mStatisticsSwitchButton.setOnClickListener(v -> {

            if(!SClick.check("sclick:button-click")){
                return;
            }
            // Flips between the two chart kinds; renderStatistics stores the new kind in mChart
            // only if it actually renders.
            renderStatistics((mChart == CHART_NUMBER) ? CHART_EARNINGS : CHART_NUMBER);
            Answers.getInstance().logCustom(new CustomEvent("click").putCustomAttribute("Home-Statistics-Button", "Switch"));
        });

        // setupApi must run first, because initialMode usually ends in fetchNotice, which uses
        // mGistsCommentsCaller.
        setupApi();
        initialMode();
    }

    //EventBus
    @Override
    public void onStart() {
        super.onStart();
        // Registration is checked because onHiddenChanged also registers and unregisters, and
        // registering twice would fail.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Clears any spinner left by an unfinished notice fetch, since its callbacks may arrive
        // after the fragment stops.
        setProgressBar(false);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the periodic view-holder refresh; startUpdateViewHolder first removes any
        // earlier delegate.
        startUpdateViewHolder();
    }

    @Override
    public void onPause() {
        stopUpdateViewHolder();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment stops receiving order and statistics events; on being shown again it
        // re-registers but does not reload data itself.
        if (hidden) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            setProgressBar(false);
        } else {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save necessary data

        outState.putInt(BUNDLETAG_MODE, mMode);
        super.onSaveInstanceState(outState);
    }


    /**
     * Delivered on the main thread, so the handlers can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DriverMyOrderUpdatedEvent ev) {
        // Rebuilds the list for the current mode even when another tab is showing; the list layout
        // is just hidden then.
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DriverMyOrderUpdateFailEvent ev) {
        // Re-reads the sticky failure event to show or hide the unable-to-update banner.
        toggleUpdateError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DriverStatisticsUpdatedEvent ev) {
        // Redraws statistics even when the statistics tab is hidden, keeping the chart current for
        // the next switch.
        updateStatistics();
    }


    // APIs
    @Override
    public void onSuccess(RequestCaller caller) {
        // Only the comments caller is handled; on success the parser reads the last response and
        // reports through the callback set in setupApi, which ends in updateNotice.
        if (caller.equals(mGistsCommentsCaller)) {
            mGistsCommentsParser.parseLast();
        }
    }

    @Override
    public void onFailure(RequestCaller caller, Exception e) {
        if (caller.equals(mGistsCommentsCaller)) {
            setProgressBar(false);
            ToastUtils.show(HomeFragment.this, R.string.common_exception);
        }

    }

    /**
     * Wires the notice pipeline: caller results come back to this fragment's onSuccess/onFailure,
     * and parser results go to the anonymous callback.
     */
    private void setupApi() {
        mGistsCommentsCaller = new GistsCommentsCaller(mBundle);
        mGistsCommentsCaller.setCallerCallback(this);
        mGistsCommentsParser = new GistsCommentsParser(mBundle);
        mGistsCommentsParser.setCallback(new GistsCommentsParser.Callback() {
            @Override
            public void onSuccess(GetGistsCommentsDTO getGistsCommentsDTO) {
                updateNotice(getGistsCommentsDTO);
            }

            @Override
            public void onFailure(Exception exception) {
                // Parse failures end like request failures: spinner off and a generic error toast.
                exception.printStackTrace();
                setProgressBar(false);
                ToastUtils.show(HomeFragment.this, R.string.common_exception);
            }
        });
    }

    /**
     * Maps both modes to highlighter positions 0 to 3; MODE_NONE falls into the last branch like
     * MODE_PASS, so the first switch to notices slides from position 3 to 0.
     */
    private void animateMode(int oldMode, int newMode) {
        if (mModeAnimator != null) {
            mModeAnimator.cancel();
        }

        float fromPosition = 0;
        if (oldMode == MODE_NOTICES) {
            fromPosition = 0;
        } else if (oldMode == MODE_STATISTICS) {
            fromPosition = 1;
        } else if (oldMode == MODE_UPCOMING) {
            fromPosition = 2;
        } else {
            fromPosition = 3;
        }

        float toPosition = 0;
        if (newMode == MODE_NOTICES) {
            toPosition = 0;
        } else if (newMode == MODE_STATISTICS) {
            toPosition = 1;
        } else if (newMode == MODE_UPCOMING) {
            toPosition = 2;
        } else {
            toPosition = 3;
        }

        // Animates between tab slots rather than pixels; position 2, for example, places the bar
        // under the third tab.
        mModeAnimator = ObjectAnimator.ofFloat(mTabHighlighterView, "xFraction", fromPosition, toPosition);
        mModeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Runs at half the app's standard animation duration.
        mModeAnimator.setDuration(UIResource.getStandardAnimationDuration(this) / 2);
        mModeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Selection states update as the slide begins, so the tab text changes at once
                // rather than after the bar arrives.
                mTabATextView.setSelected(newMode == MODE_NOTICES);
                mTabBTextView.setSelected(newMode == MODE_STATISTICS);
                mTabCTextView.setSelected(newMode == MODE_UPCOMING);
                mTabDTextView.setSelected(newMode == MODE_PASS);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mModeAnimator.start();
    }

    /**
     * Falls back to notices when no mode was restored.
     */
    private void initialMode() {
        if (mModeInitial == MODE_NONE) {
            changeMode(MODE_NOTICES);
        } else {
            changeMode(mModeInitial);
        }

    }

    /**
     * Ignores a switch to the tab already shown, so repeated taps neither restart the animation
     * nor refetch notices.
     */
    private void changeMode(int newMode) {
        if (mMode == newMode) {
            return;
        }

        // animateMode needs the old mode, so it must run before mMode is overwritten.
        animateMode(mMode, newMode);
        mMode = newMode;

        // Exactly one content layout is visible; upcoming and pass share the list layout and
        // differ only in the orders loaded.
        mNoticeLayout.setVisibility((mMode == MODE_NOTICES) ? View.VISIBLE : View.GONE);
        mStatisticsLayout.setVisibility((mMode == MODE_STATISTICS) ? View.VISIBLE : View.GONE);
        mListLayout.setVisibility((mMode == MODE_PASS || mMode == MODE_UPCOMING) ? View.VISIBLE : View.GONE);

        // Clears a spinner that may belong to the tab being left.
        setProgressBar(false);

        switch (mMode) {
            case MODE_NOTICES: {
                fetchNotice();
                break;
            }

            case MODE_STATISTICS: {
                updateStatistics();
                break;
            }

            case MODE_UPCOMING:
            case MODE_PASS:
            // Any unexpected mode is treated as a list tab.
            default: {
                updateList();
                break;
            }
        }

    }

    /**
     * Upcoming shows the model's in-progress orders; pass, and any other mode, shows the recent
     * orders. The returned list is sorted in place by booking date before being handed to the
     * adapter.
     */
    private void updateList() {
        List orders = null;
        if (mMode == MODE_UPCOMING) {
            orders = OrderListModel.getInstance(SessionProvideModel.getInstance()).getDriverInprogressOrders(UserRole.Driver);
        } else {
            orders = OrderListModel.getInstance(SessionProvideModel.getInstance()).getDriverRecentOrders(UserRole.Driver);
        }
        Collections.sort(orders, new OrderBookingDateComparator());
        mListDriverMyOrderAdapter.setData(orders);
        mListDriverMyOrderAdapter.notifyDataSetChanged();
        // An empty result shows the empty view instead of a blank list.
        if (orders.size() == 0) {
            mListEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListEmptyView.setVisibility(View.GONE);
        }
        // The failure banner is refreshed on every list update, so a successful update hides it
        // once the sticky failure is gone.
        toggleUpdateError();
    }

    private void toggleUpdateError() {

        // A failure is shown for as long as a sticky DriverMyOrderUpdateFailEvent is held by
        // EventBus, not only at the moment it is posted.
        final boolean error = EventBus.getDefault().getStickyEvent(DriverMyOrderUpdateFailEvent.class) != null;

        mListUnableUpdateView.setVisibility(error ? View.VISIBLE : View.GONE);
    }


    /**
     * Removing the old delegate first keeps at most one delegate from this fragment registered
     * with Clock.
     */
    private void startUpdateViewHolder() {
        if (mUpdateViewHolderDelegate != null) {
            Clock.removeDelegate(mUpdateViewHolderDelegate);
        }

        // The delegate is built with 60L and a runnable that only refreshes the adapter's existing
        // view holders.
        mUpdateViewHolderDelegate = new ClockDelegate(60L, new UpdateViewHolderDelegateRunnable(mListDriverMyOrderAdapter));
        Clock.addDelegate(mUpdateViewHolderDelegate);
    }

    private void stopUpdateViewHolder() {
        if (mUpdateViewHolderDelegate != null) {
            Clock.removeDelegate(mUpdateViewHolderDelegate);
        }
    }

    /**
     * Holds the adapter weakly, so the delegate held by Clock does not keep the adapter and its
     * views alive after the fragment is gone.
     */
    private class UpdateViewHolderDelegateRunnable implements Runnable {
        private WeakReference<ListDriverMyOrderAdapter> mAdapter;

        UpdateViewHolderDelegateRunnable(ListDriverMyOrderAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void run() {
            if (mAdapter.get() != null) {
                mAdapter.get().updateViewHolders();
            }
        }
    }

    /**
     * Clears the old notices and shows the spinner, then looks up the notice id of the first
     * configured notice whose carrierId equals this app's id and fetches its comments.
     */
    private void fetchNotice() {
        mNoticeAdapter.setData(null);
        mNoticeAdapter.notifyDataSetChanged();

        setProgressBar(true);

        String noticeId = null;
        // The driver notice list in the server config may be null, in which case no id is found.
        List<ServerConfigDTO.Driver.Notice> notices = ServerConfiguration.getServerConfigDTO().driver.notices;
        if (notices != null) {
            for (ServerConfigDTO.Driver.Notice remoteNotice : notices) {

                if (remoteNotice.carrierId == UIResource.getAppId(this)) {
                    noticeId = remoteNotice.noticeId;
                    break;
                }
            }
        }

        // isEmpty covers both a null id and an empty one; in that case the spinner is simply
        // hidden and nothing is fetched.
        if (StringUtils.isEmpty(noticeId)) {
            setProgressBar(false);
        } else {
            mGistsCommentsCaller.fetch(noticeId);
        }

    }

    /**
     * Sorts the fetched comments in place with NoticeComparator, then shows them or the empty view
     * when there are none.
     */
    private void updateNotice(final GetGistsCommentsDTO res) {
        List comments = res.comments;
        Collections.sort(comments, new NoticeComparator());
        setProgressBar(false);
        mNoticeAdapter.setData(comments);
        mNoticeAdapter.notifyDataSetChanged();
        if (comments.size() == 0) {
            mNoticeEmptyView.setVisibility(View.VISIBLE);
        } else {
            mNoticeEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * With no statistics loaded, the empty view replaces the chart area and nothing is rendered;
     * otherwise the last chosen chart kind is drawn.
     */
    private void updateStatistics(){
        GetDriverStatisticsDTO data = DriverStatisticsModel.getInstance(SessionProvideModel.getInstance()).getGetDriverStatistics();
        if (data == null) {
            mStatisticsContentLayout.setVisibility(View.GONE);
            mStatisticsEmptyView.setVisibility(View.VISIBLE);
        } else {
            mStatisticsContentLayout.setVisibility(View.VISIBLE);
            mStatisticsEmptyView.setVisibility(View.GONE);
            renderStatistics(mChart);
        }
    }

    /**
     * Builds a stacked column chart with one column per statistics entry and one stacked piece per
     * carrier, then sets a fixed y range and a detail line with the cutoff time.
     */
    private void renderStatistics(int chart) {
        // Prepare data
        Activity activity = this.getActivity();
        // Returns silently while detached, since the date formatter needs an Activity.
        if (activity == null) {
            return;
        }

        GetDriverStatisticsDTO data = DriverStatisticsModel.getInstance(SessionProvideModel.getInstance()).getGetDriverStatistics();
        if (data == null) {
            return;
        }

        // Set only after both checks pass, so toggling with no data leaves the previous kind in
        // place.
        mChart = chart;

        int color = UIResource.getColor(this, R.color.appStyleYellowLight);

        // Collects distinct carrier ids in first-seen order across every entry; that order fixes
        // each carrier's stack position and shade. index ends equal to the number of entries.
        Set<Integer> carrerIds = new LinkedHashSet<Integer>();
        int index = 0;
        for (GetDriverStatisticsDTO.Data e : data.datas) {
            for (GetDriverStatisticsDTO.Data.Item x : e.items) {
                carrerIds.add(x.carrierId);
            }

            index++;
        }

        List<Integer> carrierIdList = new ArrayList<Integer>(carrerIds);

        List<Column> columns = new ArrayList<Column>();
        List<AxisValue> axisBottomValues = new ArrayList<AxisValue>();

        double maxTotal = 0;

        // Walks datas from the last index down to 0; with 5 entries, i runs 4,3,2,1,0 and yields
        // 5 columns. Reversing the order puts the entry at index 4 in the leftmost column.
        for (int i = index - 1; i >= 0; i--) {
            GetDriverStatisticsDTO.Data e = data.datas.get(i);

            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();

            // Shade drops by 0.035 per carrier position, counting carriers missing from this entry
            // too, so a carrier keeps the same shade in every column: 0.965 for the first, 0.93
            // for the second.
            float darkness = 1F;
            float total = 0;
            for (int j = 0; j < carrierIdList.size(); j++) {

                darkness -= 0.035F;

                int carrierId = carrierIdList.get(j);

                GetDriverStatisticsDTO.Data.Item x = null;
                for (GetDriverStatisticsDTO.Data.Item t : e.items) {
                    if (t.carrierId == carrierId) {
                        x = t;
                        break;
                    }
                }

                // A carrier absent from this entry adds no piece and nothing to the total.
                if (x == null) {
                    continue;
                }

                int newColor = ColorUtil.tuneColorDarkness(color, darkness);
                String carrierName = "";
                if (x.carrierName != null) {
                    carrierName = x.carrierName.get(UIResource.getCurrentLanguageString(this));
                }

                if (chart == CHART_EARNINGS) {
                    // Earnings labels show the amount with no decimals, e.g. "name: 120".
                    values.add(new SubcolumnValue((float)x.amount, newColor).setLabel(String.format(Locale.getDefault(), "%s: %.0f", carrierName, x.amount)));
                    total += x.amount;
                } else {
                    values.add(new SubcolumnValue(x.numberOfOrder, newColor).setLabel(String.format(Locale.getDefault(), "%s: %d", carrierName, x.numberOfOrder)));
                    total += x.numberOfOrder;
                }
            }

            // Tracks the tallest stack across all columns to size the y axis.
            if (maxTotal < total) {
                maxTotal = total;
            }

            // Labels appear only when a column is selected, keeping the stacked bars readable.
            columns.add(new Column(values).setHasLabels(true).setHasLabelsOnlyForSelected(true));
            // Entry dates are in seconds; multiplying by 1000L gives milliseconds and computes the
            // product as a long.
            String dateString = DateTimeUtils.getFormatter(activity).getDateFriendly("dd/MM", new Date(e.date * 1000L));
            // X position counts up from 0 as i counts down: with index 5, i=4 gives 0 and i=0
            // gives 4, so the bars sit in order at positions 0..index-1.
            AxisValue axisX = new AxisValue(index - i - 1);
            axisX.setLabel(dateString);
            axisBottomValues.add(axisX);
        }

        float maxOfChart = 0;
        List<AxisValue> axisLeftValues = new ArrayList<AxisValue>();
        if (chart == CHART_EARNINGS) {
            if (maxTotal == 0) {
                maxOfChart = 50;
            } else {
                // Rounds the tallest stack down to a multiple of 50 and adds 100: a maximum of 237
                // gives 200 + 100 = 300, with ticks at 0, 50, ..., 300. All-zero data uses a top
                // of 50.
                maxOfChart = (float) (maxTotal - maxTotal%50 + 100);
            }

            // One tick every 50 up to and including the top.
            for (int i = 0; i <= maxOfChart; i += 50){
                AxisValue axisY = new AxisValue((float) i);
                axisLeftValues.add(axisY);
            }
        } else {
            if (maxTotal == 0) {
                maxOfChart = 1;
            } else {
                // Drops any fraction and adds 2: a tallest stack of 7 orders gives a top of 9,
                // with ticks at 0 to 9. All-zero data uses a top of 1.
                maxOfChart = (float) (maxTotal - maxTotal%1 + 2);
            }

            for (int i = 0; i <= maxOfChart; i += 1){
                AxisValue axisY = new AxisValue((float) i);
                axisLeftValues.add(axisY);
            }
        }

        SimpleAxisValueFormatter simpleAxisValueFormatter = new SimpleAxisValueFormatter();
        simpleAxisValueFormatter.setDecimalDigitsNumber(0);

        Axis axisBottom = new Axis();
        axisBottom.setValues(axisBottomValues);
        axisBottom.setTextColor(UIResource.getColor(this, R.color.statisticsChartAxisLabel));

        Axis axisLeft = new Axis();
        axisLeft.setValues(axisLeftValues);
        axisLeft.setHasLines(true);
        axisLeft.setInside(false);
        axisLeft.setHasSeparationLine(true);
        axisLeft.setLineColor(UIResource.getColor(this, R.color.statisticsChartLine));
        axisLeft.setTextColor(UIResource.getColor(this, R.color.statisticsChartAxisLabel));
        axisLeft.setFormatter(simpleAxisValueFormatter);

        ColumnChartData graph = new ColumnChartData(columns);
        // Stacked mode draws each carrier's piece on top of the previous one, so column height is
        // the entry's total.
        graph.setStacked(true);
        graph.setAxisXBottom(axisBottom);
        graph.setAxisYLeft(axisLeft);
        mStatisticsChart.setColumnChartData(graph);

        // Copies the computed maximum viewport and pins its vertical range to 0 to maxOfChart, so
        // the axis matches the ticks built above.
        Viewport v = new Viewport(mStatisticsChart.getMaximumViewport());
        v.top = maxOfChart;
        v.bottom = 0;
        mStatisticsChart.setMaximumViewport(v);
        mStatisticsChart.setCurrentViewport(v);

        mStatisticsChart.setViewportCalculationEnabled(true);
        mStatisticsChart.setMaxZoom(10);
        mStatisticsChart.setZoomEnabled(true);
        // Zoom is horizontal only, so zooming never cuts off the fixed y range.
        mStatisticsChart.setZoomType(ZoomType.HORIZONTAL);
        // Zooms to level 10, the maximum set above, centered at x = 2 × centerX − 1 of the maximum
        // viewport; a viewport centered at 2 gives x = 3.
        mStatisticsChart.setZoomLevelWithAnimation(mStatisticsChart.getMaximumViewport().centerX() * 2 - 1, 0, 10);

        // cutoffTime is in seconds, like the entry dates, and is shown as a friendly date plus an
        // HH:mm time.
        String dateString = DateTimeUtils.getFormatter(activity).getDateFriendly("dd/MM", new Date(data.cutoffTime * 1000L));
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeString = timeFormatter.format(new Date(data.cutoffTime * 1000L));

        // The title follows mChart, which at this point equals the chart just drawn.
        String mainTitle = getStringSafety((mChart == CHART_EARNINGS)? R.string.driverstatistics_amount: R.string.driverstatistics_number);
        // The cutoff template receives one argument, the date and time joined by a space.
        String dateDetail = String.format(Locale.getDefault(), getStringSafety(R.string.driverstatistics_cutoff), String.format("%s %s", dateString, timeString));

        mStatisticsDetailTextView.setText(String.format(Locale.getDefault(), "%s\n%s", mainTitle, dateDetail));
    }

    @Override
    public boolean canBack() {
        return false;
    }


}

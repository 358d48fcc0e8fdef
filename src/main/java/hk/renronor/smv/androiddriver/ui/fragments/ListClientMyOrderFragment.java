/*
 * Shows the client's orders, fetched for the Guest role, in a list and lets the user open a
 * new-order form as a floating fragment. onCreateView wires the views, re-attaches any restored
 * form, then calls initialData, which sets mClientFeatureAvailable; that flag gates the New button
 * in initialUi and every list refresh. The list is rebuilt on resume and on each
 * ClientMyOrderUpdatedEvent received while started, and a sticky ClientMyOrderUpdateFailEvent
 * drives the "unable to update" banner. Submitting from the form removes it, asks the model to
 * refresh now and posts a request to show the new order.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.gws.android.afragment.ui.fragmentmanage.FragmentStore;
import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.events.ClientMyOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.ClientMyOrderUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.RequestShowOrderEvent;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.helpers.TabActivityHelper;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.ListClientMyOrderAdapter;
import hk.renronor.smv.androidlibrary.bg.comparators.OrderBookingDateDescComparator;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataClient;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListClientMyOrderFragment extends BaseFragment implements NewOrderFragment.Callback {

    /**
     * The same tag is used to find the restored NewOrderFragment in the FragmentStore and to add a
     * new one, so both lookups depend on it staying identical.
     */
    private static final String TAG_FRAGMENTNEWORDER = "listclientmyorderfragment:fragmentneworder";

    /**
     * Both runtime data objects are read under the "CLIENT" key; initialData compares the vehicle
     * types in one against the other.
     */
    private IRuntimeDataCommon mRuntimeDataCommon;
    private IRuntimeDataClient mRuntimeDataClient;

    // UI.
    private View mUnableUpdateView;
    private View mEmptyLayout;
    private View mErrorLayout;
    private TextView mErrorTextView;
    private RecyclerView mListRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ListClientMyOrderAdapter mListClientMyOrderAdapter;
    private View mNewOrderLayout;

    // State.
    private boolean mClientFeatureAvailable;

    // Free float fragment.
    private NewOrderFragment mNewOrderFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listclientmyorder, container, false);
        // Fetched before the adapter and initialData, which both read them.
        mRuntimeDataCommon = RuntimeData.getCommon("CLIENT");
        mRuntimeDataClient = RuntimeData.getClient("CLIENT");
        mErrorLayout = rootView.findViewById(R.id.llError);
        mEmptyLayout = rootView.findViewById(R.id.llEmpty);
        mUnableUpdateView = rootView.findViewById(R.id.llUnableUpdate);
        mErrorTextView = rootView.findViewById(R.id.tvError);
        mListRecyclerView = rootView.findViewById(R.id.rvList);
        mNewOrderLayout = rootView.findViewById(R.id.llNewOrder);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mListClientMyOrderAdapter = new ListClientMyOrderAdapter(getActivity(), mRuntimeDataCommon);
        mListClientMyOrderAdapter.setHasStableIds(true);
        mListClientMyOrderAdapter.setOnClickListener(new ListClientMyOrderAdapter.OnClickListener() {
            @Override
            public void onClick(long orderCreationTime) {
                // The order is identified only by its creation time; whoever handles
                // RequestShowOrderEvent opens it in client mode.
                EventBus.getDefault().post(new RequestShowOrderEvent(OrderFragment.MODE_CLIENT, orderCreationTime));
            }
        });

        // Restore free float fragments.
        restoreFragments(savedInstanceState);

        mListRecyclerView.setLayoutManager(mLayoutManager);
        mListRecyclerView.setAdapter(mListClientMyOrderAdapter);
        // initialData must come before initialUi, because initialUi reads the
        // mClientFeatureAvailable flag that initialData sets.
        initialData();
        initialUi();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNewOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps rejected by SClick.check on the shared "sclick:button-click" key are
                // dropped, so neither the form nor the analytics event happens.
                if (!SClick.check("sclick:button-click")) {
                    return;
                }
                requestNewOrderFragment();
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("ListClientMyOrder-Button", "New"));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, hence the isRegistered check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Events are only received between onStart and onStop; anything missed while stopped is
        // picked up by the updateList call in onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No state is saved here; the open form is found again through its FragmentStore tag
        // instead.
        super.onSaveInstanceState(outState);
        // Do nothing.
    }

    @Override
    public boolean canBack() {
        // No need to consume back key.
        return false;
    }

    /**
     * MAIN thread mode keeps the view changes in updateList on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClientMyOrderUpdatedEvent event) {
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClientMyOrderUpdateFailEvent event) {
        // Only the banner changes; the list keeps its last data. toggleUpdateError reads the
        // sticky copy rather than this event object.
        toggleUpdateError();
    }

    private void initialData() {
        // On this early return mClientFeatureAvailable stays false, so the New button is hidden
        // and updateList does nothing.
        if (!AppStateModel.getInstance().isClientFeatureAvailable()) {
            mErrorLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mListRecyclerView.setVisibility(View.GONE);
            mErrorTextView.setText(R.string.fragment_neworder_unavailable);
            return;
        }
        // Valid as soon as any server vehicle type equals any client vehicle type; e.g. server
        // types [A, B] and client types [B] match on the second outer pass and both loops stop. If
        // either collection is empty the flag stays false and the data error is shown.
        Collection<String> clientVehicleTypes = mRuntimeDataClient.listClientVehicleTypes();
        boolean serverVehicleTypesValid = false;
        for (GetVehicleInformationDTO.VehicleTypeInformation information : mRuntimeDataCommon.listVehicleTypeInformation()) {
            if (serverVehicleTypesValid) {
                break;
            }
            for (String vehicleType : clientVehicleTypes) {
                if (serverVehicleTypesValid) {
                    break;
                }
                if (information.type.equals(vehicleType)) {
                    serverVehicleTypesValid = true;
                }
            }
        }

        // Update state.
        if (serverVehicleTypesValid) {
            // The only place the flag becomes true; nothing in this class sets it back to false.
            mClientFeatureAvailable = true;
            mErrorLayout.setVisibility(View.GONE);
            // The empty layout stays up until the updateList call from onResume fills the list.
            mEmptyLayout.setVisibility(View.VISIBLE);
            mListRecyclerView.setVisibility(View.GONE);
        } else {
            mErrorLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mListRecyclerView.setVisibility(View.GONE);
            mErrorTextView.setText(R.string.fragment_neworder_data_error);
        }
    }

    private void initialUi() {
        mNewOrderLayout.setVisibility(mClientFeatureAvailable ? View.VISIBLE : View.GONE);
    }

    private void updateList() {

        // Ignore update if feature is not available.
        if (!mClientFeatureAvailable) {
            return;
        }

        // Collections.sort works in place, so the lists returned by the model are reordered
        // directly.
        List inprogressOrders = OrderListModel.getInstance(SessionProvideModel.getInstance()).getClientInprogressOrders(UserRole.Guest);
        List recentOrders = OrderListModel.getInstance(SessionProvideModel.getInstance()).getClientRecentOrders(UserRole.Guest);
        Collections.sort(inprogressOrders, new OrderBookingDateDescComparator());
        Collections.sort(recentOrders, new OrderBookingDateDescComparator());
        // Each block is sorted on its own and then appended, so in-progress orders always stay
        // above recent ones whatever their booking dates.
        List totalData = new ArrayList<>();
        totalData.addAll(inprogressOrders);
        totalData.addAll(recentOrders);
        mListClientMyOrderAdapter.setData(totalData);
        // A full data set change redraws every row rather than animating individual changes.
        mListClientMyOrderAdapter.notifyDataSetChanged();
        if (totalData.size() == 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mListRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mListRecyclerView.setVisibility(View.VISIBLE);
        }
        // The banner is re-checked after every successful rebuild, since a failure may have been
        // cleared in the meantime.
        toggleUpdateError();
    }

    private void toggleUpdateError() {
        boolean updateError = EventBus.getDefault().getStickyEvent(ClientMyOrderUpdateFailEvent.class) != null;
        mUnableUpdateView.setVisibility(updateError ? View.VISIBLE : View.GONE);
    }

    private void restoreFragments(Bundle savedInstanceState) {
        FragmentStore fragmentStore = getFragmentStore();
        // Without a FragmentStore nothing is restored and mNewOrderFragment keeps its value.
        if (fragmentStore == null) {
            return;
        }
        if (savedInstanceState != null) {
            // The lookup only happens on recreation; on a first creation there is nothing under
            // the tag to find.
            mNewOrderFragment = (NewOrderFragment) fragmentStore.findFragmentByTag(TAG_FRAGMENTNEWORDER);
        }
        if (mNewOrderFragment != null) {
            mNewOrderFragment.setCallback(this);
        }
    }

    private void requestNewOrderFragment() {
        FragmentStore fragmentStore = getFragmentStore();
        if (fragmentStore == null) {
            return;
        }
        // A non-null reference that is no longer added is removed through dismissNewOrderFragment,
        // which also clears the field before a fresh form is built.
        if (mNewOrderFragment != null) {
            if (mNewOrderFragment.isAdded()) {

                // Requested to show again. Ignore.
                return;
            }

            // Fragment is dismissing. Do force dismiss.
            dismissNewOrderFragment();
        }
        mNewOrderFragment = new NewOrderFragment();
        mNewOrderFragment.setCallback(this);
        // The tag is registered with the current tab before the fragment is added to
        // flMainContainer.
        TabActivityHelper.addFragmentToCurrentTab(this, TAG_FRAGMENTNEWORDER);
        fragmentStore.add(R.id.flMainContainer, mNewOrderFragment, TAG_FRAGMENTNEWORDER);
    }

    private void dismissNewOrderFragment() {
        FragmentStore fragmentStore = getFragmentStore();
        if (fragmentStore == null) {
            return;
        }
        if (mNewOrderFragment != null) {
            fragmentStore.remove(R.id.flMainContainer, mNewOrderFragment);
            // Clearing the reference lets the next tap create a new form instead of being ignored.
            mNewOrderFragment = null;
        }
    }

    @Override
    public void orderSubmitted(long orderCreationTime) {
        // The form goes first, then the model is told to refresh at once, so the list can include
        // the new order; finally the order is requested to be shown.
        dismissNewOrderFragment();
        OrderListModel.getInstance(SessionProvideModel.getInstance()).updateClientMyOrderNow();
        EventBus.getDefault().post(new RequestShowOrderEvent(OrderFragment.MODE_CLIENT, orderCreationTime));
    }
}

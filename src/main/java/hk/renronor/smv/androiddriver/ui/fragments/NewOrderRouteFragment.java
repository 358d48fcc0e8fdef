/*
 * Shows a list of route choices with sticky headers and reports the chosen selection to the host
 * through Callback. The host must call setData before the fragment is added. onCreateView builds
 * the adapter and decorations. onViewCreated wires the buttons and hands the stored orderWheres,
 * allRoutes and selected lists to the adapter. Each selection change in the adapter replaces
 * mSelected with a copy of the adapter's selection. Done passes mSelected to onRouteUpdated, while
 * Close only calls onRouteUnchange, and this class never removes itself.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.NewOrderRouteAdapter;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryRouteDTO;
import hk.renronor.smv.androidlibrary.bg.objects.local.OrderWhere;

import java.util.ArrayList;

public class NewOrderRouteFragment extends BaseFragment {

    private IRuntimeDataCommon mRuntimeDataCommon;
    private Callback mCallback;
    private ArrayList<OrderWhere> mOrderWheres;
    private String mVehicleType;
    private ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> mAllRoutes;
    /**
     * Starts as the list given to setData, so pressing Done with no change returns that same
     * object. After any adapter change it is a new outer list whose inner lists are the objects
     * getSelected returned.
     */
    private ArrayList<ArrayList<Integer>> mSelected;

    /**
     * Both methods run only when their buttons pass the SClick check, and neither runs if no
     * callback was set.
     */
    public interface Callback {
        public void onRouteUnchange();
        public void onRouteUpdated(ArrayList<ArrayList<Integer>> result);
    }

    public NewOrderRouteFragment() {
        super();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Every value is read only in onCreateView or onViewCreated, so a call made after the fragment
     * is added could never reach the adapter. It throws instead. The lists are kept by reference.
     */
    public void setData(ArrayList<OrderWhere> orderWheres, String vehicleType, ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> allRoutes, ArrayList<ArrayList<Integer>> selected) {
        if (isAdded()) {
            throw new IllegalStateException("setData() must be call before create");
        }
        mOrderWheres = orderWheres;
        mVehicleType = vehicleType;
        mAllRoutes = allRoutes;
        mSelected = selected;
    }

    private ImageButton mCloseButton;
    private RecyclerView mRecyclerView;
    private FloatingActionButton mDoneButton;
    private StickyHeaderDecoration mStickyHeaderDecoration;
    private NewOrderRouteAdapter mNewOrderRouteAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neworderroute, container, false);

        // Used only by the adapter, which also gets mVehicleType here; that is why setData has to
        // run before this method.
        mRuntimeDataCommon = RuntimeData.getCommon("CLIENT");

        mCloseButton = view.findViewById(R.id.ibClose);

        mRecyclerView = view.findViewById(R.id.rvList);
        mDoneButton = view.findViewById(R.id.fabDone);

        mNewOrderRouteAdapter = new NewOrderRouteAdapter(getActivity(), mRuntimeDataCommon, mVehicleType);
        mNewOrderRouteAdapter.setListener(new NewOrderRouteAdapter.Listener() {
            @Override
            public void onSelectChanged() {
                routeChanged();
            }
        });
        mLinearLayoutManager = new LinearLayoutManager(getActivity());

        // StickyHeaderDecoration takes its header views from the adapter, so it shares the adapter
        // that is set on the list.
        mStickyHeaderDecoration = new StickyHeaderDecoration(mNewOrderRouteAdapter);

        mRecyclerView.setAdapter(mNewOrderRouteAdapter);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.addItemDecoration(mStickyHeaderDecoration);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close and Done use the same SClick key, and a click is ignored when check
                // answers false. Such a click sends no callback and logs no event.
                if (!SClick.check("sclick:button-click")) {
                    return;
                }

                if (mCallback != null) {
                    mCallback.onRouteUnchange();
                }

                // Logged after the callback, and only for clicks that passed the check.
                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderRoute-Button", "Close"));
            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }

                completeSelect();

                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderRoute-Button", "Done"));
            }
        });
        initialUi();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Clears the progress indicator through the base class before the fragment stops.
        setProgressBar(false);
        super.onStop();
    }

    private void initialUi() {
        initialRoutes();
    }

    private void initialRoutes() {
        mNewOrderRouteAdapter.setData(mOrderWheres, mAllRoutes);
        mNewOrderRouteAdapter.setSelected(mSelected);
        // The adapter's setters do not refresh the list themselves, so a full refresh follows
        // them.
        mNewOrderRouteAdapter.notifyDataSetChanged();
    }

    private void routeChanged() {
        // Called from the adapter listener on each change, so mSelected always holds the latest
        // selection when Done is pressed.
        mSelected = new ArrayList<>(mNewOrderRouteAdapter.getSelected());
    }

    private void completeSelect() {
        if (mCallback != null) {
            mCallback.onRouteUpdated(mSelected);
        }
    }
}

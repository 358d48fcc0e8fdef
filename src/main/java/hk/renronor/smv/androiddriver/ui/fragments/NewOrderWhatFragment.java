/*
 * Lets the user pick a number of hours and a set of services, and returns both through
 * Callback.onWhatUpdated, or calls onWhatUnchange on Close. setData must run before the fragment
 * is added. onViewCreated wires the four controls, then fills the list with only the services that
 * have pricing and shows the current hours. Minus and plus move mHourly between 0 and the bounds
 * given by UIResource. Each adapter change copies its selection into mSelected for Done to send.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.recyclerviews.adapters.NewOrderWhatAdapter;
import hk.renronor.smv.androiddriver.ui.recyclerviews.itemdecorations.VerticalDividerItemDecoration;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;

import java.util.ArrayList;
import java.util.List;

public class NewOrderWhatFragment extends BaseFragment {

    private IRuntimeDataCommon mRuntimeDataCommon;
    private Callback mCallback;
    /**
     * 0 stands for no hours and is shown with the neworder_what_hourly_none text. Stepping moves
     * the value between 0 and the minimum-to-maximum range.
     */
    private int mHourly;
    private ArrayList<Integer> mSelected;

    public interface Callback {
        public void onWhatUnchange();
        public void onWhatUpdated(int hourly, ArrayList<Integer> result);
    }

    public NewOrderWhatFragment() {
        super();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * A null hourly is stored as 0, so the unboxing never throws.
     */
    public void setData(Integer hourly, ArrayList<Integer> selected) {
        if (isAdded()) {
            throw new IllegalStateException("setData() must be call before create");
        }
        mHourly = hourly == null ? 0 : hourly;
        mSelected = selected;
    }

    private ImageButton mCloseButton;
    private View mSelectServicesView;
    private TextView mHourlyTextView;
    private View mHourlyMinusView;
    private View mHourlyPlusView;
    private RecyclerView mRecyclerView;
    private FloatingActionButton mDoneButton;
    private StickyHeaderDecoration mStickyHeaderDecoration;
    private VerticalDividerItemDecoration mVerticalDividerItemDecoration;
    private NewOrderWhatAdapter mNewOrderWhatAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neworderwhat, container, false);

        mRuntimeDataCommon = RuntimeData.getCommon("CLIENT");

        mCloseButton = view.findViewById(R.id.ibClose);
        mSelectServicesView = view.findViewById(R.id.llSelectServices);
        mHourlyTextView = view.findViewById(R.id.tvHourly);
        mHourlyMinusView = view.findViewById(R.id.ivHourlyMinus);
        mHourlyPlusView = view.findViewById(R.id.ivHourlyPlus);
        mRecyclerView = view.findViewById(R.id.rvList);
        mDoneButton = view.findViewById(R.id.fabDone);

        mNewOrderWhatAdapter = new NewOrderWhatAdapter(getActivity());
        mNewOrderWhatAdapter.setListener(new NewOrderWhatAdapter.Listener() {
            @Override
            public void onSelectChanged() {
                servicesChanged();
            }
        });
        mLinearLayoutManager = new LinearLayoutManager(getActivity());

        mStickyHeaderDecoration = new StickyHeaderDecoration(mNewOrderWhatAdapter);
        // A one-unit divider that is also drawn after the last item. It is added before the
        // sticky-header decoration, so RecyclerView runs it first in each pass.
        mVerticalDividerItemDecoration = new VerticalDividerItemDecoration.Builder()
                .color(UIResource.getColor(this, R.color.appDivide))
                .sizeUnit(1)
                .drawLastOne(true)
                .build();

        mRecyclerView.setAdapter(mNewOrderWhatAdapter);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.addItemDecoration(mVerticalDividerItemDecoration);
        mRecyclerView.addItemDecoration(mStickyHeaderDecoration);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")) {
                    return;
                }

                if (mCallback != null) {
                    mCallback.onWhatUnchange();
                }

                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderWhat-Button", "Close"));
            }
        });
        // Unlike Close and Done, the minus and plus controls skip the SClick check, so every tap
        // steps and logs an event.
        mHourlyMinusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepHourly(false);

                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderWhat-Button", "Hourly-Minus"));
            }
        });
        mHourlyPlusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepHourly(true);

                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("NewOrderWhat-Button", "Hourly-Plus"));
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
                        .putCustomAttribute("NewOrderWhat-Button", "Done"));
            }
        });
        initialUi();
    }

    private void initialUi() {
        initialServices();
        hourlyChanged();
    }

    /**
     * With an example minimum of 2 and maximum of 12: plus from 0 jumps to 2, then goes 3, 4 and
     * so on up to 12, where it stays. Minus from 3 gives 2, and minus from 2 drops straight to 0.
     * Minus at 0 matches no branch. A stored value between 0 and the minimum, such as 1, cannot go
     * down and steps up to 2.
     */
    private void stepHourly(boolean step) {
        int minOrderHourly = UIResource.getMinOrderHourly(this);
        int maxOrderHourly = UIResource.getMaxOrderHourly(this);

        if (mHourly == minOrderHourly && !step) {
            mHourly = 0;
        } else if (mHourly > minOrderHourly && !step) {
            mHourly -= 1;
        } else if (mHourly == 0 && step) {
            mHourly = minOrderHourly;
        } else if (mHourly < maxOrderHourly && step) {
            mHourly += 1;
        }

        hourlyChanged();
    }

    /**
     * Called after every step and once from initialUi, so the label always matches mHourly.
     */
    private void hourlyChanged() {
        if (mHourly == 0) {
            mHourlyTextView.setText(getStringSafety(R.string.neworder_what_hourly_none));
        } else {
            mHourlyTextView.setText(String.format(getStringSafety(R.string.neworder_what_hourly_hour), mHourly));
        }
    }

    /**
     * A group with priced service A and unpriced service B becomes a new group holding only A. A
     * group with no priced services is left out entirely.
     */
    private void initialServices() {
        // The group objects are shared with the runtime data, so a filtered group is a new object.
        List<GetServiceListDTO.ServiceGroup> allGroups = new ArrayList<>(mRuntimeDataCommon.listServiceGroup());
        List<GetServiceListDTO.ServiceGroup> finalGroups = new ArrayList<>();
        for (GetServiceListDTO.ServiceGroup group: allGroups) {
            List<GetServiceListDTO.Service> allServices = group.services;
            List<GetServiceListDTO.Service> newServices = new ArrayList<>();
            for (GetServiceListDTO.Service service: allServices) {
                if (service.pricing != null) {
                    newServices.add(service);
                }
            }
            if (newServices.size() == 0) {
                continue;
            }
            GetServiceListDTO.ServiceGroup newGroup = new GetServiceListDTO.ServiceGroup();
            newGroup.serviceGroupId = group.serviceGroupId;
            newGroup.deprecated = group.deprecated;
            newGroup.displayOrder = group.displayOrder;
            newGroup.name = group.name;
            newGroup.services = newServices;
            finalGroups.add(newGroup);
        }
        // The service area is hidden when no group survives the filter, but the adapter still gets
        // the empty list and the stored selection.
        if (finalGroups.size() == 0) {
            mSelectServicesView.setVisibility(View.GONE);
        } else {
            mSelectServicesView.setVisibility(View.VISIBLE);
        }

        mNewOrderWhatAdapter.setData(finalGroups);
        mNewOrderWhatAdapter.setSelected(mSelected);
        mNewOrderWhatAdapter.notifyDataSetChanged();
    }

    private void servicesChanged() {
        // Copies only the outer list, so later adapter changes that replace the selection do not
        // alter a list already sent through the callback.
        mSelected = new ArrayList<>(mNewOrderWhatAdapter.getSelected());
    }

    private void completeSelect() {
        if (mCallback != null) {
            // mHourly is sent as it stands, so 0 is passed when no hours were chosen.
            mCallback.onWhatUpdated(mHourly, mSelected);
        }
    }
}

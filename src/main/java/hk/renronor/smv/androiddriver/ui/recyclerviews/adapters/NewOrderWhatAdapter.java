/*
 * Lists the services a new order can add, grouped under sticky headers by service group, with a
 * price tag and a selection icon per service. Services of all groups are laid out flat in group
 * order, and each flat position is mapped back to its service or group by counting through
 * mServiceGroups. mSelected holds the chosen service ids. A tap adds or removes the id, tells the
 * Listener and rebinds the list.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.NewOrderWhatHeaderViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.NewOrderWhatItemViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;

import java.util.ArrayList;
import java.util.List;

public class NewOrderWhatAdapter extends RecyclerView.Adapter<NewOrderWhatItemViewHolder> implements StickyHeaderAdapter<NewOrderWhatHeaderViewHolder> {
    private final String mServiceFreeString;
    private final String mServiceQuoteString;
    private final String mServiceNormalString;
    private Context mContext;

    private int mCount;
    private Listener mListener;
    private List<GetServiceListDTO.ServiceGroup> mServiceGroups;
    /**
     * Always the same list instance: setSelected refills it and taps edit it, so a list got from
     * getSelected stays live.
     */
    private List<Integer> mSelected = new ArrayList<>();

    public NewOrderWhatAdapter(Context context){
        this.mContext = context;

        mServiceFreeString = UIResource.getString(context, R.string.neworder_what_service_free);
        mServiceQuoteString = UIResource.getString(context, R.string.neworder_what_service_quote);
        mServiceNormalString = UIResource.getString(context, R.string.neworder_what_service_normal);
    }

    public void setListener(Listener listener){this.mListener = listener;}

    /**
     * Keeps the caller's list and caches the total service count for getItemCount; nothing is
     * redrawn until the adapter is notified.
     */
    public synchronized void setData(List<GetServiceListDTO.ServiceGroup> serviceGroups){
        this.mServiceGroups = serviceGroups;
        this.mCount = 0;
        for (GetServiceListDTO.ServiceGroup serviceGroup : mServiceGroups){
            this.mCount += serviceGroup.services.size();
        }
    }
    /**
     * Copies the ids into the existing list instead of replacing it; null leaves the selection
     * empty.
     */
    public void setSelected(List<Integer> selected){
        this.mSelected.clear();
        if (selected != null) {
            this.mSelected.addAll(selected);
        }
    }
    public List<Integer> getSelected(){return mSelected;}



    /**
     * Counts services group by group until the count equals position; null past the last service.
     */
    private GetServiceListDTO.Service getService(int position){
        int index = 0;
        for (GetServiceListDTO.ServiceGroup serviceGroup : mServiceGroups){
            for (GetServiceListDTO.Service service : serviceGroup.services){
                if (position == index) return service;
                index += 1;
            }
        }
        return null;
    }
    /**
     * Same count as getService, but returns the group that holds the position.
     */
    private GetServiceListDTO.ServiceGroup getServiceGroup(int position){
        int index = 0;
        for (GetServiceListDTO.ServiceGroup serviceGroup : mServiceGroups){
            for (GetServiceListDTO.Service service : serviceGroup.services){
                if (position == index) return serviceGroup;
                index += 1;
            }
        }
        return null;
    }






    @NonNull
    @Override
    public NewOrderWhatItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View rootView;
        NewOrderWhatItemViewHolder viewHolder;
        LayoutInflater inflater;

        inflater = LayoutInflater.from(viewGroup.getContext());
        rootView = inflater.inflate(R.layout.element_viewholder_neworder_what_item, viewGroup, false);
        viewHolder = new NewOrderWhatItemViewHolder(rootView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NewOrderWhatItemViewHolder viewHolder, int position) {
        // The click callback looks up the service from its own position argument, not from the
        // position captured at bind time.
        viewHolder.setOnClickListener(new BaseViewHolder.OnClickListener() {
            @Override
            public void onClick(int position) {
                GetServiceListDTO.Service service = getService(position);
                if (service == null) return;

                // Toggles the id. Removal goes by the index from indexOf, so only the first
                // matching id is taken out.
                if (mSelected.contains(service.serviceId)) {
                    mSelected.remove(mSelected.indexOf(service.serviceId));
                }
                else{
                    mSelected.add(service.serviceId);
                }
                if (mListener != null) mListener.onSelectChanged();

                // Rebinding every row redraws the selection icons to match mSelected.
                notifyDataSetChanged();
            }
        });

        GetServiceListDTO.Service service = getService(position);
        if (service == null)return;

        // Bind on UI Thread
        viewHolder.nameTextView.setText(service.name.get(UIResource.getCurrentLanguageString(mContext)));
        // No pricing hides the tag. Otherwise a quote wins over any charge, a charge of exactly 0
        // shows the free tag, and any other charge is formatted into mServiceNormalString.
        if (service.pricing == null){
            viewHolder.priceTextView.setVisibility(View.GONE);
        }
        else{
            viewHolder.priceTextView.setVisibility(View.VISIBLE);
            if (service.pricing.quote){
                viewHolder.priceTextView.setText(mServiceQuoteString);
                viewHolder.priceTextView.setBackgroundResource(R.drawable.bg_neworder_common_pricetag_quote);
            }
            else if(service.pricing.charge == 0){
                viewHolder.priceTextView.setText(mServiceFreeString);
                viewHolder.priceTextView.setBackgroundResource(R.drawable.bg_neworder_common_pricetag_free);
            }
            else{
                viewHolder.priceTextView.setText(String.format(mServiceNormalString, service.pricing.charge));
                viewHolder.priceTextView.setBackgroundResource(R.drawable.bg_neworder_common_pricetag_normal);
            }
        }
        viewHolder.iconImageView.setSelected(mSelected.contains(service.serviceId));
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    /**
     * The header id is the serviceGroupId of the group whose [start, end) range of flat positions
     * holds position. With groups of 3 and 2 services, positions 0-2 get the first group's id and
     * 3-4 the second's. Empty groups cover no positions and get no header, and a position past the
     * end gives -1.
     */
    @Override
    public long getHeaderId(int position) {
        int start = 0;
        int end;
        for (GetServiceListDTO.ServiceGroup serviceGroup : mServiceGroups){
            end = start + serviceGroup.services.size();
            if (start <= position && position < end){
                return serviceGroup.serviceGroupId;
            }
            start = end;
        }
        return -1;
    }
    @NonNull
    @Override
    public NewOrderWhatHeaderViewHolder onCreateHeaderViewHolder(@NonNull ViewGroup viewGroup) {
        View rootView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.element_viewholder_neworder_what_header, viewGroup, false);
        return new NewOrderWhatHeaderViewHolder(rootView);
    }

    @Override
    public void onBindHeaderViewHolder(@NonNull NewOrderWhatHeaderViewHolder viewHolder, int position) {
        // The position is an item position, mapped back to its group; past the end the header is
        // left unchanged.
        GetServiceListDTO.ServiceGroup serviceGroup = getServiceGroup(position);
        if (serviceGroup == null) return;
        viewHolder.nameTextView.setText(serviceGroup.name.get(UIResource.getCurrentLanguageString(mContext)));
    }


    /**
     * Called after every tap that adds or removes a service id.
     */
    public interface Listener{
        void onSelectChanged();
    }
}

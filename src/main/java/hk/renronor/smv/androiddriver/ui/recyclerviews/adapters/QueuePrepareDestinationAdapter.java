/*
 * Lets the user pick queue directions, keeping the picks in a sparse boolean map keyed by
 * direction id rather than by row. A row click toggles one direction, applyFilter toggles every
 * direction that covers the given region ids, and reset clears them all. After each change the
 * optional listener fires and the whole list is rebound. getSelectedRegionIds flattens the regions
 * of the picked directions for the caller. setData must be given a non-null list before the filter
 * and query methods, which iterate it directly.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.QueuePrepareDestinationItemViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetQueueDirectionListDTO;

import java.util.ArrayList;
import java.util.List;

public class QueuePrepareDestinationAdapter extends RecyclerView.Adapter<QueuePrepareDestinationItemViewHolder> {
    private List<GetQueueDirectionListDTO.QueueDirection> mQueueDirections;
    /**
     * Keys are direction ids, and SparseBooleanArray returns false for an id never put, so
     * unselected directions need no entry.
     */
    private SparseBooleanArray mSelectedMaps = new SparseBooleanArray();
    private Context mContext;
    public interface OnSelectedChangeListener {
        void onChange();
    }

    private OnSelectedChangeListener mOnSelectedChangeListener;

    public QueuePrepareDestinationAdapter(Context context) {
        mContext = context;
    }

    public void setOnClickListener(OnSelectedChangeListener onSelectedChangeListener) {
        mOnSelectedChangeListener = onSelectedChangeListener;
    }

    public void setData(List<GetQueueDirectionListDTO.QueueDirection> queueDirections) {
        mQueueDirections = queueDirections;
    }

    /**
     * Gathers the regions of every selected direction, then checks that each requested region is
     * among them. If the selected directions cover [1,2,3], then [2,3] gives true, [2,4] gives
     * false, and an empty list gives true.
     */
    public boolean isAllSelected(List<Integer> selected) {
        List<Integer> regions = new ArrayList<>();

        for (GetQueueDirectionListDTO.QueueDirection queueDirection : mQueueDirections) {
            if (mSelectedMaps.get(queueDirection.queueDirectionId)) {
                regions.addAll(queueDirection.regions);
            }
        }

        for (int region : selected) {
            if (!regions.contains(region)) return false;
        }

        return true;
    }

    /**
     * Region lists are concatenated, so a region shared by two selected directions appears twice.
     */
    public List<Integer> getSelectedRegionIds() {
        List<Integer> regions = new ArrayList<>();

        for (GetQueueDirectionListDTO.QueueDirection queueDirection : mQueueDirections) {
            if (mSelectedMaps.get(queueDirection.queueDirectionId)) {
                regions.addAll(queueDirection.regions);
            }
        }

        return regions;
    }

    // Toggles every direction covering any of the given regions: deselects if all are already selected
    public void applyFilter(List<Integer> regionIds) {
        // Worked out before any change to the map, so the toggle follows the selection state as it
        // was before this call.
        boolean allSelected = isAllSelected(regionIds);

        List<Integer> queueDirectionIds = new ArrayList<>();

        for (GetQueueDirectionListDTO.QueueDirection queueDirection : mQueueDirections) {
            boolean contains = false;

            // A direction matches once any one of its regions is requested; contains is
            // overwritten for each region, so the break is what keeps a found match.
            for (int id : queueDirection.regions) {
                contains = regionIds.contains(id);
                if (contains) break;
            }

            if (contains) {
                queueDirectionIds.add(queueDirection.queueDirectionId);
            }
        }

        // If regions 1 and 2 are already fully covered, every direction touching 1 or 2 is
        // deselected, including one that was also picked for another region; otherwise all of them
        // become selected.
        for (int id : queueDirectionIds)
            mSelectedMaps.put(id, !allSelected);

        if (mOnSelectedChangeListener != null) {
            mOnSelectedChangeListener.onChange();
        }

        notifyDataSetChanged();
    }

    public void reset() {
        // A fresh map drops every selection in one step.
        mSelectedMaps = new SparseBooleanArray();

        if (mOnSelectedChangeListener != null) {
            mOnSelectedChangeListener.onChange();
        }

        notifyDataSetChanged();
    }

    @Override
    public QueuePrepareDestinationItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.element_viewholder_queue_prepare_destination_item, parent, false);

        return new QueuePrepareDestinationItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QueuePrepareDestinationItemViewHolder holder, int position) {
        // A new listener is set on each bind, and it uses the position passed to onClick, checked
        // against the current list.
        holder.setOnClickListener(new BaseViewHolder.OnClickListener() {
            @Override
            public void onClick(int position) {
                if (mQueueDirections != null && mQueueDirections.size() > position) {
                    int queueDirectionId = mQueueDirections.get(position).queueDirectionId;
                    // A never-selected id reads as false, so the first click selects it.
                    Boolean isSelected = mSelectedMaps.get(queueDirectionId);

                    mSelectedMaps.put(queueDirectionId, !isSelected);
                }

                if (mOnSelectedChangeListener != null) {
                    mOnSelectedChangeListener.onChange();
                }

                // Rebinding every row refreshes the selected state of the row that was clicked.
                notifyDataSetChanged();
            }
        });

        if (mQueueDirections != null && mQueueDirections.size() > position) {
            GetQueueDirectionListDTO.QueueDirection item = mQueueDirections.get(position);

            holder.layout.setSelected(mSelectedMaps.get(item.queueDirectionId));
            // The name is read under the app's current language key.
            holder.textView.setText(item.name.get(UIResource.getCurrentLanguageString(mContext)));
        }
    }

    @Override
    public int getItemCount() {
        return (mQueueDirections != null) ? mQueueDirections.size() : 0;
    }
}

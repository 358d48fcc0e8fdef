/*
 * Lists the driver's queue positions: a global row first, then one row per carrier from the
 * QueueInfo passed to setData. Positions are filled into a string resource format, and a zero
 * position shows as "-". A star marks the row whose carrier id matches the one stored in
 * preferences under "queue-summary-carrier", where -1 stands for the global row. A click reports
 * that row's carrier id, or -1 for the global row, to the optional listener.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.local.QueueInfo;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.QueueStatusPositionItemViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverQueueDTO;

public class QueueStatusPositionAdapter extends RecyclerView.Adapter<QueueStatusPositionItemViewHolder> {
    private Context mContext;
    private QueueInfo mData;
    /**
     * Both strings are loaded once, in the constructor.
     */
    private String mPositionFormat;
    private String mGlobalString;

    public interface OnClickListener {
        void onClick(int carrierId);
    }

    private OnClickListener mOnClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setData(QueueInfo queueInfo) {
        mData = queueInfo;
    }

    public QueueStatusPositionAdapter(Context context) {
        mContext = context;
        mPositionFormat = UIResource.getString(context, R.string.fragment_queue_status_position_format);
        mGlobalString   = UIResource.getString(context, R.string.fragment_queue_status_position_global);
    }

    @Override
    public QueueStatusPositionItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.element_viewholder_queue_status_item, parent, false);

        return new QueueStatusPositionItemViewHolder(view);
    }

    // Position 0 is the global entry; carrier entries follow, shifted by one
    @Override
    public void onBindViewHolder(QueueStatusPositionItemViewHolder holder, int position) {
        holder.setOnClickListener(new BaseViewHolder.OnClickListener() {
            @Override
            public void onClick(int position) {
                if (mOnClickListener != null) {
                    // -1 stands for the global row, and it is also sent when the position falls
                    // outside the carrier list.
                    int clickCarrierId = -1;

                    // Position 3 maps to carrierPositions index 2, while position 0 fails the
                    // position > 0 test and keeps -1.
                    if (mData != null && mData.carrierPositions.size() > position - 1 && position > 0) {
                        GetDriverQueueDTO.Position.CarrierPosition carrierPosition = mData.carrierPositions.get(position - 1);

                        clickCarrierId = carrierPosition.carrierId;
                    }

                    mOnClickListener.onClick(clickCarrierId);
                }
            }
        });

        // The stored choice is read on every bind, so the star follows the latest saved carrier
        // whenever the list is rebound.
        int storedCarrierId = UIPreference
                .create(mContext)
                .get("queue-summary-carrier", -1);

        // For position 0, size > -1 always holds once data is present, so the global row binds
        // even when there are no carriers.
        if (mData != null && mData.carrierPositions.size() > position - 1) {
            if (position == 0) {
                boolean selected = (storedCarrierId == -1);

                holder.carrierTextView.setText(mGlobalString);
                // The format receives either the string "-" or a number, so it has to accept both
                // types.
                holder.positionAllTextView.setText(String.format(mPositionFormat,  (mData.globalPosition == 0) ? "-" : mData.globalPosition));
                // The global row has no position within a vehicle type.
                holder.positionSameTextView.setText("-");

                holder.starView.setVisibility(selected ? View.VISIBLE : View.GONE);

            } else if (mData != null && mData.carrierPositions.size() > position - 1) {
                GetDriverQueueDTO.Position.CarrierPosition carrierPosition = mData.carrierPositions.get(position - 1);

                boolean selected = (storedCarrierId == carrierPosition.carrierId);

                holder.carrierTextView.setText(carrierPosition.name.get(UIResource.getCurrentLanguageString(mContext)));
                holder.positionAllTextView.setText(String.format(mPositionFormat, (carrierPosition.position == 0) ? "-" : carrierPosition.position));
                // The same zero-to-dash rule is used for the position among vehicles of the same
                // type.
                holder.positionSameTextView.setText(String.format(mPositionFormat, (carrierPosition.positionInSameVehicleType == 0) ? "-" : (carrierPosition.positionInSameVehicleType)));

                holder.starView.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the global entry; with null data or a null carrier list, even that row
        // is not shown.
        return ((mData != null) && (mData.carrierPositions != null)) ? mData.carrierPositions.size() + 1 : 0;
    }
}

/*
 * Shows origin choices for queue preparation in one of four modes. In normal mode each region gets
 * its own row, and a click reports that region. In the pending, unknown and mock modes the list
 * holds a single status row whose visible sub-layout matches the mode, and a click reports the
 * mode. getItemCount, getItemViewType and onBindViewHolder all branch on the mode that setData
 * stores, so they agree only when mode and regions change together through it.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.QueuePrepareOriginItemViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.QueuePrepareOriginOtherViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.QueuePrepareOriginViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;

import java.util.List;

public class QueuePrepareOriginAdapter extends RecyclerView.Adapter<QueuePrepareOriginViewHolder> {
    public static final int MODE_PENDING = 1000;
    public static final int MODE_UNKNOWN = 1001;
    public static final int MODE_MOCK = 1002;
    public static final int MODE_NORMAL = 1003;
    private List<GetDistrictListDTO.Region> mRegions;
    /**
     * Until setData is called, the list shows one pending status row.
     */
    private int mMode = MODE_PENDING;

    public interface OnClickListener {
        void onRegionClick(GetDistrictListDTO.Region region);
        void onOtherClick(int mode);
    }

    private Context mContext;
    private OnClickListener mOnClickListener;

    public QueuePrepareOriginAdapter(Context context) {
        mContext = context;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Stores both values without notifying the view. Outside normal mode, the region list is kept
     * but not shown.
     */
    public void setData(int mode, List<GetDistrictListDTO.Region> regions) {
        mMode = mode;
        mRegions = regions;
    }

    @Override
    public QueuePrepareOriginViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType and depends only on the mode, so every row in
        // one mode uses the same layout.
        switch (viewType) {
            case QueuePrepareOriginOtherViewHolder.TYPE_ID: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.element_viewholder_queue_prepare_origin_other, parent, false);

                return new QueuePrepareOriginOtherViewHolder(view);
            }

            case QueuePrepareOriginItemViewHolder.TYPE_ID: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.element_viewholder_queue_prepare_origin_item, parent, false);

                return new QueuePrepareOriginItemViewHolder(view);
            }
        }

        return null;
    }

    // QueuePrepareOriginItemViewHolder.TYPE_ID: region list item, QueuePrepareOriginOtherViewHolder.TYPE_ID: single status entry
    @Override
    public int getItemViewType(int position) {
        switch (mMode) {
            case MODE_PENDING:
            case MODE_UNKNOWN:
            case MODE_MOCK:
                return QueuePrepareOriginOtherViewHolder.TYPE_ID;

            case MODE_NORMAL:
                return QueuePrepareOriginItemViewHolder.TYPE_ID;
        }

        return QueuePrepareOriginOtherViewHolder.TYPE_ID;
    }

    @Override
    public void onBindViewHolder(QueuePrepareOriginViewHolder holder, int position) {
        // Branches on the holder's class, which follows the view type picked for the current mode.
        if (holder instanceof QueuePrepareOriginItemViewHolder) {
            QueuePrepareOriginItemViewHolder itemViewHolder = (QueuePrepareOriginItemViewHolder) holder;

            itemViewHolder.setOnClickListener(new BaseViewHolder.OnClickListener() {
                @Override
                public void onClick(int position) {
                    // The list, the bounds and the listener are all checked, so a click arriving
                    // after the region list has shrunk reports nothing.
                    if (
                            mRegions != null &&
                                    mRegions.size() > position &&
                                    mOnClickListener != null) {
                        mOnClickListener.onRegionClick(mRegions.get(position));
                    }
                }
            });

            // An out-of-range position leaves the holder's previous text in place.
            if (mRegions != null && mRegions.size() > position) {
                GetDistrictListDTO.Region item = mRegions.get(position);

                itemViewHolder.textView.setText(item.name.get(UIResource.getCurrentLanguageString(mContext)));
            }

        } else if (holder instanceof QueuePrepareOriginOtherViewHolder) {
            QueuePrepareOriginOtherViewHolder otherViewHolder = (QueuePrepareOriginOtherViewHolder) holder;

            otherViewHolder.setOnClickListener(new BaseViewHolder.OnClickListener() {
                @Override
                public void onClick(int position) {
                    // The listener gets the mode current at click time, because mMode is read
                    // inside onClick rather than when the row is bound.
                    if (mOnClickListener != null) {
                        mOnClickListener.onOtherClick(mMode);
                    }
                }
            });

            // Each case sets all three layouts because a holder may be reused from another mode,
            // which leaves exactly one visible. Normal mode never reaches this holder type.
            switch (mMode) {
                case MODE_PENDING: {
                    otherViewHolder.pendingLayout.setVisibility(View.VISIBLE);
                    otherViewHolder.unknownLayout.setVisibility(View.GONE);
                    otherViewHolder.mockLayout.setVisibility(View.GONE);
                    break;
                }

                case MODE_UNKNOWN: {
                    otherViewHolder.pendingLayout.setVisibility(View.GONE);
                    otherViewHolder.unknownLayout.setVisibility(View.VISIBLE);
                    otherViewHolder.mockLayout.setVisibility(View.GONE);
                    break;
                }

                case MODE_MOCK: {
                    otherViewHolder.pendingLayout.setVisibility(View.GONE);
                    otherViewHolder.unknownLayout.setVisibility(View.GONE);
                    otherViewHolder.mockLayout.setVisibility(View.VISIBLE);

                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        switch (mMode) {
            case MODE_PENDING:
            case MODE_UNKNOWN:
            case MODE_MOCK:
                return 1;

            case MODE_NORMAL:
                return (mRegions != null) ? mRegions.size() : 0;
        }

        // Unrecognised modes show nothing, even though their view type falls back to QueuePrepareOriginOtherViewHolder.TYPE_ID.
        return 0;
    }
}

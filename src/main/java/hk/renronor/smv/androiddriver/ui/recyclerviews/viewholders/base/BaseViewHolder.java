/*
 * Turns a click on the item view into a callback carrying the clicked adapter position, so
 * adapters receive an index instead of a view.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnClickListener mOnClickListener;

    public final void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // The holder reports NO_POSITION while it is not bound to an adapter item, for example
        // during removal, so such clicks are dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        if (mOnClickListener != null) {
            mOnClickListener.onClick(position);
        }
    }

    public interface OnClickListener {
        void onClick(int position);
    }
}

/*
 * Binds a list of arbitrary objects to text rows, showing each object's toString. The row at the
 * selected index gets the selected size and color, and the other rows get the normal ones. Tapping
 * a row records its index as the new selection, notifies the registered Callback, then rebinds
 * every row so the old and new selections swap styles. The style setters and setData also rebind
 * all rows.
 */
package hk.renronor.smv.androidlibrary.ui.views.selector;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androidlibrary.R;

import java.util.List;

class MaterialSelectorAdapter extends RecyclerView.Adapter<MaterialSelectorViewHolder> {
    // data:
    private List<?> mData;
    /**
     * Null means no row is selected.
     */
    private Integer mSelected;
    private int mNormalSizePx;
    private int mSelectedSizePx;
    private int mNormalColor;
    private int mSelectedColor;

    // getter/setter:
    void setNormalSizePx(int px) {
        mNormalSizePx = px;
        notifyDataSetChanged();
    }
    void setSelectedSizePx(int px) {
        mSelectedSizePx = px;
        notifyDataSetChanged();
    }
    void setNormalColor(int color) {
        mNormalColor = color;
        notifyDataSetChanged();
    }
    void setSelectedColor(int color) {
        mSelectedColor = color;
        notifyDataSetChanged();
    }
    /**
     * Notifies the adapter so the list is redrawn with the new data.
     */
    public void setData(List<?> data) {
        mData = data;
        notifyDataSetChanged();
    }
    public void setSelected(Integer selected) {
        mSelected = selected;
    }
    public Integer getSelected() {
        return mSelected;
    }

    // callback:
    public interface Callback {
        void onSelectedChange();
    }
    private Callback mCallback;

    // (callback)
    void setCallback(Callback callback) {
        mCallback = callback;
    }

    // (create view holder)
    @Override
    public MaterialSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // (here, use LayoutInflater to inflate a layout)
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because the RecyclerView attaches row views itself.
        View rootView = layoutInflater.inflate(R.layout.element_selector_material_selector_item, parent, false);

        return new MaterialSelectorViewHolder(rootView);
    }

    // (bind view holder)
    @Override
    public void onBindViewHolder(final MaterialSelectorViewHolder holder, int position) {
        String text = mData.get(position).toString();
        // The null check must come first, since comparing a null Integer with an int unboxes it
        // and throws; with mSelected at 2, only position 2 gets mSelectedSizePx.
        int size = (mSelected != null && mSelected == position) ? mSelectedSizePx : mNormalSizePx;
        int color = (mSelected != null && mSelected == position) ? mSelectedColor : mNormalColor;

        // (bind the data to the views)
        holder.mainTextView.setText(text);
        // Pixel unit because the sizes are already in pixels; the default sp unit would scale them
        // a second time.
        holder.mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        holder.mainTextView.setTextColor(color);

        holder.mainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder's current position is read at click time, because the position passed
                // to this bind can be stale after the list changes.
                mSelected = holder.getAdapterPosition();
                if (mCallback != null) {
                    mCallback.onSelectedChange();
                }
                // Rebinds all rows so the previously selected row drops its selected style.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null data gives zero rows, so onBindViewHolder never reads from a null list.
        return mData != null ? mData.size() : 0;
    }
}

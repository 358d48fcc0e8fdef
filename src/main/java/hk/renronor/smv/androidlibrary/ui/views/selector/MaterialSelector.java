/*
 * Shows a vertical, scrollable list of items as text, where one item is marked as selected with
 * its own text size and color. The view inflates a layout holding a RecyclerView and reads sizes
 * and colors from styled attributes. It hands these values and the data to a
 * MaterialSelectorAdapter, which renders each row. Setters keep a copy of each value here and
 * forward it to the adapter once the adapter exists, while the adapter's selection-change event is
 * relayed to the Callback registered here.
 */
package hk.renronor.smv.androidlibrary.ui.views.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androidlibrary.R;

import java.util.List;

public class MaterialSelector extends LinearLayout {
    // (widget)
    private RecyclerView mMainRecyclerView;

    // (adapter)
    private MaterialSelectorAdapter mMaterialSelectorAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    // data:
    private List<?> mData;
    private int mNormalSizePx;
    private int mSelectedSizePx;
    private int mNormalColor;
    private int mSelectedColor;
    /**
     * Boxed so that null means no item is selected; the adapter receives the same null.
     */
    private Integer mSelected;

    // callback:
    public interface Callback {
        /**
         * Fired after the user taps a row, once the adapter has recorded the tapped index, so
         * getSelected already returns the new value.
         */
        void onSelectedChange();
    }
    private Callback mCallback;

    // (callback)
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    // getter/setter:
    public void setNormalSizePx(int px) {
        mNormalSizePx = px;
        // The adapter is null only when init returned early in edit mode; the value is still kept
        // in the field.
        if (mMaterialSelectorAdapter != null) {
            mMaterialSelectorAdapter.setNormalSizePx(px);
        }
    }
    public void setSelectedSizePx(int px) {
        mSelectedSizePx = px;
        if (mMaterialSelectorAdapter != null) {
            mMaterialSelectorAdapter.setSelectedSizePx(px);
        }
    }
    public void setNormalColor(int color) {
        mNormalColor = color;
        if (mMaterialSelectorAdapter != null) {
            mMaterialSelectorAdapter.setNormalColor(color);
        }
    }
    public void setSelectedColor(int color) {
        mSelectedColor = color;
        if (mMaterialSelectorAdapter != null) {
            mMaterialSelectorAdapter.setSelectedColor(color);
        }
    }
    public void setData(List<?> data) {
        mData = data;
        if (mMaterialSelectorAdapter != null) {
            mMaterialSelectorAdapter.setData(data);
        }
    }
    public void setSelected(int selected) {
        mSelected = selected;
        if (mMaterialSelectorAdapter != null) {
            mMaterialSelectorAdapter.setSelected(selected);
        }
        if (mMainRecyclerView != null) {
            // Brings the chosen row into view.
            mMainRecyclerView.scrollToPosition(selected);
        }
    }
    public int getSelected() {
        // Reads the adapter's selection rather than mSelected, because taps change only the
        // adapter's copy; a null selection maps to -1 and index 3 stays 3.
        Integer selected = mMaterialSelectorAdapter.getSelected();
        return selected == null ? -1 : selected;
    }

    // construction:
    public MaterialSelector(Context context) {
        super(context);
        init(context, null, 0, 0);
    }
    public MaterialSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }
    public MaterialSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor supplies the library's MaterialSelector style as the fallback
        // style resource; the one- and two-argument forms pass 0, so attributes left unset there
        // take the hardcoded defaults in init.
        init(context, attrs, defStyleAttr, R.style.MaterialSelector);
    }
    public MaterialSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    // init:
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // (if in layout's design preview mode)
        if (isInEditMode()) {
            // In edit mode nothing is inflated and the adapter stays null, which is why the
            // setters check for it.
            return;
        }
        // (inflate the widget)

        View layout = LayoutInflater.from(context).inflate(R.layout.view_selector_material_selector, this, true);
        mMainRecyclerView = layout.findViewById(R.id.rvMain);
        // (extract the attributes)
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaterialSelector, defStyleAttr, defStyleRes);
        // An unset size falls back to 14sp, converted to pixels for the current display and
        // truncated by the cast; at a scaled density of 2.0 that is 28 px, and at 1.5 it is 21 px.
        mNormalSizePx = typedArray.getDimensionPixelSize(R.styleable.MaterialSelector_normalSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
        mSelectedSizePx = typedArray.getDimensionPixelSize(R.styleable.MaterialSelector_selectedSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
        mNormalColor = typedArray.getColor(R.styleable.MaterialSelector_normalColor, Color.BLACK);
        mSelectedColor = typedArray.getColor(R.styleable.MaterialSelector_selectedColor, Color.BLACK);
        // Recycling hands the TypedArray back for reuse, so no attribute may be read after this
        // line.
        typedArray.recycle();

        // (initialize the adapter)
        mMaterialSelectorAdapter = new MaterialSelectorAdapter();
        mMaterialSelectorAdapter.setData(mData);
        mMaterialSelectorAdapter.setSelected(mSelected);
        mMaterialSelectorAdapter.setNormalSizePx(mNormalSizePx);
        mMaterialSelectorAdapter.setSelectedSizePx(mSelectedSizePx);
        mMaterialSelectorAdapter.setNormalColor(mNormalColor);
        mMaterialSelectorAdapter.setSelectedColor(mSelectedColor);
        // The outer mCallback is read when the event fires, so a callback set after construction
        // still receives events.
        mMaterialSelectorAdapter.setCallback(new MaterialSelectorAdapter.Callback() {
            @Override
            public void onSelectedChange() {
                if (mCallback != null) {
                    mCallback.onSelectedChange();
                }
            }
        });

        mLinearLayoutManager = new LinearLayoutManager(context);

        // (set up listeners and initialize data)
        mMainRecyclerView.setAdapter(mMaterialSelectorAdapter);
        mMainRecyclerView.setLayoutManager(mLinearLayoutManager);

        if (mSelected != null) {
            // Posting defers the scroll to a later pass of the UI thread, after the current layout
            // work has run.
            mMainRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mMainRecyclerView.scrollToPosition(mSelected);
                }
            });
        }
    }
}

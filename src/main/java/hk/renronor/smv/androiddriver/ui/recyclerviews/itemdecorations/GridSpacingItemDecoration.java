/*
 * Adds even spacing around items in a RecyclerView grid by filling each item's offset rectangle
 * from its adapter position. The Builder takes a span count, a spacing value and its unit. Its
 * build method converts the spacing to whole pixels once and hands the values to the private
 * constructor. getItemOffsets then uses only integer math on those stored values. With includeEdge
 * the outer edges also get the full spacing; without it only the gaps between items do.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.itemdecorations;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpanCount;
    private int mSpacing;
    private boolean mIncludeEdge;

    private GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes items fill columns left to right in position order, so the column is the
        // position modulo the span count.
        int column = position % mSpanCount; // item column

        if (mIncludeEdge) {
            // Left and right shares are split so that two neighbours together give one full
            // spacing. For example, span 3 and spacing 30 give left/right 30/10, 20/20 and 10/30
            // for columns 0, 1 and 2.
            outRect.left = mSpacing - column * mSpacing / mSpanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * mSpacing / mSpanCount; // (column + 1) * ((1f / spanCount) * spacing)

            // Only the first row gets top spacing; every row gets bottom spacing, so rows are
            // separated by exactly one spacing.
            if (position < mSpanCount) { // top edge
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing; // item bottom
        } else {
            outRect.left = column * mSpacing / mSpanCount; // column * ((1f / spanCount) * spacing)
            // Outer edges get nothing here: span 3 and spacing 30 give left/right 0/20, 10/10 and
            // 20/0, and integer division can move a share by a pixel.
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            if (position >= mSpanCount) {
                outRect.top = mSpacing; // item top
            }
        }
    }

    /***************************************************************************
     * Builder
     **************************************************************************/
    public static class Builder {
        private int mSpanCount = 1;
        private int mSizeUnit = TypedValue.COMPLEX_UNIT_DIP;
        private float mSpacing = 5;
        private boolean mIncludeEdge;

        public Builder() {
        }

        public Builder spanCount(int spanCount) {
            this.mSpanCount = spanCount;
            return this;
        }

        public Builder sizeUnit(int unit) {
            this.mSizeUnit = unit;
            return this;
        }

        public Builder spacing(float spacing) {
            this.mSpacing = spacing;
            return this;
        }

        public Builder includeEdge(boolean includeEdge) {
            this.mIncludeEdge = includeEdge;
            return this;
        }

        public GridSpacingItemDecoration build() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            final int spacing = (int) TypedValue.applyDimension(mSizeUnit, mSpacing, metrics);
            return new GridSpacingItemDecoration(mSpanCount, spacing, mIncludeEdge);
        }
    }
}

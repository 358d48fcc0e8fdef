/*
 * Draws a filled horizontal bar of one colour beneath RecyclerView items and reserves room for it
 * below each item. The Builder collects a colour, a thickness and four paddings, all in one unit.
 * Its build method converts them to whole pixels and passes them to the private constructor, which
 * prepares a ShapeDrawable painted with the colour. getItemOffsets and onDraw both ask
 * shouldHaveDivider, so the space reserved and the bars drawn follow the same rule. By default
 * that rule skips the last adapter item.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.itemdecorations;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Reused for every bar; only its bounds change per child in onDraw.
     */
    private ShapeDrawable mDivider;
    private final int mSize;
    private final int mPaddingTop;
    private final int mPaddingLeft;
    private final int mPaddingBottom;
    private final int mPaddingRight;
    private final boolean mDrawLastOne;

    private VerticalDividerItemDecoration(int color, int size, int paddingTop, int paddingLeft, int paddingBottom, int paddingRight, boolean drawLastOne) {
        mSize = size;
        mPaddingTop = paddingTop;
        mPaddingLeft = paddingLeft;
        mPaddingBottom = paddingBottom;
        mPaddingRight = paddingRight;
        mDrawLastOne = drawLastOne;

        mDivider = new ShapeDrawable();
        mDivider.getPaint().setColor(color);
        mDivider.getPaint().setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The bar spans the parent's width minus the parent's own padding and the extra left and
        // right padding.
        final int left = parent.getPaddingLeft() + mPaddingLeft;
        final int right = parent.getWidth() - parent.getPaddingRight() - mPaddingRight;
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (shouldHaveDivider(parent, child)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The bar starts mPaddingTop below the child's bottom margin, so mPaddingTop
                // shifts it down inside the gap. The gap itself is sized only by mSize and
                // mPaddingBottom in getItemOffsets.
                final int top = child.getBottom() + params.bottomMargin + mPaddingTop;
                final int bottom = top + mSize;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (shouldHaveDivider(parent, view)) {
            // The reserved gap is the thickness plus the bottom padding; for example, size 2 px
            // and paddingBottom 4 px leave 6 px under the item.
            outRect.bottom = mSize + mPaddingBottom;
        }
    }

    private boolean shouldHaveDivider(RecyclerView parent, View view) {
        // With drawLastOne set, every item gets a bar and no adapter lookup is made.
        if (mDrawLastOne) {
            return true;
        }

        final int position = parent.getChildAdapterPosition(view);
        // With no adapter there is no bar. Otherwise every position below itemCount - 1 gets one,
        // so with 5 items positions 0 to 3 do and position 4 does not.
        return !(parent.getAdapter() == null || position >= parent.getAdapter().getItemCount() - 1);
    }

    /***************************************************************************
     * Builder
     **************************************************************************/
    public static class Builder {
        /**
         * Defaults are light grey, 1 dp thick, no padding, with the last item skipped.
         */
        private int mColor = Color.LTGRAY;
        private int mSizeUnit = TypedValue.COMPLEX_UNIT_DIP;
        private float mSize = 1;
        private float mPaddingTop = 0;
        private float mPaddingLeft = 0;
        private float mPaddingBottom = 0;
        private float mPaddingRight = 0;
        private boolean mDrawLastOne = false;

        public Builder() {
        }

        public Builder color(int color) {
            this.mColor = color;
            return this;
        }

        public Builder sizeUnit(int unit) {
            this.mSizeUnit = unit;
            return this;
        }

        public Builder size(float size) {
            this.mSize = size;
            return this;
        }

        public Builder padding(float paddingTop, float paddingLeft, float paddingBottom, float paddingRight) {
            this.mPaddingTop = paddingTop;
            this.mPaddingLeft = paddingLeft;
            this.mPaddingBottom = paddingBottom;
            this.mPaddingRight = paddingRight;
            return this;
        }

        /**
         * Sets only the vertical paddings; left and right keep whatever values were set earlier,
         * and paddingX does the same for the other pair.
         */
        public Builder paddingY(float paddingTop, float paddingBottom) {
            this.mPaddingTop = paddingTop;
            this.mPaddingBottom = paddingBottom;
            return this;
        }

        public Builder paddingX(float paddingLeft, float paddingRight) {
            this.mPaddingLeft = paddingLeft;
            this.mPaddingRight = paddingRight;
            return this;
        }

        public Builder paddingLeft(float paddingLeft) {
            this.mPaddingLeft = paddingLeft;
            return this;
        }

        public Builder paddingRight(float paddingRight) {
            this.mPaddingRight = paddingRight;
            return this;
        }

        public Builder paddingTop(float paddingTop) {
            this.mPaddingTop = paddingTop;
            return this;
        }

        public Builder paddingBottom(float paddingBottom) {
            this.mPaddingBottom = paddingBottom;
            return this;
        }

        public Builder drawLastOne(boolean drawLastOne) {
            this.mDrawLastOne = drawLastOne;
            return this;
        }

        /**
         * Every value uses the one size unit and the system display metrics, and each is truncated
         * to an int. For example, 1 dp at density 2.0 gives 2 px, while 0.4 dp at density 2.0
         * gives 0 px.
         */
        public VerticalDividerItemDecoration build() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            final int size = (int) TypedValue.applyDimension(mSizeUnit, mSize, metrics);
            final int paddingLeft = (int) TypedValue.applyDimension(mSizeUnit, mPaddingLeft, metrics);
            final int paddingRight = (int) TypedValue.applyDimension(mSizeUnit, mPaddingRight, metrics);
            final int paddingTop = (int) TypedValue.applyDimension(mSizeUnit, mPaddingTop, metrics);
            final int paddingBottom = (int) TypedValue.applyDimension(mSizeUnit, mPaddingBottom, metrics);
            return new VerticalDividerItemDecoration(mColor, size, paddingTop, paddingLeft, paddingBottom, paddingRight, mDrawLastOne);
        }
    }
}

package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AigeStudio's WheelPicker (not served here): a View that holds a list, shows
 * visibleItemCount rows of it (each item's toString()) with the selected one in the middle row,
 * and reports the selected item. The user selects by dragging the rows up or down or by tapping a
 * row; the listener is told when the selection changes that way, not when the code sets it.
 */
public class WheelPicker extends View {
    public static final int ALIGN_CENTER = 0, ALIGN_LEFT = 1, ALIGN_RIGHT = 2;

    private List<?> mData = Collections.emptyList();
    private int mPosition;
    private int mAlign = ALIGN_CENTER;
    private int mVisibleItemCount = 7;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemSelectedListener mListener;
    private float mDownY;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    /** The selection stays where it was, moved onto the last item if the list got shorter. */
    public void setData(List data) {
        mData = data;
        mPosition = Math.max(0, Math.min(mPosition, data.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        mPosition = Math.max(0, Math.min(position, mData.size() - 1));
        invalidate();
    }

    public int getCurrentItemPosition() {
        return mPosition;
    }

    public void setItemAlign(int align) {
        mAlign = align;
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        mVisibleItemCount = Math.max(1, count);
        requestLayout();
    }

    public void setItemTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setItemTextSize(int size) {
        mPaint.setTextSize(size);
        requestLayout();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    private int rowHeight() {
        return Math.max(1, (int) Math.ceil(mPaint.getTextSize() * 1.8f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (Object item : mData) {
            width = Math.max(width, mPaint.measureText(String.valueOf(item)));
        }
        setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(rowHeight() * mVisibleItemCount + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int row = rowHeight();
        float centerY = getHeight() / 2f;
        int alpha = mPaint.getAlpha();
        for (int offset = -mVisibleItemCount / 2; offset <= mVisibleItemCount / 2; offset++) {
            int index = mPosition + offset;
            if (index < 0 || index >= mData.size()) {
                continue;
            }
            String text = String.valueOf(mData.get(index));
            float textWidth = mPaint.measureText(text);
            float x = mAlign == ALIGN_LEFT ? getPaddingLeft()
                    : mAlign == ALIGN_RIGHT ? getWidth() - getPaddingRight() - textWidth
                    : (getWidth() - textWidth) / 2f;
            float baseline = centerY + offset * row - (mPaint.ascent() + mPaint.descent()) / 2f;
            // Rows away from the selected one fade out.
            mPaint.setAlpha(offset == 0 ? alpha : alpha / (1 + Math.abs(offset)));
            canvas.drawText(text, x, baseline, mPaint);
        }
        mPaint.setAlpha(alpha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !mData.isEmpty()) {
            float moved = event.getY() - mDownY;
            int steps = Math.abs(moved) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    // Dragging the rows up brings later items to the middle.
                    ? Math.round(-moved / rowHeight())
                    // A tap selects the row tapped.
                    : Math.round((event.getY() - getHeight() / 2f) / rowHeight());
            int position = Math.max(0, Math.min(mPosition + steps, mData.size() - 1));
            if (position != mPosition) {
                mPosition = position;
                invalidate();
                if (mListener != null) {
                    mListener.onItemSelected(this, mData.get(position), position);
                }
            }
        }
        return true;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }
}

/*
 * A HorizontalScrollView that passes scroll and size changes on to callers through two listener
 * slots. Each override first runs the framework's own handling and then forwards the same four
 * values to its listener. Each slot holds at most one listener.
 */
package hk.renronor.smv.androidlibrary.ui.views.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MeasurableHorizontalScrollView extends HorizontalScrollView
{
    /**
     * A single slot for each listener; every set call replaces the previous one, and null turns
     * forwarding off.
     */
    private OnScrollChangedListener mOnScrollChangedListener;
    private OnSizeChangedListener mOnSizeChangedListener;

    public MeasurableHorizontalScrollView(Context context)
    {
        super(context);
    }

    public MeasurableHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MeasurableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public MeasurableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener)
    {
        mOnScrollChangedListener = listener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        mOnSizeChangedListener = listener;
    }

    /**
     * l and t are the new scroll origin and oldl and oldt the old one; in this horizontal view
     * mostly l changes.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // The null check lets the view run with no listener set.
        if(mOnScrollChangedListener != null)
        {
            mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Called after a layout gives the view a new width or height; oldw and oldh are 0 when the
     * view has just been added.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if(mOnSizeChangedListener != null)
        {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Gets the same values as onScrollChanged, once the framework has handled the scroll.
     */
    public interface OnScrollChangedListener
    {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public interface OnSizeChangedListener
    {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}

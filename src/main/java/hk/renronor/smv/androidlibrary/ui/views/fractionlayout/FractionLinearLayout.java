/*
 * A LinearLayout whose position can be set as a fraction of its own width and height. Each
 * fraction is stored, and it becomes a pixel position only when the view has a size. onLayout
 * reapplies any stored value after each layout, so fractions set before the view is measured still
 * take effect.
 */
package hk.renronor.smv.androidlibrary.ui.views.fractionlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FractionLinearLayout extends LinearLayout implements FractionLayout {

    private Float mXFraction = null;
    private Float mYFraction = null;

    public FractionLinearLayout(Context context) {
        super(context);
    }

    public FractionLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FractionLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FractionLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Recomputes the pixel position from the stored fractions once layout has given the view its
     * current size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(mXFraction !=null){
            setXFraction(mXFraction);
        }
        if(mYFraction !=null){
            setYFraction(mYFraction);
        }
    }

    /**
     * Derives the fraction from the current position if no fraction has been set yet.
     */
    public float getXFraction(){
        // When nothing is stored yet, the value is derived from the current position: getX() of
        // 150 with a width of 300 gives 0.5. A zero width returns 0 rather than dividing by zero.
        if(mXFraction == null){
            int w = getWidth();
            return w > 0 ? getX() / w : 0f;
        }
        return mXFraction;
    }

    /**
     * Example: a width of 300 and f = -1 calls setX(-300), placing the view one full width to the
     * left. A zero width only stores the value.
     */
    public void setXFraction(float f){
        mXFraction = f;
        int w = getWidth();
        if(w > 0) {
            setX(f * w);
        }
    }

    public float getYFraction(){
        return mYFraction;
    }

    /**
     * Vertical counterpart of setXFraction; it is stored and scaled by the height when the height
     * is positive.
     */
    public void setYFraction(float f){
        mYFraction = f;
        int h = getHeight();
        if(h > 0) {
            setY(f * h);
        }
    }
}

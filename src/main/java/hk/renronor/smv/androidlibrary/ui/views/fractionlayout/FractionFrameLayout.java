/*
 * A FrameLayout whose position can be set as a fraction of its own width and height instead of in
 * pixels. Each fraction is stored, and it becomes a pixel position only when the view has a size.
 * onLayout reapplies any stored fraction, so a value set before the first layout still takes
 * effect once the dimensions are known.
 */
package hk.renronor.smv.androidlibrary.ui.views.fractionlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FractionFrameLayout extends FrameLayout implements FractionLayout {

    private Float mXFraction = null;
    private Float mYFraction = null;

    public FractionFrameLayout(Context context) {
        super(context);
    }

    public FractionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FractionFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FractionFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reapplies the stored fractions after every layout, because the setters skip moving the view
     * while its size is 0 and a new size changes the pixel result.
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
     * Returns 0 when no fraction has been set.
     */
    public float getXFraction(){
        // This returns the stored value, not one derived from the current position.
        return mXFraction != null ? mXFraction : 0f;
    }

    /**
     * Example: with a width of 400, f = 0.5 calls setX(200). Before layout the width is 0, so only
     * the value is stored.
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
     * Same as setXFraction, but along the vertical axis using the height.
     */
    public void setYFraction(float f){
        mYFraction = f;
        int h = getHeight();
        if(h > 0) {
            setY(f * h);
        }
    }
}

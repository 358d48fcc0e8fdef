/*
 * A RelativeLayout whose position can be set as a fraction of its own width and height. Each
 * fraction is stored, and it becomes a pixel position only when the view has a size. onLayout
 * reapplies any stored value after each layout, so a fraction set before measuring still applies.
 */
package hk.renronor.smv.androidlibrary.ui.views.fractionlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FractionRelativeLayout extends RelativeLayout implements FractionLayout {

    private Float mXFraction = null;
    private Float mYFraction = null;

    public FractionRelativeLayout(Context context) {
        super(context);
    }

    public FractionRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FractionRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FractionRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Reapplies the stored fractions with the new dimensions, because the setters leave the
     * position unchanged while the size is 0.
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
        return mXFraction != null ? mXFraction : 0f;
    }

    /**
     * Example: a width of 200 and f = 0.25 calls setX(50). Without a positive width the fraction
     * is only remembered until the next layout.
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
     * Vertical counterpart, scaled by the height, with the same deferral when the height is 0.
     */
    public void setYFraction(float f){
        mYFraction = f;
        int h = getHeight();
        if(h > 0) {
            setY(f * h);
        }
    }
}

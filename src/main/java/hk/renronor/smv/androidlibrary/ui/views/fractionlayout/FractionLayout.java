/*
 * Contract for views positioned by a fraction of their own size.
 */
package hk.renronor.smv.androidlibrary.ui.views.fractionlayout;

public interface FractionLayout {

    public float getXFraction();
    public void setXFraction(float f);

    public float getYFraction();
    public void setYFraction(float f);

}

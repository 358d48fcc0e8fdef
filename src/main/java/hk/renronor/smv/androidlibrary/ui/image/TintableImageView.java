/*
 * Image view that tints its drawable through a color filter, set by the tint XML attribute or by a
 * color state list given in code. The attribute is read once, at construction. Each drawable state
 * change then picks the list's color for the current state and reapplies the filter.
 */
package hk.renronor.smv.androidlibrary.ui.image;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import hk.renronor.smv.androidlibrary.R;

public class TintableImageView extends ImageView {
	private ColorStateList mTint;
	/**
	 * Holds -1 when the attribute gave no single color.
	 */
	private int mTintColor;
	
	/**
	 * Built without attributes, no tint applies until a color state list is passed in.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TintableImageView, defStyle, 0);
		mTint = a.getColorStateList(R.styleable.TintableImageView_tint);
		mTintColor = a.getColor(R.styleable.TintableImageView_tint, -1);
		// The typed array must be recycled once both values are read.
		a.recycle();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		updateTintColor();
	}

	/**
	 * Overloads the inherited integer setColorFilter, and applies the new list at once for the
	 * current state.
	 */
	public void setColorFilter(ColorStateList tint) {
	    mTint = tint;
	    updateTintColor();
	}

	private void updateTintColor() {
		// A color list wins over the single color; with neither set the filter is left
		// untouched.
		if (mTint != null)
			setColorFilter(mTint.getColorForState(getDrawableState(), mTint.getDefaultColor()));
		else if (mTintColor != -1)
			setColorFilter(mTintColor);
	}
}

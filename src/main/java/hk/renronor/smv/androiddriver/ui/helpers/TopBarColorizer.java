/*
 * Keeps a process-wide, weakly held list of top-bar view groups and a remembered bar colour.
 * setColor stores the colour, paints every still-live bar and tints its direct text and image
 * children with a contrasting foreground, then sets the status bar colour. A status-bar override
 * can replace the status bar colour without touching the bars, and restore reverts it to the
 * stored colour. Because add paints a newly registered bar at once, bars created after a setColor
 * call still match. All state is static, so it is shared across activities.
 */
package hk.renronor.smv.androiddriver.ui.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.activities.base.BaseActivity;
import hk.renronor.smv.androiddriver.ui.utils.CommonUtil;
import hk.renronor.smv.androidlibrary.ui.color.ColorUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TopBarColorizer {

	/**
	 * Weak references let registered bars be collected with their views; cleared references stay
	 * in the list and are skipped while recolouring.
	 */
	private static final List<WeakReference<ViewGroup>> mBars = new ArrayList<>();

	/**
	 * Null until the first setColor, and add skips painting while it is null.
	 */
	private static Integer mCurrentColor = null;
	/**
	 * While non-null, setColor still repaints the bars but gives the status bar this colour
	 * instead of the bar colour.
	 */
	private static Integer mOverrideStatusBarColor = null;

	public static void add(final Context context, final ViewGroup viewGroup) {
		synchronized (mBars) {
			mBars.add(new WeakReference<>(viewGroup));
		}

		// Copied to a local so the null check and the use see the same value even if another
		// thread changes the static field in between.
		final Integer currentColor = mCurrentColor;
		if (currentColor != null) {
			setColorInternal(context, currentColor);
		}
	}

	public static void setColor(final BaseActivity baseActivity, final int color) {
		mCurrentColor = color;
		setColorInternal(baseActivity, color);
		final Integer overrideStatusBarColor = mOverrideStatusBarColor;
		CommonUtil.setStatusBarColor(baseActivity, overrideStatusBarColor != null ? overrideStatusBarColor : mCurrentColor, true, true);
	}

	private static void setColorInternal(final Context context, final int color) {
		synchronized (mBars) {
			// Dark backgrounds get the dark-variant text colour, light ones the light variant
			final int textColor = ColorUtil.getColorDarkness(color) < 0.5 ? UIResource.getColor(context, R.color.topBarTextDark) : UIResource
					.getColor(context, R.color.topBarTextLight);

			for (WeakReference<ViewGroup> viewGroupReference : mBars) {
				final ViewGroup viewGroup = viewGroupReference.get();
				if (viewGroup == null) {
					continue;
				}

				viewGroup.setBackgroundColor(color);

				// Only direct children are tinted; a TextView nested inside a layout child keeps
				// its colour.
				for (int i = 0; i < viewGroup.getChildCount(); ++i) {
					final View child = viewGroup.getChildAt(i);
					if (child instanceof TextView) {
						((TextView) child).setTextColor(textColor);
					}
					else if (child instanceof ImageView) {
						((ImageView) child).setColorFilter(textColor);
					}
				}
			}
		}
	}

	public static void overrideStatusBarColor(final BaseActivity baseActivity, final int color) {
		mOverrideStatusBarColor = color;
		CommonUtil.setStatusBarColor(baseActivity, color, true, true);
	}


	/**
	 * If setColor has never run, the override is cleared but the status bar keeps the override
	 * colour.
	 */
	public static void restoreStatusBarColor(final BaseActivity baseActivity) {
		mOverrideStatusBarColor = null;
		final Integer currentColor = mCurrentColor;
		if (currentColor != null) {
			CommonUtil.setStatusBarColor(baseActivity, currentColor, true, true);
		}
	}
}

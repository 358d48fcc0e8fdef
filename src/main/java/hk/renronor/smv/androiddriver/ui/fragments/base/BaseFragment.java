package hk.renronor.smv.androiddriver.ui.fragments.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import hk.renronor.gws.android.afragment.ui.fragment.RootFragment;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.activities.base.BaseActivity;

/**
 * Fragment template implements the common style.
 * 
 * <h1>General rules</h1>
 * <ul>
 * <li> Call super methods first: Will call createProgressBar and refreshProgressBar inside onStart. onStop will clear the progress bar
 * </ul>
 * 
 * <h1>Animation rules</h1>
 * <ul>
 * 	<li>In onCreateAnimator, decide which animation to use by calling setDefaultAnimation or setHorizonalAnimation.
 * 	<code>
 * 	if (hidden) {
 * 		setDefaultAnimation();
 * 	}
 * 	</code>
 * </ul>
 * 
 */
public abstract class BaseFragment extends RootFragment {
	/**
	 * To be used by subclass.
	 */
	protected final String LogName = getClass().getSimpleName();
	
	// Field related
	private ProgressBar mProgressBar;
	/**
	 * Off by default, so the spinner only shows after a subclass calls setProgressBar(true).
	 */
	private boolean mShowProgressBar = false;
	
	@Override
	public void onStart() {
		super.onStart();
		// The spinner is made here and not in onCreateView, because getView() and its parent must
		// already exist. Nothing is added when either is missing.
		createProgressBar();
		// Shows a setProgressBar(true) made before the spinner existed, since setProgressBar only
		// stores the flag while mProgressBar is null.
		refreshProgressBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clears the flag so a fragment that restarts does not show a spinner left over from an
		// earlier request.
		setProgressBar(false);
		refreshProgressBar();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only hiding changes the spinner; showing again does not restore it, so the caller must
		// push it again.
		if (hidden) {
			// Going hidden, hide the progress bar.
			setProgressBar(false);
		}
	}
	
	public final void setDefaultAnimation() {
		setAnimations(R.animator.animator_fragment_vertical_enter, R.animator.animator_fragment_vertical_exit);
	}
	
	public final void setHorizonalAnimation() {
		setAnimations(R.animator.animator_fragment_horizontal_enter, R.animator.animator_fragment_horizontal_exit);
	}
	
	/**
	 * The flag is always stored, even when no spinner exists yet; onStart applies it later.
	 */
	protected void setProgressBar(boolean push) {
		mShowProgressBar = push;
		refreshProgressBar();
	}
	
	// Resource-handlers related
	
	/**
	 * Safely invoke getString.
	 *
	 * @param resId Straight from getString.
	 * @return Straight from getString.
	 */
	public String getStringSafety(int resId) {
		// Returns "" both when detached and when the lookup throws, so callers cannot tell these
		// apart from a real empty string.
		if ((getActivity() != null) && (getActivity().getResources() != null)) {
			try {
				return getString(resId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Safely invoke getColor.<br />
	 * Use API less than 23 style regardless of the current API level.
	 * @param colorId Straight from getColor
	 * @return Straight from getColor
	 */
	@SuppressWarnings("deprecation")
	protected int getColorSafety(int colorId) {
		if ((getActivity() != null) && (getActivity().getResources() != null)) {
			try {
				return getActivity().getResources().getColor(colorId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Zero is also the value for a fully transparent color, so a failure draws nothing instead
		// of crashing.
		return 0;
	}

	/**
	 * Safely invoke getColor.<br />
	 * API 23 style will be used when (API level >= 23), else fallback to getColorSafety(int colorId).
	 * @param colorId Straight from getColor(int, Theme) or getColor(int)
	 * @return color in ARGB format
	 */
	protected int getColorSafety(int colorId, final Resources.Theme theme) {
		if ((getActivity() != null) && (getActivity().getResources() != null)) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					return getActivity().getResources().getColor(colorId, theme);
				} else {
					// Below API 23 the theme is ignored and the call uses the single-argument
					// method.
					return getColorSafety(colorId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Safely invoke getDimension.
	 *
	 * @param dimenId Straight from getDimension.
	 * @return Straight from getDimension.
	 */
	protected float getDimenSafety(int dimenId) {
		if ((getActivity() != null) && (getActivity().getResources() != null)) {
			try {
				return getActivity().getResources().getDimension(dimenId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 0 is returned when detached or on failure.
		return 0;
	}
	
	// UI-associated methods
	private void createProgressBar() {
		Activity activity = getActivity();
		// The spinner goes into the parent of the fragment view, so it overlays the fragment's
		// content instead of becoming part of it.
		ViewGroup root = (getView() != null) && (getView().getParent() != null) ?
			(ViewGroup)getView().getParent() : null;
		if ((activity == null) || (root == null)) {
			// Nothing to attach the progress bar to.
			return;
		}

		try {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// CENTER is only honored when the parent lays children out with FrameLayout-style
			// gravity.
			params.gravity = Gravity.CENTER;
			mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
			mProgressBar.setVisibility(View.GONE);
			mProgressBar.setLayoutParams(params);
			mProgressBar.getIndeterminateDrawable().setColorFilter(
				UIResource.getColor(activity,R.color.appStyleYellow),
				PorterDuff.Mode.SRC_IN);
			// A new spinner is added on every onStart that reaches here; the field then points to
			// the newest one.
			root.addView(mProgressBar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will not create the progress bar.
	 */
	private void refreshProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(mShowProgressBar ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A universal method of extracting the Activity in the fragment as BaseActivity.
     * @return The activity cast to BaseActivity, or null if not attached.
     */
	public final BaseActivity getBaseActivity() {
	    Activity activity = getActivity();
	    // The cast throws ClassCastException when the host activity is not a BaseActivity; null
	    // only means detached.
	    return activity == null ? null : (BaseActivity)activity;
    }

    protected void ensureDialogSafe(Dialog dialog){
		BaseActivity baseActivity = getBaseActivity();
		// Returns quietly when detached, so the dialog gets no handling from the activity.
		if (baseActivity == null) {
			return;
		}

		baseActivity.ensureDialogSafe(dialog);
	}

	/**
	 * Handles the back press.
	 * @return true if handled, false otherwise.
	 */
	@Override
	public boolean onBackPressed() {
		// Defaults to not handled so the host continues its normal back behavior.
		return false;
	}
}

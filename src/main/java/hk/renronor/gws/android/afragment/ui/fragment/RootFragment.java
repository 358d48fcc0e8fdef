/*
 * Base fragment that keeps a pair of enter/exit animation ids and a topmost flag, and gives the
 * default back behaviour: canBack() returns true and onBackPressed() returns false. The animation
 * ids survive recreation by being written to the saved-state bundle in onSaveInstanceState and
 * read back in onCreate. The topmost flag is not saved, so it restarts as false. The fragment
 * store is reached through the host activity, but only when that host is a RootActivity.
 */
package hk.renronor.gws.android.afragment.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import hk.renronor.gws.android.afragment.ui.activity.RootActivity;
import hk.renronor.gws.android.afragment.ui.fragmentmanage.FragmentStore;

public abstract class RootFragment extends Fragment implements IRootFragment {
    private final String BundleStateEnterAnimation = "afragment:fragment.enteranimation";
    private final String BundleStateExitAnimation = "afragment:fragment.exitanimation";
    /**
     * A value of -1 marks ids that have not been set yet; setAnimations replaces both at once.
     */
    private int mEnterAnimation = -1;
    private int mExitAnimation = -1;
    private boolean mTopMost = false;

    public RootFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the bundle is null and the -1 defaults stay. Bundle.getInt returns 0
        // for a missing key, so a bundle that lacks these keys yields 0, not -1.
        if (savedInstanceState != null) {
            mEnterAnimation = savedInstanceState.getInt(BundleStateEnterAnimation);
            mExitAnimation = savedInstanceState.getInt(BundleStateExitAnimation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BundleStateEnterAnimation, mEnterAnimation);
        outState.putInt(BundleStateExitAnimation, mExitAnimation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void setAnimations(int enterAnimationResId, int exitAnimationResId) {
        mEnterAnimation = enterAnimationResId;
        mExitAnimation = exitAnimationResId;
    }

    @Override
    public final int getEnterAnimation() {
        return mEnterAnimation;
    }

    @Override
    public final int getExitAnimation() {
        return mExitAnimation;
    }

    @Override
    public void onTopmostChanged(boolean isTopMost) {
        mTopMost = isTopMost;
    }

    @Override
    public boolean isTopMost() {
        return mTopMost;
    }

    public final RootActivity getRootActivity() {
        Activity activity = getActivity();
        // A host such as RootCompatActivity, which does not extend RootActivity, gives null here,
        // and so does a fragment with no activity.
        if (activity != null && activity instanceof RootActivity)
            return (RootActivity) activity;
        return null;
    }

    public final FragmentStore getFragmentStore() {
        return getRootActivity() == null ? null : getRootActivity().getFragmentStore();
    }

    /**
     * Return true if the fragment is able to pop from stack
     * do override this to prevd user can't leave the page only and if only it is desired
     *
     * @return true if able to back
     */
    @Override
    public boolean canBack() {
        return true;
    }

    /**
     * Called before fragment pop from stack
     * or popFragmentAsync called programmatically
     *
     * @return true if block back
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}

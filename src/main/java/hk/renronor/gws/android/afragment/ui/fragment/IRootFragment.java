package hk.renronor.gws.android.afragment.ui.fragment;

/**
 * Contract for fragments placed in managed containers: custom animations, topmost tracking and
 * back handling.
 */
public interface IRootFragment {

    // Fragment set and get custom transition animations
    void setAnimations(int enterAnimation, int exitAnimation);

    int getEnterAnimation();

    int getExitAnimation();

    // State changed detect
    void onTopmostChanged(boolean isTopMost);

    boolean isTopMost();

    /**
     * Return true if the fragment is able to pop from stack
     * do override this to prevd user can't leave the page only and if only it is desired
     *
     * @return true if able to back
     */
    boolean canBack();

    /**
     * Called before fragment pop from stack
     * or popFragmentAsync called programmatically
     *
     * @return true if block back
     */
    boolean onBackPressed();
}

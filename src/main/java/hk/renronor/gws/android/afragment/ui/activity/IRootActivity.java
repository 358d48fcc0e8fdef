package hk.renronor.gws.android.afragment.ui.activity;

import android.app.FragmentManager;

import androidx.annotation.IdRes;

/**
 * Both root activity bases implement this, so fragment code can reach either through one type.
 */
public interface IRootActivity {
    /**
     * Deprecated because it returns the platform manager type.
     */
    @Deprecated
    FragmentManager getFragmentManager();

    /**
     * Call when the container changes
     *
     * @param containerId of the container
     */
    void onContainerChange(@IdRes int containerId);

    /**
     * Call when the container changes its status (empty/not-empty)
     *
     * @param containerId of the container
     * @deprecated
     */
    @Deprecated
    void onContainerEmpty(@IdRes int containerId);
}

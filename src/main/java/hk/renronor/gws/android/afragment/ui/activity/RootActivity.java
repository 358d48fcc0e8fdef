package hk.renronor.gws.android.afragment.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import hk.renronor.gws.android.afragment.ui.fragmentmanage.FragmentStore;
import hk.renronor.gws.android.afragment.utils.LogUtil;

import java.util.Locale;

/**
 * This is a wrapper for all activity who want to
 * manage multiple fragment containers
 */
public abstract class RootActivity extends Activity implements IRootActivity {
    /**
     * Built from the runtime subclass name, so each subclass logs under its own tag.
     */
    protected final String INTERNALTAG = "AnotherFragment:" + getClass().getSimpleName();
    private FragmentStore mFragmentStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is created after super.onCreate and receives the saved bundle, so container
        // state is restored on recreation.
        mFragmentStore = new FragmentStore(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null only if onCreate never ran; the store's entries are merged into the activity bundle
        // before super saves its own.
        if (mFragmentStore != null)
            outState.putAll(mFragmentStore.getInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onBackPressed() {
        // Order is subclass pre-hook, then containers in declared order, then post-hook, then the
        // default back. The first step that returns true stops the rest.
        if (onBackStarted()) {
            // Child activity consumed the event, so we just return silently
            return;
        }
        int[] fragmentContainersInOrder = getFragmentContainerInOrder();
        // The return is annotated non-null, but null is tolerated and skips straight to
        // onBackEnded.
        if (fragmentContainersInOrder != null) {
            for (int containerId : fragmentContainersInOrder) {
                // 如果 container 可以為empty，即可以pop完堆棧，
                // 如果 container 不可以為empty，即僅僅pop一層堆棧（FragmentManager會把最後一個fragment隱藏起來，而不是remove，保證container是非空的）
                boolean allowEmpty = isFragmentContainerAllowEmpty(containerId);
                // Only the first container that consumes the event handles it. With [A, B], B is
                // asked only when A returns false.
                boolean fragmentEventConsumed = mFragmentStore.back(containerId, allowEmpty);

                LogUtil.i(INTERNALTAG, String.format(Locale.getDefault(), "onBackPressed(), fragment inside container [%d] return %s", containerId, fragmentEventConsumed ? "true" : "false"));
                if (fragmentEventConsumed)
                    return;
            }
        }

        if (onBackEnded()) {
            LogUtil.i(INTERNALTAG, "onBackPressed(), child activity return true, event consumed");
            return;
        }

        // Reached only when no hook and no container consumed the event, which normally finishes
        // the activity.
        super.onBackPressed();
    }

    // --------------------------------------------
    // abstract override api
    // --------------------------------------------

    /**
     * return intceptions for activity, default false
     * Override and return true to publish your own logic without super call
     * <p>
     * Logic in this stage is
     * 1. consume event first
     * 2. override hierarchy will consume from bottom
     * 3. fragment manager/activity lastly
     * <p>
     * If you want your logic implansed before fragment manager,
     * override and put the logic in your adapter
     *
     * @return true if consumed
     */
    protected boolean onBackStarted() {
        return false;
    }

    /**
     * return intceptions for activity, default false
     * Override and return true to publish your own logic without super call
     * <p>
     * Logic in this stage is
     * 1. consume event first
     * 2. override hierarchy will consume from bottom
     * 3. fragment manager/activity lastly
     *
     * @return true if consumed
     */
    protected boolean onBackEnded() {
        return false;
    }

    /**
     * fragment container ids
     * The array of contrainer ids sorted from R->L (or U->D)
     * The element at index will handle onBackPressed first and vica
     *
     * @return [R, L] if R is R.id.container_firstlayer and L is R.id.container_secondlayer,
     * back event will be passed to fragment in R.container_firstlayer first and vica
     */
    @NonNull
    @IdRes
    protected abstract int[] getFragmentContainerInOrder();

    /**
     * return true if the specified fragment container allow to be empty
     * <p>
     * if it is allowed to be empty, then every single fragment
     * inside this container will be removed on back event calls
     * <p>
     * if we allow one fragment (at least) to stay inside the container,
     * then the fragment inside will only be hide on back event
     *
     * @param containerId of the fragment container
     * @return true if allow
     */
    protected abstract boolean isFragmentContainerAllowEmpty(@IdRes int containerId);

    /**
     * Null before onCreate runs.
     */
    public final FragmentStore getFragmentStore() {
        return mFragmentStore;
    }
}

/*
 * Keeps a stack of fragment tags for each container next to the platform FragmentManager, so an
 * activity can add, replace, pop, remove, show and hide fragments per container and ask for the
 * top one. Each fragment gets a random tag stored in its own arguments, and that tag is the key
 * for every map here: container stacks, live instances, visibility, and caller-chosen names. Each
 * mutating method builds a FragmentTransaction, commits it, then updates the bookkeeping under
 * mLock and calls back into the activity. If commit throws IllegalStateException, it is rethrown
 * or only logged, depending on the AnotherFragment default settings. When it is only logged, the
 * bookkeeping is left as it was. The constructor reads the same bundle keys that getInstanceState
 * writes.
 */
package hk.renronor.gws.android.afragment.ui.fragmentmanage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.SparseArray;

import hk.renronor.gws.android.afragment.R;
import hk.renronor.gws.android.afragment.helper.AnotherFragment;
import hk.renronor.gws.android.afragment.ui.activity.IRootActivity;
import hk.renronor.gws.android.afragment.ui.fragment.IRootFragment;
import hk.renronor.gws.android.afragment.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FragmentStore {
    /**
     * Supplies the FragmentManager and receives the onContainerChange and onContainerEmpty
     * callbacks after a successful commit.
     */
    private IRootActivity mActivity;

    /**
     * Held by the four complete*Transaction methods while they change mStacks and
     * mFragmentInstances together.
     */
    private final Object mLock = new Object();
    /**
     * Maps a name given by the caller of add or replace to the generated tag, so findFragmentByTag
     * needs two lookups.
     */
    private HashMap<String, String> mTagMap = new HashMap<>();
    /**
     * Keyed by generated tag; a missing entry counts as visible in getVisibility.
     */
    private HashMap<String, Boolean> mVisibilityMap = new HashMap<>();
    /**
     * Container view id to ContainerInfo, whose fragmentTags list runs from bottom to top, so the
     * last element is the topmost fragment.
     */
    private SparseArray<ContainerInfo> mStacks = new SparseArray<>();
    /**
     * Generated tag to live fragment. It is not written to the saved bundle, so the constructor
     * rebuilds it from the FragmentManager.
     */
    private HashMap<String, Object> mFragmentInstances = new HashMap<>();

    protected final String INTERNALTAG = "AnotherFragment:" + getClass().getSimpleName();
    /**
     * Argument key under which assignTag stores each fragment's generated tag; getTag reads it
     * back.
     */
    private static final String BUNDLE_TAG_FRAGMENT_TAG = "afragment:fragment.tag";
    private static final String BUNDLE_TAG_FRAGMENT_VISIBILITY = "afragment:fragment.visibility";
    private static final String BUNDLE_TAG_TAGMAP = "afragment:tagmap";
    private static final String BUNDLE_TAG_VISIBILITYMAP = "afragment:visibilitymap";
    private static final String BUNDLE_TAG_STACKS = "afragment:stacks";

    /**
     * Rebuilds state when savedInstanceState is non-null; each map is only replaced when its key
     * is present in the bundle, otherwise the empty default stays.
     */
    public <T extends Fragment & IRootFragment> FragmentStore(IRootActivity activity, Bundle savedInstanceState) {
        mActivity = activity;
        if (savedInstanceState != null) {
            Serializable tagmap = savedInstanceState.getSerializable(BUNDLE_TAG_TAGMAP);
            Serializable visibilitymap = savedInstanceState.getSerializable(BUNDLE_TAG_VISIBILITYMAP);
            SparseArray stacks = savedInstanceState.getSparseParcelableArray(BUNDLE_TAG_STACKS);

            if (tagmap != null) {
                mTagMap = (HashMap<String, String>) tagmap;
                LogUtil.i(INTERNALTAG, "FragmentStore create from saved state, mTagMap restored");
            }
            if (visibilitymap != null) {
                mVisibilityMap = (HashMap<String, Boolean>) visibilitymap;
                LogUtil.i(INTERNALTAG, "FragmentStore create from saved state, mVisibilityMap restored");
            }
            if (stacks != null) {
                mStacks = stacks;
                LogUtil.i(INTERNALTAG, "FragmentStore create from saved state, mStacks restored");
            }

            //restore instance
            List<String> tags = new ArrayList<>();
            // Gathers the tags of every container so each recreated fragment can be looked up.
            for (int i = 0; i < mStacks.size(); i++) {
                tags.addAll(mStacks.get(mStacks.keyAt(i)).fragmentTags);
            }
            for (String tag : tags) {
                // add and replace pass the generated tag to the transaction, so the recreated
                // FragmentManager can find the fragment under the same tag.
                Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof IRootFragment) {
                    mFragmentInstances.put(tag, fragment);
                    // Re-applies hidden state; hide can find the container because mStacks was
                    // restored above, and it records visibility as false again.
                    if (!getVisibility(fragment)) {
                        hide((T) fragment);
                    }
                    LogUtil.i(INTERNALTAG, String.format("FragmentStore restored an instance. Tag: %s, Fragment: %s", tag, fragment.getClass().getSimpleName()));
                }
            }
        }
    }

    /**
     * The caller must store this bundle and pass it back to the constructor; it holds tag names,
     * visibility and stacks, but not fragment instances.
     */
    public Bundle getInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_TAG_TAGMAP, mTagMap);
        bundle.putSerializable(BUNDLE_TAG_VISIBILITYMAP, mVisibilityMap);
        bundle.putSparseParcelableArray(BUNDLE_TAG_STACKS, mStacks);
        return bundle;
    }

    private FragmentManager getFragmentManager() {
        return mActivity.getFragmentManager();
    }

    private String getTopFragmentTag(int containerId) {
        return getTopNFragmentTag(containerId, 0);
    }

    /**
     * Counts from the top: n = 0 is the last element. Example: with 3 tags and n = 1, the index is
     * 3 - 1 - 1 = 1; with n = 3 the size check returns null.
     */
    private String getTopNFragmentTag(int containerId, int n) {
        ContainerInfo containerInfo = mStacks.get(containerId);
        if (containerInfo == null || containerInfo.fragmentTags.size() <= n) {
            //no fragment in stack
            return null;
        }
        return containerInfo.fragmentTags.get(containerInfo.fragmentTags.size() - n - 1);
    }

    /**
     * Unchecked cast; returns null for a tag with no stored instance.
     */
    private <T extends Fragment & IRootFragment> T getFragmentByTag(String tag) {
        return (T) mFragmentInstances.get(tag);
    }

    /**
     * 为Fragment产生一个新的标签(如果不存在过的话)
     */
    private <T extends Fragment & IRootFragment> String assignTag(T fragment) {
        // An existing tag in the arguments is reused, so the same fragment instance keeps one key
        // across calls.
        String tag = getTag(fragment);
        if (tag == null) {
            tag = UUID.randomUUID().toString();
            // Existing arguments are kept, and the tag is added alongside them.
            Bundle bundle = fragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString(BUNDLE_TAG_FRAGMENT_TAG, tag);
            fragment.setArguments(bundle);
            LogUtil.i(INTERNALTAG, String.format(Locale.getDefault(), "Assigned new tag to fragment. Fragment: %s, Tag: %s", fragment.getClass().getSimpleName(), tag));
        }
        return tag;
    }

    private String getTag(Fragment fragment) {
        Bundle bundle = fragment.getArguments();
        if (bundle != null) {
            return bundle.getString(BUNDLE_TAG_FRAGMENT_TAG);
        } else {
            return null;
        }
    }

    private boolean getVisibility(Fragment fragment) {
        String tag = getTag(fragment);
        // An untagged fragment, or one with no entry, is treated as visible.
        return tag == null || mVisibilityMap.get(tag) == null ? true : mVisibilityMap.get(tag);
    }

    private void setVisibility(Fragment fragment, boolean visible) {
        String tag = getTag(fragment);
        // Untagged fragments are not tracked.
        if (tag == null) return;
        mVisibilityMap.put(tag, visible);
    }

    /**
     * 获取清空栈的 transaction：最后一个fragment 带动画移除，其余fragment 无动画移除
     */
    private <T extends Fragment & IRootFragment> List<FragmentTransaction> getFlushTransactions(int containerId, int exitAnim) {
        // Returns null, not an empty list, for a missing or empty stack; callers check for both.
        ContainerInfo containerInfo = mStacks.get(containerId);
        if (containerInfo == null || containerInfo.fragmentTags.size() <= 0) {
            //no fragment in stack
            return null;
        }

        FragmentTransaction init = null;
        FragmentTransaction last = null;

        List<T> fragments = new ArrayList<>();
        // Tags whose instance is missing are skipped, so the last real fragment is the one
        // animated.
        for (int i = 0; i < containerInfo.fragmentTags.size(); i++) {
            T fragment = getFragmentByTag(containerInfo.fragmentTags.get(i));
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        // Example: stack [A, B, C] gives two transactions; init removes A and B with the no-op
        // animator, and last removes C with its animation.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == fragments.size() - 1) {
                if (last == null) {
                    last = getFragmentManager().beginTransaction();
                    //最后一个fragment 使用自身或指定的退出动画
                    IRootFragment rootFragment = (IRootFragment) fragment;
                    // && binds before ||, so animation is set when the fragment has both
                    // animations, or when exitAnim is given; a given exitAnim takes the place of
                    // the fragment's own exit.
                    if (rootFragment.getEnterAnimation() != -1 && rootFragment.getExitAnimation() != -1 || exitAnim != -1) {
                        last.setCustomAnimations(rootFragment.getEnterAnimation(), exitAnim == -1 ? rootFragment.getExitAnimation() : exitAnim);
                    }
                }
                last.remove(fragment);
            } else {
                if (init == null) {
                    init = getFragmentManager().beginTransaction();
                    //其余fragment 在initTrans中无动画消失
                    init.setCustomAnimations(R.animator.animator_fragment_no_ani, R.animator.animator_fragment_no_ani);
                }
                init.remove(fragment);
            }
        }
        // init comes first so the lower fragments are gone before the top one animates out.
        List<FragmentTransaction> transactions = new ArrayList<>();
        if (init != null) transactions.add(init);
        if (last != null) transactions.add(last);
        return transactions;
    }

    /**
     * 通知容器内各Fragment是否处于顶部
     */
    private <T extends Fragment & IRootFragment> void notifyTopmost(int containerId) {
        // Does nothing unless the global topmost notification setting is on.
        if (!AnotherFragment.getDefault().isNotifyTopmost()) return;
        ContainerInfo containerInfo = mStacks.get(containerId);
        if (containerInfo == null || containerInfo.fragmentTags.size() < 0) {
            return;
        }
        boolean greatestParentFound = false;
        // Walks from top to bottom; the first fragment that is not hidden gets true, every other
        // one false. Example: [A, B, C] with C hidden gives C false, B true, A false.
        for (int i = containerInfo.fragmentTags.size() - 1; i >= 0; i--) {
            T currentFragment = getFragmentByTag(containerInfo.fragmentTags.get(i));
            if (currentFragment == null) {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Unexpected behaviour: getFragmentByTag return null. Index: %d, Container: %d", i, containerId));
                continue;
            }
            if (!greatestParentFound && !currentFragment.isHidden()) {
                currentFragment.onTopmostChanged(true);
                greatestParentFound = true;
            } else {
                currentFragment.onTopmostChanged(false);
            }
        }
    }

    /**
     * Creates the container entry on first use and pushes the tag on top.
     */
    private void completeAppendTransaction(int containerId, IRootFragment fragment, String tag) {
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo == null) containerInfo = new ContainerInfo();
            containerInfo.fragmentTags.add(tag);
            mStacks.put(containerId, containerInfo);
            mFragmentInstances.put(tag, fragment);
        }
    }

    /**
     * Drops the instances of every old tag and leaves a stack holding only the new tag.
     */
    private void completeReplaceTransaction(int containerId, IRootFragment fragment, String tag) {
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null) {
                for (String t : containerInfo.fragmentTags) {
                    mFragmentInstances.remove(t);
                }
            }
            containerInfo = new ContainerInfo();
            containerInfo.fragmentTags.add(tag);
            mStacks.put(containerId, containerInfo);
            mFragmentInstances.put(tag, fragment);
        }
    }

    /**
     * Removes the tag wherever it sits in the list, not only at the top.
     */
    private void completeRemoveTransaction(int containerId, String tag) {
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo == null) containerInfo = new ContainerInfo();
            containerInfo.fragmentTags.remove(tag);
            mStacks.put(containerId, containerInfo);
            mFragmentInstances.remove(tag);
        }
    }

    /**
     * Leaves an empty ContainerInfo under the id rather than deleting it, so getCount gives 0 and
     * isEmpty gives true.
     */
    private void completeFlushTransaction(int containerId) {
        synchronized (mLock) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null) {
                for (String t : containerInfo.fragmentTags) {
                    mFragmentInstances.remove(t);
                }
            }
            containerInfo = new ContainerInfo();
            mStacks.put(containerId, containerInfo);
        }
    }

    public int getCount(int containerId) {
        ContainerInfo containerInfo = mStacks.get(containerId);
        return containerInfo == null ? 0 : containerInfo.fragmentTags.size();
    }

    public boolean isEmpty(int containerId) {
        ContainerInfo containerInfo = mStacks.get(containerId);
        return containerInfo == null || containerInfo.fragmentTags.size() == 0;
    }

    /**
     * False for an untagged fragment or one stacked in a different container.
     */
    public <T extends Fragment & IRootFragment> boolean isExist(int containerId, T fragment) {
        String tag = getTag(fragment);
        if (tag != null) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null && containerInfo.fragmentTags.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    public <T extends Fragment & IRootFragment> T getTopFragment(int containerId) {
        return (T) getTopNFragment(containerId, 0);
    }

    public <T extends Fragment & IRootFragment> T getTopNFragment(int containerId, int n) {
        String tag = getTopNFragmentTag(containerId, n);
        return tag == null ? null : (T) getFragmentByTag(tag);
    }

    /**
     * tag is a caller-chosen name from add or replace, mapped first to the generated tag and then
     * to the instance.
     */
    public <T extends Fragment & IRootFragment> T findFragmentByTag(String tag) {
        String fragmentTag = mTagMap.get(tag);
        return fragmentTag == null ? null : (T) getFragmentByTag(fragmentTag);
    }

    /**
     * 清空栈
     */
    public void flush(int containerId) {
        flush(containerId, -1);
    }

    /**
     * exitAnim of -1 means use the top fragment's own exit animation. onContainerEmpty is not
     * called here, only onContainerChange.
     */
    public void flush(int containerId, int exitAnim) {
        List<FragmentTransaction> trans = getFlushTransactions(containerId, exitAnim);
        if (trans != null && trans.size() > 0) {
            try {
                for (FragmentTransaction t : trans) {
                    t.commit();
                }
                completeFlushTransaction(containerId);
                mActivity.onContainerChange(containerId);
            } catch (IllegalStateException ise) {
                if (AnotherFragment.getDefault().isThrowStateLost()) {
                    throw ise;
                } else {
                    LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "IllegalStateException detected, it may due to state lost. Exception: %s", ise.toString()));
                }
            }
        }
    }

    /**
     * 退回到上个fragment
     *
     * @return 是否成功退回
     */
    public boolean back(int containerId) {
        return back(containerId, false);
    }

    public boolean back(int containerId, boolean deep) {
        return back(containerId, deep, -1);
    }

    /**
     * 退回到上个fragment
     *
     * @param deep 是否清出最后一个fragment
     * @return 是否成功退回
     */
    public <T extends Fragment & IRootFragment> boolean back(int containerId, boolean deep, int exitAnim) {
        // Without deep, one fragment always stays. Example: count 1 with deep false gives min 1,
        // so 1 > 1 fails, it logs and returns false; with deep true the last fragment is removed.
        int min = !deep ? 1 : 0;
        int count = getCount(containerId);
        if (count > min) {
            String backTag = getTopFragmentTag(containerId);
            if (backTag == null) {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Unexpected behaviour: getTopFragmentTag return null. Container: %d", containerId));
            } else {
                T back = getFragmentByTag(backTag);
                if (back != null) {
                    IRootFragment rootFragment = back;
                    // Returns false when canBack is false. When onBackPressed returns true, the
                    // fragment handled it and the stack is unchanged, but the result is still
                    // true.
                    if (rootFragment.canBack()) {
                        if (rootFragment.onBackPressed()) {
                            return true;
                        } else {
                            FragmentTransaction trans = getFragmentManager().beginTransaction();
                            //从当前栈执行移除
                            if (rootFragment.getEnterAnimation() != -1 && rootFragment.getExitAnimation() != -1 || exitAnim != -1) {
                                trans.setCustomAnimations(rootFragment.getEnterAnimation(), exitAnim == -1 ? rootFragment.getExitAnimation() : exitAnim);
                            }
                            trans.remove(back);
                            try {
                                trans.commit();
                                completeRemoveTransaction(containerId, backTag);
                                notifyTopmost(containerId);
                                // count was read before removal, so a value of 1 means the
                                // container is now empty.
                                if (count == 1) {
                                    mActivity.onContainerEmpty(containerId);
                                }
                                mActivity.onContainerChange(containerId);
                                return true;
                            } catch (IllegalStateException ise) {
                                if (AnotherFragment.getDefault().isThrowStateLost()) {
                                    throw ise;
                                } else {
                                    LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "IllegalStateException detected, it may due to state lost. Exception: %s", ise.toString()));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            LogUtil.i(INTERNALTAG, String.format(Locale.getDefault(), "Unable to back any more. Container: %d", containerId));
        }
        return false;
    }

    /**
     * 入栈fragment（默认显示不隐藏）
     */
    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment) {
        add(containerId, fragment, null);
    }

    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment, String tag) {
        add(containerId, fragment, false, tag);
    }

    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment, boolean hidden) {
        add(containerId, fragment, hidden, null);
    }

    /**
     * 入栈fragment
     */
    public <T extends Fragment & IRootFragment> void add(int containerId, T fragment, boolean hidden, String tag) {
        // The tag and the mTagMap entry are set before commit, so they remain even if commit
        // throws and is only logged.
        final String fragmentTag = assignTag(fragment);
        if (tag != null) {
            mTagMap.put(tag, fragmentTag);
        }

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        IRootFragment rootFragment = fragment;
        // add uses only the fragment's own animations and needs both of them to be set.
        if (rootFragment.getEnterAnimation() != -1 && rootFragment.getExitAnimation() != -1) {
            trans.setCustomAnimations(rootFragment.getEnterAnimation(), rootFragment.getExitAnimation());
        }
        // fragmentTag is passed as the FragmentManager tag so the constructor can find the
        // fragment after recreation.
        trans.add(containerId, fragment, fragmentTag);
        if (hidden) {
            trans.hide(fragment);
        }

        try {
            trans.commit();
            completeAppendTransaction(containerId, fragment, fragmentTag);
            // notifyTopmost runs only for hidden adds; a visible add sends no topmost notification
            // here.
            if (hidden) notifyTopmost(containerId);
            setVisibility(fragment, !hidden);
            mActivity.onContainerChange(containerId);
        } catch (IllegalStateException ise) {
            if (AnotherFragment.getDefault().isThrowStateLost()) {
                throw ise;
            } else {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "IllegalStateException detected, it may due to state lost. Exception: %s", ise.toString()));
            }
        }
    }

    public <T extends Fragment & IRootFragment> void replace(int containerId, T fragment) {
        replace(containerId, fragment, null);
    }

    public <T extends Fragment & IRootFragment> void replace(int containerId, T fragment, String tag) {
        final String fragmentTag = assignTag(fragment);
        if (tag != null) {
            mTagMap.put(tag, fragmentTag);
        }

        // Flush transactions are built from the current stack before the new fragment is recorded,
        // so they cover only the old fragments.
        List<FragmentTransaction> trans = getFlushTransactions(containerId, -1);
        FragmentTransaction addTrans = getFragmentManager().beginTransaction();
        IRootFragment rootFragment = fragment;
        if (rootFragment.getEnterAnimation() != -1 && rootFragment.getExitAnimation() != -1) {
            addTrans.setCustomAnimations(rootFragment.getEnterAnimation(), rootFragment.getExitAnimation());
        }
        addTrans.add(containerId, fragment, fragmentTag);

        try {
            // The add is committed before the removals, so the queued transactions add the new
            // fragment before the old ones leave.
            addTrans.commit();
            if (trans != null) {
                for (FragmentTransaction t : trans) {
                    t.commit();
                }
            }
            completeReplaceTransaction(containerId, fragment, fragmentTag);
            notifyTopmost(containerId);
            mActivity.onContainerChange(containerId);
        } catch (IllegalStateException ise) {
            if (AnotherFragment.getDefault().isThrowStateLost()) {
                throw ise;
            } else {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "IllegalStateException detected, it may due to state lost. Exception: %s", ise.toString()));
            }
        }
    }

    /**
     * Looks for the first container, in key order, whose stack holds the fragment's tag; untagged
     * or unstacked fragments are ignored.
     */
    public <T extends Fragment & IRootFragment> void show(T fragment) {
        String tag = getTag(fragment);
        if (tag == null) return;
        Integer containerId = null;
        for (int i = 0; i < mStacks.size(); i++) {
            int index = mStacks.keyAt(i);
            if (mStacks.get(index).fragmentTags.contains(tag)) {
                containerId = index;
                break;
            }
        }
        if (containerId == null) return;
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.show(fragment);
        try {
            trans.commit();
            setVisibility(fragment, true);
            notifyTopmost(containerId);
        } catch (IllegalStateException ise) {
            if (AnotherFragment.getDefault().isThrowStateLost()) {
                throw ise;
            } else {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "IllegalStateException detected, it may due to state lost. Exception: %s", ise.toString()));
            }
        }
    }

    /**
     * Mirrors show; the constructor also calls it to hide restored fragments that were recorded as
     * hidden.
     */
    public <T extends Fragment & IRootFragment> void hide(T fragment) {
        String tag = getTag(fragment);
        if (tag == null) return;
        Integer containerId = null;
        for (int i = 0; i < mStacks.size(); i++) {
            int index = mStacks.keyAt(i);
            if (mStacks.get(index).fragmentTags.contains(tag)) {
                containerId = index;
                break;
            }
        }
        if (containerId == null) return;
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.hide(fragment);
        try {
            trans.commit();
            setVisibility(fragment, false);
            notifyTopmost(containerId);
        } catch (IllegalStateException ise) {
            if (AnotherFragment.getDefault().isThrowStateLost()) {
                throw ise;
            } else {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "IllegalStateException detected, it may due to state lost. Exception: %s", ise.toString()));
            }
        }
    }

    /**
     * 从当前栈中移除fragment
     */
    public <T extends Fragment & IRootFragment> boolean remove(int containerId, T fragment) {
        return remove(containerId, fragment, -1);
    }

    /**
     * Succeeds only when this container's stack holds the fragment's tag; otherwise it logs and
     * returns false without any transaction.
     */
    public <T extends Fragment & IRootFragment> boolean remove(int containerId, T fragment, int exitAnim) {
        String tag = getTag(fragment);
        if (tag != null) {
            ContainerInfo containerInfo = mStacks.get(containerId);
            if (containerInfo != null && containerInfo.fragmentTags.contains(tag)) {
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                IRootFragment rootFragment = fragment;
                // exitAnim of -1 keeps the fragment's own exit animation; any other value replaces
                // it.
                if (rootFragment.getEnterAnimation() != -1 && rootFragment.getExitAnimation() != -1 || exitAnim != -1) {
                    trans.setCustomAnimations(rootFragment.getEnterAnimation(), exitAnim == -1 ? rootFragment.getExitAnimation() : exitAnim);
                }
                trans.remove(fragment);
                try {
                    trans.commit();
                    completeRemoveTransaction(containerId, tag);
                    notifyTopmost(containerId);
                    mActivity.onContainerChange(containerId);
                    return true;
                } catch (IllegalStateException ise) {
                    if (AnotherFragment.getDefault().isThrowStateLost()) {
                        throw ise;
                    } else {
                        LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "IllegalStateException detected, it may due to state lost. Exception: %s", ise.toString()));
                    }
                }
            } else {
                LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Remove fragment container not match. Fragment: %s, Container: %d", fragment.getClass().getSimpleName(), containerId));
            }
        } else {
            LogUtil.e(INTERNALTAG, String.format(Locale.getDefault(), "Remove fragment getTag return null. Fragment: %s", fragment.getClass().getSimpleName()));
        }
        return false;
    }
}

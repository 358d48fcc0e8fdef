/*
 * Forwards add and remove requests from a fragment to its hosting activity, but only when that
 * activity is a TabActivity; otherwise each call does nothing. All four static methods repeat the
 * same lookup, cast and null check, then pass the title and, where given, the tab id through
 * unchanged.
 */
package hk.renronor.smv.androiddriver.ui.helpers;

import hk.renronor.smv.androiddriver.ui.activities.base.TabActivity;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;

public class TabActivityHelper {

	public static void addFragmentToCurrentTab(final BaseFragment baseFragment, final String title) {
		// baseFragment itself must not be null. getActivity() returns null while the fragment is
		// detached, and instanceof is already false for null, so a detached fragment or a non-tab
		// host both end up as a null tabActivity.
		TabActivity tabActivity = baseFragment.getActivity() != null && baseFragment.getActivity() instanceof TabActivity ? (TabActivity) baseFragment.getActivity() : null;
		if (tabActivity != null) {
			tabActivity.addFragmentToCurrentTab(title);
		}
	}

	public static void addFragmentToTab(final BaseFragment baseFragment, final String title, final int tabId) {
		// Only the tabId argument differs from the current-tab variant; it is handed on without
		// any range check here.
		TabActivity tabActivity = baseFragment.getActivity() != null && baseFragment.getActivity() instanceof TabActivity ? (TabActivity) baseFragment.getActivity() : null;
		if (tabActivity != null) {
			tabActivity.addFragmentToTab(title, tabId);
		}
	}

	public static void removeFragmentToCurrentTab(final BaseFragment baseFragment, final String title) {
		TabActivity tabActivity = baseFragment.getActivity() != null && baseFragment.getActivity() instanceof TabActivity ? (TabActivity) baseFragment.getActivity() : null;
		if (tabActivity != null) {
			tabActivity.removeFragmentToCurrentTab(title);
		}
	}

	public static void removeFragmentToTab(final BaseFragment baseFragment, final String title, final int tabId) {
		TabActivity tabActivity = baseFragment.getActivity() != null && baseFragment.getActivity() instanceof TabActivity ? (TabActivity) baseFragment.getActivity() : null;
		if (tabActivity != null) {
			tabActivity.removeFragmentToTab(title, tabId);
		}
	}
}

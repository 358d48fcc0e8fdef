/*
 * Contract for adding or removing a fragment by tag in the current tab or a tab chosen by index.
 */
package hk.renronor.smv.androiddriver.ui.activities.base;

public interface TabActivity {
    void addFragmentToCurrentTab(String tag);
    void removeFragmentToCurrentTab(String tag);
    void addFragmentToTab(String tag, int index);
    void removeFragmentToTab(String tag, int index);
}

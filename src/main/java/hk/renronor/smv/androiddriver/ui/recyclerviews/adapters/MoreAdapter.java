/*
 * Builds and shows a sectioned menu of settings and info rows. update() reads display values from
 * an optional DataProvider, then builds six sections in a fixed order, stores them and calls
 * notifyDataSetChanged. SectionedRecyclerViewAdapter then asks for section and item counts and
 * binds headers and rows from that stored list. Tapping a row passes its MenuItemType to the
 * Listener. The constructor runs update() before a provider can be set, so values stay blank until
 * setDataProvider is followed by another update().
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.MoreItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MoreAdapter extends SectionedRecyclerViewAdapter<MoreItemViewHolder> {

    /**
     * Optional; while it is null, update() leaves every value as an empty string, so no value
     * views are shown.
     */
    private DataProvider mDataProvider;
    private Listener mListener;
    private List<MenuItemContainer> mMenuItems;

    /**
     * Does not refresh rows by itself; update() must be called afterwards.
     */
    public void setDataProvider(DataProvider provider) {
        mDataProvider = provider;
    }

    /**
     * The listener is read when a click happens, so it can be set or replaced after rows are
     * bound.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds every section from scratch on each call and replaces mMenuItems in one assignment,
     * so binding never sees a half-built list.
     */
    public void update() {
        String acceptServices = "";
        String pairingCode = "";
        String versionCode = "";
        String level1 = "";
        String level2 = "";
        String level3 = "";
        String booking = "";
        String reminder = "";
        String pushService = "";
        String latestLocated = "";

        if (mDataProvider != null) {
            acceptServices = mDataProvider.acceptServices();
            pairingCode = mDataProvider.pairingCode();
            versionCode = mDataProvider.versionCode();
            level1 = mDataProvider.notificationLevel1();
            level2 = mDataProvider.notificationLevel2();
            level3 = mDataProvider.notificationLevel3();
            booking = mDataProvider.notificationBooking();
            reminder = mDataProvider.notificationReminder();
            pushService = mDataProvider.pushService();
            latestLocated = mDataProvider.latestLocated();
        }

        List<MenuItem> accountItems = new ArrayList<>();
        List<MenuItem> versionItems = new ArrayList<>();
        List<MenuItem> myItems = new ArrayList<>();
        List<MenuItem> preferenceItems = new ArrayList<>();
        List<MenuItem> notificationItems = new ArrayList<>();
        List<MenuItem> helpItems = new ArrayList<>();

        accountItems.add(new MenuItem(MenuItemType.Restart, R.drawable.ic_restart_new_black_24dp,
                R.string.more_item_restart_title));
        accountItems
                .add(new MenuItem(MenuItemType.Shutdown, R.drawable.ic_power_settings_new_black_24dp,
                        R.string.more_item_shutdown_title));
        accountItems.add(new MenuItem(MenuItemType.Logout, R.drawable.ic_lock_black_24dp,
                R.string.more_item_logout_title));

        // Rows with type Nothing only show information; tapping them still reports Nothing to the
        // listener.
        versionItems.add(new MenuItem(MenuItemType.VersionCode, R.drawable.ic_info_outline_black_24dp,
                R.string.more_item_versioncode_title, versionCode));
        versionItems.add(new MenuItem(MenuItemType.Nothing, R.drawable.ic_info_outline_black_24dp,
                R.string.more_info_pushtoken_title, pushService));
        versionItems.add(new MenuItem(MenuItemType.Nothing, R.drawable.ic_info_outline_black_24dp,
                R.string.more_info_latestlocated_title, latestLocated));

        // Built without a value, so this row shows no value text.
        versionItems.add(
                new MenuItem(MenuItemType.NotificationTest, R.drawable.ic_info_outline_black_24dp,
                        R.string.more_info_test_notification_title));

        myItems.add(new MenuItem(MenuItemType.Services, R.drawable.ic_toc_black_24dp,
                R.string.more_item_service_title, acceptServices));
        myItems.add(new MenuItem(MenuItemType.Profile, R.drawable.ic_account_circle_black_24dp,
                R.string.more_item_profile_title));
        myItems.add(new MenuItem(MenuItemType.PairingCode, R.drawable.ic_vpn_key_black_24dp,
                R.string.more_item_pairingcode_title, pairingCode));
        myItems.add(new MenuItem(MenuItemType.Validation,
                R.drawable.ic_collections_bookmark_black_24dp,
                R.string.more_item_verify_title));

        preferenceItems.add(new MenuItem(MenuItemType.FontScale, R.drawable.ic_format_size_black_24dp,
                R.string.more_item_fontscale_title));

        notificationItems.add(
                new MenuItem(MenuItemType.NotifyNotificationLevel1, R.drawable.ic_notifications_black_24dp,
                        R.string.more_item_notification_level1, level1));
        notificationItems.add(
                new MenuItem(MenuItemType.NotifyNotificationLevel2, R.drawable.ic_notifications_black_24dp,
                        R.string.more_item_notification_level2, level2));
        notificationItems.add(
                new MenuItem(MenuItemType.NotifyNotificationLevel3, R.drawable.ic_notifications_black_24dp,
                        R.string.more_item_notification_level3, level3));
        notificationItems.add(
                new MenuItem(MenuItemType.NotifyNotificationBooking, R.drawable.ic_notifications_black_24dp,
                        R.string.more_item_notification_booking, booking));
        notificationItems.add(
                new MenuItem(MenuItemType.NotifyNotificationReminder,
                        R.drawable.ic_notifications_black_24dp,
                        R.string.more_item_notification_reminder, reminder));

        helpItems.add(new MenuItem(MenuItemType.Call, R.drawable.ic_call_black_24dp,
                R.string.more_item_call_title));

        // The order added here is the section order on screen; each section header comes from its
        // titleRes.
        List<MenuItemContainer> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemContainer(R.string.more_header_account, accountItems));
        menuItems.add(new MenuItemContainer(R.string.more_header_version, versionItems));
        menuItems.add(new MenuItemContainer(R.string.more_header_my, myItems));
        menuItems.add(new MenuItemContainer(R.string.more_header_preference, preferenceItems));
        menuItems.add(new MenuItemContainer(R.string.more_header_notification, notificationItems));
        menuItems.add(new MenuItemContainer(R.string.more_header_help, helpItems));

        mMenuItems = menuItems;

        // Provider values change row text even though the counts stay fixed, so every row is
        // rebound.
        notifyDataSetChanged();
    }

    /**
     * Fills the menu right away, so the section structure exists before any provider is set.
     */
    public MoreAdapter() {
        update();
    }

    @Override
    public int getSectionCount() {
        // Before the first update() this returns zero sections; after it, six.
        return mMenuItems == null ? 0 : mMenuItems.size();
    }

    @Override
    public int getItemCount(int section) {
        // Out-of-range sections give zero items instead of throwing.
        return mMenuItems != null && mMenuItems.size() > section ?
                mMenuItems.get(section).size() :
                0;
    }

    @Override
    public MoreItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // VIEW_TYPE_HEADER comes from the base adapter; headers and items use different layouts,
        // and the holder is told which one it wraps.
        if (viewType == VIEW_TYPE_HEADER) {
            view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.element_viewholder_more_header, parent, false);
        } else {
            view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.element_viewholder_more_item, parent, false);
        }

        return new MoreItemViewHolder(view, viewType == VIEW_TYPE_HEADER);
    }

    @Override
    public void onBindHeaderViewHolder(MoreItemViewHolder holder, int section) {
        // Only the title is bound; headers get no click handling.
        if (mMenuItems != null && mMenuItems.size() > section) {
            MenuItemContainer container = mMenuItems.get(section);
            holder.titleTextView.setText(container.titleRes);
        }
    }

    @Override
    public void onBindViewHolder(MoreItemViewHolder holder, int section, int relativePosition,
            int absolutePosition) {
        // Both the section and the position in it are bounds-checked, so a stale position leaves
        // the holder unchanged.
        if (mMenuItems != null && mMenuItems.size() > section
            && mMenuItems.get(section).size() > relativePosition) {
            MenuItem item = mMenuItems.get(section).get(relativePosition);

            holder.iconImageView.setImageResource(item.iconRes);

            holder.nameTextView.setText(item.nameRes);

            // Items built with the three-argument constructor hold "", and blank provider values
            // likewise hide the value view.
            if (StringUtils.isBlank(item.value)) {
                holder.valueTextView.setVisibility(View.GONE);
            } else {
                holder.valueTextView.setVisibility(View.VISIBLE);
                holder.valueTextView.setText(item.value);
            }

            // The last row of each section hides its divider: in a three-row section,
            // relativePosition 2 hides it, while 0 and 1 show it.
            if (getItemCount(section) - 1 == relativePosition) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // A new listener is set on each bind and captures that bind's item, so a recycled
            // holder reports the type of the row it now shows.
            holder.layout.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(item.itemType);
                }
            });
        }
    }

    public enum MenuItemType {
        Nothing, Services, Profile, PairingCode, Validation, Call, FontScale, NotifyNotificationLevel1, NotifyNotificationLevel2, NotifyNotificationLevel3, NotifyNotificationBooking, NotifyNotificationReminder, Logout, Shutdown, Restart, VersionCode, NotificationTest,
    }

    /**
     * Each method supplies the text shown beside one row; update() calls every one of them
     * whenever a provider is set, and a null or blank result hides that row's value view.
     */
    public abstract static class DataProvider {
        public abstract String acceptServices();

        public abstract String pairingCode();

        public abstract String versionCode();

        public abstract String notificationLevel1();

        public abstract String notificationLevel2();

        public abstract String notificationLevel3();

        public abstract String notificationBooking();

        public abstract String notificationReminder();

        public abstract String pushService();

        public abstract String latestLocated();
    }

    /**
     * Gets only the type of the tapped row; the caller decides what each type does.
     */
    public interface Listener {
        void onClick(MenuItemType type);
    }

    /**
     * The three-argument constructor stores "" as value, so such rows never show value text.
     */
    private class MenuItem {
        final MenuItemType itemType;
        final int iconRes;
        final int nameRes;
        final String value;

        MenuItem(MenuItemType itemType, int iconRes, int nameRes) {
            this.itemType = itemType;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.value = "";
        }

        MenuItem(MenuItemType itemType, int iconRes, int nameRes, String value) {
            this.itemType = itemType;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.value = value;
        }
    }

    /**
     * Pairs a section title resource with its rows; size and get just pass through to the list,
     * which onBindViewHolder bounds-checks first.
     */
    private class MenuItemContainer {
        final int titleRes;
        final List<MenuItem> menuItems;

        MenuItemContainer(int titleRes, List<MenuItem> menuItems) {
            this.titleRes = titleRes;
            this.menuItems = menuItems;
        }

        int size() {
            return menuItems.size();
        }

        MenuItem get(int relativePosition) {
            return menuItems.get(relativePosition);
        }
    }
}

/*
 * Wraps a call on a MaterialDialog as Kotlin's Function1. It holds the fragment, the two
 * MutableInt values, the activity and the setting item, and passes them with the dialog to the
 * fragment's _lambda$notificationSetting$25$MoreFragment method when invoked.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import hk.renronor.smv.androiddriver.bg.models.NotificationModel;

import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.mutable.MutableInt;

public final class NotificationSettingFunction implements Function1 {
    public final MoreFragment fragment;
    public final MutableInt firstValue;
    public final MutableInt secondValue;
    public final Activity activity;
    public final NotificationModel.NotificationSettingItem settingItem;

    public NotificationSettingFunction(MoreFragment fragment, MutableInt firstValue, MutableInt secondValue, Activity activity, NotificationModel.NotificationSettingItem settingItem) {
        this.fragment = fragment;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.activity = activity;
        this.settingItem = settingItem;
    }

    @Override
    public final Object invoke(Object dialog) {
        // The argument is cast to MaterialDialog, so invoking with any other type throws
        // ClassCastException. The fragment method's result is returned unchanged.
        return fragment._lambda$notificationSetting$25$MoreFragment(firstValue, secondValue, activity, settingItem, (MaterialDialog) dialog);
    }
}

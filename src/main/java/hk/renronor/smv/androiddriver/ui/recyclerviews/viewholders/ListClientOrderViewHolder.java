/*
 * Holds a list item view by passing it straight to BaseViewHolder, and binds no child views
 * itself.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;

import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class ListClientOrderViewHolder extends BaseViewHolder {
    public ListClientOrderViewHolder(View itemView) {
        super(itemView);
    }
}

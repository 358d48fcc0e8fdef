/*
 * Subclass of ListClientOrderViewHolder that adds nothing; it only passes the item view up.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;

public class ListClientOrderNewViewHolder extends ListClientOrderViewHolder {
    public ListClientOrderNewViewHolder(View itemView) {
        super(itemView);
    }
}

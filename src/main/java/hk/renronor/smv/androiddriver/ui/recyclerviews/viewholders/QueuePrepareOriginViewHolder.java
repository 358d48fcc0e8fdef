/*
 * Abstract common base for QueuePrepareOriginItemViewHolder and QueuePrepareOriginOtherViewHolder;
 * it adds nothing beyond BaseViewHolder and only forwards the item view.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;

import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public abstract class QueuePrepareOriginViewHolder extends BaseViewHolder {
    public QueuePrepareOriginViewHolder(View itemView) {
        super(itemView);
    }
}

/*
 * A QueuePrepareOriginViewHolder kind holding three sections, rlPending, rlUnknown and rlMock.
 * Each is looked up once by id and kept as a plain View.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;

import hk.renronor.smv.androiddriver.R;

public class QueuePrepareOriginOtherViewHolder extends QueuePrepareOriginViewHolder {
    public static final int TYPE_ID = 2000;

    public final View pendingLayout;
    public final View unknownLayout;
    public final View mockLayout;

    public QueuePrepareOriginOtherViewHolder(View v) {
            super(v);

        pendingLayout = v.findViewById(R.id.rlPending);
        unknownLayout = v.findViewById(R.id.rlUnknown);
        mockLayout = v.findViewById(R.id.rlMock);
    }
}

/*
 * A QueuePrepareOriginViewHolder kind that adds a single tvContent text view.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;

public class QueuePrepareOriginItemViewHolder extends QueuePrepareOriginViewHolder {
    /**
     * Differs from QueuePrepareOriginOtherViewHolder.TYPE_ID, so the two kinds carry separate type
     * values.
     */
    public static final int TYPE_ID = 4000;

    public final TextView textView;

    public QueuePrepareOriginItemViewHolder(View v) {
        super(v);

        textView = (TextView) v.findViewById(R.id.tvContent);
    }
}

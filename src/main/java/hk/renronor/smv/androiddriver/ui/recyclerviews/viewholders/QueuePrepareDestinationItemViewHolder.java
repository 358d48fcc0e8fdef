/*
 * Holds a row of a tvContent text and an ivChecked view, each looked up once by id. checkedView is
 * kept as a plain View, so only View methods such as visibility apply without a cast.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class QueuePrepareDestinationItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final TextView textView;
    public final View checkedView;

    public QueuePrepareDestinationItemViewHolder(View v) {
        super(v);
        this.layout = v;

        textView = (TextView) v.findViewById(R.id.tvContent);
        checkedView = v.findViewById(R.id.ivChecked);
    }
}

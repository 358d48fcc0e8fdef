/*
 * Holds a row whose only bound child is its tvName text view; layout is the item view itself, and
 * both are set once when the holder is built.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class NewOrderWhatHeaderViewHolder extends BaseViewHolder {
    public final View layout;
    public final TextView nameTextView;

    public NewOrderWhatHeaderViewHolder(View v) {
        super(v);
        this.layout = v;

        nameTextView = (TextView) v.findViewById(R.id.tvName);
    }
}

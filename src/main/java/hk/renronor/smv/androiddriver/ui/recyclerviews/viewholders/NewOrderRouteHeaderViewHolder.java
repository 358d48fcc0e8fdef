/*
 * Holds a row whose only bound child is its tvTitle text view; layout is simply the item view
 * itself, and both are fixed once in the constructor.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class NewOrderRouteHeaderViewHolder extends BaseViewHolder {
    public final View layout;
    public final TextView titleTextView;

    public NewOrderRouteHeaderViewHolder(View v) {
        super(v);
        this.layout = v;

        titleTextView = (TextView) v.findViewById(R.id.tvTitle);
    }
}

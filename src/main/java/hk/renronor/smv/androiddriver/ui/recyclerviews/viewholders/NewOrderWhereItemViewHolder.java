/*
 * Holds a row of an icon, a title and a description, each looked up once by id in the constructor;
 * layout is the item view itself.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class NewOrderWhereItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final ImageView iconImageView;
    public final TextView titleTextView;
    /**
     * The field keeps this spelling; it holds the tvDescription view.
     */
    public final TextView descripitonTextView;

    public NewOrderWhereItemViewHolder(View v) {
        super(v);
        this.layout = v;

        iconImageView = (ImageView) v.findViewById(R.id.ivIcon);
        titleTextView = (TextView) v.findViewById(R.id.tvTitle);
        descripitonTextView = (TextView) v.findViewById(R.id.tvDescription);
    }

}

/*
 * Holds a row of an icon, a name and a price, each looked up by id once in the constructor and
 * cast to ImageView or TextView. layout is the item view itself, and a missing id leaves its field
 * null.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class NewOrderWhatItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final ImageView iconImageView;
    public final TextView nameTextView;
    public final TextView priceTextView;

    public NewOrderWhatItemViewHolder(View v) {
        super(v);
        this.layout = v;

        iconImageView = (ImageView) v.findViewById(R.id.ivIcon);
        nameTextView = (TextView) v.findViewById(R.id.tvName);
        priceTextView = (TextView) v.findViewById(R.id.tvPrice);
    }
}

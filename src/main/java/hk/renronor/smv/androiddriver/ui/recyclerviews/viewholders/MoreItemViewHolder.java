/*
 * Holds a row of a list that mixes section titles and entries, and chooses which child views to
 * look up from the isTitle flag given by the caller.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class MoreItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final TextView titleTextView;
    public final ImageView iconImageView;
    public final TextView nameTextView;
    public final TextView valueTextView;
    public final View dividerView;

    public MoreItemViewHolder(View v, boolean isTitle) {
        super(v);
        this.layout = v;

        // Entry rows bind icon, name, value and divider and leave titleTextView null. Title rows
        // bind only titleTextView, so callers must know the row kind before touching a field.
        if (!isTitle) {
            titleTextView = null;
            iconImageView = (ImageView) v.findViewById(R.id.ivIcon);
            nameTextView = (TextView) v.findViewById(R.id.tvName);
            valueTextView = (TextView) v.findViewById(R.id.tvValue);
            dividerView = v.findViewById(R.id.vDivider);
        } else {
            titleTextView = (TextView) v.findViewById(R.id.tvTitle);
            iconImageView = null;
            nameTextView = null;
            valueTextView = null;
            dividerView = null;
        }
    }
}

/*
 * Holds a row of a carrier text, two position texts (tvPositionAll and tvPositionSame) and an
 * ivStar marker, all looked up once by id in the constructor. layout is the item view itself.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class QueueStatusPositionItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final TextView carrierTextView;
    public final TextView positionAllTextView;
    public final TextView positionSameTextView;
    /**
     * Kept as a plain View, so a caller needs no cast to show or hide it.
     */
    public final View starView;

    public QueueStatusPositionItemViewHolder(View v) {
        super(v);
        this.layout = v;

        carrierTextView = (TextView) v.findViewById(R.id.tvCarrier);
        positionAllTextView = (TextView) v.findViewById(R.id.tvPositionAll);
        positionSameTextView = (TextView) v.findViewById(R.id.tvPositionSame);
        starView = v.findViewById(R.id.ivStar);
    }
}

/*
 * Holds a row wrapped in a CardView, with a date text and a body text, each looked up once by id.
 * layout is the item view, and cardView is the cvMain child inside it.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class NoticeItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final CardView cardView;
    public final TextView dateTextView;
    public final TextView bodyTextView;

    public NoticeItemViewHolder(View v) {
        super(v);
        this.layout = v;

        cardView = (CardView) v.findViewById(R.id.cvMain);
        dateTextView = (TextView) v.findViewById(R.id.tvDate);
        bodyTextView = (TextView) v.findViewById(R.id.tvBody);
    }
}

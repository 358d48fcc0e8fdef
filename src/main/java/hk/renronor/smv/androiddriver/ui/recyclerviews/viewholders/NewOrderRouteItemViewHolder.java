/*
 * Holds a row with a tvRoute text and an llRoadContainer group, both looked up once in the
 * constructor; layout is the item view itself.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;

public class NewOrderRouteItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final TextView routeTextView;
    /**
     * Typed as ViewGroup, so child views can be added to it or removed from it without a cast.
     */
    public final ViewGroup roadContainer;

    public NewOrderRouteItemViewHolder(View v) {
        super(v);
        this.layout = v;

        routeTextView = (TextView) v.findViewById(R.id.tvRoute);
        roadContainer = (ViewGroup) v.findViewById(R.id.llRoadContainer);
    }
}

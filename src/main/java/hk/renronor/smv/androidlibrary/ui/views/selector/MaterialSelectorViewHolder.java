/*
 * Holds one selector row and caches its tvMain TextView when constructed, so binding does not look
 * it up again.
 */
package hk.renronor.smv.androidlibrary.ui.views.selector;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androidlibrary.R;

public class MaterialSelectorViewHolder extends RecyclerView.ViewHolder {
    public final TextView mainTextView;

    public MaterialSelectorViewHolder(View view) {
        super(view);
        mainTextView = view.findViewById(R.id.tvMain);
    }
}

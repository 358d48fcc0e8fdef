/*
 * Puts the More menu adapter into a real RecyclerView under Robolectric and lays it out tall
 * enough that every row gets a bound view holder. It then reads holders back by absolute position
 * to check header titles, item names, the divider and the click callback. The holder helper is the
 * test's only way to reach a bound row.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.MoreItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The More menu through the sectioned adapter stand-in: each section is a header row followed by
 * its items, and every absolute position binds the right header or menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAdapterTest {

    @Test
    public void absolutePositionsMapToSectionHeadersAndItems() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        MoreAdapter adapter = new MoreAdapter();
        List<MoreAdapter.MenuItemType> clicked = new ArrayList<>();
        // Every menu click the adapter reports is appended here in order, so the click near the
        // end can be checked as the first element.
        adapter.setListener(clicked::add);
        recyclerView.setAdapter(adapter);
        // A 20000 px exact height is far more than 24 rows need, so every position is laid out and
        // has a holder; a shorter list would leave later holders null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 20000);

        // 6 sections of 3, 4, 4, 1, 5 and 1 items, each under its header.
        assertEquals(24, adapter.getItemCount());
        // The positions follow from the section sizes: header 0 and items 1 to 3, header 4 and
        // items 5 to 8, header 9 and items 10 to 13, header 14 and item 15, header 16 and items 17
        // to 21, then header 22 and item 23.
        assertEquals(context.getString(R.string.more_header_account), holder(recyclerView, 0).titleTextView.getText().toString());
        assertEquals(context.getString(R.string.more_item_logout_title), holder(recyclerView, 3).nameTextView.getText().toString());
        assertEquals(context.getString(R.string.more_header_version), holder(recyclerView, 4).titleTextView.getText().toString());
        assertEquals(context.getString(R.string.more_item_versioncode_title), holder(recyclerView, 5).nameTextView.getText().toString());
        assertEquals(context.getString(R.string.more_header_help), holder(recyclerView, 22).titleTextView.getText().toString());
        // The divider is hidden only under the last item of a section.
        assertEquals(View.VISIBLE, holder(recyclerView, 2).dividerView.getVisibility());
        assertEquals(View.GONE, holder(recyclerView, 3).dividerView.getVisibility());

        // Position 23 is the only item of the last section, under the help header at 22; clicking
        // its row must report Call.
        holder(recyclerView, 23).layout.performClick();
        assertEquals(MoreAdapter.MenuItemType.Call, clicked.get(0));
    }

    /**
     * Headers and items are both cast to MoreItemViewHolder, which carries both the title and the
     * name views. A position that was not laid out gives null here, and the caller then throws.
     */
    private static MoreItemViewHolder holder(RecyclerView recyclerView, int position) {
        return (MoreItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }
}

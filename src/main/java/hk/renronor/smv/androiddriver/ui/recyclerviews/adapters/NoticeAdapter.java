/*
 * Shows gist comments as dated notice cards in a RecyclerView. The caller hands over the list
 * through setData, and each bind formats the comment's creation time as year-month-day hour:minute
 * in the device locale. A card gets the highlight colour when its body starts with the marker and
 * the normal background otherwise.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.NoticeItemViewHolder;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.github.GetGistsCommentsDTO;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeItemViewHolder> {
    private Context mContext;
    private List<GetGistsCommentsDTO.Comment> mComments;

    // Comments starting with this marker are shown highlighted
    private static final String HIGHLIGHT_SYNTAX = "***";

    public NoticeAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the list reference as given and triggers no refresh, so the caller has to notify the
     * adapter after replacing the data.
     */
    public void setData(List<GetGistsCommentsDTO.Comment> comments) {
        mComments = comments;
    }

    @Override
    public NoticeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.element_viewholder_notice_item, parent, false);

        return new NoticeItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoticeItemViewHolder holder, int position) {
        // When the list is null or shorter than the position, nothing is set, and a recycled
        // holder keeps its earlier text and colour.
        if (mComments != null && mComments.size() > position) {
            GetGistsCommentsDTO.Comment data = mComments.get(position);

            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(data.createAt);
            String body = data.body;

            // The marker is stripped before display, and replace removes every occurrence of it,
            // so "***Road closed" is shown as "Road closed".
            if (body.startsWith(HIGHLIGHT_SYNTAX)) {
                body = body.replace(HIGHLIGHT_SYNTAX, "");
                holder.cardView.setCardBackgroundColor(UIResource.getColor(mContext, R.color.noticeListHighlight));
            } else {
                // Both branches set the colour because holders are reused; without this branch a
                // plain notice could keep a highlight from an earlier bind.
                holder.cardView.setCardBackgroundColor(UIResource.getColor(mContext, R.color.appBackground));
            }

            holder.dateTextView.setText(formattedDate);
            holder.bodyTextView.setText(body);
        }
    }

    @Override
    public int getItemCount() {
        // Null data counts as an empty list.
        return (mComments != null) ? mComments.size() : 0;
    }
}

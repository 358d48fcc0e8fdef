package com.afollestad.sectionedrecyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for sectioned-recyclerview's 0.4-style adapter (only 0.5.0 is served, built on the old
 * support library with another API), on androidx RecyclerView. The list shows, for each section
 * in order, a header row and then the section's items; a section without items shows no header.
 * Subclasses give the sections and bind headers and items by section and relative position.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected static final int VIEW_TYPE_HEADER = -2;
    protected static final int VIEW_TYPE_ITEM = -1;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    /**
     * Section and position within it of an absolute list position; the relative position is -1
     * for the section's header. Null past the end of the list.
     */
    public int[] getSectionIndexAndRelativePosition(int absolutePosition) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int count = getItemCount(section);
            if (count == 0) {
                continue;
            }
            if (absolutePosition <= start + count) {
                return new int[]{section, absolutePosition - start - 1};
            }
            start += count + 1;
        }
        return null;
    }

    public boolean isHeader(int absolutePosition) {
        int[] where = getSectionIndexAndRelativePosition(absolutePosition);
        return where != null && where[1] == -1;
    }

    @Override
    public final int getItemCount() {
        int total = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int count = getItemCount(section);
            total += count == 0 ? 0 : count + 1;
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        int[] where = getSectionIndexAndRelativePosition(position);
        if (where[1] == -1) {
            onBindHeaderViewHolder(holder, where[0]);
        } else {
            onBindViewHolder(holder, where[0], where[1], position);
        }
    }
}

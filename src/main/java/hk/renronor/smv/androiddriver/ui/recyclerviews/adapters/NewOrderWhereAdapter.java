/*
 * Shows place autocomplete results for choosing a stop, optionally preceded by fixed rows for the
 * current location and for picking on a map. The two flags set how many fixed rows come first. The
 * current-location row takes position 0 when present, the map row follows it, and result k sits at
 * position k plus the fixed-row count. Binding and clicks use the same position rules, and clicks
 * are passed to the Listener.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.NewOrderWhereItemViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;
import hk.renronor.smv.androidlibrary.bg.models.geolocation.GooglePlaceModel;

import java.util.List;

public class NewOrderWhereAdapter extends RecyclerView.Adapter<NewOrderWhereItemViewHolder> {
    private Listener mListener;
    private List<GooglePlaceModel.AutoCompleteResult> mAutoCompleteResults;
    private boolean mHasMapMode = false;
    private boolean mHasCurrentLocation = false;
    public void setListener(Listener listener){this.mListener = listener;}
    /**
     * Stores the caller's list itself, so removeItemByPlaceId edits that same list. None of these
     * setters notify the RecyclerView.
     */
    public void setData(List<GooglePlaceModel.AutoCompleteResult> autoCompleteResults){this.mAutoCompleteResults = autoCompleteResults;}
    public void setHasMapMode(boolean hasMapMode){this.mHasMapMode = hasMapMode;}
    public void setHasCurrentLocation(boolean hasCurrentLocation){this.mHasCurrentLocation = hasCurrentLocation;}


    /**
     * Removes only the first result with a matching place id. The break right after remove is
     * needed, because going on with a for-each loop over a list changed mid-loop can throw
     * ConcurrentModificationException. The list is refreshed even when nothing matched.
     */
    public synchronized void removeItemByPlaceId(String placeId) {
        if (mAutoCompleteResults != null) {
            for (GooglePlaceModel.AutoCompleteResult autoCompleteResult : mAutoCompleteResults) {
                if (autoCompleteResult.placeId.equals(placeId)) {
                    mAutoCompleteResults.remove(autoCompleteResult);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public NewOrderWhereItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View rootView;
        NewOrderWhereItemViewHolder viewHolder;
        LayoutInflater inflater;

        inflater = LayoutInflater.from(viewGroup.getContext());
        rootView = inflater.inflate(R.layout.element_viewholder_neworder_where_item, viewGroup, false);
        viewHolder = new NewOrderWhereItemViewHolder(rootView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NewOrderWhereItemViewHolder viewHolder, int position) {
        // Number of fixed rows ahead of the results: 0, 1 or 2. With both flags on, position 0 is
        // current location, 1 is map mode and 2 is result 0; with only the map flag, position 0 is
        // map mode and 1 is result 0.
        final int extra = (mHasMapMode ? 1 : 0) + (mHasCurrentLocation ? 1 : 0);
        viewHolder.setOnClickListener(new BaseViewHolder.OnClickListener() {
            @Override
            public void onClick(int position) {
                // Taps do nothing until a listener is set.
                if (mListener == null) return;

                // Same branches as the binding below, so a tapped row fires the action it shows.
                // extra is above 1 only when both flags are set, and position 1 is then the map
                // row.
                if (extra > 0 && position == 0){
                    if (mHasCurrentLocation){
                        mListener.onCurrentLocationClick();
                    }
                    else{
                        mListener.onMapModeClick();
                    }
                }
                else if (extra > 1 && position == 1){
                    mListener.onMapModeClick();
                }
                else if (mAutoCompleteResults != null && mAutoCompleteResults.size() > position - extra){
                    GooglePlaceModel.AutoCompleteResult autoCompleteResult = mAutoCompleteResults.get(position - extra);
                    mListener.onResultClick(autoCompleteResult);
                }
            }
        });

        if (extra > 0 && position == 0){
            if (mHasCurrentLocation){
                setCurrentLocationViewHolder(viewHolder);
            }
            else{
                setMapModeViewHolder(viewHolder);
            }
        }
        else if (extra > 1 && position == 1){
            setMapModeViewHolder(viewHolder);
        }
        else if (mAutoCompleteResults != null && mAutoCompleteResults.size() > position - extra){
            GooglePlaceModel.AutoCompleteResult autoCompleteResult = mAutoCompleteResults.get(position - extra);

            // Both text views are made visible again because holders recycled from fixed rows have
            // the description hidden.
            viewHolder.titleTextView.setVisibility(View.VISIBLE);
            viewHolder.descripitonTextView.setVisibility(View.VISIBLE);
            viewHolder.iconImageView.setImageResource(R.drawable.ic_place_black_18dp);
            viewHolder.titleTextView.setText(autoCompleteResult.name);
            viewHolder.descripitonTextView.setText(autoCompleteResult.description);
        }
    }

    @Override
    public int getItemCount() {
        // Results plus one row for each flag that is set; a null result list counts as 0.
        return (mAutoCompleteResults == null ? 0 : mAutoCompleteResults.size()) + (mHasMapMode ? 1 : 0) + (mHasCurrentLocation ? 1 : 0);
    }

    /**
     * Fixed rows show only a title and an icon, so the description is hidden.
     */
    private void setMapModeViewHolder(NewOrderWhereItemViewHolder viewHolder){
        viewHolder.titleTextView.setVisibility(View.VISIBLE);
        viewHolder.descripitonTextView.setVisibility(View.GONE);
        viewHolder.iconImageView.setImageResource(R.drawable.ic_map_black_18dp);
        viewHolder.titleTextView.setText(R.string.neworder_where_list_mapmode);
    }
    private void setCurrentLocationViewHolder(NewOrderWhereItemViewHolder viewHolder){
        viewHolder.titleTextView.setVisibility(View.VISIBLE);
        viewHolder.descripitonTextView.setVisibility(View.GONE);
        viewHolder.iconImageView.setImageResource(R.drawable.ic_my_location_black_18dp);
        viewHolder.titleTextView.setText(R.string.neworder_where_list_currentlocation);
    }


    /**
     * Receives the action of the tapped row: current location, map mode or the chosen result.
     */
    public interface Listener{
        void onMapModeClick();
        void onCurrentLocationClick();
        void onResultClick(GooglePlaceModel.AutoCompleteResult autoCompleteResult);
    }

}

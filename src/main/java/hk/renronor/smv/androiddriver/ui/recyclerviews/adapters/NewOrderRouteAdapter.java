/*
 * Shows the route choices of a multi-stop order as a sticky-header list, with one section per leg
 * and one row per route. mAllRoutes is a list of legs, each a list of routes, and each flat
 * adapter position is found by walking the legs in order and counting routes. mSelected is walked
 * the same way to find the road id chosen for a row. Each row inflates one option view per known
 * road, with its toll for mVehicleType. Tapping an option writes its road id into mSelected, tells
 * the Listener and rebinds the whole list, and headers name the districts of the two stops a leg
 * joins.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.NewOrderRouteHeaderViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.NewOrderRouteItemViewHolder;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryRouteDTO;
import hk.renronor.smv.androidlibrary.bg.objects.local.OrderWhere;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewOrderRouteAdapter extends RecyclerView.Adapter<NewOrderRouteItemViewHolder> implements StickyHeaderAdapter<NewOrderRouteHeaderViewHolder> {
    private final String mHeaderFormat;
    private final String mTollFeeNormalString;
    private final String mRouteRecommendFormat;

    private Context mContext;
    private IRuntimeDataCommonOutput mRuntimeDataCommonOutput;
    private String mVehicleType;

    /**
     * Total routes across all legs, cached by setData so getItemCount does not walk the lists.
     */
    private int mCount;
    private Listener mListener;
    private ArrayList<OrderWhere> mOrderWheres;
    /**
     * Outer index is the leg, and so the header section; each inner list holds that leg's routes,
     * one row each.
     */
    private ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> mAllRoutes;
    /**
     * Chosen road ids, read and written by flat index, so it must have the same shape as
     * mAllRoutes for the nth entry to belong to the nth row; a row with no matching slot shows no
     * selection.
     */
    private ArrayList<ArrayList<Integer>> mSelected = new ArrayList<>();


    public NewOrderRouteAdapter(Context context, IRuntimeDataCommonOutput runtimeDataCommonOutput, String vehicleType){
        this.mContext = context;
        this.mRuntimeDataCommonOutput = runtimeDataCommonOutput;
        this.mVehicleType = vehicleType;

        this.mHeaderFormat = UIResource.getString(context, R.string.neworder_route_list_header_format);
        this.mTollFeeNormalString = UIResource.getString(context, R.string.neworder_route_toll_normal);
        this.mRouteRecommendFormat = UIResource.getString(context, R.string.neworder_route_recommend);
    }

    public void setListener(Listener listener){this.mListener = listener;}

    /**
     * Copies only the outer list, so the inner route lists stay shared with the caller; null
     * becomes an empty list with a count of 0. For legs of sizes 2, 0 and 3, mCount is 5. Nothing
     * is redrawn until the adapter is notified.
     */
    public void setData(ArrayList<OrderWhere> orderWheres, ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> allRoutes){
        this.mOrderWheres = orderWheres;
        this.mAllRoutes = allRoutes == null ? new ArrayList<>() : new ArrayList<>(allRoutes);
        this.mCount = 0;
        for (ArrayList<PostClientEnquiryRouteDTO.Route> routes : mAllRoutes){
            mCount += routes.size();
        }
    }

    /**
     * The outer list is copied but the inner lists are the caller's own, so selectOption writes
     * into them and the change is seen through both the caller's lists and getSelected.
     */
    public void setSelected(ArrayList<ArrayList<Integer>> selected){
        this.mSelected = selected == null ? new ArrayList<>() : new ArrayList<>(selected);
    }
    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<ArrayList<Integer>> getSelected(){return mSelected;}

    /**
     * Counts routes leg by leg until the count equals position; a position past the last route,
     * such as 5 when there are 5 routes, gives null.
     */
    private PostClientEnquiryRouteDTO.Route getRoute(int position){
        int index = 0;
        for (ArrayList<PostClientEnquiryRouteDTO.Route> routes : mAllRoutes){
            for (PostClientEnquiryRouteDTO.Route route : routes){
                if (index == position){
                    return route;
                }
                index += 1;
            }
        }
        return null;
    }
    /**
     * Same count as getRoute, but returns the whole leg list holding that position, or null past
     * the end.
     */
    private List<PostClientEnquiryRouteDTO.Route> getRoutes(int position){
        int index = 0;
        for (List<PostClientEnquiryRouteDTO.Route> routes : mAllRoutes){
            for (PostClientEnquiryRouteDTO.Route route : routes){
                if (index == position){
                    return routes;
                }
                index += 1;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public NewOrderRouteItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View rootView;
        NewOrderRouteItemViewHolder viewHolder;
        LayoutInflater inflater;

        inflater = LayoutInflater.from(viewGroup.getContext());
        rootView = inflater.inflate(R.layout.element_viewholder_neworder_route_item, viewGroup, false);
        viewHolder = new NewOrderRouteItemViewHolder(rootView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NewOrderRouteItemViewHolder viewHolder, int position) {
        PostClientEnquiryRouteDTO.Route route = getRoute(position);
        // A position with no route leaves the recycled holder showing its old content.
        if (route == null) return;

        viewHolder.routeTextView.setText(route.name.get(UIResource.getCurrentLanguageString(mContext)));
        generateOptionsView(viewHolder.roadContainer, route, position);
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    /**
     * The header id is the leg index of the row, so all rows of one leg share a header. Empty legs
     * still advance index1, so for leg sizes 2, 0 and 3, positions 0-1 get id 0 and positions 2-4
     * get id 2. A position past the end returns the number of legs.
     */
    @Override
    public long getHeaderId(int position) {
        int index1 = 0;
        int index2 = 0;
        for (ArrayList<PostClientEnquiryRouteDTO.Route> routes : mAllRoutes){
            for (PostClientEnquiryRouteDTO.Route route : routes){
                if (index2 == position){
                    return index1;
                }
                index2 += 1;
            }
            index1 += 1;
        }
        return index1;
    }

    @NonNull
    @Override
    public NewOrderRouteHeaderViewHolder onCreateHeaderViewHolder(@NonNull ViewGroup viewGroup) {
        View rootView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.element_viewholder_neworder_route_header, viewGroup, false);
        return new NewOrderRouteHeaderViewHolder(rootView);
    }

    @Override
    public void onBindHeaderViewHolder(@NonNull NewOrderRouteHeaderViewHolder viewHolder, int position) {
        String headerTitle = getHeaderTitle(position);
        viewHolder.titleTextView.setText(headerTitle);
    }


    /**
     * Adds one option view per option whose road id is known to mRuntimeDataCommonOutput; options
     * with an unknown road are skipped, not shown blank.
     */
    private void generateOptionsView(ViewGroup container, PostClientEnquiryRouteDTO.Route route, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View rootView;
        ImageView iconView;
        TextView nameTextView;
        TextView priceTextView;

        // Recycled holders still carry the option views of the route they showed before, so the
        // container is emptied first.
        container.removeAllViews();

        for (int i = 0; i < route.options.size(); i++){
            PostClientEnquiryRouteDTO.Route.Option option = route.options.get(i);

            GetRoadListDTO.Road road = mRuntimeDataCommonOutput.getRoad(option.roadId);
            if (road == null) continue;

            // The fee is the first road fee whose type equals mVehicleType. With no match, no fee
            // list or a null vehicle type, it stays 0 and the price tag is hidden.
            double fee = 0;
            if (road.fees != null) {
                for (GetRoadListDTO.Road.Fee fees : road.fees) {
                    if (fees.type != null && fees.type.equals(mVehicleType)) {
                        fee = fees.fee;
                        break;
                    }
                }
            }

            // Looks up the road id stored at flat index position in mSelected. The walk does not
            // stop early, and roadId stays null when mSelected has fewer entries than position +
            // 1.
            Integer roadId = null;
            {
                int index = 0;
                for (ArrayList<Integer> roadIds : mSelected){
                    for (Integer id : roadIds){
                        if (index == position){
                            roadId = id;
                        }
                        index += 1;
                    }
                }
            }


            rootView = inflater.inflate(R.layout.element_viewholder_neworder_route_item_option, container, false);
            iconView = rootView.findViewById(R.id.ivIcon);
            nameTextView = rootView.findViewById(R.id.tvName);
            priceTextView = rootView.findViewById(R.id.tvPrice);

            // Recommended options put the road name into mRouteRecommendFormat; others show the
            // bare name in the current language.
            if (option.recommended){
                nameTextView.setText(String.format(mRouteRecommendFormat, road.name.get(UIResource.getCurrentLanguageString(mContext))));
            }
            else{
                nameTextView.setText(road.name.get(UIResource.getCurrentLanguageString(mContext)));
            }
            // Only a positive fee shows the toll tag, formatted into mTollFeeNormalString as a
            // double.
            if (fee > 0){
                priceTextView.setVisibility(View.VISIBLE);
                priceTextView.setText(String.format(mTollFeeNormalString,fee));
                priceTextView.setBackgroundResource(R.drawable.bg_neworder_common_pricetag_toll);
            }
            else{
                priceTextView.setVisibility(View.GONE);
            }
            // Marks the icon only when this row's stored road id equals this option's road.
            iconView.setSelected(roadId != null && roadId == road.roadId);
            // The row's position at bind time and its road are captured for the click, since the
            // listener outlives this loop iteration.
            final int finalPosition = position;
            final GetRoadListDTO.Road finalRoad = road;
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(finalPosition, finalRoad.roadId);
                }
            });

            container.addView(rootView);
        }
    }

    /**
     * Finds the row's leg index with the same walk as getHeaderId, defaulting to 0 when position
     * is past the end. It then uses stops headerPosition and headerPosition + 1 of mOrderWheres,
     * so leg 1 is titled with the districts of stops 1 and 2. Returns an empty string with fewer
     * than two stops, with no stop pair for the leg, or when either district is unknown.
     */
    private String getHeaderTitle(int position){
        String ret = "";

        int index1 = 0;
        int index2 = 0;
        int headerPosition = 0;
        for (ArrayList<PostClientEnquiryRouteDTO.Route> routes : mAllRoutes){
            for (PostClientEnquiryRouteDTO.Route route : routes){
                if (index2 == position){
                    headerPosition = index1;
                }
                index2 += 1;
            }
            index1 += 1;
        }

        if (mOrderWheres != null && mOrderWheres.size() > 1){
            for (int i = 1; i < mOrderWheres.size(); i++){
                if (i - 1 == headerPosition){
                    OrderWhere startWhere = mOrderWheres.get(i - 1);
                    OrderWhere endWhere = mOrderWheres.get(i);
                    GetDistrictListDTO.District startDistrict = mRuntimeDataCommonOutput.getDistrict(startWhere.districtId);
                    GetDistrictListDTO.District endDistrict = mRuntimeDataCommonOutput.getDistrict(endWhere.districtId);
                    if (startDistrict != null && endDistrict != null){
                        ret = String.format(Locale.getDefault(), mHeaderFormat, startDistrict.name.get(UIResource.getCurrentLanguageString(mContext)), endDistrict.name.get(UIResource.getCurrentLanguageString(mContext)));
                    }
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Overwrites the slot at flat index position with roadId. When mSelected has no such slot
     * nothing is stored, yet the listener still fires and the list is still rebound.
     */
    private void selectOption(int position, int roadId) {
        int index = 0;
        for (int i = 0; i < mSelected.size(); i++){
            for (int j = 0; j < mSelected.get(i).size(); j++){
                if (index == position){
                    mSelected.get(i).set(j, roadId);
                }
                index += 1;
            }
        }
        // The listener runs before the rebind and already sees the new road id through
        // getSelected.
        if (mListener != null) mListener.onSelectChanged();
        this.notifyDataSetChanged();
    }


    /**
     * Called after every option tap.
     */
    public interface Listener{
        void onSelectChanged();
    }
}

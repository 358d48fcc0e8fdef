/*
 * Binds a list of orders into shared order item rows for a RecyclerView. Each order's district,
 * road, toll and service ids become localized names through the runtime lookup output, and the
 * row's text, visibility and status colors are set from the order. setData swaps in the list and
 * resets a map from order id to holder, which each bind then fills; setData must run before the
 * first bind because that map is created only there. updateViewHolders walks the list and, without
 * a rebind, rewrites the relative-time status label of bound rows whose order is double confirmed.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.helpers.DrawableHelper;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.ListSharedOrderItemViewHolder;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderPaymentMethod;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderStatus;
import hk.renronor.smv.androidlibrary.ui.utils.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ListDriverMyOrderAdapter extends RecyclerView.Adapter<ListSharedOrderItemViewHolder> {
    /**
     * Receives the id of the tapped order rather than its adapter position.
     */
    public interface OnClickListener {
        public void onClick(long orderId);
    }

    /**
     * Guards the replacement of mHolders in setData and its update at the end of each bind.
     */
    private final Object mLock = new Object();
    private Context mContext;
    private IRuntimeDataCommonOutput mRuntimeDataCommonOutput;
    private DateTimeFormatter mDateTimeFormatter;
    private OnClickListener mOnClickListener;
    private List<Order> mOrders;
    /**
     * Maps an order id to the holder that most recently displayed that order; each holder has at
     * most one key, because every bind removes the holder's earlier entry first.
     */
    private LongSparseArray<ListSharedOrderItemViewHolder> mHolders;

    /**
     * Localized status labels and format strings are read once in the constructor, so binding does
     * no resource lookups for them.
     */
    private String mStatusInprogress;
    private String mStatusCancelling;
    private String mStatusCancelled;
    private String mStatusCompleted;
    private String mTollRoadFormat;
    private String mHourlyFormat;
    private String mPriceTagStirng;
    private String mPriceFormat;
    private String mPriceQuoteString;
    private String mVipString;

    public ListDriverMyOrderAdapter(Context context, IRuntimeDataCommonOutput runtimeDataCommonOutput) {
        mContext = context;
        mRuntimeDataCommonOutput = runtimeDataCommonOutput;

        // Kept for updateViewHolders; onBindViewHolder fetches its own formatter on each call.
        mDateTimeFormatter = DateTimeUtils.getFormatter(context);

        mStatusInprogress = UIResource.getString(context, R.string.myorder_list_header_inprogress);
        mStatusCancelling = UIResource.getString(context, R.string.myorder_list_header_cancelling);
        mStatusCancelled = UIResource.getString(context, R.string.myorder_list_header_cancelled);
        mStatusCompleted = UIResource.getString(context, R.string.myorder_list_header_completed);
        mTollRoadFormat = UIResource.getString(context, R.string.order_summary_tollroad);
        mHourlyFormat = UIResource.getString(context, R.string.order_summary_hourly);
        mPriceTagStirng = UIResource.getString(context, R.string.order_summary_price_tag_hkd);
        mPriceFormat = UIResource.getString(context, R.string.order_summary_price_format);
        mPriceQuoteString = UIResource.getString(context, R.string.order_summary_price_quote);
        mVipString = UIResource.getString(context, R.string.order_summary_vip);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Replaces the list without notifying the adapter, so the caller must request the redraw. The
     * holder map starts empty, so updateViewHolders touches no row until rows are bound again.
     */
    public void setData(List<Order> orders) {
        mOrders = orders;

        synchronized (mLock) {
            mHolders = new LongSparseArray<>();
        }
    }

    @Override
    public ListSharedOrderItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_viewholder_shared_order_item, viewGroup, false);
        return new ListSharedOrderItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListSharedOrderItemViewHolder holder, int position) {
        // The listener is reattached on every bind and looks up the order by the position passed
        // at click time, so a click at a position past the end of a shrunken list is ignored.
        holder.setOnClickListener(new BaseViewHolder.OnClickListener() {
            @Override
            public void onClick(int position) {
                if (mOrders != null && mOrders.size() > position) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(mOrders.get(position).orderId);
                    }
                }
            }
        });

        // A position beyond the list leaves everything a recycled holder last showed, except the
        // click listener set above.
        if (mOrders == null || mOrders.size() <= position) {
            return;
        }

        Order order = mOrders.get(position);
        DateTimeFormatter formatter = DateTimeUtils.getFormatter(mContext);

        // The first district is the origin and the last is the destination, and a single district
        // has no destination. For example, [A, B, C] shows A to C with one via stop. A lookup that
        // returns null leaves the matching text empty below.
        GetDistrictListDTO.District originDistrict = order.districts.size() > 0 ? mRuntimeDataCommonOutput.getDistrict(order.districts.get(0).districtId) : null;
        GetDistrictListDTO.District destinationDistrict = order.districts.size() > 1 ? mRuntimeDataCommonOutput.getDistrict(order.districts.get(order.districts.size() - 1).districtId) : null;

        if (order.districts.size() == 0) {
            holder.districtsLayout.setVisibility(View.GONE);
        } else if (order.districts.size() == 1) {
            holder.districtsLayout.setVisibility(View.VISIBLE);
            holder.districtsOriginTextView.setVisibility(View.VISIBLE);
            holder.districtsDestinationTextView.setVisibility(View.GONE);
            holder.districtsArrow1ImageView.setVisibility(View.GONE);
            holder.districtsArrow2ImageView.setVisibility(View.GONE);
            holder.districtsViaImageView.setVisibility(View.GONE);

            // An unknown district clears the text of a recycled holder.
            if (originDistrict != null)
                holder.districtsOriginTextView.setText(originDistrict.name.get(UIResource.getCurrentLanguageString(mContext)));
            else
                holder.districtsOriginTextView.setText("");
        } else {
            holder.districtsLayout.setVisibility(View.VISIBLE);
            holder.districtsOriginTextView.setVisibility(View.VISIBLE);
            holder.districtsDestinationTextView.setVisibility(View.VISIBLE);
            holder.districtsArrow1ImageView.setVisibility(View.VISIBLE);

            if (originDistrict != null)
                holder.districtsOriginTextView.setText(originDistrict.name.get(UIResource.getCurrentLanguageString(mContext)));
            else
                holder.districtsOriginTextView.setText("");
            if (destinationDistrict != null)
                holder.districtsDestinationTextView.setText(destinationDistrict.name.get(UIResource.getCurrentLanguageString(mContext)));
            else
                holder.districtsDestinationTextView.setText("");

            // Stops between origin and destination are counted, not named. Five districts give
            // viaCount 3, and the helper returns the badge drawable for that count.
            if (order.districts.size() > 2) {
                int viaCount = order.districts.size() - 2;
                int resId = DrawableHelper.getOrderViaNumberDrawable(mContext, viaCount);
                holder.districtsArrow2ImageView.setVisibility(View.VISIBLE);
                holder.districtsViaImageView.setVisibility(View.VISIBLE);
                holder.districtsViaImageView.setImageResource(resId);
            } else {
                holder.districtsArrow2ImageView.setVisibility(View.GONE);
                holder.districtsViaImageView.setVisibility(View.GONE);
            }
        }

        // Road names come before toll names in one comma-joined line. Ids the lookup cannot
        // resolve are dropped, and if none resolve, the line is hidden.
        List<String> tollRoadNames = new ArrayList<>();

        for (Order.OrderRoad item : order.roads) {
            GetRoadListDTO.Road road = mRuntimeDataCommonOutput.getRoad(item.roadId);

            if (road != null) {
                tollRoadNames.add(road.name.get(UIResource.getCurrentLanguageString(mContext)));
            }
        }

        for (int item : order.tolls) {
            GetTollListDTO.Toll toll = mRuntimeDataCommonOutput.getToll(item);

            if (toll != null) {
                tollRoadNames.add(toll.name.get(UIResource.getCurrentLanguageString(mContext)));
            }
        }

        if (tollRoadNames.size() > 0) {
            holder.tollRoadTextView.setVisibility(View.VISIBLE);
            holder.tollRoadTextView.setText(String.format(Locale.getDefault(), mTollRoadFormat, TextUtils.join(", ", tollRoadNames)));
        } else {
            holder.tollRoadTextView.setVisibility(View.GONE);
        }

        // Services follow the same rule: unresolved ids are skipped, and an empty result hides the
        // view.
        List<String> serviceNames = new ArrayList<>();

        for (int item : order.services) {
            GetServiceListDTO.Service service = mRuntimeDataCommonOutput.getService(item);

            if (service != null) {
                serviceNames.add(service.name.get(UIResource.getCurrentLanguageString(mContext)));
            }
        }

        if (serviceNames.size() > 0) {
            holder.servicesTextView.setVisibility(View.VISIBLE);
            holder.servicesTextView.setText(TextUtils.join(", ", serviceNames));
        } else {
            holder.servicesTextView.setVisibility(View.GONE);
        }

        // One charge flagged as a quote is enough to replace the amount with the quote text for
        // the whole order.
        boolean quote = false;

        for (Order.OrderCharge charge : order.charges) {
            if (charge.quote) quote = true;
        }

        // Any payment method other than Cash or Transfer, including null, hides both tags.
        if (order.paymentMethod == OrderPaymentMethod.Cash) {
            holder.paymentCashTagTextView.setVisibility(View.VISIBLE);
            holder.paymentTransferTagTextView.setVisibility(View.GONE);
        } else if (order.paymentMethod == OrderPaymentMethod.Transfer) {
            holder.paymentCashTagTextView.setVisibility(View.GONE);
            holder.paymentTransferTagTextView.setVisibility(View.VISIBLE);
        } else {
            holder.paymentCashTagTextView.setVisibility(View.GONE);
            holder.paymentTransferTagTextView.setVisibility(View.GONE);
        }

        if (quote) {
            holder.priceTextView.setText(mPriceQuoteString);
        } else {
            holder.priceTextView.setText(String.format(Locale.getDefault(), mPriceFormat, order.amount));
        }

        // Zero hours means the row shows no hourly label; any other value is formatted into
        // mHourlyFormat.
        if (order.hourly == 0) {
            holder.hourlyTextView.setVisibility(View.GONE);
        } else {
            holder.hourlyTextView.setVisibility(View.VISIBLE);
            holder.hourlyTextView.setText(String.format(Locale.getDefault(), mHourlyFormat, order.hourly));
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // bookingDate is in seconds, and multiplying by 1000L does the arithmetic in long, so a
        // value such as 1,700,000,000 becomes 1,700,000,000,000 ms without int overflow. The date
        // part comes from the formatter's getDateFriendly with dd/MM as its pattern, followed by
        // the 24-hour time in the default locale.
        String timeDetailText = String.format("%s %s",formatter.getDateFriendly("dd/MM",  new Date(order.bookingDate * 1000L)), timeFormat.format(new Date(order.bookingDate * 1000L)));
        holder.timeDetailTextView.setText(timeDetailText);

        if (order.carrier != null) {
            // For a returning customer, the carrier name moves to the VIP view, prefixed by
            // mVipString in parentheses. Exactly one of the two carrier views is visible whenever
            // a carrier is set.
            if (order.customer != null && order.customer.returned) {
                holder.carrierTextView.setVisibility(View.GONE);
                holder.carrierVipTextView.setVisibility(View.VISIBLE);
                holder.carrierVipTextView.setText(String.format("(%s) %s", mVipString, order.carrier.name.get(UIResource.getCurrentLanguageString(mContext))));
            } else {
                holder.carrierVipTextView.setVisibility(View.GONE);
                holder.carrierTextView.setVisibility(View.VISIBLE);
                holder.carrierTextView.setText(order.carrier.name.get(UIResource.getCurrentLanguageString(mContext)));
            }
        } else {
            holder.carrierTextView.setVisibility(View.GONE);
            holder.carrierVipTextView.setVisibility(View.GONE);
        }

        // Null, empty or whitespace-only remarks hide the view.
        if (StringUtils.isBlank(order.remarks)) {
            holder.remarkTextView.setVisibility(View.GONE);
        } else {
            holder.remarkTextView.setVisibility(View.VISIBLE);
            holder.remarkTextView.setText(order.remarks);
        }

        // The client image is hidden for every bound row.
        holder.clientImageView.setVisibility(View.GONE);

        // Only double-confirmed orders show a time relative to the booking, which goes stale, so
        // updateViewHolders rewrites only this case. The other listed statuses show fixed labels,
        // and any other status hides the label.
        if (order.status == OrderStatus.DoubleConfirmed) {
            String  relativeTimeString = formatter.getRelativeTime("dd/MM", new Date(order.bookingDate * 1000L));
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.statusTextView.setBackgroundResource(R.color.orderListHeaderDoubleConfirmed);
            holder.statusTextView.setText(relativeTimeString);
        } else if (order.status == OrderStatus.InProgress) {
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.statusTextView.setBackgroundResource(R.color.orderListHeaderInprogress);
            holder.statusTextView.setText(mStatusInprogress);
        } else if (order.status == OrderStatus.Cancelling) {
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.statusTextView.setBackgroundResource(R.color.orderListHeaderCancel);
            holder.statusTextView.setText(mStatusCancelling);
        } else if (order.status == OrderStatus.Cancelled) {
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.statusTextView.setBackgroundResource(R.color.orderListHeaderCancel);
            holder.statusTextView.setText(mStatusCancelled);
        } else if (order.status == OrderStatus.Completed) {
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.statusTextView.setBackgroundResource(R.color.orderListHeaderCompleted);
            holder.statusTextView.setText(mStatusCompleted);
        } else {
            holder.statusTextView.setVisibility(View.GONE);
        }

        // Records which holder last showed this order so updateViewHolders can refresh its
        // relative time without a full rebind. A later bind of the same holder to another order
        // drops the old key before adding the new one.
        synchronized (mLock) {
            int previousIndex = mHolders.indexOfValue(holder);
            if (previousIndex >= 0) {
                mHolders.removeAt(previousIndex);
            }
            // The put comes after the removal, so the holder keeps exactly one entry. If another
            // holder was already stored for this order id, put replaces it.
            mHolders.put(order.orderId, holder);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mOrders != null ? mOrders.size() : 0;
    }

    /**
     * Returns the order id as the item id; a position outside the list gives 0.
     */
    @Override
    public long getItemId(int position) {
        if (mOrders == null || mOrders.size() <= position) {
            return 0;
        }

        return mOrders.get(position).orderId;
    }

    /**
     * Refreshes only the relative booking-time label. It skips orders with no bound holder and
     * orders in any status other than DoubleConfirmed.
     */
    public void updateViewHolders() {
        if (mOrders == null) {
            return;
        }

        String  relativeTimeString;

        // Uses the formatter created in the constructor rather than fetching a new one on each
        // call.
        DateTimeFormatter formatter = mDateTimeFormatter;

        for (Order order : mOrders) {
            // Holders are keyed by order id, and a holder's earlier key is removed when it is bound
            // to another order. The status guard below then decides whether that holder gets
            // rewritten. mHolders is read here without mLock, unlike the other accesses.
            ListSharedOrderItemViewHolder holder = mHolders.get(order.orderId);

            // The text and background color match the DoubleConfirmed branch of onBindViewHolder,
            // so a refresh shows what a fresh bind would show at that moment.
            if (holder != null && order.status == OrderStatus.DoubleConfirmed) {
                relativeTimeString = formatter.getRelativeTime("dd/MM", new Date(order.bookingDate * 1000L));
                holder.statusTextView.setVisibility(View.VISIBLE);
                holder.statusTextView.setBackgroundResource(R.color.orderListHeaderDoubleConfirmed);
                holder.statusTextView.setText(relativeTimeString);
            }
        }
    }
}

/*
 * Turns a list of Order objects into rows of a RecyclerView, using the shared order-item layout.
 * The constructor loads its localized strings once. setData only swaps the list reference, so the
 * caller must notify the RecyclerView itself after calling it. onBindViewHolder turns the
 * district, road, toll and service ids into names in the current language through
 * IRuntimeDataCommon, then fills in price, payment tag, hours, time, carrier, remarks and an
 * updating badge. isUpdating drives that badge by reading the OrderListModel singleton and
 * comparing against server time. Tapping a row posts a RequestShowOrderEvent on the default
 * EventBus, carrying the order id of the tapped position.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.events.RequestShowOrderEvent;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.OrderFragment;
import hk.renronor.smv.androiddriver.ui.helpers.DrawableHelper;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.ListSharedOrderItemViewHolder;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndexAcceptable;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderPaymentMethod;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderType;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Only one view type exists, so every row is built from the same layout and holder.
 */
public class ListOrderAdapter extends RecyclerView.Adapter<ListSharedOrderItemViewHolder> {

    /**
     * Used at bind time to get the current language key for name maps and the date formatter, so
     * names follow the language in effect when a row is bound.
     */
    private final Context mContext;
    /**
     * Resolves ids to district, road, toll and service objects; a null result means the id is
     * unknown, and its name is either skipped or blanked.
     */
    private final IRuntimeDataCommon mRuntimeDataCommon;

    /**
     * Shown in the status view only while isUpdating returns true for the row's order.
     */
    private final String mStatusUpdating;

    /**
     * These strings are read once in the constructor, so they stay in the language of that moment
     * for the life of the adapter; the format ones get their single argument through String.format
     * with the default locale.
     */
    private final String mTollRoadFormat;
    private final String mHourlyFormat;
    private final String mTimeImmediateFormat;
    private final String mTimeBookingFormat;
    private final String mPriceTagString;
    private final String mPriceFormat;
    private final String mPriceQuoteString;
    private final String mVipString;
    private final String mPaymentCashString;
    private final String mPaymentTransferString;

    /**
     * Held by reference and never copied; null counts as empty, giving zero rows.
     */
    private List<Order> mOrders;

    /**
     * Does not call notifyDataSetChanged; rows keep showing old data until the caller notifies the
     * adapter.
     */
    public void setData(List<Order> orders) {
        mOrders = orders;
    }

    public ListOrderAdapter(Context context, IRuntimeDataCommon runtimeDataCommon) {
        mContext = context;
        mRuntimeDataCommon = runtimeDataCommon;

        mStatusUpdating = UIResource.getString(context, R.string.order_summary_header_updating);

        mTollRoadFormat = UIResource.getString(context, R.string.order_summary_tollroad);
        mHourlyFormat = UIResource.getString(context, R.string.order_summary_hourly);
        mTimeImmediateFormat = UIResource.getString(context,
                R.string.order_summary_time_immediate);
        mTimeBookingFormat = UIResource.getString(context, R.string.order_summary_time_booking);
        mPriceTagString = UIResource.getString(context, R.string.order_summary_price_tag_hkd);
        mPriceFormat = UIResource.getString(context, R.string.order_summary_price_format);
        mPriceQuoteString = UIResource.getString(context, R.string.order_summary_price_quote);
        mVipString = UIResource.getString(context, R.string.order_summary_vip);
        mPaymentCashString = UIResource.getString(context, R.string.order_summary_payment_cash);
        mPaymentTransferString = UIResource.getString(context,
                R.string.order_summary_payment_transfer);

    }

    @Override
    public ListSharedOrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to its parent itself.
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.element_viewholder_shared_order_item, parent, false);
        return new ListSharedOrderItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListSharedOrderItemViewHolder holder, final int position) {
        // The listener is set on every bind and reads mOrders when the click happens, so the size
        // check is repeated in case the list changed after binding.
        holder.setOnClickListener(itemPosition -> {
            if (mOrders != null && mOrders.size() > itemPosition) {
                EventBus.getDefault()
                        .post(new RequestShowOrderEvent(OrderFragment.MODE_DRIVER,
                                mOrders.get(itemPosition).orderId));
            }
        });

        // bind data
        if (mOrders != null && mOrders.size() > position) {
            // Every branch below sets both visibility and text, because holders are recycled and
            // would otherwise keep values from an earlier order.
            Order order = mOrders.get(position);

            // start, end, via(s)
            GetDistrictListDTO.District startDistrict =
                    order.districts.size() > 0 ? mRuntimeDataCommon.getDistrict(
                            order.districts.get(0).districtId) : null;
            // End is looked up only with two or more districts; for [A, B, C, D] the start is A,
            // the end is D, and the two middle ones count as vias.
            GetDistrictListDTO.District endDistrict =
                    order.districts.size() > 1 ? mRuntimeDataCommon.getDistrict(
                            order.districts.get(order.districts.size() - 1).districtId) : null;
            // With zero districts the whole block is hidden; with one, only the origin shows,
            // without arrows or via icon.
            if (order.districts.size() == 0) {
                holder.districtsLayout.setVisibility(View.GONE);
            } else if (order.districts.size() == 1) {
                holder.districtsLayout.setVisibility(View.VISIBLE);
                holder.districtsOriginTextView.setVisibility(View.VISIBLE);
                holder.districtsDestinationTextView.setVisibility(View.GONE);
                holder.districtsArrow1ImageView.setVisibility(View.GONE);
                holder.districtsArrow2ImageView.setVisibility(View.GONE);
                holder.districtsViaImageView.setVisibility(View.GONE);

                // A district id missing from runtime data clears the text of the recycled view.
                if (startDistrict != null) {
                    holder.districtsOriginTextView.setText(startDistrict.name.get(UIResource.getCurrentLanguageString(mContext)));
                } else {
                    holder.districtsOriginTextView.setText("");
                }

            } else {
                holder.districtsLayout.setVisibility(View.VISIBLE);
                holder.districtsOriginTextView.setVisibility(View.VISIBLE);
                holder.districtsDestinationTextView.setVisibility(View.VISIBLE);
                holder.districtsArrow1ImageView.setVisibility(View.VISIBLE);

                if (startDistrict != null) {
                    holder.districtsOriginTextView.setText(startDistrict.name.get(UIResource.getCurrentLanguageString(mContext)));
                } else {
                    holder.districtsOriginTextView.setText("");
                }
                if (endDistrict != null) {
                    holder.districtsDestinationTextView.setText(endDistrict.name.get(UIResource.getCurrentLanguageString(mContext)));
                } else {
                    holder.districtsDestinationTextView.setText("");
                }

                // The via count excludes start and end, so four districts give count 2, which
                // DrawableHelper maps to a numbered drawable resource.
                if (order.districts.size() > 2) {
                    int count = order.districts.size() - 2;
                    int resId = DrawableHelper.getOrderViaNumberDrawable(mContext, count);
                    holder.districtsArrow2ImageView.setVisibility(View.VISIBLE);
                    holder.districtsViaImageView.setVisibility(View.VISIBLE);
                    holder.districtsViaImageView.setImageResource(resId);
                } else {
                    holder.districtsArrow2ImageView.setVisibility(View.GONE);
                    holder.districtsViaImageView.setVisibility(View.GONE);
                }
            }

            // road / toll
            List<String> roadTollNames = new ArrayList<>();
            // Roads are added before tolls, so the joined text lists them in that order; ids that
            // runtime data does not know are silently dropped.
            for (Order.OrderRoad road : order.roads) {
                GetRoadListDTO.Road _road = mRuntimeDataCommon.getRoad(road.roadId);
                if (_road != null) {
                    roadTollNames.add(_road.name.get(UIResource.getCurrentLanguageString(mContext)));
                }
            }
            for (int tollId : order.tolls) {
                GetTollListDTO.Toll toll = mRuntimeDataCommon.getToll(tollId);
                if (toll != null) {
                    roadTollNames.add(toll.name.get(UIResource.getCurrentLanguageString(mContext)));
                }

            }
            // For example, one road and one toll yield "RoadName, TollName" inserted into
            // mTollRoadFormat; with no resolvable names the line is hidden.
            if (roadTollNames.size() > 0) {
                holder.tollRoadTextView.setVisibility(View.VISIBLE);
                holder.tollRoadTextView
                        .setText(String.format(Locale.getDefault(), mTollRoadFormat,
                                TextUtils.join(", ", roadTollNames)));
            } else {
                holder.tollRoadTextView.setVisibility(View.GONE);
            }

            // service
            List<String> services = new ArrayList<>();
            // Same lookup pattern as roads: unknown service ids are skipped, and the view is
            // hidden when none resolve.
            for (int serviceId : order.services) {
                GetServiceListDTO.Service _service = mRuntimeDataCommon.getService(serviceId);
                if (_service != null) {
                    services.add(_service.name.get(UIResource.getCurrentLanguageString(mContext)));
                }
            }
            if (services.size() > 0) {
                holder.servicesTextView.setVisibility(View.VISIBLE);
                holder.servicesTextView.setText(TextUtils.join(", ", services));
            } else {
                holder.servicesTextView.setVisibility(View.GONE);
            }

            // amount
            boolean isQuote = false;
            // A single charge flagged as quote is enough to show the quote text in place of the
            // amount; the loop keeps scanning but the result cannot flip back.
            for (Order.OrderCharge charge : order.charges) {
                if (charge.quote)
                    isQuote = true;
            }

            // Any method other than Cash or Transfer, including null, hides both payment tags.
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

            // A quoted order never shows order.amount, even when one is set.
            if (isQuote) {
                // quote
                holder.priceTextView.setText(mPriceQuoteString);
            } else {
                // non quote
                holder.priceTextView.setText(String.format(Locale.getDefault(), mPriceFormat,
                        order.amount));
            }

            // hour
            if (order.hourly == 0) {
                // Zero hours means the order is not hourly and the hours line is hidden.
                holder.hourlyTextView.setVisibility(View.GONE);
            } else {
                holder.hourlyTextView.setVisibility(View.VISIBLE);
                holder.hourlyTextView.setText(String.format(Locale.getDefault(), mHourlyFormat,
                        order.hourly));
            }

            // time
            String dateString =
                    DateTimeUtils.getFormatter(mContext).getDateFriendly("dd/MM", new Date(order.bookingDate * 1000L));
            // bookingDate holds seconds; multiplying by 1000L gives the milliseconds Date expects,
            // in long arithmetic so the product cannot overflow int.
            String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(
                    order.bookingDate * 1000L));
            // Booking orders show date and time as "<friendly date> HH:mm"; every other type shows
            // only the time through the immediate format.
            if (order.type == OrderType.Booking) {
                holder.timeDetailTextView.setText(String.format(Locale.getDefault(), mTimeBookingFormat,
                        String.format("%s %s", dateString, timeString)));
            } else {
                holder.timeDetailTextView.setText(String.format(Locale.getDefault(), mTimeImmediateFormat,
                        timeString));
            }
            // carrier
            if (order.carrier != null) {
                // A returning customer moves the carrier name into the separate VIP view, prefixed
                // as "(<vip text>) <name>", and hides the plain carrier view.
                if (order.customer != null && order.customer.returned) {
                    holder.carrierTextView.setVisibility(View.GONE);
                    holder.carrierVipTextView.setVisibility(View.VISIBLE);
                    holder.carrierVipTextView.setText(
                            String.format("(%s) %s", mVipString,
                                    order.carrier.name.get(UIResource.getCurrentLanguageString(mContext))));
                } else {
                    holder.carrierVipTextView.setVisibility(View.GONE);
                    holder.carrierTextView.setVisibility(View.VISIBLE);
                    holder.carrierTextView.setText(
                            order.carrier.name.get(UIResource.getCurrentLanguageString(mContext)));
                }
            } else {
                holder.carrierTextView.setVisibility(View.GONE);
                holder.carrierVipTextView.setVisibility(View.GONE);
            }

            // isBlank treats null, empty and whitespace-only remarks alike, hiding the view.
            if (StringUtils.isBlank(order.remarks)) {
                holder.remarkTextView.setVisibility(View.GONE);
            } else {
                holder.remarkTextView.setVisibility(View.VISIBLE);
                holder.remarkTextView.setText(order.remarks);
            }

            // Checked per bind against live model data, so the badge changes only when the row is
            // bound again.
            if (isUpdating(order.orderId)) {
                holder.statusTextView.setVisibility(View.VISIBLE);
                holder.statusTextView.setText(mStatusUpdating);
            } else {
                holder.statusTextView.setVisibility(View.GONE);
            }

            // The client image is always hidden in this list.
            holder.clientImageView.setVisibility(View.GONE);

        }


    }

    @Override
    public int getItemCount() {
        return mOrders != null ? mOrders.size() : 0;
    }

    /**
     * RecyclerView uses this only when stable ids are enabled; positions out of range return 0.
     */
    @Override
    public long getItemId(int position) {
        if (mOrders != null && mOrders.size() > position) {
            return mOrders.get(position).orderId;
        } else {
            return 0;
        }
    }

    /**
     * Walks the current order indices from the OrderListModel singleton on every call; the order
     * counts as updating when any index with the same id has an endTime before the current server
     * time.
     */
    private boolean isUpdating(long orderId) {
        boolean isUpdating = false;
        List<OrderIndexAcceptable> indies =
                OrderListModel.getInstance(SessionProvideModel.getInstance())
                        .getCurrentOrderIndies();

        for (OrderIndexAcceptable index : indies) {
            if (index.orderId == orderId
                && index.endTime < ServerTime.getServerTime()) {
                isUpdating = true;
            }
        }
        return isUpdating;
    }
}

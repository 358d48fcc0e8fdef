/*
 * Fills a RecyclerView with a client's orders, one reused row per Order. Each order's numeric
 * district, road, toll and service ids are turned into localized names through the runtime-data
 * lookup, and the binding chooses which row views to show. The constructor reads every status
 * label and format string once. setData and setOnClickListener hand in the list and the click
 * target, and onBindViewHolder reads both each time a row is bound. Because rows are recycled,
 * every branch of the binding sets visibility and text explicitly, so nothing from a previous
 * order survives, and clicks are reported upward as order ids rather than positions.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.adapters;

import android.content.Context;
import android.text.TextUtils;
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
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetTollListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderPaymentMethod;
import hk.renronor.smv.androidlibrary.ui.utils.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ListClientMyOrderAdapter extends RecyclerView.Adapter<ListSharedOrderItemViewHolder> {

    /**
     * Source for district, road, toll and service lookups by id. Each lookup may return null for
     * an id it does not know, so the binding code checks for null before reading a name.
     */
    private IRuntimeDataCommonOutput mRuntimeDataCommonOutput;
    private OnClickListener mOnClickListener;
    private List<Order> mOrders;
    private Context mContext;

    /**
     * Status header labels, read from resources once in the constructor so that binding a row does
     * not look them up again. The double-confirmed label is a format string that is filled with
     * the driver's nickname.
     */
    private String mStatusWaitingForDriver;
    private String mStatusArranging;
    private String mStatusDoubleConfirmed;
    private String mStatusInprogress;
    private String mStatusNoDriver;
    private String mStatusCancelling;
    private String mStatusCancelled;
    private String mStatusCompleted;

    /**
     * Format strings passed to String.format while binding. The toll-road one takes the joined
     * road and toll names, the hourly one the hours value, and the price one the order amount.
     */
    private String mTollRoadFormat;
    private String mHourlyFormat;
    private String mPriceTagStirng;
    private String mPriceFormat;
    private String mPriceQuoteString;

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Only keeps the list reference, without copying it or notifying the view. The rows change
     * when the RecyclerView next asks for the count and rebinds, so a caller that changes or
     * replaces the list needs to trigger that refresh.
     */
    public void setData(List<Order> orders) {
        mOrders = orders;
    }

    /**
     * The parameter type is assignable to the output interface held by the field, and only that
     * interface is used afterwards. The context is kept for the language and formatter lookups
     * made during binding.
     */
    public ListClientMyOrderAdapter(
            Context context,
            IRuntimeDataCommon runtimeDataCommonOutput) {
        mContext = context;
        mRuntimeDataCommonOutput = runtimeDataCommonOutput;
        mStatusWaitingForDriver = UIResource.getString(context, R.string.myorder_list_header_client_waitingfordriver);
        mStatusArranging = UIResource.getString(context, R.string.myorder_list_header_client_arranging);
        mStatusDoubleConfirmed = UIResource.getString(context, R.string.myorder_list_header_client_doubleconfirmed);
        mStatusInprogress = UIResource.getString(context, R.string.myorder_list_header_inprogress);
        mStatusNoDriver = UIResource.getString(context, R.string.myorder_list_header_client_nodriver);
        mStatusCancelling = UIResource.getString(context, R.string.myorder_list_header_cancelling);
        mStatusCancelled = UIResource.getString(context, R.string.myorder_list_header_cancelled);
        mStatusCompleted = UIResource.getString(context, R.string.myorder_list_header_completed);

        mTollRoadFormat = UIResource.getString(context, R.string.order_summary_tollroad);
        mHourlyFormat = UIResource.getString(context, R.string.order_summary_hourly);
        mPriceTagStirng = UIResource.getString(context, R.string.order_summary_price_tag_hkd);
        mPriceFormat = UIResource.getString(context, R.string.order_summary_price_format);
        mPriceQuoteString = UIResource.getString(context, R.string.order_summary_price_quote);
    }

    @Override
    public ListSharedOrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.element_viewholder_shared_order_item, parent, false);

        return new ListSharedOrderItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListSharedOrderItemViewHolder holder, int position) {
        // A new listener is set on every bind, replacing the one left from whatever order this
        // reused holder showed before. The holder supplies the position when the row is clicked.
        holder.setOnClickListener(new BaseViewHolder.OnClickListener() {
            @Override public void onClick(int position) {
                // The size check is repeated at click time because the list may have been replaced
                // or shortened since the row was bound. Clicks beyond the list, or with no
                // listener set, are dropped.
                if (mOrders != null && mOrders.size() > position && mOnClickListener != null) {
                    mOnClickListener.onClick(mOrders.get(position).orderId);
                }
            }
        });

        // For a position beyond the list, the row keeps whatever the holder showed last.
        if (mOrders != null && mOrders.size() > position) {
            Order item = mOrders.get(position);

            DateTimeFormatter formatter = DateTimeUtils.getFormatter(mContext);

            // The first district is the origin and, when there are two or more, the last is the
            // destination. For example, with four districts the origin is index 0 and the
            // destination index 3, and the two in between become the via count.
            GetDistrictListDTO.District districtStart = null;
            if (item.districts.size() > 0) {
                districtStart = mRuntimeDataCommonOutput.getDistrict(item.districts.get(0).districtId);
            }
            GetDistrictListDTO.District districtEnd = null;
            if (item.districts.size() > 1) {
                districtEnd = mRuntimeDataCommonOutput.getDistrict(item.districts.get(item.districts.size() - 1).districtId);
            }

            // Each of the three cases sets every district view it depends on, because a recycled
            // row may still show arrows or a via badge from an order with more districts.
            if (item.districts.size() == 0) {
                holder.districtsLayout.setVisibility(View.GONE);
            } else if (item.districts.size() == 1) {
                holder.districtsLayout.setVisibility(View.VISIBLE);
                holder.districtsOriginTextView.setVisibility(View.VISIBLE);
                holder.districtsDestinationTextView.setVisibility(View.GONE);
                holder.districtsArrow1ImageView.setVisibility(View.GONE);
                holder.districtsArrow2ImageView.setVisibility(View.GONE);
                holder.districtsViaImageView.setVisibility(View.GONE);
                // An id unknown to the runtime data yields null; the text of a reused row is then
                // cleared.
                if (districtStart != null) {
                    holder.districtsOriginTextView.setText(districtStart.name.get(UIResource.getCurrentLanguageString(mContext)));
                } else {
                    holder.districtsOriginTextView.setText("");
                }
            } else {
                holder.districtsLayout.setVisibility(View.VISIBLE);
                holder.districtsOriginTextView.setVisibility(View.VISIBLE);
                holder.districtsDestinationTextView.setVisibility(View.VISIBLE);
                holder.districtsArrow1ImageView.setVisibility(View.VISIBLE);
                if (districtStart != null) {
                    holder.districtsOriginTextView.setText(districtStart.name.get(UIResource.getCurrentLanguageString(mContext)));
                } else {
                    holder.districtsOriginTextView.setText("");
                }
                if (districtEnd != null) {
                    holder.districtsDestinationTextView.setText(districtEnd.name.get(UIResource.getCurrentLanguageString(mContext)));
                } else {
                    holder.districtsDestinationTextView.setText("");
                }

                // For example, two districts give only origin and destination, with the second
                // arrow and badge hidden. Five districts give a via count of 3, which is passed to
                // the drawable helper.
                if (item.districts.size() > 2) {
                    // districts between origin and destination are shown as a "via" count
                    int viaCount = item.districts.size() - 2;
                    int viaResourceId = DrawableHelper.getOrderViaNumberDrawable(mContext, viaCount);

                    holder.districtsArrow2ImageView.setVisibility(View.VISIBLE);
                    holder.districtsViaImageView.setVisibility(View.VISIBLE);
                    holder.districtsViaImageView.setImageResource(viaResourceId);
                } else {
                    holder.districtsArrow2ImageView.setVisibility(View.GONE);
                    holder.districtsViaImageView.setVisibility(View.GONE);
                }
            }

            // Road names come first, then toll names, each in list order, and ids unknown to the
            // runtime data are skipped. For example, roads A and B with toll T give "A, B, T"
            // inside the toll-road format. If every id is unknown, the line is hidden.
            List<String> roadsAndTolls = new ArrayList<>();
            for (Order.OrderRoad orderRoad : item.roads) {
                GetRoadListDTO.Road road = mRuntimeDataCommonOutput.getRoad(orderRoad.roadId);
                if (road != null) {
                    roadsAndTolls.add(road.name.get(UIResource.getCurrentLanguageString(mContext)));
                }
            }
            for (int orderToll : item.tolls) {
                GetTollListDTO.Toll toll = mRuntimeDataCommonOutput.getToll(orderToll);
                if (toll != null) {
                    roadsAndTolls.add(toll.name.get(UIResource.getCurrentLanguageString(mContext)));
                }
            }
            if (roadsAndTolls.size() > 0) {
                holder.tollRoadTextView.setVisibility(View.VISIBLE);
                holder.tollRoadTextView.setText(String.format(Locale.getDefault(), mTollRoadFormat, TextUtils.join(", ", roadsAndTolls)));
            } else {
                holder.tollRoadTextView.setVisibility(View.GONE);
            }

            // Same pattern as roads and tolls: unknown ids are skipped, and the line is hidden
            // when no name is left.
            List<String> services = new ArrayList<>();
            for (int orderService : item.services) {
                GetServiceListDTO.Service service = mRuntimeDataCommonOutput.getService(orderService);
                if (service != null) {
                    services.add(service.name.get(UIResource.getCurrentLanguageString(mContext)));
                }
            }
            if (services.size() > 0) {
                holder.servicesTextView.setVisibility(View.VISIBLE);
                holder.servicesTextView.setText(TextUtils.join(", ", services));
            } else {
                holder.servicesTextView.setVisibility(View.GONE);
            }

            // One charge marked as a quote is enough to show the quote text instead of the amount.
            // The loop does not stop early, which does not change the result.
            boolean quote = false;
            for (Order.OrderCharge charge : item.charges) {
                if (charge.quote) {
                    quote = true;
                }
            }

            // Any payment method other than cash or transfer, null included, hides both tags.
            if (item.paymentMethod == OrderPaymentMethod.Cash) {
                holder.paymentCashTagTextView.setVisibility(View.VISIBLE);
                holder.paymentTransferTagTextView.setVisibility(View.GONE);
            } else if (item.paymentMethod == OrderPaymentMethod.Transfer) {
                holder.paymentCashTagTextView.setVisibility(View.GONE);
                holder.paymentTransferTagTextView.setVisibility(View.VISIBLE);
            } else {
                holder.paymentCashTagTextView.setVisibility(View.GONE);
                holder.paymentTransferTagTextView.setVisibility(View.GONE);
            }

            if (quote) {
                holder.priceTextView.setText(mPriceQuoteString);
            } else {
                holder.priceTextView.setText(String.format(Locale.getDefault(), mPriceFormat, item.amount));
            }

            // An hourly value of 0 means no hourly line; any other value is put into the hourly
            // format.
            if (item.hourly == 0) {
                holder.hourlyTextView.setVisibility(View.GONE);
            } else {
                holder.hourlyTextView.setVisibility(View.VISIBLE);
                holder.hourlyTextView.setText(String.format(Locale.getDefault(), mHourlyFormat, item.hourly));
            }

            // bookingDate is read as seconds and multiplied by 1000L to get milliseconds. The long
            // literal makes the product long, so 90 becomes 90000 ms without int overflow. The
            // date part goes through the app formatter with a day/month pattern, and the time part
            // through a 24-hour pattern in the default locale and time zone, joined by a space.
            String dateTimeStr = String.format(
                    "%s %s",
                    formatter.getDateFriendly("dd/MM", new Date(item.bookingDate * 1000L)),
                    new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(item.bookingDate * 1000L)));
            holder.timeDetailTextView.setText(dateTimeStr);

            // isBlank treats null, empty and whitespace-only remarks alike and hides the view for
            // all of them.
            if (StringUtils.isBlank(item.remarks)) {
                holder.remarkTextView.setVisibility(View.GONE);
            } else {
                holder.remarkTextView.setVisibility(View.VISIBLE);
                holder.remarkTextView.setText(item.remarks);
            }

            // This list always shows the client icon and never the carrier line. Both are reset on
            // every bind because rows are recycled.
            holder.carrierTextView.setVisibility(View.GONE);
            holder.clientImageView.setVisibility(View.VISIBLE);

            // Every listed status makes the header visible again, because the default branch hides
            // it and a recycled row may still carry that hidden state.
            switch (item.status) {
                case WaitForDriver:
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderWaitingForDriver);
                    holder.statusTextView.setText(mStatusWaitingForDriver);
                    break;
                case Arranging:
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderArranging);
                    holder.statusTextView.setText(mStatusArranging);
                    break;
                case DoubleConfirmed:
                    // A missing driver fills the nickname slot with an empty string.
                    String statusText = String.format(mStatusDoubleConfirmed, item.driver != null ? item.driver.nickName : "");
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderDoubleConfirmed);
                    holder.statusTextView.setText(statusText);
                    break;
                case InProgress:
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderInprogress);
                    holder.statusTextView.setText(mStatusInprogress);
                    break;
                case NoDriver:
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderNoDriver);
                    holder.statusTextView.setText(mStatusNoDriver);
                    break;
                // Cancelling and Cancelled share one background color and differ only in text.
                case Cancelling:
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderCancel);
                    holder.statusTextView.setText(mStatusCancelling);
                    break;
                case Cancelled:
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderCancel);
                    holder.statusTextView.setText(mStatusCancelled);
                    break;
                case Completed:
                    holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setBackgroundResource(R.color.orderListHeaderCompleted);
                    holder.statusTextView.setText(mStatusCompleted);
                    break;
                default:
                    holder.statusTextView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty, so no rows are bound.
        return mOrders == null ? 0 : mOrders.size();
    }

    /**
     * The RecyclerView consults this only when stable ids are enabled. 0 is returned for a
     * position outside the list.
     */
    @Override
    public long getItemId(int position) {
        if (mOrders != null && mOrders.size() > position) {
            return mOrders.get(position).orderId;
        }
        return 0;
    }

    /**
     * Receives the order id of the clicked row, so the receiver does not need the adapter's list
     * to find the order.
     */
    public interface OnClickListener {
        void onClick(long orderId);
    }
}

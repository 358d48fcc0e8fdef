/*
 * Caches the child views of one order row so an adapter can fill them without repeated lookups.
 * The constructor resolves every view by id from the inflated row once and casts each one to its
 * widget type. It then registers the holder itself as the click listener on the row's main layout.
 */
package hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.base.BaseViewHolder;
import hk.renronor.smv.androidlibrary.ui.image.TintableImageView;

public class ListSharedOrderItemViewHolder extends BaseViewHolder {
    public final View layout;
    public final TextView statusTextView;
    public final View districtsLayout;
    public final TextView districtsOriginTextView;
    public final TextView districtsDestinationTextView;
    /**
     * TintableImageView comes from the companion library; these casts throw ClassCastException if
     * the layout uses a different view class for these ids.
     */
    public final TintableImageView districtsViaImageView;
    public final TintableImageView districtsArrow1ImageView;
    public final TintableImageView districtsArrow2ImageView;
    public final TextView tollRoadTextView;
    public final TextView servicesTextView;
    public final TextView paymentCashTagTextView;
    public final TextView paymentTransferTagTextView;
    public final TextView priceTextView;
    public final TextView hourlyTextView;
    public final TextView timeDetailTextView;
    public final TextView carrierTextView;
    public final TextView carrierVipTextView;
    public final ImageView clientImageView;
    public final TextView remarkTextView;

    public ListSharedOrderItemViewHolder(View itemView) {
        super(itemView);

        // findViewById returns null when an id is absent from the inflated row, so these fields
        // are non-null only if the row layout defines every id.
        layout = itemView.findViewById(R.id.llMain);
        statusTextView = (TextView) itemView.findViewById(R.id.tvStatus);
        districtsLayout = itemView.findViewById(R.id.llDistricts);
        districtsOriginTextView = (TextView) itemView.findViewById(R.id.tvDistrictOrigin);
        districtsDestinationTextView = (TextView) itemView.findViewById(R.id.tvDistrictDestination);
        districtsViaImageView = (TintableImageView) itemView.findViewById(R.id.ivDistrictVia);
        districtsArrow1ImageView = (TintableImageView) itemView.findViewById(R.id.ivDistrictArrow1);
        districtsArrow2ImageView = (TintableImageView) itemView.findViewById(R.id.ivDistrictArrow2);
        tollRoadTextView = (TextView) itemView.findViewById(R.id.tvTollRoad);
        servicesTextView = (TextView) itemView.findViewById(R.id.tvServices);
        paymentCashTagTextView = (TextView) itemView.findViewById(R.id.tvPaymentCashTag);
        paymentTransferTagTextView = (TextView) itemView.findViewById(R.id.tvPaymentTransferTag);
        priceTextView = (TextView) itemView.findViewById(R.id.tvPrice);
        hourlyTextView = (TextView) itemView.findViewById(R.id.tvHourly);
        timeDetailTextView = (TextView) itemView.findViewById(R.id.tvTimeDetail);
        carrierTextView = (TextView) itemView.findViewById(R.id.tvCarrier);
        carrierVipTextView = (TextView) itemView.findViewById(R.id.tvCarrierVip);
        clientImageView = (ImageView) itemView.findViewById(R.id.ivClient);
        remarkTextView = (TextView) itemView.findViewById(R.id.tvRemark);

        // The holder itself, which must be a View.OnClickListener through BaseViewHolder, is
        // registered on llMain only. A null layout here would throw a NullPointerException.
        layout.setOnClickListener(this);
    }
}

/*
 * Builds and submits a new order from a form covering places, route, services, booking time,
 * vehicle, tips and customer fields. Each choice is edited in a child fragment or a dialog and
 * stored in a field. It is then pushed into RouteOptionModel and OrderConstructionModel and
 * redrawn by renderInput. The two models report back through callbacks: route results fill the
 * route fields and feed the chosen roads into the order model, and price results fill the price
 * fields that renderInfo draws as a summary. submit copies the text fields into the order model
 * once a price exists, and the submit callbacks show a wait dialog, report failures, or pass the
 * new order id to Callback. The order choices survive recreation through onSaveInstanceState and
 * the restore step in onCreateView.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.gws.android.afragment.ui.fragmentmanage.FragmentStore;
import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetClientCustomerInfoCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverProfileCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetClientCustomerInfoParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverProfileParser;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataClient;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.models.InputValidationModel;
import hk.renronor.smv.androidlibrary.bg.models.geolocation.RouteOptionModel;
import hk.renronor.smv.androidlibrary.bg.models.order.OrderConstructionModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientCustomerInfoDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverProfileDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryPriceDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryRouteDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.ClientEnquiryPriceFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.ClientOrderFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.OrderWhere;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.time.TimeslotCalculator;
import hk.renronor.smv.androidlibrary.ui.helper.EnumTranslator;
import hk.renronor.smv.androidlibrary.ui.utils.DateTimeFormatter;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.picker.BookingDatePicker;
import hk.renronor.smv.androidlibrary.ui.views.picker.VehiclePicker;
import hk.renronor.smv.androidlibrary.ui.views.scrollview.MeasurableScrollView;
import hk.renronor.smv.androidlibrary.ui.views.selector.MaterialSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Implements the callbacks of the three child editors, both models and the API callers, so every
 * result comes back to this one object, updates its fields and triggers a redraw.
 */
public class NewOrderFragment extends BaseFragment implements NewOrderWhereFragment.Callback, NewOrderWhatFragment.Callback, RouteOptionModel.Callback, NewOrderRouteFragment.Callback, OrderConstructionModel.Callback, RequestCaller.CallerCallback {

    /**
     * Bundle keys for the serialized order choices, the route model's own saved state, and whether
     * the optional section was expanded by the user.
     */
    private static final String BUNDLETAG_STATEJSON = "neworderfragment:statejson";
    private static final String BUNDLETAG_ROUTEOPTIONMODEL = "neworderfragment:routeoptionmodel";
    private static final String BUNDLETAG_FORCESHOWMORE = "neworderfragment:forceshowmore";

    /**
     * Tags under which the child editors are added to the container; restoreFragments looks them
     * up again by the same tags after recreation.
     */
    private static final String TAG_FRAGMENTNEWORDERWHERE = "neworderfragment:fragmentneworderwhere";
    private static final String TAG_FRAGMENTNEWORDERROUTE = "neworderfragment:fragmentneworderroute";
    private static final String TAG_FRAGMENTNEWORDERWHAT = "neworderfragment:fragmentneworderwhat";

    /**
     * Receives the server-assigned order id after a successful submission; when it is null the
     * success is only logged.
     */
    private Callback mCallback;

    public void setCallback(Callback pCallback) {
        mCallback = pCallback;
    }

    public interface Callback {
        void orderSubmitted(long pOrderId);
    }

    /**
     * One Bundle created in setupApi and handed to both callers and both parsers.
     */
    private Bundle mBundle;

    /**
     * Each caller starts one request. onSuccess then asks the parser built for the same request to
     * parse the last response into its DTO.
     */
    private GetDriverProfileCaller mGetDriverProfileCaller;
    private GetClientCustomerInfoCaller mGetClientCustomerInfoCaller;

    private GetDriverProfileParser mGetDriverProfileParser;
    private GetClientCustomerInfoParser mGetClientCustomerInfoParser;

    /**
     * Non-cancelable wait dialog, shown from onOrderSubmitting and dismissed by each of the three
     * submit result callbacks.
     */
    private MaterialDialog mSubmittingDialog;

    /**
     * Runtime lookup data fetched under the "CLIENT" key. The common part resolves districts,
     * roads, services and vehicle type info. The client part lists allowed vehicle types, the
     * timeslot segmentation and the auto-add seconds used for the next timeslot.
     */
    private IRuntimeDataCommon mRuntimeDataCommon;
    private IRuntimeDataClient mRuntimeDataClient;

    private View mErrorLayout;
    private TextView mErrorTextView;
    private MeasurableScrollView mMainScrollView;
    private View mWhereUpperLayout;
    private View mWhereLowerLayout;
    private View mWhatWrapper;
    private View mWhenWrapper;
    private View mWhichWrapper;
    private View mMoreToggleView;
    private View mMoreWrapper;
    private View mTipsWrapper;

    private GestureDetector mRouteGestureDetector;
    private HorizontalScrollView mRouteScrollView;
    private TextView mRouteTextView;
    private TextView mWhereOriginTextView;
    private TextView mWhereViaTextView;
    private TextView mWhereDestinationTextView;
    private TextView mWhatTextView;
    private TextView mWhenDateTextView;
    private TextView mWhichVehicleTypeTextView;
    private TextView mWhichPassengersTextView;
    private TextView mTipsTextView;
    private View mWherePlaceholderView;
    private View mWhereLayout;
    private View mRouteAwaitingLayout;
    private View mRoutePlaceholderLayout;
    private View mRouteLayout;
    private EditText mCustomerNameEditText;
    private EditText mCustomerPhoneEditText;
    private EditText mRemarkEditText;
    private EditText mCouponEditText;
    private EditText mReferralEditText;
    private ImageView mTipsImageView;
    private View mLoadingLayout;
    private ProgressBar mLoadingProgressBar;
    private View mSummaryLayout;
    private ViewGroup mPriceContainerLayout;
    private ViewGroup mPriceRemarkContainerLayout;
    private View mPriceRemarkDividerView;
    private Button mSubmitButton;

    private GestureDetector mWhatGestureDetector;
    private HorizontalScrollView mWhatScrollView;
    private View mWhatPlaceholderView;

    private List<GetClientCustomerInfoDTO.Customer> mClientCustomers;

    /**
     * Child editors currently attached. Each is null while its editor is not shown, and the
     * dismiss methods reset it to null after removing it.
     */
    private NewOrderWhereFragment mNewOrderWhereFragment;
    private NewOrderRouteFragment mNewOrderRouteFragment;
    private NewOrderWhatFragment mNewOrderWhatFragment;

    /**
     * Snapshot of the order choices, serialized by DefaultObjectMapper into the saved-state bundle
     * and read back into the matching fields in onCreateView.
     */
    private static class StateContainer {
        public ArrayList<OrderWhere> orderWheres;
        public ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> orderRoutes;
        public ArrayList<ArrayList<Integer>> orderRouteSelections;
        public ArrayList<Integer> orderWhats;
        public Integer orderHourly;
        public Date orderWhen;
        public String orderVehicleType;
        public Integer orderPassenger;
    }

    /**
     * The route model turns places, vehicle type and booking time into route options. The order
     * model holds every order input, enquires the price and performs the submission.
     */
    private OrderConstructionModel mOrderConstructionModel;
    private RouteOptionModel mRouteOptionModel;

    /**
     * Stops in travel order: the first is the origin and the last is the destination, with any
     * entries between shown as via points.
     */
    private ArrayList<OrderWhere> mOrderWheres;
    /**
     * Route options and the selected roads are assigned only from the route model's callbacks or
     * from restored state. Inner selection entries are road ids resolved with getRoad, and a null
     * entry marks a selected segment without a named road.
     */
    private ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> mOrderRoutes;
    private ArrayList<ArrayList<Integer>> mOrderRouteSelections;
    private ArrayList<Integer> mOrderWhats;
    /**
     * Hours of hourly service; 0 means none. initialData turns null into 0.
     */
    private Integer mOrderHourly;

    /**
     * True while the route model, or respectively the price enquiry, is in flight. renderInfo
     * hides the summary while routes are pending and shows the loading card while either flag is
     * true.
     */
    private boolean mOrderRouteAwaiting = false;
    private boolean mOrderPriceAwaiting = false;

    /**
     * A null booking time means "now". The models then receive the next timeslot computed from
     * server time instead.
     */
    private Date mOrderWhen;
    private String mOrderVehicleType;
    private Integer mOrderPassenger;
    /**
     * Dialog content views are inflated once in onCreateView and reused each time their dialog is
     * shown, so the pickers keep their last selection between showings.
     */
    private BookingDatePicker mWhenBookingDatePicker;
    private View mWhenView;
    private View mWhichView;
    private MaterialDialog mWhenDialog;
    private MaterialDialog mWhichDialog;
    private MaterialDialog mTipsDialog;
    private VehiclePicker mWhichVehiclePicker;

    /**
     * Result of the last price enquiry. Every non-success price callback clears all four together,
     * and renderInfo needs the amount, the charges and the quote flag to draw a summary.
     */
    private Double mOrderAmount;
    private List<PostClientEnquiryPriceDTO.Charge> mOrderCharges;
    private List<PostClientEnquiryPriceDTO.PricelistRemark> mOrderPricelistRemarks;
    private Boolean mOrderNeedQuote;

    /**
     * Set once the user expands the optional section. It is saved in the bundle so that the
     * section stays open after recreation.
     */
    private boolean mForceShowMore;

    private MaterialSelector mTipsSelector;
    private View mTipsView;

    private String mDriverPhoneNumber;

    /**
     * One entry of the tips selector; the selector shows whatever toString returns.
     */
    private static class TipsValue {
        final String zoneString;
        final String valueFormat;

        TipsValue(String pZoneString, String pValueFormat, int pValue) {
            zoneString = pZoneString;
            valueFormat = pValueFormat;
            value = pValue;
        }
        final public int value;

        @Override
        public String toString() {
            // A value of 0 shows the zero-tip label. Any other value is formatted into
            // valueFormat, so 30 becomes valueFormat with 30 substituted.
            return value == 0 ? zoneString : String.format(valueFormat, value);
        }
    }

    /**
     * Options 0, 10, 20 … 100, eleven in all, built once in initialData. The chosen tip is null or
     * 0 when no tip is set.
     */
    private List<TipsValue> mTipsOptions;
    private Integer mOrderTips;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // Builds views, models, dialogs and touch handling first, then restores state, then loads
        // data. initial() reads fields that the restore step may have filled, so it must come
        // last.
        View view = pInflater.inflate(R.layout.fragment_neworder, pContainer, false);

        // Both lookups use the same key, so the common and client data refer to the same runtime
        // data set.
        mRuntimeDataCommon = RuntimeData.getCommon("CLIENT");
        mRuntimeDataClient = RuntimeData.getClient("CLIENT");

        mErrorLayout = view.findViewById(R.id.llError);
        mErrorTextView = view.findViewById(R.id.tvError);
        mMainScrollView = view.findViewById(R.id.svMain);
        mWhereUpperLayout = view.findViewById(R.id.llWhereUpper);
        mWhereLowerLayout = view.findViewById(R.id.llWhereLower);
        mWhatWrapper = view.findViewById(R.id.llWhatWrapper);
        mWhenWrapper = view.findViewById(R.id.llWhenWrapper);
        mWhichWrapper = view.findViewById(R.id.llWhichWrapper);
        mMoreToggleView = view.findViewById(R.id.tvMoreToggle);
        mMoreWrapper = view.findViewById(R.id.llMoreWrapper);
        mTipsWrapper = view.findViewById(R.id.llTipsWrapper);
        mWherePlaceholderView = view.findViewById(R.id.tvWherePlaceholder);
        mWhereLayout = view.findViewById(R.id.llWhere);
        mRouteAwaitingLayout = view.findViewById(R.id.tvRouteAwaiting);
        mRoutePlaceholderLayout = view.findViewById(R.id.tvRoutePlaceholder);
        mRouteLayout = view.findViewById(R.id.rlRoute);
        mRouteScrollView = view.findViewById(R.id.svRoute);
        mRouteTextView = view.findViewById(R.id.tvRoute);
        mWhereOriginTextView = view.findViewById(R.id.tvWhereOrigin);
        mWhereViaTextView = view.findViewById(R.id.tvWhereVia);
        mWhereDestinationTextView = view.findViewById(R.id.tvWhereDestination);
        mWhatPlaceholderView = view.findViewById(R.id.tvWhatPlaceholder);
        mWhatScrollView = view.findViewById(R.id.svWhat);
        mWhatTextView = view.findViewById(R.id.tvWhat);
        mWhenDateTextView = view.findViewById(R.id.tvWhenDate);
        mWhichVehicleTypeTextView = view.findViewById(R.id.tvWhichVehicleType);
        mWhichPassengersTextView = view.findViewById(R.id.tvWhichPassengers);
        mCustomerNameEditText = view.findViewById(R.id.etCustomerName);
        mCustomerPhoneEditText = view.findViewById(R.id.etCustomerPhone);
        mRemarkEditText = view.findViewById(R.id.etRemark);
        mCouponEditText = view.findViewById(R.id.etCoupon);
        mReferralEditText = view.findViewById(R.id.etReferral);
        mTipsImageView = view.findViewById(R.id.ivTips);
        mTipsTextView = view.findViewById(R.id.tvTips);
        mLoadingLayout = view.findViewById(R.id.cvLoading);
        mLoadingProgressBar = view.findViewById(R.id.prbLoading);
        mSummaryLayout = view.findViewById(R.id.cvSummary);
        mPriceContainerLayout = view.findViewById(R.id.llPriceContainer);
        mPriceRemarkContainerLayout = view.findViewById(R.id.llPriceRemarkContainer);
        mPriceRemarkDividerView = view.findViewById(R.id.vPriceRemarkDivider);
        mSubmitButton = view.findViewById(R.id.btnSubmit);

        // Both models run under the Guest role and report to this fragment. Their callbacks are
        // set before initialData sends the first changes.
        mRouteOptionModel = new RouteOptionModel(UserRole.Guest, SessionProvideModel.getInstance());
        mRouteOptionModel.setCallback(this);

        mOrderConstructionModel = new OrderConstructionModel(mRuntimeDataCommon, UserRole.Guest, SessionProvideModel.getInstance());
        mOrderConstructionModel.setCallback(this);

        // Tints the indeterminate spinner with the app's yellow, applying only the colour through
        // SRC_IN.
        mLoadingProgressBar.getIndeterminateDrawable().setColorFilter(UIResource.getColor(this, R.color.appStyleYellow), PorterDuff.Mode.SRC_IN);

        // Runs before state restore so that child editors the system has already re-created point
        // their callbacks at this new instance.
        restoreFragments(pSavedInstanceState);

        mWhenView = pInflater.inflate(R.layout.dialog_when_view, null);
        mWhenBookingDatePicker = mWhenView.findViewById(R.id.dtpBooking);
        // Minute choices follow the client timeslot segmentation, and "now" is taken from server
        // time, so past checks and defaults match the server clock rather than the device clock.
        mWhenBookingDatePicker.setMinuteSegment(new ArrayList(mRuntimeDataClient.listClientTimeslotSegmentation()));
        mWhenBookingDatePicker.setNowSource(() -> ServerTime.getServerTimeInDate());

        mWhichView = pInflater.inflate(R.layout.dialog_which_view, null);
        mWhichVehiclePicker = mWhichView.findViewById(R.id.vpVehicle);
        // Receives every known vehicle type plus the client's allowed types. Labels are translated
        // into the current language.
        mWhichVehiclePicker.setData(new ArrayList(mRuntimeDataCommon.listVehicleTypeInformation()), new ArrayList(mRuntimeDataClient.listClientVehicleTypes()));
        mWhichVehiclePicker.setVehicleTypeFormatter(pInformation -> EnumTranslator.translate(mRuntimeDataCommon, "VehicleType", pInformation.type, UIResource.getCurrentLanguage(this)));
        // A passenger count of 0 uses its own label; any other count, such as 3, is formatted into
        // the passenger format string.
        mWhichVehiclePicker.setPassengerFormatter(pPassenger -> pPassenger == 0 ? getStringSafety(R.string.neworder_which_passenger_zero) : String.format(Locale.getDefault(), getStringSafety(R.string.neworder_which_passenger_format), pPassenger));

        mTipsView = pInflater.inflate(R.layout.dialog_tips_view, null);
        mTipsSelector = mTipsView.findViewById(R.id.msSelector);

        // Each dialog is built once here and reused; the button lambdas return null because the
        // dialog API expects a Kotlin Unit-style result.
        mWhenDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        DialogCustomViewExtKt.customView(mWhenDialog, null, mWhenView, false, false, false, false);
        mWhenDialog.title(R.string.neworder_when_title, null);
        mWhenDialog.positiveButton(R.string.neworder_when_action_set, null, dialog -> {
            whenBookingSelected(dialog);
            return null;
        });
        mWhenDialog.negativeButton(R.string.neworder_when_action_now, null, dialog -> {
            whenNowSelected(dialog);
            return null;
        });
        // With auto-dismiss off, the buttons leave the dialog open. Each handler dismisses it only
        // after the input is accepted, so a rejected booking time keeps the dialog on screen.
        mWhenDialog.noAutoDismiss();

        mWhichDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        DialogCustomViewExtKt.customView(mWhichDialog, null, mWhichView, false, false, false, false);
        mWhichDialog.title(R.string.neworder_which_title, null);
        mWhichDialog.positiveButton(R.string.neworder_which_action_set, null, dialog -> {
            whichSelected(dialog);
            return null;
        });
        mWhichDialog.noAutoDismiss();

        mTipsDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        DialogCustomViewExtKt.customView(mTipsDialog, null, mTipsView, false, false, false, false);
        mTipsDialog.title(R.string.neworder_tips_title, null);
        mTipsDialog.positiveButton(R.string.common_control_button_ok, null, dialog -> {
            tipsSelected(dialog);
            return null;
        });
        mTipsDialog.noAutoDismiss();

        mSubmittingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        // The user cannot close this dialog. Only the submit result callbacks dismiss it.
        mSubmittingDialog.cancelable(false);
        mSubmittingDialog.message(R.string.common_please_wait, null, null);

        ensureDialogSafe(mWhenDialog);
        ensureDialogSafe(mWhichDialog);
        ensureDialogSafe(mTipsDialog);
        ensureDialogSafe(mSubmittingDialog);

        // A tap on the route scroll view opens the route editor, just as tapping the lower place
        // row does. Every other gesture returns false so the scroll view keeps handling it.
        mRouteGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                requestRouteFragment();

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) { }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) { }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // Same tap handling for the services scroll view, opening the services editor.
        mWhatGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                requestWhatFragment();

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) { }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) { }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // Restores the choices serialized in onSaveInstanceState. If reading fails, the fields
        // stay null and initialData falls back to defaults. The route model restore is then
        // skipped too, since it sits in the same try block.
        if (pSavedInstanceState != null) {
            try {
                StateContainer container = DefaultObjectMapper.get().readValue(pSavedInstanceState.getString(BUNDLETAG_STATEJSON), StateContainer.class);
                if (container != null) {
                    mOrderWheres = container.orderWheres;
                    mOrderRoutes = container.orderRoutes;
                    mOrderRouteSelections = container.orderRouteSelections;
                    mOrderWhats = container.orderWhats;
                    mOrderHourly = container.orderHourly;
                    mOrderWhen = container.orderWhen;
                    mOrderVehicleType = container.orderVehicleType;
                    mOrderPassenger = container.orderPassenger;
                }

                // Restoring the route model's own state is what lets initialData skip re-feeding
                // it when routes and selections were restored.
                mRouteOptionModel.restoreState(pSavedInstanceState.getString(BUNDLETAG_ROUTEOPTIONMODEL));
            }
            catch (Exception pException) {
                pException.printStackTrace();
            }

            // Read outside the try block, so the expanded state comes back even when the JSON
            // could not be read.
            mForceShowMore = pSavedInstanceState.getBoolean(BUNDLETAG_FORCESHOWMORE, false);
        }

        // setupApi must run before initial, because initial may call fetchData, which uses the
        // callers created here.
        setupApi();
        initial();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the order choices into a StateContainer. A serialization failure only prints the
        // stack trace and leaves the state key absent.
        try {
            StateContainer container = new StateContainer();
            container.orderWheres = mOrderWheres;
            container.orderRoutes = mOrderRoutes;
            container.orderRouteSelections = mOrderRouteSelections;
            container.orderWhats = mOrderWhats;
            container.orderHourly = mOrderHourly;
            container.orderWhen = mOrderWhen;
            container.orderVehicleType = mOrderVehicleType;

            container.orderPassenger = mOrderPassenger;

            outState.putString(BUNDLETAG_STATEJSON, DefaultObjectMapper.get().writeValueAsString(container));
            outState.putString(BUNDLETAG_ROUTEOPTIONMODEL, mRouteOptionModel.saveState());
        }
        catch (Exception pException) {
            pException.printStackTrace();
        }

        // Written outside the try block, so the expanded flag is saved even if serialization
        // failed.
        outState.putBoolean(BUNDLETAG_FORCESHOWMORE, mForceShowMore);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // Every click handler returns early when SClick.check rejects the click; otherwise it
        // opens its editor or dialog and logs a click event.
        mWhereUpperLayout.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            requestWhereFragment();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Button", "Where"));
        });

        mWhereLowerLayout.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            requestRouteFragment();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Route", "Where"));
        });
        // Mirrors the pressed state onto the lower place row while a finger is down. Returning the
        // detector's result lets the scroll view handle the touch itself whenever the detector
        // returns false, so horizontal scrolling still works.
        mRouteScrollView.setOnTouchListener((pView1, pEvent) -> {
            if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mWhereLowerLayout.setPressed(true);
            }
            else if (pEvent.getAction() == MotionEvent.ACTION_UP || pEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                mWhereLowerLayout.setPressed(false);
            }

            return mRouteGestureDetector.onTouchEvent(pEvent);
        });

        mWhatWrapper.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            requestWhatFragment();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Button", "What"));
        });
        // Same pressed-state mirroring and tap handling for the services row.
        mWhatScrollView.setOnTouchListener((pView1, pEvent) -> {
            if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mWhatWrapper.setPressed(true);
            }
            else if (pEvent.getAction() == MotionEvent.ACTION_UP || pEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                mWhatWrapper.setPressed(false);
            }

            return mWhatGestureDetector.onTouchEvent(pEvent);
        });

        mWhenWrapper.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            requestWhenDialog();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Button", "When"));
        });

        mWhichWrapper.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            requestWhichDialog();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Button", "Which"));
        });

        mTipsWrapper.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            requestTipsDialog();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Button", "Tips"));
        });

        mMoreToggleView.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            showMore();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Button", "More"));
        });

        mSubmitButton.setOnClickListener(pView1 -> {
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            submit();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("NewOrder-Button", "Submit"));
        });

        // First draw of the form and summary. With no price yet, renderInfo hides the summary and
        // shows the loading card only if an enquiry is already marked as in flight.
        renderInput();
        renderInfo();
    }

    @Override
    public void onResume() {
        super.onResume();

        mMainScrollView.requestFocus();
    }

    /**
     * Responses are matched to their request by comparing the caller. The paired parser then
     * delivers the DTO to the callbacks set in setupApi.
     */
    @Override
    public void onSuccess(RequestCaller pCaller) {
        if (pCaller.equals(mGetDriverProfileCaller)) {
            mGetDriverProfileParser.parseLast();
        }
        else if (pCaller.equals(mGetClientCustomerInfoCaller)) {
            mGetClientCustomerInfoParser.parseLast();
        }
    }

    @Override
    public void onFailure(RequestCaller pCaller, Exception pException) {

    }

    /**
     * Has three outcomes: a feature-unavailable error, a data error when initialData finds no
     * usable vehicle type, or the form shown with the profile and customer data requested.
     */
    private void initial() {
        if (AppStateModel.getInstance().isClientFeatureAvailable()) {
            if (initialData()) {
                mErrorLayout.setVisibility(View.GONE);
                mMainScrollView.setVisibility(View.VISIBLE);

                fetchData();
            }
            else {
                mErrorLayout.setVisibility(View.VISIBLE);
                mMainScrollView.setVisibility(View.GONE);

                mErrorTextView.setText(R.string.fragment_neworder_data_error);
            }
        }
        else {
            mErrorLayout.setVisibility(View.VISIBLE);
            mMainScrollView.setVisibility(View.GONE);

            mErrorTextView.setText(R.string.fragment_neworder_unavailable);
        }
    }

    /**
     * Fills defaults and pushes the current choices into both models. It returns false only when
     * no default vehicle type could be found.
     */
    private boolean initialData() {
        if (mOrderHourly == null) {
            mOrderHourly = 0;
        }

        // Picks the first vehicle type in the common list that the client also allows. For
        // example, if the common order is A, B, C and the client allows C and B, then B is chosen.
        // The `determined` flag stops both loops after the first match.
        if (mOrderVehicleType == null || mOrderPassenger == null) {
            Collection<String> clientVehicleTypes = mRuntimeDataClient.listClientVehicleTypes();

            boolean determined = false;
            for (GetVehicleInformationDTO.VehicleTypeInformation information : mRuntimeDataCommon.listVehicleTypeInformation()) {
                if (determined) {
                    break;
                }

                for (String clientVehicleType : clientVehicleTypes) {
                    if (determined) {
                        break;
                    }

                    if (information.type.equals(clientVehicleType)) {
                        mOrderVehicleType = information.type;
                        // Defaults to one passenger when the type carries any passengers, and
                        // otherwise to 0.
                        mOrderPassenger = information.passengers > 0 ? 1 : 0;
                        determined = true;
                    }
                }
            }
        }

        if (mTipsOptions == null) {
            mTipsOptions = new ArrayList<>();
            for (int value = 0; value <= 100 ; value += 10) {
                mTipsOptions.add(new TipsValue(UIResource.getString(this, R.string.neworder_tips_item_zone), UIResource.getString(this, R.string.neworder_tips_item_format), value));
            }
        }

        // Set on every call so that the selector is filled even after mTipsOptions was built in an
        // earlier pass.
        mTipsSelector.setData(mTipsOptions);

        if (mOrderVehicleType == null || mOrderPassenger == null) {
            return false;
        }

        // The route model is fed only when no routes were restored. Otherwise it keeps its state
        // restored from the bundle.
        if (mOrderRoutes == null || mOrderRouteSelections == null) {
            mRouteOptionModel.changeWhere(mOrderWheres);
            mRouteOptionModel.changeVehicleType(mOrderVehicleType);
            if (mOrderWhen != null) {
                // Models take booking times in whole seconds, so 90,500 ms becomes 90 s. Without a
                // chosen time, the next timeslot after the auto-add offset from server time is
                // sent.
                mRouteOptionModel.changeBookingDate(mOrderWhen.getTime() / 1000);
            }
            else {
                Date timeslot = TimeslotCalculator.getTimeslot(new ArrayList(mRuntimeDataClient.listClientTimeslotSegmentation()), mRuntimeDataClient.getClientTimeslotAutoAddInSecond(), ServerTime.getServerTimeInDate());
                mRouteOptionModel.changeBookingDate(timeslot.getTime() / 1000);
            }
        }

        // The order model always receives the full current input, restored or default, so it can
        // enquire a price right away.
        mOrderConstructionModel.changeTrip(mOrderWheres, mOrderRouteSelections);
        mOrderConstructionModel.changeService(mOrderWhats);
        mOrderConstructionModel.changeVehicleType(mOrderVehicleType);
        mOrderConstructionModel.changePassenger(mOrderPassenger);
        mOrderConstructionModel.changeHourly(mOrderHourly);
        if (mOrderWhen != null) {
            mOrderConstructionModel.changeBookingDate(mOrderWhen.getTime() / 1000);
        }
        else {
            Date timeslot = TimeslotCalculator.getTimeslot(new ArrayList(mRuntimeDataClient.listClientTimeslotSegmentation()), mRuntimeDataClient.getClientTimeslotAutoAddInSecond(), ServerTime.getServerTimeInDate());
            mOrderConstructionModel.changeBookingDate(timeslot.getTime() / 1000);
        }

        // The optional section stays collapsed behind the toggle only if the user never expanded
        // it, no positive tip is set, and the remark, coupon and referral fields are all empty.
        // Any of these opens it.
        if (!mForceShowMore && (mOrderTips == null || mOrderTips <= 0) && !StringUtils.isNotEmpty(mRemarkEditText.getText()) && !StringUtils.isNotEmpty(mCouponEditText.getText()) && !StringUtils.isNotEmpty(mReferralEditText.getText())) {
            mMoreToggleView.setVisibility(View.VISIBLE);
            mMoreWrapper.setVisibility(View.GONE);
        }
        else {
            mMoreToggleView.setVisibility(View.GONE);
            mMoreWrapper.setVisibility(View.VISIBLE);
        }

        return true;
    }

    private void initialCustomerData() {
        // Pre-fills the customer phone with the driver's phone, but only when both name and phone
        // are still empty, so typed input is never overwritten.
        if (StringUtils.isEmpty(mCustomerNameEditText.getText()) && StringUtils.isEmpty(mCustomerPhoneEditText.getText()) && StringUtils.isNotEmpty(mDriverPhoneNumber)) {
            mCustomerPhoneEditText.setText(mDriverPhoneNumber);
        }
    }

    private void initialReferral() {
        // Pre-fills the referral with the driver's phone only while the referral field is empty.
        if (StringUtils.isEmpty(mReferralEditText.getText()) && StringUtils.isNotEmpty(mDriverPhoneNumber)) {
            mReferralEditText.setText(mDriverPhoneNumber);
        }
    }

    private void setupApi() {
        // Both callers and both parsers are built on this same Bundle instance.
        mBundle = new Bundle();

        mGetDriverProfileCaller = new GetDriverProfileCaller(mBundle);
        mGetDriverProfileCaller.setCallerCallback(this);
        mGetClientCustomerInfoCaller = new GetClientCustomerInfoCaller(mBundle);
        mGetClientCustomerInfoCaller.setCallerCallback(this);

        mGetDriverProfileParser = new GetDriverProfileParser(mBundle);
        mGetDriverProfileParser.setCallback(new GetDriverProfileParser.Callback() {
            @Override
            public void onSuccess(GetDriverProfileDTO pDTO) {
                // The driver profile arrives asynchronously, so the pre-fill steps run here rather
                // than in initialData.
                mDriverPhoneNumber = pDTO.phoneNumber;

                initialCustomerData();
                initialReferral();
            }

            @Override
            public void onFailure(Exception pException) {

            }
        });
        mGetClientCustomerInfoParser = new GetClientCustomerInfoParser(mBundle);
        mGetClientCustomerInfoParser.setCallback(new GetClientCustomerInfoParser.Callback() {
            @Override
            public void onSuccess(GetClientCustomerInfoDTO pDTO) {
                mClientCustomers = pDTO.customers;
            }

            @Override
            public void onFailure(Exception pException) {

            }
        });
    }

    private void fetchData() {

        // The driver profile is requested under a Driver-role session and the customer info under
        // a Guest-role session. Each fetch starts once its session is granted.
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, pSession -> {
            mGetDriverProfileCaller.fetch(pSession.sessionId);
        });

        SessionProvideModel.getInstance().getSessionGranted(UserRole.Guest, pSession -> {
            mGetClientCustomerInfoCaller.fetch(pSession.sessionId);
        });
    }

    @Override
    public void onWhereUpdated(ArrayList<OrderWhere> pWheres) {
        // The new places go to the order model with the old road selections, and then to the route
        // model, which reports new routes through the onRouteOption callbacks.
        mOrderConstructionModel.changeTrip(pWheres, mOrderRouteSelections);
        mRouteOptionModel.changeWhere(pWheres);

        // Saved after both models are told, then redrawn, and the editor is closed.
        mOrderWheres = pWheres;

        renderInput();

        dismissWhereFragment();
    }

    @Override
    public void onWhereUnchange() {
        dismissWhereFragment();
    }

    @Override
    public void onWhatUpdated(int pHourly, ArrayList<Integer> pServices) {
        // Hours and services go to the order model first, then into the fields used by renderInput
        // and the saved state.
        mOrderConstructionModel.changeHourly(pHourly);
        mOrderConstructionModel.changeService(pServices);

        mOrderHourly = pHourly;
        mOrderWhats = pServices;

        renderInput();

        dismissWhatFragment();
    }

    @Override
    public void onWhatUnchange() {
        dismissWhatFragment();
    }

    @Override
    public void onRouteUpdated(ArrayList<ArrayList<Integer>> pSelection) {
        // Only the models are told here. mOrderRouteSelections changes when the route model
        // reports back through onRouteOptionChanged.
        mOrderConstructionModel.changeTrip(mOrderWheres, pSelection);
        mRouteOptionModel.updateSelection(mOrderRoutes, pSelection);

        dismissRouteFragment();
    }

    @Override
    public void onRouteUnchange() {
        dismissRouteFragment();
    }

    private void restoreFragments(Bundle pSavedInstanceState) {
        // Without a FragmentStore nothing can be looked up, so restoration is skipped.
        FragmentStore fragments = getFragmentStore();
        if (fragments == null) {
            return;
        }

        // Fragments are looked up only after recreation; on first creation the fields are already
        // null.
        if (pSavedInstanceState != null) {
            mNewOrderWhereFragment = (NewOrderWhereFragment) fragments.findFragmentByTag(TAG_FRAGMENTNEWORDERWHERE);
            mNewOrderWhatFragment = (NewOrderWhatFragment) fragments.findFragmentByTag(TAG_FRAGMENTNEWORDERWHAT);
            mNewOrderRouteFragment = (NewOrderRouteFragment) fragments.findFragmentByTag(TAG_FRAGMENTNEWORDERROUTE);
        }

        // Callbacks are not kept across recreation, so each found editor is pointed at this
        // instance again.
        if (mNewOrderWhereFragment != null) {
            mNewOrderWhereFragment.setCallback(this);
        }

        if (mNewOrderWhatFragment != null) {
            mNewOrderWhatFragment.setCallback(this);
        }

        if (mNewOrderRouteFragment != null) {
            mNewOrderRouteFragment.setCallback(this);
        }
    }

    private void requestWhereFragment() {
        FragmentStore fragments = getFragmentStore();
        if (fragments == null) {
            return;
        }

        if (mNewOrderWhereFragment != null) {
            // If this editor is already added, visible and on top of the container, a repeated
            // request does nothing. A stale editor is removed and a new one is built with the
            // current places.
            if (mNewOrderWhereFragment.isAdded() && mNewOrderWhereFragment.isVisible() && mNewOrderWhereFragment.equals(fragments.getTopFragment(R.id.flNewOrderContainer))) {
                return;
            }
            else {
                dismissWhereFragment();
            }
        }

        mNewOrderWhereFragment = new NewOrderWhereFragment();
        mNewOrderWhereFragment.setDefaultAnimation();
        mNewOrderWhereFragment.setCallback(this);
        mNewOrderWhereFragment.setData(mOrderWheres);
        fragments.add(R.id.flNewOrderContainer, mNewOrderWhereFragment, TAG_FRAGMENTNEWORDERWHERE);
    }

    private void dismissWhereFragment() {
        FragmentStore fragments = getFragmentStore();
        if (fragments == null) {
            return;
        }

        if (mNewOrderWhereFragment != null) {
            fragments.remove(R.id.flNewOrderContainer, mNewOrderWhereFragment);
            mNewOrderWhereFragment = null;
        }
    }

    private void requestRouteFragment() {
        // The route editor opens only once route options and selections exist. Otherwise a tap
        // does nothing.
        if (mOrderRoutes != null && mOrderRouteSelections != null) {
            FragmentStore fragments = getFragmentStore();
            if (fragments == null) {
                return;
            }

            if (mNewOrderRouteFragment != null) {
                if (mNewOrderRouteFragment.isAdded() && mNewOrderRouteFragment.isVisible() && mNewOrderRouteFragment.equals(fragments.getTopFragment(R.id.flNewOrderContainer))) {
                    return;
                }
                else {
                    dismissRouteFragment();
                }
            }

            mNewOrderRouteFragment = new NewOrderRouteFragment();
            mNewOrderRouteFragment.setDefaultAnimation();
            mNewOrderRouteFragment.setCallback(this);
            // The route editor receives the places, vehicle type, options and current selections,
            // and reports the new selection through onRouteUpdated.
            mNewOrderRouteFragment.setData(mOrderWheres, mOrderVehicleType, mOrderRoutes, mOrderRouteSelections);
            fragments.add(R.id.flNewOrderContainer, mNewOrderRouteFragment, TAG_FRAGMENTNEWORDERROUTE);
        }
    }

    private void dismissRouteFragment() {
        FragmentStore fragments = getFragmentStore();
        if (fragments == null) {
            return;
        }

        if (mNewOrderRouteFragment != null) {
            fragments.remove(R.id.flNewOrderContainer, mNewOrderRouteFragment);
            mNewOrderRouteFragment = null;
        }
    }

    private void requestWhatFragment() {
        FragmentStore fragments = getFragmentStore();
        if (fragments == null) {
            return;
        }

        if (mNewOrderWhatFragment != null) {
            if (mNewOrderWhatFragment.isAdded() && mNewOrderWhatFragment.isVisible() && mNewOrderWhatFragment.equals(fragments.getTopFragment(R.id.flNewOrderContainer))) {
                return;
            }
            else {
                dismissWhatFragment();
            }
        }

        mNewOrderWhatFragment = new NewOrderWhatFragment();
        mNewOrderWhatFragment.setDefaultAnimation();
        mNewOrderWhatFragment.setCallback(this);
        // The services editor starts from the current hours and services and reports back through
        // onWhatUpdated.
        mNewOrderWhatFragment.setData(mOrderHourly, mOrderWhats);
        fragments.add(R.id.flNewOrderContainer, mNewOrderWhatFragment, TAG_FRAGMENTNEWORDERWHAT);
    }

    private void dismissWhatFragment() {
        FragmentStore fragments = getFragmentStore();
        if (fragments == null) {
            return;
        }

        if (mNewOrderWhatFragment != null) {
            fragments.remove(R.id.flNewOrderContainer, mNewOrderWhatFragment);
            mNewOrderWhatFragment = null;
        }
    }

    private void requestWhenDialog() {
        // Preselects the chosen booking time, or the next timeslot when the order is for now.
        // setSelectedAsPossible takes the picker's nearest available choice.
        if (mOrderWhen == null) {
            Date timeslot = TimeslotCalculator.getTimeslot(new ArrayList(mRuntimeDataClient.listClientTimeslotSegmentation()), mRuntimeDataClient.getClientTimeslotAutoAddInSecond(), ServerTime.getServerTimeInDate());
            mWhenBookingDatePicker.setSelectedAsPossible(timeslot);
        } else {
            mWhenBookingDatePicker.setSelectedAsPossible(mOrderWhen);
        }

        mWhenDialog.show();
    }

    private void whenBookingSelected(MaterialDialog pDialog) {
        Date date = mWhenBookingDatePicker.getSelected();
        // A null selection or a time before server time shows a toast and returns, leaving the
        // dialog open.
        if (date == null) {
            ToastUtils.show(this, R.string.neworder_when_selected_null);
            return;
        }

        if (date.getTime() < ServerTime.getServerTimeInMillis()) {
            ToastUtils.show(this, R.string.neworder_when_selected_pass);
            return;
        }

        // Both models get the booking time in seconds, since vehicle availability and routes may
        // depend on it as well as the price.
        mRouteOptionModel.changeBookingDate(date.getTime() / 1000);
        mOrderConstructionModel.changeBookingDate(date.getTime() / 1000);

        mOrderWhen = date;

        renderInput();

        pDialog.dismiss();
    }

    private void whenNowSelected(MaterialDialog pDialog) {
        // "Now" still sends a concrete time, the next timeslot from server time, but mOrderWhen is
        // cleared so the form shows the now label.
        Date timeslot = TimeslotCalculator.getTimeslot(new ArrayList(mRuntimeDataClient.listClientTimeslotSegmentation()), mRuntimeDataClient.getClientTimeslotAutoAddInSecond(), ServerTime.getServerTimeInDate());
        mRouteOptionModel.changeBookingDate(timeslot.getTime() / 1000);
        mOrderConstructionModel.changeBookingDate(timeslot.getTime() / 1000);

        mOrderWhen = null;

        renderInput();

        pDialog.dismiss();
    }

    private void requestWhichDialog() {
        // Preselects the current vehicle and passenger count when both are known.
        if (mOrderVehicleType != null && mOrderPassenger != null) {
            mWhichVehiclePicker.setSelectedAsPossible(mOrderVehicleType, mOrderPassenger);
        }

        mWhichDialog.show();
    }

    private void whichSelected(MaterialDialog pDialog) {
        GetVehicleInformationDTO.VehicleTypeInformation vehicleType = mWhichVehiclePicker.getSelectedVehicleTypeInfo();
        Integer passenger = mWhichVehiclePicker.getSelectedPassenger();
        // Both a vehicle type and a passenger count must be picked; otherwise a toast is shown and
        // the dialog stays open.
        if (vehicleType == null || passenger == null) {
            ToastUtils.show(this, R.string.neworder_which_selected_null);
            return;
        }

        // The vehicle type goes to both models, because routes depend on it. The passenger count
        // goes only to the order model.
        mRouteOptionModel.changeVehicleType(vehicleType.type);
        mOrderConstructionModel.changeVehicleType(vehicleType.type);
        mOrderConstructionModel.changePassenger(passenger);

        mOrderVehicleType = vehicleType.type;
        mOrderPassenger = passenger;

        renderInput();

        pDialog.dismiss();
    }

    private void requestTipsDialog() {
        // Finds the option whose value equals the current tip. With no tip or no match the index
        // stays 0, the zero-tip option. The values are distinct, so at most one option matches.
        int index = 0;
        if (mOrderTips != null && mTipsOptions != null) {
            for (int i = 0 ; i < mTipsOptions.size(); i++) {
                if (mTipsOptions.get(i).value == mOrderTips) {
                    index = i;
                }
            }
        }

        mTipsSelector.setSelected(index);
        mTipsDialog.show();
    }

    private void tipsSelected(MaterialDialog pDialog) {
        // The selector index maps directly into mTipsOptions. For example, index 3 gives a tip of
        // 30.
        int index = mTipsSelector.getSelected();
        int value = mTipsOptions.get(index).value;

        mOrderConstructionModel.changeTips(value);

        mOrderTips = value;

        renderInput();

        pDialog.dismiss();
    }

    private void renderInput() {
        // With one stop, only the origin is shown. With two or more stops, origin, a via line and
        // the destination are shown. An empty or null list shows the placeholder.
        if (mOrderWheres != null && mOrderWheres.size() != 0) {
            mWherePlaceholderView.setVisibility(View.GONE);
            mWhereLayout.setVisibility(View.VISIBLE);

            String nameOrigin = mOrderWheres.size() > 0 ? mOrderWheres.get(0).name : null;
            // The destination is the last stop, so with two stops index 1 and with four stops
            // index 3. Each name gets its district in parentheses when the district id resolves.
            String nameDestination = mOrderWheres.size() > 1 ? mOrderWheres.get(mOrderWheres.size() - 1).name : null;
            GetDistrictListDTO.District districtOrigin = mOrderWheres.size() > 0 ? mRuntimeDataCommon.getDistrict(mOrderWheres.get(0).districtId) : null;
            GetDistrictListDTO.District districtDestination = mOrderWheres.size() > 1 ? mRuntimeDataCommon.getDistrict(mOrderWheres.get(mOrderWheres.size() - 1).districtId) : null;
            if (mOrderWheres.size() == 1) {
                mWhereOriginTextView.setVisibility(View.VISIBLE);
                mWhereViaTextView.setVisibility(View.GONE);
                mWhereDestinationTextView.setVisibility(View.GONE);
                if (districtOrigin != null) {
                    // District names are looked up by the current language string.
                    mWhereOriginTextView.setText(String.format(Locale.getDefault(), "%s (%s)", nameOrigin, districtOrigin.name.get(UIResource.getCurrentLanguageString(this))));
                }
                else {
                    mWhereOriginTextView.setText(nameOrigin);
                }
            }
            else {
                mWhereOriginTextView.setVisibility(View.VISIBLE);
                mWhereViaTextView.setVisibility(View.VISIBLE);
                mWhereDestinationTextView.setVisibility(View.VISIBLE);
                if (districtOrigin != null) {
                    mWhereOriginTextView.setText(String.format(Locale.getDefault(), "%s (%s)", nameOrigin, districtOrigin.name.get(UIResource.getCurrentLanguageString(this))));
                }
                else {
                    mWhereOriginTextView.setText(nameOrigin);
                }
                if (districtDestination != null) {
                    mWhereDestinationTextView.setText(String.format(Locale.getDefault(), "%s (%s)", nameDestination, districtDestination.name.get(UIResource.getCurrentLanguageString(this))));
                }
                else {
                    mWhereDestinationTextView.setText(nameDestination);
                }
                if (mOrderWheres.size() > 2) {
                    // Stops between origin and destination count as via points, so four stops give
                    // 2. Exactly two stops show the plain via label instead.
                    int via = mOrderWheres.size() - 2;
                    mWhereViaTextView.setText(String.format(getStringSafety(R.string.neworder_form_where_via_format), via));
                }
                else {
                    mWhereViaTextView.setText(R.string.neworder_form_where_via);
                }
            }
        }
        else {
            mWherePlaceholderView.setVisibility(View.VISIBLE);
            mWhereLayout.setVisibility(View.GONE);
        }

        // The route row has three states. Known routes show the named roads or a placeholder. A
        // pending enquiry shows the awaiting text. Otherwise the row is hidden.
        if (mOrderRoutes != null && mOrderRouteSelections != null) {
            mWhereLowerLayout.setVisibility(View.VISIBLE);

            List<String> roads = new ArrayList<>();
            for (ArrayList<Integer> selectedRoads : mOrderRouteSelections) {
                for (Integer road : selectedRoads) {
                    // Null entries and unknown road ids are left out of the road list. renderInfo
                    // treats a null entry as a missing toll.
                    if (road != null) {
                        GetRoadListDTO.Road obj = mRuntimeDataCommon.getRoad(road);
                        if (obj != null) {
                            roads.add(obj.name.get(UIResource.getCurrentLanguageString(this)));
                        }
                    }
                }
            }

            // Selections that hold no named roads show the route placeholder instead of an empty
            // road text.
            if (roads.size() == 0) {
                mRouteAwaitingLayout.setVisibility(View.GONE);
                mRoutePlaceholderLayout.setVisibility(View.VISIBLE);
                mRouteLayout.setVisibility(View.GONE);
            }
            else {
                mRouteAwaitingLayout.setVisibility(View.GONE);
                mRoutePlaceholderLayout.setVisibility(View.GONE);
                mRouteLayout.setVisibility(View.VISIBLE);

                mRouteTextView.setText(String.format(getStringSafety(R.string.neworder_form_road_format), StringUtils.join(roads, ", ")));
            }
        }
        else if (mOrderRouteAwaiting) {
            mWhereLowerLayout.setVisibility(View.VISIBLE);
            mRouteAwaitingLayout.setVisibility(View.VISIBLE);
            mRoutePlaceholderLayout.setVisibility(View.GONE);
            mRouteLayout.setVisibility(View.GONE);
        }
        else {
            mWhereLowerLayout.setVisibility(View.GONE);
        }

        // Hours come first, but only when positive, followed by each known service name. For
        // example, 2 hours plus two services gives three comma-joined items.
        List<String> services = new ArrayList<>();
        if (mOrderHourly != null && mOrderHourly > 0) {
            services.add(String.format(getStringSafety(R.string.neworder_form_what_hourly), mOrderHourly));
        }
        if (mOrderWhats != null) {
            for (int service : mOrderWhats) {
                GetServiceListDTO.Service obj = mRuntimeDataCommon.getService(service);
                if (obj != null) {
                    services.add(obj.name.get(UIResource.getCurrentLanguageString(this)));
                }
            }
        }
        if (services.size() == 0) {
            mWhatPlaceholderView.setVisibility(View.VISIBLE);
            mWhatScrollView.setVisibility(View.GONE);
        }
        else {
            mWhatPlaceholderView.setVisibility(View.GONE);
            mWhatScrollView.setVisibility(View.VISIBLE);
            mWhatTextView.setText(StringUtils.join(services, ", "));
        }

        // Booking time is shown as a friendly date label for the day plus a 24-hour clock time.
        if (mOrderWhen == null) {
            mWhenDateTextView.setText(getString(R.string.neworder_when_now));
        }
        else {
            String d = new DateTimeFormatter(getResources().getStringArray(R.array.datetime_formatter)).getDateFriendly("MM/dd", mOrderWhen);
            String t = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(mOrderWhen);

            mWhenDateTextView.setText(String.format(getStringSafety(R.string.neworder_when_booking), d, t));
        }

        // Vehicle and passenger text is updated only when both are set. Otherwise it keeps its
        // previous text.
        if (mOrderVehicleType != null && mOrderPassenger != null) {
            mWhichVehicleTypeTextView.setText(EnumTranslator.translate(mRuntimeDataCommon, "VehicleType", mOrderVehicleType, UIResource.getCurrentLanguage(this)));
            mWhichPassengersTextView.setText(mOrderPassenger == 0 ? getStringSafety(R.string.neworder_which_passenger_zero) : String.format(Locale.getDefault(), getStringSafety(R.string.neworder_which_passenger_format), mOrderPassenger));
        }

        // The tips icon's selected state mirrors whether a positive tip is set.
        if (mOrderTips == null || mOrderTips == 0) {
            mTipsTextView.setText(getStringSafety(R.string.neworder_form_tips_zone));
            mTipsImageView.setSelected(false);
        }
        else {
            mTipsTextView.setText(String.format(getStringSafety(R.string.neworder_form_tips_format), mOrderTips));
            mTipsImageView.setSelected(true);
        }
    }

    private void showMore() {
        // Sets the flag so that initialData and the saved state keep the section open.
        mForceShowMore = true;

        mMoreToggleView.setVisibility(View.GONE);
        mMoreWrapper.setVisibility(View.VISIBLE);
    }

    private void renderInfo() {
        // The summary is shown only when no routes are pending and a full price result is present.
        // Otherwise the loading card is shown while either enquiry is in flight, and neither while
        // both are idle.
        boolean valid = true;
        Activity activity = getActivity();
        // Views cannot be inflated without an activity, so nothing is redrawn until one is
        // attached.
        if (activity == null) {
            return;
        }

        if (mOrderRouteAwaiting) {
            valid = false;
        }

        if (mOrderAmount == null || mOrderCharges == null || mOrderNeedQuote == null) {
            valid = false;
        }
        else{
            // Price rows are rebuilt from scratch on every call so that results never pile up.
            mPriceContainerLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(activity);
            for (PostClientEnquiryPriceDTO.Charge charge : mOrderCharges) {
                // Zero-value charges are skipped, so only charges that change the total get a row.
                if (charge.value == 0) {
                    continue;
                }

                View itemView = inflater.inflate(R.layout.element_neworder_price_item, null);
                TextView tvTitle = itemView.findViewById(R.id.tvTitle);
                TextView tvPrice = itemView.findViewById(R.id.tvPrice);

                String title = EnumTranslator.translate(mRuntimeDataCommon, "OrderChargeItem", charge.item, UIResource.getCurrentLanguage(this));

                // A charge's own localized name wins. When it is empty, the translated charge item
                // enum is used instead.
                tvTitle.setText(StringUtils.defaultIfEmpty(charge.name.get(UIResource.getCurrentLanguageString(this)), title));
                tvPrice.setText(String.format(Locale.getDefault(), getStringSafety(R.string.neworder_form_price_format), charge.value));

                mPriceContainerLayout.addView(itemView);
            }

            View totalView = inflater.inflate(R.layout.element_neworder_price_total, null);
            TextView tvPrice = totalView.findViewById(R.id.tvPrice);

            // The total shows the quote text instead of an amount when the price needs a quote.
            tvPrice.setText(mOrderNeedQuote ? getStringSafety(R.string.neworder_form_price_quote) : String.format(Locale.getDefault(), getStringSafety(R.string.neworder_form_price_format), mOrderAmount));

            mPriceContainerLayout.addView(totalView);

            boolean hasRemark = false;
            if (mOrderPricelistRemarks != null) {
                hasRemark = false;
                mPriceRemarkContainerLayout.removeAllViews();

                for (PostClientEnquiryPriceDTO.PricelistRemark pricelistRemark : mOrderPricelistRemarks) {
                    // Inflating with the container as parent but not attaching gives the row its
                    // layout params before it is added.
                    View pricelistRemarkView = inflater.inflate(R.layout.element_neworder_priceremark, mPriceRemarkContainerLayout, false);
                    TextView tvName = pricelistRemarkView.findViewById(R.id.tvName);
                    TextView tvRemark = pricelistRemarkView.findViewById(R.id.tvRemark);

                    GetDistrictListDTO.District fromDistrict = mRuntimeDataCommon.getDistrict(pricelistRemark.from);
                    GetDistrictListDTO.District toDistrict = mRuntimeDataCommon.getDistrict(pricelistRemark.to);
                    String remark = pricelistRemark.remark.get(UIResource.getCurrentLanguageString(this));

                    // A remark row is added only when both districts resolve and the localized
                    // remark is not blank. The divider and container appear only if at least one
                    // row was added.
                    if (fromDistrict != null && toDistrict != null && !StringUtils.isBlank(remark)) {
                        tvName.setText(String.format(getStringSafety(R.string.neworder_form_pricelistremark_format), fromDistrict.name.get(UIResource.getCurrentLanguageString(this)), toDistrict.name.get(UIResource.getCurrentLanguageString(this))));
                        tvRemark.setText(remark);

                        mPriceRemarkContainerLayout.addView(pricelistRemarkView);

                        hasRemark = true;
                    }
                }
            }

            if (hasRemark) {
                mPriceRemarkDividerView.setVisibility(View.VISIBLE);
                mPriceRemarkContainerLayout.setVisibility(View.VISIBLE);
            }
            else {
                mPriceRemarkDividerView.setVisibility(View.GONE);
                mPriceRemarkContainerLayout.setVisibility(View.GONE);
            }

            // Any null road in the selections means a segment without a named road, which adds the
            // toll-fee notice below the prices.
            boolean tollMissing = false;
            if (mOrderRouteSelections != null) {
                for (ArrayList<Integer> roads : mOrderRouteSelections) {
                    for (Integer road : roads) {
                        if (road == null) {
                            tollMissing = true;
                        }
                    }
                }
            }
            if (tollMissing) {
                View tollFeeView = inflater.inflate(R.layout.element_neworder_price_tollfee, null);
                mPriceContainerLayout.addView(tollFeeView);
            }

            // The carry-goods notice is appended after every price list.
            View carryView = inflater.inflate(R.layout.element_neworder_price_carrygoods, null);
            mPriceContainerLayout.addView(carryView);
        }

        // A price that arrives while routes are still pending is drawn into the hidden summary,
        // and it becomes visible once the routes are settled.
        if (valid) {
            mSummaryLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
        }
        else {
            mSummaryLayout.setVisibility(View.GONE);
            if (mOrderRouteAwaiting || mOrderPriceAwaiting) {
                mLoadingLayout.setVisibility(View.VISIBLE);
            }
            else {
                mLoadingLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRouteOptionInsufficientData() {
        // Without enough input for routes, the route state is cleared and not pending, so
        // renderInput hides the route row.
        mOrderRoutes = null;
        mOrderRouteSelections = null;
        mOrderRouteAwaiting = false;

        renderInput();
        renderInfo();
    }

    @Override
    public void onRouteOptionAwaiting() {
        mOrderRoutes = null;
        mOrderRouteSelections = null;
        // Clearing the routes while marking them pending makes renderInput show the awaiting text
        // and renderInfo hide the summary behind the loading card.
        mOrderRouteAwaiting = true;

        renderInput();
        renderInfo();
    }

    @Override
    public void onRouteOptionChanged(ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> pRoutes, ArrayList<ArrayList<Integer>> pSelection) {
        // The new selection goes to the order model with the current places before it is stored,
        // which can start a new price enquiry.
        mOrderConstructionModel.changeTrip(mOrderWheres, pSelection);

        mOrderRoutes = pRoutes;
        mOrderRouteSelections = pSelection;
        mOrderRouteAwaiting = false;

        renderInput();
        renderInfo();
    }

    @Override
    public void onRouteOptionException() {
        // A route error clears the route state just like missing data does, hiding the route row
        // and ending the pending state.
        mOrderRoutes = null;
        mOrderRouteSelections = null;
        mOrderRouteAwaiting = false;

        renderInput();
        renderInfo();
    }

    @Override
    public void onOrderConstructorPriceInsufficientData() {
        // Each price callback first resets the amount, charges, remarks and quote flag together.
        // Only success fills them, so renderInfo never mixes old and new results.
        mOrderAmount = null;
        mOrderCharges = null;
        mOrderPricelistRemarks = null;
        mOrderNeedQuote = null;
        mOrderPriceAwaiting = false;

        renderInfo();
    }

    @Override
    public void onOrderConstructorPriceEnquiring() {
        mOrderAmount = null;
        mOrderCharges = null;
        mOrderPricelistRemarks = null;
        mOrderNeedQuote = null;
        // Marks the enquiry as pending so that renderInfo shows the loading card.
        mOrderPriceAwaiting = true;

        renderInfo();
    }

    @Override
    public void onOrderConstructorPriceSuccess(double pAmount, List<PostClientEnquiryPriceDTO.Charge> pCharges, List<PostClientEnquiryPriceDTO.PricelistRemark> pPricelistRemarks, boolean pNeedQuote) {
        mOrderAmount = pAmount;
        mOrderCharges = pCharges;
        mOrderPricelistRemarks = pPricelistRemarks;
        mOrderNeedQuote = pNeedQuote;
        mOrderPriceAwaiting = false;

        renderInfo();
    }

    @Override
    public void onOrderConstructorPriceFailure(ClientEnquiryPriceFailReason pFailure) {
        mOrderAmount = null;
        mOrderCharges = null;
        mOrderPricelistRemarks = null;
        mOrderNeedQuote = null;
        mOrderPriceAwaiting = false;

        // After the summary is cleared, a dialog explains the failure. For a coupon failure, its
        // OK button focuses and selects the coupon field for editing.
        renderInfo();

        Activity activity = getActivity();
        if (activity != null) {
            MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());

            switch (pFailure) {
                case UnusableCouponCode:
                    dialog.title(R.string.error_dialog_common_title, null);
                    dialog.message(R.string.neworder_enquiryprice_unusable_couponcode, null, null);
                    dialog.positiveButton(R.string.common_control_button_ok, null, pDialog -> {
                        mCouponEditText.requestFocus();
                        mCouponEditText.selectAll();

                        pDialog.dismiss();
                        return null;
                    });
                    break;
                default:
                    dialog.title(R.string.error_dialog_common_title, null);
                    dialog.message(R.string.neworder_enquiryprice_other_error, null, null);
                    dialog.positiveButton(R.string.common_control_button_ok, null, pDialog -> {
                        pDialog.dismiss();
                        return null;
                    });
                    break;
            }

            dialog.show();
            // Each failure dialog is a fresh instance, shown and passed to ensureDialogSafe like
            // the dialogs built in onCreateView.
            ensureDialogSafe(dialog);
        }
    }

    @Override
    public void onOrderConstructorPriceException(Exception pException) {
        mOrderAmount = null;
        mOrderCharges = null;
        mOrderPricelistRemarks = null;
        mOrderNeedQuote = null;
        mOrderPriceAwaiting = false;

        renderInfo();

        // An enquiry exception clears the price and shows only the generic exception toast.
        ToastUtils.show(this, R.string.common_exception);
    }

    /**
     * Does nothing until the order model holds a price. Then it checks the customer name and
     * phone, focusing the first bad field with a toast.
     */
    private synchronized void submit() {
        if (!mOrderConstructionModel.isGotPrice()) {
            return;
        }

        if (StringUtils.isBlank(mCustomerNameEditText.getText())) {
            mCustomerNameEditText.requestFocus();

            ToastUtils.show(this, R.string.neworder_submitcheck_customer_name_empty);

            return;
        }

        // Phone validity is decided by InputValidationModel, which is applied to whatever text is
        // in the field, including a pre-filled driver phone.
        if (!InputValidationModel.isValidPhoneNumber(mCustomerPhoneEditText.getText())) {
            mCustomerPhoneEditText.requestFocus();

            ToastUtils.show(this, R.string.neworder_submitcheck_customer_phone_invalid);

            return;
        }

        // Text fields are copied into the order model only at submit time, not as the user types.
        mOrderConstructionModel.changeCustomerName(mCustomerNameEditText.getText().toString());
        mOrderConstructionModel.changeCustomerPhoneNumber(mCustomerPhoneEditText.getText().toString());
        mOrderConstructionModel.changeRemark(mRemarkEditText.getText().toString());
        // The coupon list always holds exactly one entry: the field's text, even when that text is
        // empty.
        mOrderConstructionModel.changeCouponCodes(new ArrayList<String>() {{
            add(mCouponEditText.getText().toString());
        }});
        mOrderConstructionModel.changeReferral(mReferralEditText.getText().toString());

        // The order model reports through onOrderSubmitting and then one of the submitted, failure
        // or exception callbacks.
        mOrderConstructionModel.submit();
    }

    @Override
    public void onOrderSubmitting() {
        // Blocks the form with the non-cancelable wait dialog until a result callback dismisses
        // it.
        mSubmittingDialog.show();
    }

    @Override
    public void onOrderSubmitted(long pOrderId) {
        // Dismisses the wait dialog, hands the new order id to the host if one is registered, and
        // logs a success event.
        mSubmittingDialog.dismiss();

        if (mCallback != null) {
            mCallback.orderSubmitted(pOrderId);
        }

        Answers.getInstance().logCustom(new CustomEvent("create-order")
                .putCustomAttribute("Result", "Success"));
    }

    @Override
    public void onOrderSubmitFailure(ClientOrderFailReason pFailure) {
        mSubmittingDialog.dismiss();

        Activity activity = getActivity();
        if (activity != null) {
            MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());

            // All input-validation failures share one generic message. Customer info failures
            // focus the phone field, coupon failures focus the coupon field, and any other reason
            // gets the generic error message.
            switch (pFailure) {
                case InvalidHourly:
                case InvalidTrip:
                case InvalidDistrict:
                case InvalidService:
                case InvalidToll:
                case InvalidBooking:
                case InvalidVehicle:
                case InvalidRemark:
                case InvalidTip:
                case InvalidReferral:
                case InvalidPostItem:
                    dialog.title(R.string.error_dialog_common_title, null);
                    dialog.message(R.string.neworder_submit_invalid_input, null, null);
                    dialog.positiveButton(R.string.common_control_button_ok, null, pDialog -> {
                        pDialog.dismiss();
                        return null;
                    });
                    break;
                case InvalidCustomerInfo:
                    dialog.title(R.string.error_dialog_common_title, null);
                    dialog.message(R.string.neworder_submit_customer_info, null, null);
                    dialog.positiveButton(R.string.common_control_button_ok, null, pDialog -> {
                        mCustomerPhoneEditText.requestFocus();
                        mCustomerPhoneEditText.selectAll();

                        pDialog.dismiss();
                        return null;
                    });
                    break;
                case UnusableCouponCode:
                    dialog.title(R.string.error_dialog_common_title, null);
                    dialog.message(R.string.neworder_submit_unusable_couponcode, null, null);
                    dialog.positiveButton(R.string.common_control_button_ok, null, pDialog -> {
                        mCouponEditText.requestFocus();
                        mCouponEditText.selectAll();

                        pDialog.dismiss();
                        return null;
                    });
                    break;
                default:
                    dialog.title(R.string.error_dialog_common_title, null);
                    dialog.message(R.string.neworder_submit_other_error, null, null);
                    dialog.positiveButton(R.string.common_control_button_ok, null, pDialog -> {
                        pDialog.dismiss();
                        return null;
                    });
                    break;
            }

            dialog.show();
            ensureDialogSafe(dialog);
        }

        // The failure event records the reason's name.
        Answers.getInstance().logCustom(new CustomEvent("create-order")
                .putCustomAttribute("Result", "Failure")
                .putCustomAttribute("Failure", pFailure.toString()));
    }

    @Override
    public void onOrderSubmitException(Exception pException) {
        mSubmittingDialog.dismiss();

        ToastUtils.show(this, R.string.common_exception);

        // The exception event records the full stack trace as text.
        Answers.getInstance().logCustom(new CustomEvent("create-order")
                .putCustomAttribute("Result", "Exception")
                .putCustomAttribute("Exception", ExceptionUtils.getStackTrace(pException)));
    }

    /**
     * Call log entry holding a number, a display name and a numeric date.
     */
    private static class CallLogDescription {
        public String number;
        public String displayName;
        public long date;

        @Override
        public boolean equals(Object pOther) {
            if (pOther instanceof CallLogDescription) {
                // Equality compares only the number strings, so two entries with the same number
                // but different names or dates are equal.
                return ((CallLogDescription) pOther).number.equals(number);
            }

            return false;
        }
    }
}

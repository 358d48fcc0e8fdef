/*
 * Holds the client's in-progress order choices, re-quotes the price whenever a price-affecting
 * choice changes, and submits the finished order. Each change method is synchronized and replaces
 * one part of the state; the ones for trip, services, vehicle type, hours, booking date, coupons
 * and tips call priceRelatedComponentChanged, which starts an enquiry only once there is a stop, a
 * vehicle type and a positive booking date. Every enquiry gets its own Bundle, caller and parser
 * plus a new token, so replies from superseded enquiries are dropped. submit sends all stored
 * fields, guarded by mSubmitting until the reply or error arrives, and results go to the optional
 * Callback.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientEnquiryPriceCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientEnquiryPriceParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientOrderParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetServiceListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryPriceDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.ClientEnquiryPriceFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.ClientOrderFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.OrderWhere;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Model to get the enquiry price and submit order for client.
 * Update components here on every step when client choose something in ordering session.
 */
public class OrderConstructionModel implements RequestCaller.CallerCallback {

    public interface Callback {
        void onOrderConstructorPriceEnquiring();

        void onOrderConstructorPriceException(Exception exception);

        /**
         * Gets the enum form of the server's fail reason; a reason that matches no constant
         * arrives as onOrderConstructorPriceException instead.
         */
        void onOrderConstructorPriceFailure(final ClientEnquiryPriceFailReason clientEnquiryPriceFailReason);

        void onOrderConstructorPriceInsufficientData();

        /**
         * needQuote is the model's own flag from changeService, not a value from the price reply.
         */
        void onOrderConstructorPriceSuccess(final double amount, final List<PostClientEnquiryPriceDTO.Charge> charges, final List<PostClientEnquiryPriceDTO.PricelistRemark> pricelistRemarks, final boolean needQuote);

        void onOrderSubmitException(Exception exception);

        void onOrderSubmitFailure(final ClientOrderFailReason clientOrderFailReason);

        void onOrderSubmitted(final long orderId);

        void onOrderSubmitting();
    }

    /**
     * The six district lists are parallel: changeTrip appends one entry to each per stop, so the
     * same index refers to the same stop.
     */
    private List<Integer> mDistrictIds;
    private List<String> mDistrictNames;
    private List<String> mDistrictAddresses;
    private List<Double> mDistrictLats;
    private List<Double> mDistrictLngs;
    private List<Integer> mDistrictSequences;
    /**
     * Road ids and their sequences are parallel too; their sequence numbers share one counter with
     * mDistrictSequences, as built in changeTrip.
     */
    private List<Integer> mRoadIds;
    private List<Integer> mRoadSequences;
    private List<Integer> mServiceIds;
    private List<String> mCouponCodes;
    private String mVehicleType;
    private int mPassenger;
    private int mHourly;
    private long mBookingDate;
    private int mTips;
    private String mRemark;
    private String mReferral;
    private String mCustomerName;
    private String mCustomerPhoneNumber;

    /**
     * True when any chosen service's pricing has quote set; recomputed from scratch by each
     * changeService call.
     */
    private boolean mNeedQuote;

    /**
     * Set by submit and cleared by submitSuccess or submitFail, so a second submit while one is
     * pending is ignored.
     */
    private boolean mSubmitting;

    private UserRole mUserRole;
    private SessionProvider mSessionProvider;

    private PostClientOrderCaller mPostClientOrderCaller;
    private PostClientOrderParser mPostClientOrderParser;
    private Bundle mBundle;

    /**
     * False from the start of each enquiry until a successful reply to the latest one.
     */
    private boolean mGotPrice;

    /**
     * Incremented for every enquiry; each enquiry's handlers compare it with the value they
     * captured and stay silent if a newer enquiry has started. Starting at Integer.MIN_VALUE, the
     * first enquiry gets MIN_VALUE + 1.
     */
    private int mCurrentEnquiryPriceToken;

    private IRuntimeDataCommonOutput mRuntimeDataCommonOutput;

    private Callback mCallback;

    public OrderConstructionModel(final IRuntimeDataCommonOutput runtimeDataCommonOutput, final UserRole userRole, final SessionProvider sessionProvider) {
        mDistrictIds = new ArrayList<>();
        mDistrictNames = new ArrayList<>();
        mDistrictAddresses = new ArrayList<>();
        mDistrictLats = new ArrayList<>();
        mDistrictLngs = new ArrayList<>();
        mDistrictSequences = new ArrayList<>();
        mRoadIds = new ArrayList<>();
        mRoadSequences = new ArrayList<>();
        mServiceIds = new ArrayList<>();
        mCouponCodes = new ArrayList<>();
        // Text fields start empty rather than null; mVehicleType starts null, which blocks price
        // enquiry until it is set.
        mRemark = "";
        mReferral = "";
        mCustomerName = "";
        mCustomerPhoneNumber = "";

        mCurrentEnquiryPriceToken = Integer.MIN_VALUE;

        mRuntimeDataCommonOutput = runtimeDataCommonOutput;
        mUserRole = userRole;
        mSessionProvider = sessionProvider;

        // Only the submission caller and parser are built here; the price enquiry ones are created
        // per call in enquiryPrice.
        setupApi();
    }

    public void setCallback(final Callback callback) {
        mCallback = callback;
    }

    /**
     * True only after the latest enquiry returned success; it is reset when a new enquiry starts,
     * not when the data becomes insufficient.
     */
    public boolean isGotPrice() {
        return mGotPrice;
    }

    @Override
    public void onSuccess(final RequestCaller requestCaller) {
        // Only the submission caller reports here; price enquiries use their own callbacks set in
        // enquiryPrice.
        if (requestCaller.equals(mPostClientOrderCaller)) {
            mPostClientOrderParser.parseLast();
        }
    }

    @Override
    public void onFailure(final RequestCaller requestCaller, final Exception exception) {
        if (requestCaller.equals(mPostClientOrderCaller)) {
            submitFail(exception);
        }
    }

    /**
     * Rebuilds all district and road lists from the given stops, numbering stops and roads with
     * one running sequence in route order. Example: two stops with road lists [[5, null, 7], []]
     * give district sequences [0, 3], road ids [5, 7] and road sequences [1, 2]; the null is
     * skipped without using a number. Stops beyond the end of rawRoadIds get no roads, and a null
     * orderWheres leaves every list empty, so the price check reports insufficient data.
     */
    public synchronized void changeTrip(final ArrayList<OrderWhere> orderWheres, final ArrayList<ArrayList<Integer>> rawRoadIds) {
        mDistrictIds.clear();
        mDistrictNames.clear();
        mDistrictAddresses.clear();
        mDistrictLats.clear();
        mDistrictLngs.clear();
        mDistrictSequences.clear();
        mRoadIds.clear();
        mRoadSequences.clear();

        if (orderWheres != null) {
            final ArrayList<ArrayList<Integer>> roadIds;
            // A null road list is treated as no roads for every stop.
            if (rawRoadIds != null) {
                roadIds = rawRoadIds;
            } else {
                roadIds = new ArrayList<>();
            }

            int currentSequence = 0;

            for (int index = 0; index < orderWheres.size(); index++) {
                final OrderWhere orderWhere = orderWheres.get(index);
                mDistrictIds.add(orderWhere.districtId);
                mDistrictSequences.add(currentSequence);
                mDistrictNames.add(orderWhere.name);
                mDistrictAddresses.add(orderWhere.address);
                mDistrictLats.add(orderWhere.latitude);
                mDistrictLngs.add(orderWhere.longitude);

                // The stop takes its number before its roads, so its roads follow it in sequence.
                currentSequence++;

                if (roadIds.size() > index) {
                    final ArrayList<Integer> innerRoadIds = roadIds.get(index);
                    for (int innerIndex = 0; innerIndex < innerRoadIds.size(); innerIndex++) {
                        final Integer roadId = innerRoadIds.get(innerIndex);
                        if (roadId == null) {
                            continue;
                        }

                        mRoadIds.add(roadId);
                        mRoadSequences.add(currentSequence);

                        currentSequence++;
                    }
                }
            }
        }

        priceRelatedComponentChanged();
    }

    /**
     * Replaces the service set; null ids are kept in mServiceIds but skipped when computing
     * mNeedQuote, and a service unknown to mRuntimeDataCommonOutput or without pricing counts as
     * needing no quote.
     */
    public synchronized void changeService(final ArrayList<Integer> serviceIds) {
        mServiceIds.clear();
        mNeedQuote = false;

        if (serviceIds != null) {
            mServiceIds.addAll(serviceIds);

            // A quote is needed when any of the services needs one.
            for (final Integer serviceId : mServiceIds) {
                if (serviceId == null) {
                    continue;
                }

                final GetServiceListDTO.Service service = mRuntimeDataCommonOutput.getService(serviceId);

                if (service != null && service.pricing != null && service.pricing.quote) {
                    mNeedQuote = true;
                }
            }
        }

        priceRelatedComponentChanged();
    }

    public synchronized void changeVehicleType(final String vehicleType) {
        mVehicleType = vehicleType;

        priceRelatedComponentChanged();
    }

    /**
     * Passenger count, remark, referral and customer details are not price inputs; they are sent
     * only by submit and start no enquiry.
     */
    public synchronized void changePassenger(final int passenger) {
        mPassenger = passenger;
    }

    public synchronized void changeHourly(final int hourly) {
        mHourly = hourly;

        priceRelatedComponentChanged();
    }

    public synchronized void changeBookingDate(final long bookingDate) {
        mBookingDate = bookingDate;

        priceRelatedComponentChanged();
    }

    public synchronized void changeRemark(final String remark) {
        mRemark = remark;
    }

    /**
     * Blank codes (null, empty or whitespace only) are dropped before storing.
     */
    public synchronized void changeCouponCodes(final ArrayList<String> couponCodes) {
        mCouponCodes.clear();

        if (couponCodes != null) {
            for (final String couponCode : couponCodes) {
                if (StringUtils.isBlank(couponCode)) {
                    continue;
                }

                mCouponCodes.add(couponCode);
            }
        }

        priceRelatedComponentChanged();
    }

    public synchronized void changeTips(final int tips) {
        mTips = tips;

        priceRelatedComponentChanged();
    }

    public synchronized void changeReferral(final String referral) {
        mReferral = referral;
    }

    public synchronized void changeCustomerName(final String customerName) {
        mCustomerName = customerName;
    }

    public synchronized void changeCustomerPhoneNumber(final String customerPhoneNumber) {
        mCustomerPhoneNumber = customerPhoneNumber;
    }

    /**
     * A price needs at least one stop, a non-empty vehicle type and a booking date above zero;
     * otherwise the listener gets onOrderConstructorPriceInsufficientData and no request is made.
     * Services, coupons, hours and tips are sent but not required.
     */
    private synchronized void priceRelatedComponentChanged() {
        if (mDistrictIds.size() > 0 && StringUtils.isNotEmpty(mVehicleType) && mBookingDate > 0) {
            enquiryPrice();

            // Enquiring is reported only after the enquiry has been set up and its session
            // requested.
            if (mCallback != null) {
                mCallback.onOrderConstructorPriceEnquiring();
            }
        } else {
            if (mCallback != null) {
                mCallback.onOrderConstructorPriceInsufficientData();
            }
        }
    }

    private void setupApi() {
        mBundle = new Bundle();

        mPostClientOrderCaller = new PostClientOrderCaller(mBundle);
        mPostClientOrderCaller.setCallerCallback(this);

        mPostClientOrderParser = new PostClientOrderParser(mBundle);
        mPostClientOrderParser.setCallback(new PostClientOrderParser.Callback() {
            @Override
            public void onSuccess(final PostClientOrderDTO postClientOrderDTO) {
                submitSuccess(postClientOrderDTO);
            }

            @Override
            public void onFailure(final Exception exception) {
                submitFail(exception);
            }
        });
    }

    /**
     * A fresh Bundle, caller and parser per enquiry keep its response apart from any other
     * enquiry's, and the captured token lets each of the four handlers return early once
     * mCurrentEnquiryPriceToken has moved on. The request waits for the session provider and reads
     * the fields when the session is provided.
     */
    private synchronized void enquiryPrice() {
        mGotPrice = false;

        // Only the response of the latest enquiry is delivered
        final int token = ++mCurrentEnquiryPriceToken;

        final Bundle bundle = new Bundle();

        final PostClientEnquiryPriceCaller postClientEnquiryPriceCaller = new PostClientEnquiryPriceCaller(bundle);
        final PostClientEnquiryPriceParser postClientEnquiryPriceParser = new PostClientEnquiryPriceParser(bundle);

        postClientEnquiryPriceCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(final RequestCaller requestCaller) {
                // A stale success is not parsed at all.
                if (mCurrentEnquiryPriceToken != token) {
                    return;
                }
                postClientEnquiryPriceParser.parseLast();
            }

            @Override
            public void onFailure(final RequestCaller requestCaller, final Exception exception) {
                if (mCurrentEnquiryPriceToken != token) {
                    return;
                }
                enquiryPriceFail(exception);
            }
        });

        postClientEnquiryPriceParser.setCallback(new PostClientEnquiryPriceParser.Callback() {
            @Override
            public void onSuccess(final PostClientEnquiryPriceDTO postClientEnquiryPriceDTO) {
                if (mCurrentEnquiryPriceToken != token) {
                    return;
                }
                enquiryPriceSuccess(postClientEnquiryPriceDTO);
            }

            @Override
            public void onFailure(final Exception exception) {
                if (mCurrentEnquiryPriceToken != token) {
                    return;
                }
                enquiryPriceFail(exception);
            }
        });

        mSessionProvider.getSessionGranted(mUserRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(final Session session) {
                postClientEnquiryPriceCaller.fetch(
                        session.sessionId,
                        mDistrictIds,
                        mDistrictSequences,
                        mRoadIds,
                        mRoadSequences,
                        mServiceIds,
                        mCouponCodes,
                        mVehicleType,
                        mHourly,
                        mBookingDate,
                        mTips);
            }
        });

    }

    /**
     * When the reply's success flag is set it carries a price; otherwise failReason is mapped by
     * name to ClientEnquiryPriceFailReason.
     */
    private void enquiryPriceSuccess(final PostClientEnquiryPriceDTO postClientEnquiryPriceDTO) {
        if (postClientEnquiryPriceDTO.success) {
            mGotPrice = true;

            if (mCallback != null) {
                mCallback.onOrderConstructorPriceSuccess(
                        postClientEnquiryPriceDTO.amount,
                        postClientEnquiryPriceDTO.charges,
                        postClientEnquiryPriceDTO.pricelistRemarks,
                        mNeedQuote);
            }
        } else {
            try {
                if (mCallback != null) {
                    mCallback.onOrderConstructorPriceFailure(ClientEnquiryPriceFailReason.valueOf(postClientEnquiryPriceDTO.failReason));
                }
            } catch (IllegalArgumentException e) {
                if (mCallback != null) {
                    mCallback.onOrderConstructorPriceException(e);
                }
            }
        }
    }

    private void enquiryPriceFail(final Exception exception) {
        if (mCallback != null) {
            mCallback.onOrderConstructorPriceException(exception);
        }
    }

    /**
     * Sends every stored field, including the ones that are not price inputs, under the role's
     * session; mGotPrice is not checked.
     */
    public void submit() {
        if (mSubmitting) {
            return;
        }

        mSubmitting = true;

        mSessionProvider.getSessionGranted(mUserRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(final Session session) {
                mPostClientOrderCaller.fetch(
                        session.sessionId,
                        mDistrictIds,
                        mDistrictSequences,
                        mDistrictNames,
                        mDistrictAddresses,
                        mDistrictLats,
                        mDistrictLngs,
                        mRoadIds,
                        mRoadSequences,
                        mServiceIds,
                        mCouponCodes,
                        mVehicleType,
                        mPassenger,
                        mHourly,
                        mBookingDate,
                        mTips,
                        mRemark,
                        mReferral,
                        mCustomerName,
                        "",
                        mCustomerPhoneNumber);
            }
        });

        // Fires right after the session is requested, whether or not the fetch has started.
        if (mCallback != null) {
            mCallback.onOrderSubmitting();
        }
    }

    private void submitSuccess(final PostClientOrderDTO postClientOrderDTO) {
        // Clearing the flag first allows a new submit whether the server accepted or refused the
        // order.
        mSubmitting = false;

        if (postClientOrderDTO.success) {
            if (mCallback != null) {
                mCallback.onOrderSubmitted(postClientOrderDTO.orderId);
            }
        } else {
            if (mCallback != null) {
                // failReason is already a ClientOrderFailReason here, unlike the price reply's
                // string.
                mCallback.onOrderSubmitFailure(postClientOrderDTO.failReason);
            }
        }
    }

    private void submitFail(final Exception exception) {
        // Called for both request errors and parse errors of the submission.
        mSubmitting = false;

        if (mCallback != null) {
            mCallback.onOrderSubmitException(exception);
        }
    }

}

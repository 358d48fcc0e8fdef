/*
 * Sends a client order to the server as a form POST. fetch stores every order detail in an inner
 * Caller and asks TokenCenter for tokens. The Caller's ready method then builds the name-value
 * pairs, attaches the access token as a bearer token and posts them to the clientOrder endpoint
 * from ServerConfiguration. A successful response body goes to addResponseToBundle and then
 * successCallback. A failed response goes through the SMVExceptionHelper chain, while an exception
 * thrown during setup or a cancel from TokenCenter goes to failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.action.DefaultAuthorizationFailAction;
import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.custom.HttpRequestAuthorized;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostClientOrderCaller extends RequestCaller {

    public PostClientOrderCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * Every argument is kept as given; blank strings, zero counts and empty lists are not checked
     * here and reach the form unchanged when ready runs.
     */
    public void fetch(final long mClientSessionId
            , final List<Integer> mDistrictIds
            , final List<Integer> mDistrictSequences
            , final List<String> mDistrictNames
            , final List<String> mDistrictAddresses
            , final List<Double> mDistrictLats
            , final List<Double> mDistrictLngs
            , final List<Integer> mRoadIds
            , final List<Integer> mRoadSequences
            , final List<Integer> mServiceIds
            , final List<String> mCouponCodes
            , final String mVehicleType
            , final int mPassengers
            , final int mHourly
            , final long mBookingDate
            , final int mTips
            , final String mDriverRemark
            , final String mReferral
            , final String mCustomerName
            , final String mCustomerBusinessName
            , final String mCustomerPhoneNumber
    ) {
        // The request is not built here: the Caller holds every argument until TokenCenter calls
        // its ready method with tokens or calls cancel.
        TokenCenter.getTokens(new Caller(mClientSessionId, mDistrictIds, mDistrictSequences, mDistrictNames
                , mDistrictAddresses, mDistrictLats, mDistrictLngs, mRoadIds, mRoadSequences, mServiceIds
                , mCouponCodes, mVehicleType, mPassengers, mHourly, mBookingDate, mTips, mDriverRemark
                , mReferral, mCustomerName, mCustomerBusinessName, mCustomerPhoneNumber)
        );
    }

    /**
     * Returns true whatever order is being sent.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Token callback that carries one order's parameters from fetch to ready. The same instance is
     * passed to refreshExpiredToken when the server reports an expired token, so it stays the
     * holder of the request data.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private final long mClientSessionId;
        /**
         * The list fields keep the very List objects passed to fetch, not copies, so a list the
         * caller changes before ready runs changes what is posted.
         */
        private final List<Integer> mDistrictIds;
        private final List<Integer> mDistrictSequences;
        private final List<String> mDistrictNames;
        private final List<String> mDistrictAddresses;
        private final List<Double> mDistrictLats;
        private final List<Double> mDistrictLngs;
        private final List<Integer> mRoadIds;
        private final List<Integer> mRoadSequences;
        private final List<Integer> mServiceIds;
        private final List<String> mCouponCodes;
        private final String mVehicleType;
        private final int mPassengers;
        private final int mHourly;
        private final long mBookingDate;
        private final int mTips;
        private final String mDriverRemark;
        private final String mReferral;
        private final String mCustomerName;
        private final String mCustomerBusinessName;
        private final String mCustomerPhoneNumber;

        public Caller(final long mClientSessionId
                , final List<Integer> mDistrictIds
                , final List<Integer> mDistrictSequences
                , final List<String> mDistrictNames
                , final List<String> mDistrictAddresses
                , final List<Double> mDistrictLats
                , final List<Double> mDistrictLngs
                , final List<Integer> mRoadIds
                , final List<Integer> mRoadSequences
                , final List<Integer> mServiceIds
                , final List<String> mCouponCodes
                , final String mVehicleType
                , final int mPassengers
                , final int mHourly
                , final long mBookingDate
                , final int mTips
                , final String mDriverRemark
                , final String mReferral
                , final String mCustomerName
                , final String mCustomerBusinessName
                , final String mCustomerPhoneNumber
        ) {
            this.mClientSessionId = mClientSessionId;
            this.mDistrictIds = mDistrictIds;
            this.mDistrictSequences = mDistrictSequences;
            this.mDistrictNames = mDistrictNames;
            this.mDistrictAddresses = mDistrictAddresses;
            this.mDistrictLats = mDistrictLats;
            this.mDistrictLngs = mDistrictLngs;
            this.mRoadIds = mRoadIds;
            this.mRoadSequences = mRoadSequences;
            this.mServiceIds = mServiceIds;
            this.mCouponCodes = mCouponCodes;
            this.mVehicleType = mVehicleType;
            this.mPassengers = mPassengers;
            this.mHourly = mHourly;
            this.mBookingDate = mBookingDate;
            this.mTips = mTips;
            this.mDriverRemark = mDriverRemark;
            this.mReferral = mReferral;
            this.mCustomerName = mCustomerName;
            this.mCustomerBusinessName = mCustomerBusinessName;
            this.mCustomerPhoneNumber = mCustomerPhoneNumber;
        }

        /**
         * The refresh token is not read here; only the access token is attached to the request.
         */
        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                // The endpoint is looked up each time ready runs, not when fetch is called. A
                // failure in this lookup lands in the catch below.
                String targetUrl = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.clientOrder);

                // Double-brace initialisation: an anonymous ArrayList subclass whose initializer
                // adds the scalar pairs first, in this order. String fields such as DriverRemark
                // go in as given, so a null remark becomes a pair with a null value instead of
                // being left out. Numbers become decimal text, e.g. Passengers 3 becomes "3".
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                    add(new BasicNameValuePair("VehicleType", mVehicleType));
                    add(new BasicNameValuePair("Passengers", String.valueOf(mPassengers)));
                    add(new BasicNameValuePair("Hourly", String.valueOf(mHourly)));
                    add(new BasicNameValuePair("BookingDate", String.valueOf(mBookingDate)));
                    add(new BasicNameValuePair("Tips", String.valueOf(mTips)));
                    add(new BasicNameValuePair("DriverRemark", mDriverRemark));
                    add(new BasicNameValuePair("Referral", mReferral));
                    add(new BasicNameValuePair("CustomerName", mCustomerName));
                    add(new BasicNameValuePair("CustomerBusinessName", mCustomerBusinessName));
                    add(new BasicNameValuePair("CustomerPhoneNumber", mCustomerPhoneNumber));
                }};

                // Each list is expanded into a repeated key with a [] suffix, one pair per element
                // in list order. For example, DistrictIds [3, 7] yields DistrictIds[]=3 and
                // DistrictIds[]=7. A null or empty list adds nothing, and a null Integer element
                // is not unboxed: String.valueOf(Object) turns it into the text "null".
                if (mDistrictIds != null)
                    for (Integer i : mDistrictIds)
                        nameValuePairs.add(new BasicNameValuePair("DistrictIds[]", String.valueOf(i)));

                // The district lists are expanded one after another with no length check. Matching
                // DistrictIds[k] with DistrictSequences[k], DistrictNames[k] and the others by
                // position holds only if the caller passes lists of equal length.
                if (mDistrictSequences != null)
                    for (Integer i : mDistrictSequences)
                        nameValuePairs.add(new BasicNameValuePair("DistrictSequences[]", String.valueOf(i)));

                if (mDistrictNames != null)
                    for (String i : mDistrictNames)
                        nameValuePairs.add(new BasicNameValuePair("DistrictNames[]", i));

                if (mDistrictAddresses != null)
                    for (String i : mDistrictAddresses)
                        nameValuePairs.add(new BasicNameValuePair("DistrictAddresses[]", i));

                // Coordinates take the Double.toString form through String.valueOf. For example,
                // 22.3 becomes "22.3", but a magnitude below 0.001 such as 0.0005 becomes
                // "5.0E-4".
                if (mDistrictLats != null)
                    for (Double i : mDistrictLats)
                        nameValuePairs.add(new BasicNameValuePair("DistrictLats[]", String.valueOf(i)));

                if (mDistrictLngs != null)
                    for (Double i : mDistrictLngs)
                        nameValuePairs.add(new BasicNameValuePair("DistrictLngs[]", String.valueOf(i)));

                if (mRoadIds != null)
                    for (Integer i : mRoadIds)
                        nameValuePairs.add(new BasicNameValuePair("RoadIds[]", String.valueOf(i)));

                if (mRoadSequences != null)
                    for (Integer i : mRoadSequences)
                        nameValuePairs.add(new BasicNameValuePair("RoadSequences[]", String.valueOf(i)));

                if (mServiceIds != null)
                    for (Integer i : mServiceIds)
                        nameValuePairs.add(new BasicNameValuePair("ServiceIds[]", String.valueOf(i)));

                // Coupon codes are sent as given; a null element becomes a pair with a null value.
                if (mCouponCodes != null)
                    for (String i : mCouponCodes)
                        nameValuePairs.add(new BasicNameValuePair("CouponCodes[]", i));

                LogUtil.v(TAG, targetUrl);

                // The listener runs once the post has a result. Its calls to addResponseToBundle,
                // successCallback and failureCallback reach the enclosing PostClientOrderCaller
                // because both the listener and Caller are inner classes.
                HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity entity) {
                        addResponseToBundle(entity.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity entity) {
                        // Error handling is a chain on the parsed error. An expired token is
                        // handed back together with this Caller, an authorization failure goes to
                        // DefaultAuthorizationFailAction, and the last step passes any remaining
                        // exception to failureCallback.
                        SMVExceptionHelper.read(entity)
                                .refreshExpiredToken(Caller.this)
                                .handleAuthorizationFail(new DefaultAuthorizationFailAction())
                                .handleOthers(new SMVExceptionHelper.Callback() {
                                    @Override
                                    public void run(Exception exception) {
                                        failureCallback(exception);
                                    }
                                });
                    }
                }, true);
                // The bearer token has to be added before post so that it is part of the request
                // being sent.
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(targetUrl, nameValuePairs);
            } catch (Exception e) {
                // Catches anything thrown while reading the configuration, building the pairs or
                // starting the post, so a setup error reaches failureCallback instead of escaping
                // into TokenCenter.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // A cancel from TokenCenter is reported as an OperationCanceledException and takes the
            // same failure path as a server error.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

    /**
     * Fixed identifier string; each caller class in this package returns a different one.
     */
    @Override
    public String getTag() {
        return "API_SMV_POSTCLIENTORDER";
    }
}

/*
 * Requests a price quote for a client booking from an authorized endpoint. fetch packs every
 * argument into a Caller and hands it to TokenCenter.getTokens. Caller.ready then builds the form,
 * with scalar fields first and each list expanded into repeated bracketed keys, adds the bearer
 * token and posts. Success stores the response in the receiver bundle and calls successCallback.
 * Errors pass through expired-token refresh, then the default authorization-failure action, and
 * finally failureCallback; a cancel from the token center also becomes a failure.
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

public class PostClientEnquiryPriceCaller extends RequestCaller {
	public PostClientEnquiryPriceCaller(Bundle receiver) {
		super(receiver);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_POSTCLIENTENQUIRYPRICE";
	}

	public void fetch(long clientSessionId, List<Integer> districtIds, List<Integer> districtSequences, List<Integer> roadIds, List<Integer> roadSequences, List<Integer> serviceIds, List<String> couponCodes, String vehicleType, int hourly, long bookingDate, int tips) {
		// Returns at once; the request is sent only when the token center calls ready on this
		// Caller.
		TokenCenter.getTokens(new Caller(clientSessionId, districtIds, districtSequences, roadIds, roadSequences, serviceIds, couponCodes, vehicleType, hourly, bookingDate, tips));
	}

	/**
	 * Holds the request inputs so ready can build the form from them on each invocation. The lists
	 * are kept as the same references the caller passed, so changes made to them before ready runs
	 * appear in the request.
	 */
	private final class Caller implements TokenCenter.TokenCallback {
		private final long mClientSessionId;
		private final List<Integer> mDistrictIds;
		private final List<Integer> mDistrictSequences;
		private final List<Integer> mRoadIds;
		private final List<Integer> mRoadSequences;
		private final List<Integer> mServiceIds;
		private final List<String> mCouponCodes;
		private final String mVehicleType;
		private final int mHourly;
		private final long mBookingDate;
		private final int mTips;

		public Caller(long clientSessionId, List<Integer> districtIds, List<Integer> districtSequences, List<Integer> roadIds, List<Integer> roadSequences, List<Integer> serviceIds, List<String> couponCodes, String vehicleType, int hourly, long bookingDate, int tips) {
			this.mClientSessionId = clientSessionId;
			this.mDistrictIds = districtIds;
			this.mDistrictSequences = districtSequences;
			this.mRoadIds = roadIds;
			this.mRoadSequences = roadSequences;
			this.mServiceIds = serviceIds;
			this.mCouponCodes = couponCodes;
			this.mVehicleType = vehicleType;
			this.mHourly = hourly;
			this.mBookingDate = bookingDate;
			this.mTips = tips;
		}

		@Override
		public void ready(final String accessToken, final String refreshToken) {
			try {
				final String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientEnquiryPrice);

				// These five scalar fields are sent on every call, ahead of all list entries.
				List<NameValuePair> params = new ArrayList<NameValuePair>() {
					{
						add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
						add(new BasicNameValuePair("VehicleType", mVehicleType));
						add(new BasicNameValuePair("Hourly", String.valueOf(mHourly)));
						add(new BasicNameValuePair("BookingDate", String.valueOf(mBookingDate)));
						add(new BasicNameValuePair("Tips", String.valueOf(mTips)));
					}
				};
				// Each list adds one pair per element under a bracketed key, in list order; for
				// example district ids [3, 7] add DistrictIds[]=3 then DistrictIds[]=7. A null
				// list adds no pairs, the same as an empty one.
				if (mDistrictIds != null) {
					// A null element inside the list is sent as the text "null" by String.valueOf.
					for (Integer district : mDistrictIds)
						params.add(new BasicNameValuePair("DistrictIds[]", String.valueOf(district)));
				}
				if (mDistrictSequences != null) {
					for (Integer districtSequence : mDistrictSequences)
						params.add(new BasicNameValuePair("DistrictSequences[]", String.valueOf(districtSequence)));
				}
				if (mRoadIds != null) {
					for (Integer road : mRoadIds)
						params.add(new BasicNameValuePair("RoadIds[]", String.valueOf(road)));
				}
				if (mRoadSequences != null) {
					for (Integer roadSequence : mRoadSequences)
						params.add(new BasicNameValuePair("RoadSequences[]", String.valueOf(roadSequence)));
				}
				if (mServiceIds != null) {
					for (Integer service : mServiceIds)
						params.add(new BasicNameValuePair("ServiceIds[]", String.valueOf(service)));
				}
				if (mCouponCodes != null) {
					// Coupon codes are added as given, without passing through String.valueOf like
					// the integer lists.
					for (String couponCode : mCouponCodes)
						params.add(new BasicNameValuePair("CouponCodes[]", couponCode));
				}

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {

					@Override
					public void onSuccess(ResponseNetworkEntity e) {
						addResponseToBundle(e.getString());
						successCallback();
					}

					@Override
					public void onException(ResponseNetworkEntity e) {
						// The handlers are chained in this order: expired tokens go to
						// refreshExpiredToken with this Caller, authorization failures go to a new
						// DefaultAuthorizationFailAction, and what remains reaches
						// failureCallback.
						SMVExceptionHelper.read(e).refreshExpiredToken(Caller.this).handleAuthorizationFail(new DefaultAuthorizationFailAction()).handleOthers(new SMVExceptionHelper.Callback() {

							@Override
							public void run(Exception exception) {
								failureCallback(exception);
							}
						});
					}
				}, true);
				// Set before post so the bearer token is on the request when it is sent.
				request.addBearerToken(accessToken);

				request.post(url, params);
			} catch (Exception e) {
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			// Turns a token-center cancel into a failure so the receiver is still notified when no
			// request was made.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}

}

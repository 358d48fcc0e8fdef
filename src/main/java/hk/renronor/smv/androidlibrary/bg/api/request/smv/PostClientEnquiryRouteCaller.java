/*
 * Asks an authorized endpoint for a route between an origin and destination for a client session
 * and vehicle type. fetch gives a Caller to TokenCenter.getTokens. When tokens are ready, the
 * Caller posts five fields with the access token as a bearer token and its own timeout settings.
 * Success stores the response in the receiver bundle and calls successCallback. Errors go through
 * expired-token refresh, the default authorization-failure action and then failureCallback, and a
 * token-center cancel also ends in failureCallback.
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

public class PostClientEnquiryRouteCaller extends RequestCaller {
	public PostClientEnquiryRouteCaller(Bundle receiver) {
		super(receiver);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_POSTCLIENTENQUIRYROUTE";
	}

	/**
	 * Overload without a booking date; it passes 0, so BookingDate is sent as "0".
	 */
	public void fetch(long clientSessionId, int origin, int destination, String vehicleType) {
		fetch(clientSessionId, origin, destination, vehicleType, 0);
	}

	public void fetch(long clientSessionId, int origin, int destination, String vehicleType, long bookingDate) {
		// Returns immediately; nothing is sent until ready runs on the Caller.
		TokenCenter.getTokens(new Caller(clientSessionId, origin, destination, vehicleType, bookingDate));
	}

	/**
	 * Captures the inputs so ready can rebuild the same request whenever it is called with tokens,
	 * including when this instance is handed to refreshExpiredToken.
	 */
	private final class Caller implements TokenCenter.TokenCallback {
		private final long mClientSessionId;
		private final int mOrigin;
		private final int mDestination;
		private final String mVehicleType;
		private final long mBookingDate;

		public Caller(long clientSessionId, int origin, int destination, String vehicleType, long bookingDate) {
			this.mClientSessionId = clientSessionId;
			this.mOrigin = origin;
			this.mDestination = destination;
			this.mVehicleType = vehicleType;
			this.mBookingDate = bookingDate;
		}

		@Override
		public void ready(final String accessToken, final String refreshToken) {
			try {
				final String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientEnquiryRoute);

				// All five fields are sent on every call; unlike the price enquiry there are no
				// list fields.
				List<NameValuePair> params = new ArrayList<NameValuePair>() {
					{
						add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
						add(new BasicNameValuePair("Origin", String.valueOf(mOrigin)));
						add(new BasicNameValuePair("Destination", String.valueOf(mDestination)));
						add(new BasicNameValuePair("VehicleType", mVehicleType));
						add(new BasicNameValuePair("BookingDate", String.valueOf(mBookingDate)));
					}
				};

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {

					@Override
					public void onSuccess(ResponseNetworkEntity e) {
						addResponseToBundle(e.getString());
						successCallback();
					}

					@Override
					public void onException(ResponseNetworkEntity e) {
						// Same handler order as the price enquiry: refresh on expired token with
						// Caller.this, then DefaultAuthorizationFailAction, then failureCallback
						// for the rest.
						SMVExceptionHelper.read(e).refreshExpiredToken(Caller.this).handleAuthorizationFail(new DefaultAuthorizationFailAction()).handleOthers(new SMVExceptionHelper.Callback() {

							@Override
							public void run(Exception exception) {
								failureCallback(exception);
							}
						});
					}
				}, true);
				request.addBearerToken(accessToken);
				// Only this caller sets timeouts, passing 10 and 60; the other callers here leave
				// HttpRequest at its own settings.
				request.setTimeout(10, 60);

				request.post(url, params);
			} catch (Exception e) {
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			// Turns a token-center cancel into an OperationCanceledException passed to
			// failureCallback, so the receiver is still notified when no request was made.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}

}

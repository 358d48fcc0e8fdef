/*
 * Sends a partial update of a driver's profile as an authorized HTTP PUT, with one boolean flag
 * per editable field that says whether the field changes. fetch packs the session id, flags and
 * values into a Caller and hands it to TokenCenter, which later calls either ready with tokens or
 * cancel. ready builds the form pairs, sets the access token as the bearer token and sends the
 * PUT. On success the response body goes into the bundle before successCallback runs; errors go
 * through SMVExceptionHelper or end in failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.action.DefaultAuthorizationFailAction;
import hk.renronor.smv.androidlibrary.bg.action.DefaultInvalidSessionAction;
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

public class PutDriverProfileCaller extends RequestCaller {

	public PutDriverProfileCaller(Bundle bundle) {
		super(bundle);
	}

	/**
	 * Each value is paired with an alterX flag, and a value is sent only when its flag is true, so
	 * a field left alone may be passed as null. No request starts here; it starts only when
	 * TokenCenter calls back.
	 */
	public void fetch(
		long driverSessionId,
		boolean alterUsername, String username,
		boolean alterFullName, String fullName,
		boolean alterNickName, String nickName,
		boolean alterPhoneNumber, String phoneNumber,
		boolean alterPassword, String password,
		boolean alterClientCarrier, Integer clientCarrier,
		boolean alterBlacklistCarriers, List<Integer> blacklistCarriers
	) {
		TokenCenter.getTokens(new Caller(
			driverSessionId,
			alterUsername, username,
			alterFullName, fullName,
			alterNickName, nickName,
			alterPhoneNumber, phoneNumber,
			alterPassword, password,
			alterClientCarrier, clientCarrier,
			alterBlacklistCarriers, blacklistCarriers
		));
	}

	@Override protected boolean addReplace() {
		return true;
	}

	@Override public String getTag() {
		return "API_SMV_PUTDRIVERPROFILE";
	}

	/**
	 * Keeps every request input in fields, so ready depends only on its tokens and can rebuild the
	 * same request each time it runs, including after this Caller is handed to
	 * refreshExpiredToken.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mDriverSessionId;
		private boolean mAlterUsername;
		private String mUsername;
		private boolean mAlterFullName;
		private String mFullName;
		private boolean mAlterNickName;
		private String mNickName;
		private boolean mAlterPhoneNumber;
		private String mPhoneNumber;
		private boolean mAlterPassword;
		private String mPassword;
		private boolean mAlterClientCarrier;
		private Integer mClientCarrier;
		private boolean mAlterBlacklistCarriers;
		private List<Integer> mBlacklistCarriers;

		public Caller(
			long driverSessionId,
			boolean alterUsername,
			String username,
			boolean alterFullName,
			String fullName,
			boolean alterNickName,
			String nickName,
			boolean alterPhoneNumber,
			String phoneNumber,
			boolean alterPassword,
			String password,
			boolean alterClientCarrier,
			Integer clientCarrier,
			boolean alterBlacklistCarriers,
			List<Integer> blacklistCarriers
		) {
			mDriverSessionId = driverSessionId;
			mAlterUsername = alterUsername;
			mUsername = username;
			mAlterFullName = alterFullName;
			mFullName = fullName;
			mAlterNickName = alterNickName;
			mNickName = nickName;
			mAlterPhoneNumber = alterPhoneNumber;
			mPhoneNumber = phoneNumber;
			mAlterPassword = alterPassword;
			mPassword = password;
			mAlterClientCarrier = alterClientCarrier;
			mClientCarrier = clientCarrier;
			mAlterBlacklistCarriers = alterBlacklistCarriers;
			mBlacklistCarriers = blacklistCarriers;
		}

		@Override public void ready(String accessToken, String refreshToken) {
			try {
				String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverProfile);
				// All eight Alter flags are always sent as the text true or false, whether or not
				// the matching value follows.
				List<NameValuePair> params = new ArrayList<NameValuePair>() {{
					add(new BasicNameValuePair("DriverSessionId",        String.valueOf(mDriverSessionId)));
					add(new BasicNameValuePair("AlterUsername",          String.valueOf(mAlterUsername)));
					add(new BasicNameValuePair("AlterFullName",          String.valueOf(mAlterFullName)));
					add(new BasicNameValuePair("AlterNickName",          String.valueOf(mAlterNickName)));
					add(new BasicNameValuePair("AlterPhoneNumber",       String.valueOf(mAlterPhoneNumber)));
					add(new BasicNameValuePair("AlterPassword",          String.valueOf(mAlterPassword)));
					add(new BasicNameValuePair("AlterClientCarrier",     String.valueOf(mAlterClientCarrier)));
					add(new BasicNameValuePair("AlterBlacklistCarriers", String.valueOf(mAlterBlacklistCarriers)));
				}};
				// Value pairs follow the flags in a fixed order, one for each true flag. For
				// example, alterNickName true with "Ace" and every other flag false adds only
				// NickName=Ace.
				if(mAlterUsername)
					params.add(new BasicNameValuePair("Username",    mUsername));
				if(mAlterFullName)
					params.add(new BasicNameValuePair("FullName",    mFullName));
				if(mAlterNickName)
					params.add(new BasicNameValuePair("NickName",    mNickName));
				if(mAlterPhoneNumber)
					params.add(new BasicNameValuePair("PhoneNumber", mPhoneNumber));
				if(mAlterPassword)
					params.add(new BasicNameValuePair("Password",    mPassword));
				// If the flag is set but clientCarrier is null, String.valueOf yields the text
				// null instead of throwing.
				if(mAlterClientCarrier)
					params.add(new BasicNameValuePair("ClientCarrier", String.valueOf(mClientCarrier)));
				// Adds one BlacklistCarrier[] pair per entry, in list order and keeping
				// duplicates, so [3, 7] adds two pairs. An empty list sends
				// AlterBlacklistCarriers=true with no entries. A null list throws
				// NullPointerException, and the catch below turns it into failureCallback.
				if(mAlterBlacklistCarriers) {
					for(Integer id: mBlacklistCarriers)
						params.add(new BasicNameValuePair("BlacklistCarrier[]", String.valueOf(id)));
				}

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {
					@Override public void onSuccess(ResponseNetworkEntity response) {
						addResponseToBundle(response.getString());
						successCallback();
					}

					@Override public void onException(ResponseNetworkEntity response) {
						// SMVExceptionHelper reads the error response and runs it through a chain.
						// The chain registers this Caller for refreshExpiredToken, the default
						// authorization-fail and invalid-session actions, and a fallback that
						// passes the exception to failureCallback.
						SMVExceptionHelper.read(response)
							.refreshExpiredToken(Caller.this)
							.handleAuthorizationFail(new DefaultAuthorizationFailAction())
							.handleSessionNotFound(new DefaultInvalidSessionAction())
							.handleOthers(new SMVExceptionHelper.Callback() {
								@Override public void run(Exception e) {
									failureCallback(e);
								}
							});
					}
				}, true);
				request.addBearerToken(accessToken);
				request.put(url, params);
			} catch(Exception e) {
				// Any exception thrown while building or sending is reported as a failure instead
				// of propagating out of ready.
				failureCallback(e);
			}
		}

		@Override public void cancel() {
			// TokenCenter cancelled, so no PUT is sent and failureCallback receives an
			// OperationCanceledException.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}
}

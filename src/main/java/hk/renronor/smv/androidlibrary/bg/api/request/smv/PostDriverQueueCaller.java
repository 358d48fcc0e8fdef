/*
 * Puts a driver into a queue by POSTing DriverSessionId, StartRegionId and a repeated
 * TargetRegionIds[] key to the driverQueue endpoint. fetch stores the arguments in a Caller and
 * requests tokens from TokenCenter. ready then builds the form, adds the access token as a bearer
 * token and posts it. The response body is stored with addResponseToBundle before successCallback.
 * Server errors pass through SMVExceptionHelper, and setup exceptions or a cancel from TokenCenter
 * go to failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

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

public class PostDriverQueueCaller extends RequestCaller {

    public PostDriverQueueCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * targetRegionIds must not be null or hold null elements: the loop in ready unboxes each
     * element, so a null throws an exception, which is caught and reported through
     * failureCallback.
     */
    public void fetch(final long driverSessionId, final int startRegionId, final List<Integer> targetRegionIds) {
        // Only stores the arguments. Caller keeps the list itself, not a copy, so changes made to
        // it before ready runs are what get posted.
        TokenCenter.getTokens(new Caller(driverSessionId, startRegionId, targetRegionIds));
    }

    /**
     * Returns true whatever regions are given.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Holds the session, start region and target list until TokenCenter calls ready or cancel. It
     * is also handed to refreshExpiredToken on an expired-token error.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mDriverSessionId;
        private int mStartRegionId;
        private List<Integer> mTargetRegionIds;

        public Caller(final long driverSessionId, final int startRegionId, final List<Integer> targetRegionIds) {
            this.mDriverSessionId = driverSessionId;
            this.mStartRegionId = startRegionId;
            this.mTargetRegionIds = targetRegionIds;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                String targetUrl = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.driverQueue);

                // The two scalar pairs come first; the region ids follow them.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                    add(new BasicNameValuePair("StartRegionId", String.valueOf(mStartRegionId)));
                }};
                // Each target region adds one repeated TargetRegionIds[] pair in list order, e.g.
                // [4, 9] adds TargetRegionIds[]=4 and TargetRegionIds[]=9. An empty list adds
                // none, leaving only the two scalar pairs.
                for (int i : mTargetRegionIds) {
                    nameValuePairs.add(new BasicNameValuePair("TargetRegionIds[]", String.valueOf(i)));
                }
                LogUtil.v(TAG, targetUrl);

                HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity entity) {
                        addResponseToBundle(entity.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity entity) {
                        // Unlike the client callers, this chain has no authorization-failure step.
                        // An expired token goes back with this Caller, session-not-found goes to
                        // DefaultInvalidSessionAction, and anything else goes to failureCallback.
                        SMVExceptionHelper.read(entity)
                                .refreshExpiredToken(Caller.this)
                                .handleSessionNotFound(new DefaultInvalidSessionAction())
                                .handleOthers(new SMVExceptionHelper.Callback() {
                                    @Override
                                    public void run(Exception exception) {
                                        failureCallback(exception);
                                    }
                                });
                    }
                }, true);
                // The bearer token must be set before post so that it is sent.
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(targetUrl, nameValuePairs);
            } catch (Exception e) {
                // This also catches the exception from unboxing a null region id or iterating a
                // null list, so such input ends in failureCallback.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // A cancellation from TokenCenter is reported as an OperationCanceledException.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

    /**
     * Fixed identifier string for this caller, different from those of the other callers here.
     */
    @Override
    public String getTag() {
        return "API_SMV_POSTDRIVERQUEUE";
    }
}

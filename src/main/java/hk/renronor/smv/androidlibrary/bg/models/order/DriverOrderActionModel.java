/*
 * Records a driver's step on an order (contacting the customer, arriving or finishing) as a
 * server-side order activity with a caller-supplied time. Each action method first obtains a
 * Driver session, then sends through one shared caller. This object is both the caller callback
 * and the parser callback, so a completed request is parsed through parseLast and ends in
 * Callback.success or Callback.failure. All three actions share the same caller, parser and
 * Bundle.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverOrderActivityCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverOrderActivityParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

public class DriverOrderActionModel implements RequestCaller.CallerCallback, PutDriverOrderActivityParser.Callback {

    public interface Callback {
        void success();
        void failure(Exception e);
    }

    private SessionProvider mSessionProvider;
    private Callback mCallback;

    private PutDriverOrderActivityCaller mPutDriverOrderActivityCaller;
    private PutDriverOrderActivityParser mPutDriverOrderActivityParser;

    private Bundle mBundle;

    public DriverOrderActionModel(SessionProvider sessionProvider, Callback callback) {
        mSessionProvider = sessionProvider;
        mCallback = callback;

        mBundle = new Bundle();
        mPutDriverOrderActivityCaller = new PutDriverOrderActivityCaller(mBundle);
        mPutDriverOrderActivityCaller.setCallerCallback(this);

        mPutDriverOrderActivityParser = new PutDriverOrderActivityParser(mBundle);
        mPutDriverOrderActivityParser.setCallback(this);
    }

    @Override
    public void onSuccess(RequestCaller requestCaller) {
        // Does not check which caller reported, because only one caller is registered with this
        // object.
        mPutDriverOrderActivityParser.parseLast();
    }

    @Override
    public void onFailure(RequestCaller requestCaller, Exception e) {
        // A transport failure and a parse failure both reach the same failure callback.
        if (mCallback != null) { mCallback.failure(e); }
    }

    @Override
    public void onSuccess() {
        // Called by the parser once the activity response parses successfully.
        if (mCallback != null) { mCallback.success(); }
    }

    @Override
    public void onFailure(Exception e) {
        if (mCallback != null) { mCallback.failure(e); }
    }

    /**
     * Sends the activity name DriverContactCustomer, passing dateTime through unchanged.
     */
    public void actionCall(final long orderId, final long dateTime) {
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mPutDriverOrderActivityCaller.fetch(session.sessionId, orderId, "DriverContactCustomer", dateTime);
            }
        });
    }

    /**
     * The same flow as actionCall, but sends the activity name DriverArrive.
     */
    public void actionArrive(final long orderId, final long dateTime) {
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mPutDriverOrderActivityCaller.fetch(session.sessionId, orderId, "DriverArrive", dateTime);
            }
        });
    }

    /**
     * The same flow as actionCall, but sends the activity name DriverFinish.
     */
    public void actionFinish(final long orderId, final long dateTime) {
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mPutDriverOrderActivityCaller.fetch(session.sessionId, orderId, "DriverFinish", dateTime);
            }
        });
    }
}

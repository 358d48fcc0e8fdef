/*
 * Rejects an order on behalf of a driver: rejectOrder obtains a Driver session and fetches the
 * reject request, and the parser built on the same Bundle turns a successful response into
 * Callback.success or Callback.failure. The model is both the caller's and the parser's callback,
 * so the overloads taking a RequestCaller are the request stage and the ones without it are the
 * parse stage.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverOrderRejectCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverOrderRejectParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

public class DriverOrderRejectModel implements RequestCaller.CallerCallback, PutDriverOrderRejectParser.Callback {

    public interface Callback {
        void success();
        void failure(Exception exception);
    }

    private SessionProvider mSessionProvider;

    private Callback mCallback;

    private PutDriverOrderRejectCaller mPutDriverOrderRejectCaller;

    private PutDriverOrderRejectParser mPutDriverOrderRejectParser;

    private Bundle mBundle;


    public DriverOrderRejectModel(SessionProvider sessionProvider, Callback callback) {
        mSessionProvider = sessionProvider;
        mCallback = callback;

        mBundle = new Bundle();

        mPutDriverOrderRejectCaller = new PutDriverOrderRejectCaller(mBundle);
        mPutDriverOrderRejectCaller.setCallerCallback(this);

        mPutDriverOrderRejectParser = new PutDriverOrderRejectParser(mBundle);
        mPutDriverOrderRejectParser.setCallback(this);
    }

    @Override
    public void onSuccess(final RequestCaller requestCaller) {
        // Every caller success is parsed without checking which caller sent it, since only one
        // caller is registered here.
        mPutDriverOrderRejectParser.parseLast();
    }

    @Override
    public void onFailure(final RequestCaller requestCaller, final Exception exception) {
        // Request errors and parse errors (onFailure(Exception) below) reach the listener in the
        // same way.
        if (mCallback != null) {
            mCallback.failure(exception);
        }
    }

    @Override
    public void onSuccess() {
        if (mCallback != null) {
            mCallback.success();
        }
    }

    @Override
    public void onFailure(final Exception exception) {
        if (mCallback != null) {
            mCallback.failure(exception);
        }
    }

    public void rejectOrder(final long orderId) {
        // The role is fixed to Driver, unlike the cancel model, which takes it as an argument.
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(final Session session) {
                mPutDriverOrderRejectCaller.fetch(session.sessionId, orderId);
            }
        });
    }

}

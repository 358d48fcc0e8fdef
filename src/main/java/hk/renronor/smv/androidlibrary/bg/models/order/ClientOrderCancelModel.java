/*
 * Runs two session-authenticated order requests, a cancellation and a follow-up confirmation, and
 * reports either outcome through one Callback. Each public call first obtains a granted session
 * for the given role, then fires the matching caller. When a caller succeeds, the model picks that
 * caller's parser and parses the last response. The parser's result becomes Callback.success or
 * failure. All callers and parsers are built around one Bundle created in the constructor. Both
 * flows report through the same two Callback methods, with no indication of which request
 * finished.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientOrderCancelConfirmCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutClientOrderCancelCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientOrderCancelConfirmParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutClientOrderCancelParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

public class ClientOrderCancelModel implements RequestCaller.CallerCallback {

    private SessionProvider mSessionProvider;
    private Callback mCallback;

    /**
     * The same Bundle instance is handed to both callers and both parsers, tying each parser to
     * the request data it reads.
     */
    private Bundle mBundle;
    private PutClientOrderCancelCaller mPutClientOrderCancelCaller;
    private PostClientOrderCancelConfirmCaller mPostClientOrderCancelConfirmCaller;
    private PutClientOrderCancelParser mPutClientOrderCancelParser;
    private PostClientOrderCancelConfirmParser mPostClientOrderCancelConfirmParser;

    public ClientOrderCancelModel(SessionProvider sessionProvider, Callback callback) {
        mSessionProvider = sessionProvider;
        mCallback = callback;

        mBundle = new Bundle();

        mPutClientOrderCancelCaller = new PutClientOrderCancelCaller(mBundle);
        mPutClientOrderCancelCaller.setCallerCallback(this);

        mPostClientOrderCancelConfirmCaller = new PostClientOrderCancelConfirmCaller(mBundle);
        mPostClientOrderCancelConfirmCaller.setCallerCallback(this);

        mPutClientOrderCancelParser = new PutClientOrderCancelParser(mBundle);
        mPutClientOrderCancelParser.setCallback(new PutClientOrderCancelParser.Callback() {
            @Override
            public void onSuccess() {
                // mCallback may be null; every report path checks it first.
                if(mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if(mCallback != null) {
                    mCallback.failure(exception);
                }
            }
        });

        mPostClientOrderCancelConfirmParser = new PostClientOrderCancelConfirmParser(mBundle);
        mPostClientOrderCancelConfirmParser.setCallback(new PostClientOrderCancelConfirmParser.Callback() {
            @Override
            public void onSuccess() {
                if(mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if(mCallback != null) {
                    mCallback.failure(exception);
                }
            }
        });
    }

    @Override
    public void onSuccess(RequestCaller requestCaller) {
        // Dispatch is by which caller finished; a caller other than these two is ignored.
        if(requestCaller.equals(mPutClientOrderCancelCaller)) {
            mPutClientOrderCancelParser.parseLast();
        }
        else if(requestCaller.equals(mPostClientOrderCancelConfirmCaller)) {
            mPostClientOrderCancelConfirmParser.parseLast();
        }
    }

    @Override
    public void onFailure(RequestCaller requestCaller, Exception exception) {
        // A transport failure from either caller is forwarded directly, without going through a
        // parser.
        if(mCallback != null) {
            mCallback.failure(exception);
        }
    }

    public void cancel(UserRole userRole, final long orderId, final String cancelReason) {
        // The request is sent only once the session provider supplies a granted session for this
        // role.
        mSessionProvider.getSessionGranted(userRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                // orderId and cancelReason are final so the session callback can capture them.
                mPutClientOrderCancelCaller.fetch(session.sessionId, orderId, cancelReason);
            }
        });
    }

    public void confirm(UserRole userRole, final long orderId, final boolean findAnother) {
        mSessionProvider.getSessionGranted(userRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                // findAnother is passed through unchanged to the confirm request.
                mPostClientOrderCancelConfirmCaller.fetch(session.sessionId, orderId, findAnother);
            }
        });
    }

    public interface Callback {
        void success();
        void failure(Exception exception);
    }
}

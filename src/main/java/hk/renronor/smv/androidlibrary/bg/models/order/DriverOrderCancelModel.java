/*
 * Sends the three driver order cancellation requests (placing a cancel, undoing it and confirming
 * it) and turns each outcome into one success or failure on a shared Callback. Each public action
 * first asks the SessionProvider for a session for the given role and only then fetches with that
 * session's id. When a caller succeeds, onSuccess matches it to its parser, which reports back
 * through an anonymous callback; a caller failure goes straight to Callback.failure. The outcome
 * callbacks carry no hint of which action finished, so overlapping actions cannot be told apart by
 * the listener.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.DeleteDriverOrderCancelCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverOrderCancelConfirmCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverOrderCancelCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.DeleteDriverOrderCancelParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverOrderCancelConfirmParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverOrderCancelParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

public class DriverOrderCancelModel implements RequestCaller.CallerCallback {

    /**
     * Gets the result of whichever action finished; failure receives either a request error or a
     * parser error.
     */
    public interface Callback {
        void success();
        void failure(Exception exception);
    }

    private SessionProvider mSessionProvider;

    private Callback mCallback;

    private PutDriverOrderCancelCaller mPutDriverOrderCancelCaller;
    private DeleteDriverOrderCancelCaller mDeleteDriverOrderCancelCaller;
    private PostDriverOrderCancelConfirmCaller mPostDriverOrderCancelConfirmCaller;

    private PutDriverOrderCancelParser mPutDriverOrderCancelParser;
    private DeleteDriverOrderCancelParser mDeleteDriverOrderCancelParser;
    private PostDriverOrderCancelConfirmParser mPostDriverOrderCancelConfirmParser;

    /**
     * One Bundle instance is handed to all six callers and parsers in the constructor, so they all
     * work on the same object.
     */
    private Bundle mBundle;


    public DriverOrderCancelModel(SessionProvider sessionProvider, Callback callback) {
        mSessionProvider = sessionProvider;
        mCallback = callback;

        mBundle = new Bundle();

        // Each caller registers this model as its callback, so onSuccess and onFailure below
        // receive all three request outcomes.
        mPutDriverOrderCancelCaller = new PutDriverOrderCancelCaller(mBundle);
        mPutDriverOrderCancelCaller.setCallerCallback(this);

        mDeleteDriverOrderCancelCaller = new DeleteDriverOrderCancelCaller(mBundle);
        mDeleteDriverOrderCancelCaller.setCallerCallback(this);

        mPostDriverOrderCancelConfirmCaller = new PostDriverOrderCancelConfirmCaller(mBundle);
        mPostDriverOrderCancelConfirmCaller.setCallerCallback(this);

        mPutDriverOrderCancelParser = new PutDriverOrderCancelParser(mBundle);
        // The parser callbacks only forward to mCallback; the null check lets the model run with
        // no listener.
        mPutDriverOrderCancelParser.setCallback(new PutDriverOrderCancelParser.Callback() {
            @Override
            public void onSuccess() {
                if (mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (mCallback != null) {
                    mCallback.failure(e);
                }
            }
        });

        mDeleteDriverOrderCancelParser = new DeleteDriverOrderCancelParser(mBundle);
        mDeleteDriverOrderCancelParser.setCallback(new DeleteDriverOrderCancelParser.Callback() {
            @Override
            public void onSuccess() {
                if (mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (mCallback != null) {
                    mCallback.failure(e);
                }
            }
        });

        mPostDriverOrderCancelConfirmParser = new PostDriverOrderCancelConfirmParser(mBundle);
        mPostDriverOrderCancelConfirmParser.setCallback(new PostDriverOrderCancelConfirmParser.Callback() {
            @Override
            public void onSuccess() {
                if (mCallback != null) {
                    mCallback.success();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (mCallback != null) {
                    mCallback.failure(e);
                }
            }
        });


    }

    @Override
    public void onSuccess(final RequestCaller requestCaller) {
        // Callers are matched by equals against the three fields; a caller that matches none is
        // ignored and no callback fires.
        if (requestCaller.equals(mPutDriverOrderCancelCaller)) {
            mPutDriverOrderCancelParser.parseLast();
        } else if (requestCaller.equals(mDeleteDriverOrderCancelCaller)) {
            mDeleteDriverOrderCancelParser.parseLast();
        } else if (requestCaller.equals(mPostDriverOrderCancelConfirmCaller)) {
            mPostDriverOrderCancelConfirmParser.parseLast();
        }
    }

    @Override
    public void onFailure(final RequestCaller requestCaller, final Exception exception) {
        // A request failure skips parsing and goes to the listener unchanged.
        if (mCallback != null) {
            mCallback.failure(exception);
        }
    }

    /**
     * Same as the four-argument form with restart set to false.
     */
    public void cancel(final UserRole userRole, final long orderId, final String reason) {
        cancel(userRole, orderId, reason, false);
    }

    /**
     * Nothing is sent until the SessionProvider hands over a session; the order id, reason and
     * restart flag are captured and sent with that session's id.
     */
    public void cancel(final UserRole userRole, final long orderId, final String reason, final boolean restart) {
        mSessionProvider.getSessionGranted(userRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(final Session session) {
                mPutDriverOrderCancelCaller.fetch(session.sessionId, orderId, reason, restart);
            }
        });
    }

    /**
     * Sends the delete request for the order's cancellation under the session of the given role.
     */
    public void undo(final UserRole userRole, final long orderId) {
        mSessionProvider.getSessionGranted(userRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(final Session session) {
                mDeleteDriverOrderCancelCaller.fetch(session.sessionId, orderId);
            }
        });
    }

    /**
     * Sends the confirm request for the order's cancellation under the session of the given role.
     */
    public void confirm(final UserRole userRole, final long orderId) {
        mSessionProvider.getSessionGranted(userRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(final Session session) {
                mPostDriverOrderCancelConfirmCaller.fetch(session.sessionId, orderId);
            }
        });
    }


}

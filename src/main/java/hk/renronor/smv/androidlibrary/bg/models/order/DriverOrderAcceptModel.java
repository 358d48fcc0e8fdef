/*
 * Drives a driver's attempt to take an order. accept sends the accept request; the model then
 * polls the accept result and sends a confirm request when the server asks for a double confirm,
 * continuing until one Callback method ends the flow. All callers and parsers share one Bundle.
 * The callers report to onSuccess and onFailure here, which pass a completed request to the
 * matching parser, and the parser callbacks drive the next step. Each request first obtains a
 * Driver session from SessionProvider. The retry counters are only ever incremented, so their
 * limits cover the instance's whole lifetime.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverOrderAcceptCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverOrderAcceptCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverOrderConfirmCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverOrderAcceptParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverOrderAcceptParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverOrderConfirmParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverOrderAcceptDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PutDriverOrderAcceptDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverOrderAcceptFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

public class DriverOrderAcceptModel implements RequestCaller.CallerCallback {

    public interface Callback {
        void success();
        void lose();
        void failure (DriverOrderAcceptFailReason driverOrderAcceptFailReason);
        void exception(Exception e);
    }

    private SessionProvider mSessionProvider;
    private long mOrderId;
    private Callback mCallback;

    private GetDriverOrderAcceptCaller mGetDriverOrderAcceptCaller;
    private PutDriverOrderAcceptCaller mPutDriverOrderAcceptCaller;
    private PutDriverOrderConfirmCaller mPutDriverOrderConfirmCaller;

    private GetDriverOrderAcceptParser mGetDriverOrderAcceptParser;
    private PutDriverOrderAcceptParser mPutDriverOrderAcceptParser;
    private PutDriverOrderConfirmParser mPutDriverOrderConfirmParser;

    /**
     * Counts failed polls. Increments 1 and 2 poll again and increment 3 reports the exception, so
     * polling gets two retries.
     */
    private int mAwaitingRetriedCount = 0;
    /**
     * The first confirm failure retries once; the second is reported as an exception.
     */
    private int mDoubleConfirmRetriedCount = 0;

    public DriverOrderAcceptModel(long orderId, SessionProvider sessionProvider, final Callback callback) {
        mOrderId = orderId;
        mSessionProvider = sessionProvider;
        mCallback = callback;

        Bundle bundle = new Bundle();

        mGetDriverOrderAcceptCaller = new GetDriverOrderAcceptCaller(bundle);
        mGetDriverOrderAcceptCaller.setCallerCallback(this);

        mPutDriverOrderAcceptCaller = new PutDriverOrderAcceptCaller(bundle);
        mPutDriverOrderAcceptCaller.setCallerCallback(this);

        mPutDriverOrderConfirmCaller = new PutDriverOrderConfirmCaller(bundle);
        mPutDriverOrderConfirmCaller.setCallerCallback(this);

        mGetDriverOrderAcceptParser = new GetDriverOrderAcceptParser(bundle);
        mGetDriverOrderAcceptParser.setCallback(new GetDriverOrderAcceptParser.Callback() {
            @Override
            public void onSuccess(GetDriverOrderAcceptDTO dto) {
                awaitingActionSuccess(dto);
            }

            @Override
            public void onFailure(Exception e) {
                awaitingActionFail(e);
            }
        });

        mPutDriverOrderAcceptParser = new PutDriverOrderAcceptParser(bundle);
        mPutDriverOrderAcceptParser.setCallback(new PutDriverOrderAcceptParser.Callback() {
            @Override
            public void onSuccess(PutDriverOrderAcceptDTO dto) {
                // An accepted request starts polling for the result. A rejected one ends with the
                // server's fail reason.
                if (dto.success) {
                    awaitingAction();
                }
                else {
                    if (mCallback != null) { mCallback.failure(dto.failReason); }
                }
            }
            @Override
            public void onFailure(Exception e) {
                if (mCallback != null) { mCallback.exception(e); }
            }
        });

        mPutDriverOrderConfirmParser = new PutDriverOrderConfirmParser(bundle);
        mPutDriverOrderConfirmParser.setCallback(new PutDriverOrderConfirmParser.Callback() {
            @Override
            public void onSuccess() {
                doubleConfirmSuccess();
            }

            @Override
            public void onFailure(Exception e) {
                doubleConfirmFail(e);
            }
        });
    }

    //
    // -- request caller callback --
    //

    @Override
    public void onSuccess(RequestCaller requestCaller) {
        // Picks the parser by comparing the reporting caller with the three stored callers.
        if (requestCaller.equals(mGetDriverOrderAcceptCaller)) {
            mGetDriverOrderAcceptParser.parseLast();
        }
        else if (requestCaller.equals(mPutDriverOrderAcceptCaller)) {
            mPutDriverOrderAcceptParser.parseLast();
        }
        else if (requestCaller.equals(mPutDriverOrderConfirmCaller)) {
            mPutDriverOrderConfirmParser.parseLast();
        }
    }

    @Override
    public void onFailure(RequestCaller requestCaller, Exception e) {
        // A transport failure on any of the three requests is reported at once and uses none of
        // the retry counters.
        if (mCallback != null) { mCallback.exception(e); }
    }

    //
    // -- model public business --
    //

    public void accept() {
        // Reads the auto-confirm flag from the server configuration at call time, and sends the
        // same flag with every poll.
        final boolean autoConfirm = ServerConfiguration.getServerConfigDTO().driver.orderAutoConfirm;
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mPutDriverOrderAcceptCaller.fetch(session.sessionId, mOrderId, autoConfirm);
            }
        });
    }

    //
    // -- internal business --
    //

    private void awaitingAction() {
        final boolean autoConfirm = ServerConfiguration.getServerConfigDTO().driver.orderAutoConfirm;
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mGetDriverOrderAcceptCaller.fetch(session.sessionId, mOrderId, autoConfirm);
            }
        });
    }

    private void awaitingActionSuccess(GetDriverOrderAcceptDTO dto) {
        switch (dto.result) {
            // Pending polls again straight away, without touching mAwaitingRetriedCount.
            case Pending: {
                awaitingAction();
                break;
            }
            // The server wants an explicit confirm, so a confirm request is sent instead of
            // polling again.
            case RequireDoubleConfirm: {
                doubleConfirm();
                break;
            }
            case Confirmed: {
                if (mCallback != null) { mCallback.success(); }
                break;
            }
            // Every lose variant collapses into the single lose callback.
            case LoseToHeadOfQueue:
            case LoseToNearest:
            case LoseToFastest:
            case Lose: {
                if (mCallback != null) { mCallback.lose(); }
                break;
            }
            // These result codes are treated like parse failures, so they use up poll retries. The
            // message reads, for example, "Get accept result failed, with code: InvalidState".
            case InvalidState:
            case Exception: {
                String message = String.format("Get accept result failed, with code: %s", dto.result.toString());
                awaitingActionFail(new Exception(message));
                break;
            }
        }
    }

    private void awaitingActionFail(Exception e) {
        // Pre-increment makes the check fire on the third failure: counts 1 and 2 are not above 2,
        // but 3 is.
        if (++mAwaitingRetriedCount > 2) {
            if (mCallback != null) { mCallback.exception(e); }
        }
        else {
            awaitingAction();
        }
    }

    /**
     * Obtains a Driver session, then sends the confirm for mOrderId without the auto-confirm flag.
     */
    private void doubleConfirm() {
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mPutDriverOrderConfirmCaller.fetch(session.sessionId, mOrderId);
            }
        });
    }

    /**
     * A successful confirm finishes the flow directly, without polling the result again.
     */
    private void doubleConfirmSuccess() {
        if (mCallback != null) { mCallback.success(); }
    }

    private void doubleConfirmFail(Exception e) {
        // Pre-increment means count 1 retries and count 2, being above 1, reports the exception.
        if (++mDoubleConfirmRetriedCount > 1) {
            if (mCallback != null) { mCallback.exception(e); }
        }
        else {
            doubleConfirm();
        }
    }
}

/*
 * Keeps one shared, cached copy of the driver's queue state and sends the four queue requests: a
 * periodic enquiry, joining, changing regions and leaving. Each request first obtains a driver
 * session and then fires a caller. On success the caller hands off to a parser, and the parser's
 * result reaches a private success or failure handler. Successful join, update or quit clears the
 * cache, triggers an immediate enquiry, posts a QueueUpdatedEvent and notifies the stored callback
 * on the main thread. An enquiry must have loaded the cache before any action is accepted.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.os.Bundle;

import hk.renronor.smv.androiddriver.bg.objects.events.QueueUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.local.QueueInfo;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.DeleteDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.DeleteDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.clock.Clock;
import hk.renronor.smv.androidlibrary.bg.clock.ClockDelegate;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverQueueDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverQueueDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class QueueModel {
    /**
     * Number of consecutive enquiry failures tolerated before the cached queue is dropped; with 2,
     * the third failure in a row clears it.
     */
    private final static int MAX_GET_ERROR_COUNT = 2;
    /**
     * Lazily created singleton, assigned only inside the synchronized getInstance.
     */
    private static volatile QueueModel sQueueModel;
    private final String LogName = this.getClass().getSimpleName();
    /**
     * The same Bundle instance is passed to every caller and parser built in setupApi.
     */
    private Bundle mBundle;
    private GetDriverQueueCaller mGetDriverQueueCaller;
    private PostDriverQueueCaller mPostDriverQueueCaller;
    private PutDriverQueueCaller mPutDriverQueueCaller;
    private DeleteDriverQueueCaller mDeleteDriverQueueCaller;

    private GetDriverQueueParser mGetDriverQueueParser;
    private PostDriverQueueParser mPostDriverQueueParser;
    private PutDriverQueueParser mPutDriverQueueParser;
    private DeleteDriverQueueParser mDeleteDriverQueueParser;

    /**
     * Last enquiry result. It is null before the first successful enquiry, after any successful
     * join, update or quit, and after too many enquiry failures. The action methods throw while it
     * is null.
     */
    private GetDriverQueueDTO mGetDriverQueueDTO;
    /**
     * Clock registration that runs onEnquiryQueue periodically; null until startEnquireQueue is
     * first called.
     */
    private ClockDelegate mEnquiryDelegate;
    /**
     * Counts enquiry failures since the last success; each successful enquiry resets it to zero.
     */
    private int mEnquiryErrorCount;

    /**
     * Each callback is stored when its request is sent and replaced by the next call of the same
     * action.
     */
    private NewQueueCallback mNewQueueCallback;
    private ActionCallback mUpdateQueueCallback;
    private ActionCallback mQuitQueueCallback;

    private QueueModel() {
        mBundle = new Bundle();
        mEnquiryDelegate = null;
        mEnquiryErrorCount = 0;

        setupApi();
    }

    public static synchronized QueueModel getInstance() {
        // Because the method is synchronized, only one instance, and so one set of callers and
        // parsers, is ever built.
        sQueueModel = (sQueueModel == null ? new QueueModel() : sQueueModel);
        return sQueueModel;
    }

    public GetDriverQueueDTO getRawQueue() {
        return mGetDriverQueueDTO;
    }

    public QueueInfo getQueue() {
        // Builds a new QueueInfo from the cached DTO on every call, including when that DTO is
        // null.
        return new QueueInfo(mGetDriverQueueDTO);
    }

    public void newQueue(int regionId, List<Integer> regions, NewQueueCallback callback) throws IllegalStateException {
        // Joining needs a loaded state in which the driver is not queuing. Otherwise it throws
        // synchronously, before any session is requested.
        if (mGetDriverQueueDTO == null || mGetDriverQueueDTO.queuing)
            throw new IllegalStateException("Queue object is null or driver is already queuing");

        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session -> {
            // The callback is stored only once the session is granted, just before the request
            // goes out.
            mNewQueueCallback = callback;
            mPostDriverQueueCaller.fetch(session.sessionId, regionId, regions);
        });
    }

    public void updateQueue(List<Integer> regions, ActionCallback callback) throws IllegalStateException {
        // Update and quit need the opposite of joining: a loaded state in which queuing is true.
        if (mGetDriverQueueDTO == null || !mGetDriverQueueDTO.queuing)
            throw new IllegalStateException("Queue object is null or driver is not queuing");

        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session -> {
            mUpdateQueueCallback = callback;
            mPutDriverQueueCaller.fetch(session.sessionId, regions);
        });
    }

    public void quitQueue(ActionCallback callback) throws IllegalStateException {
        if (mGetDriverQueueDTO == null || !mGetDriverQueueDTO.queuing)
            throw new IllegalStateException("Queue object is null or driver is not queuing");

        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session -> {
            mQuitQueueCallback = callback;
            mDeleteDriverQueueCaller.fetch(session.sessionId);
        });
    }

    /**
     * Replaces any earlier schedule so only one enquiry delegate stays registered. msec is
     * integer-divided into seconds, so 1500 becomes 1 and any value under 1000 becomes 0.
     */
    public synchronized void startEnquireQueue(int msec) {
        if (mEnquiryDelegate != null)
            Clock.removeDelegate(mEnquiryDelegate);

        Clock.addDelegate(mEnquiryDelegate = new ClockDelegate(msec / 1000, () -> QueueModel.this.onEnquiryQueue()));
    }

    /**
     * The reference is kept, so a later startEnquireQueue removes it again before registering a
     * new delegate.
     */
    public synchronized void stopEnquireQueue() {
        if (mEnquiryDelegate != null)
            Clock.removeDelegate(mEnquiryDelegate);
    }

    /**
     * Requests a prompt enquiry so the queue state is refreshed; it does nothing if enquiry was
     * never started.
     */
    public void onOrderAccepted() {
        if (mEnquiryDelegate != null)
            mEnquiryDelegate.runASAP();
    }

    /**
     * Wires each caller to its parser. Caller success calls parseLast on the matching parser, and
     * caller failure goes straight to that action's failure handler. Transport errors and parse
     * errors for one action therefore share a single failure path.
     */
    private void setupApi() {
        mGetDriverQueueCaller = new GetDriverQueueCaller(mBundle);
        mGetDriverQueueCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mGetDriverQueueParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                enquiryQueueFailureCallback(e);
            }
        });

        mPostDriverQueueCaller = new PostDriverQueueCaller(mBundle);
        mPostDriverQueueCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mPostDriverQueueParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                newQueueFailureCallback(e);
            }
        });

        mPutDriverQueueCaller = new PutDriverQueueCaller(mBundle);
        mPutDriverQueueCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mPutDriverQueueParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                updateQueueFailureCallback(e);
            }
        });

        mDeleteDriverQueueCaller = new DeleteDriverQueueCaller(mBundle);
        mDeleteDriverQueueCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mDeleteDriverQueueParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                quitQueueFailureCallback(e);
            }
        });

        mGetDriverQueueParser = new GetDriverQueueParser(mBundle);
        mGetDriverQueueParser.setMode(true, true);
        mGetDriverQueueParser.setCallback(new GetDriverQueueParser.Callback() {
            @Override
            public void onSuccess(GetDriverQueueDTO dto) {
                enquiryQueueSuccessCallback(dto);
            }

            @Override
            public void onFailure(Exception e) {
                enquiryQueueFailureCallback(e);
            }
        });

        mPostDriverQueueParser = new PostDriverQueueParser(mBundle);
        mPostDriverQueueParser.setMode(true, true);
        mPostDriverQueueParser.setCallback(new PostDriverQueueParser.Callback() {
            @Override
            public void onSuccess(PostDriverQueueDTO dto) {
                // A parsed POST response can still report success as false. That case becomes a
                // NegativeBooleanResult failure, and isRollback is forwarded only on success.
                if (dto.success)
                    newQueueCreated(dto.isRollback);
                else
                    newQueueFailureCallback(new NegativeBooleanResult());
            }

            @Override
            public void onFailure(Exception e) {
                newQueueFailureCallback(e);
            }
        });

        mPutDriverQueueParser = new PutDriverQueueParser(mBundle);
        mPutDriverQueueParser.setMode(true, true);
        mPutDriverQueueParser.setCallback(new PutDriverQueueParser.Callback() {
            @Override
            public void onSuccess() {
                queueUpdated();
            }

            @Override
            public void onFailure(Exception e) {
                updateQueueFailureCallback(e);
            }
        });

        mDeleteDriverQueueParser = new DeleteDriverQueueParser(mBundle);
        mDeleteDriverQueueParser.setMode(true, true);
        mDeleteDriverQueueParser.setCallback(new DeleteDriverQueueParser.Callback() {
            @Override
            public void onSuccess() {
                queueQuited();
            }

            @Override
            public void onFailure(Exception e) {
                quitQueueFailureCallback(e);
            }
        });
    }

    private void newQueueCreated(boolean isRollback) {
        invalidCurrent();
        newQueueSuccessCallback(isRollback);
    }

    private void queueUpdated() {
        invalidCurrent();
        updateQueueSuccessCallback();
    }

    private void queueQuited() {
        invalidCurrent();
        quitQueueSuccessCallback();
    }

    private void invalidCurrent() {
        // Dropping the cache makes the action methods throw until the next enquiry reloads it; the
        // prompt enquiry below shortens that gap.
        mGetDriverQueueDTO = null;

        if (mEnquiryDelegate != null)
            mEnquiryDelegate.runASAP();

        // Uses the same argument order as enquiryQueueSuccessCallback, marking queuing as changed
        // and position as unchanged.
        EventBus.getDefault().post(new QueueUpdatedEvent(false, true, false));
    }

    private void onEnquiryQueue() {
        // Each clock tick asks for a driver session and sends the enquiry with its id. The reply
        // returns through the caller and parser wired in setupApi.
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, session -> {
            mGetDriverQueueCaller.fetch(session.sessionId);
        });
    }

    private synchronized void enquiryQueueSuccessCallback(GetDriverQueueDTO queue) {
        // Report which parts of the queue state changed compared with the previous enquiry
        boolean queuingFlag = false;
        boolean positionFlag = false;

        // Examples: previous null and new non-null sets both flags true; both null leaves both
        // false. If both are present with equal queuing and position going from 3 to 2, only
        // positionFlag is true.
        if (mGetDriverQueueDTO != null || queue != null) {
            if (mGetDriverQueueDTO != null && queue != null) {
                queuingFlag = mGetDriverQueueDTO.queuing != queue.queuing;
                positionFlag = mGetDriverQueueDTO.position != queue.position;
            } else {
                queuingFlag = true;
                positionFlag = true;
            }
        }

        // Set before the event is posted, so listeners reading getQueue or getRawQueue see the new
        // state.
        mGetDriverQueueDTO = queue;
        mEnquiryErrorCount = 0;
        EventBus.getDefault().post(new QueueUpdatedEvent(false, queuingFlag, positionFlag));
        LogUtil.i(LogName, String.format(Locale.getDefault(), "EnquiryQueueSuccess, queuing: %s, region: %d", getQueue().queuing, getQueue().originRegionId));
    }

    private synchronized void enquiryQueueFailureCallback(Exception e) {
        // Pre-increment: with MAX_GET_ERROR_COUNT at 2, failures one and two only log. From the
        // third failure on, until a success resets the counter, each failure clears the cache and
        // posts an event whose first flag is true.
        if (++mEnquiryErrorCount > MAX_GET_ERROR_COUNT) {
            e.printStackTrace();
            mGetDriverQueueDTO = null;
            EventBus.getDefault().post(new QueueUpdatedEvent(true, false, false));
        }

        LogUtil.e(LogName, String.format("EnquiryQueueFailure, Exception: %s", e.toString()));
    }

    private synchronized void newQueueSuccessCallback(boolean isRollback) {
        // The lambda reads mNewQueueCallback when it runs on the main thread, so a callback stored
        // in between receives the result.
        if (mNewQueueCallback != null)
            UIApplication.runOnMainThread(() -> mNewQueueCallback.success(isRollback));

        LogUtil.i(LogName, "NewQueueSuccess");
    }

    private synchronized void newQueueFailureCallback(Exception e) {
        // Reached both for transport or parse errors and for a POST response with success false.
        if (mNewQueueCallback != null)
            UIApplication.runOnMainThread(() -> mNewQueueCallback.failure(e));

        LogUtil.e(LogName, String.format("EnquiryQueueFailure, Exception: %s", e.toString()));
    }

    private synchronized void updateQueueSuccessCallback() {
        // Only the most recently stored update callback is notified; with none stored, the result
        // is only logged.
        if (mUpdateQueueCallback != null)
            UIApplication.runOnMainThread(() -> mUpdateQueueCallback.success());

        LogUtil.i(LogName, "UpdateQueueSuccess");
    }

    private synchronized void updateQueueFailureCallback(Exception e) {
        // The exception passed in is handed unchanged to the callback on the main thread.
        if (mUpdateQueueCallback != null)
            UIApplication.runOnMainThread(() -> mUpdateQueueCallback.failure(e));

        LogUtil.e(LogName, String.format("UpdateQueueFailure, Exception: %s", e.toString()));
    }

    private synchronized void quitQueueSuccessCallback() {
        // Runs after invalidCurrent, so the cache is already null when the caller is told the quit
        // succeeded.
        if (mQuitQueueCallback != null)
            UIApplication.runOnMainThread(() -> mQuitQueueCallback.success());

        LogUtil.i(LogName, "QuitQueueSuccess");
    }

    private synchronized void quitQueueFailureCallback(Exception e) {
        if (mQuitQueueCallback != null)
            UIApplication.runOnMainThread(() -> mQuitQueueCallback.failure(e));

        LogUtil.e(LogName, String.format("QuitQueueFailure, Exception: %s", e.toString()));
    }

    /**
     * Used for joining; success carries the isRollback value from the POST response.
     */
    public interface NewQueueCallback {
        void success(boolean isRollback);
        void failure(Exception e);
    }

    /**
     * Used for both update and quit; success carries no data.
     */
    public interface ActionCallback {
        void success();
        void failure(Exception e);
    }
}

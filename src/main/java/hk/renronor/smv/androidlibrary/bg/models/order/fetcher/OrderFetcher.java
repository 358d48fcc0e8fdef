/*
 * Runs one batched order fetch at a time: fetch records the ids, asks the session provider for a
 * session, and then calls the subclass's start with the session id. Subclasses report back through
 * callerFailure, resultFailure or resultSuccess; the last two clear the awaiting flag and forward
 * to the FetcherCallback. Request failures are retried on a Handler after a delay before giving
 * up.
 */
package hk.renronor.smv.androidlibrary.bg.models.order.fetcher;

import android.os.Handler;

import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

import java.util.List;

public abstract class OrderFetcher {

    private final UserRole mUserRole;
    private final SessionProvider mSessionProvider;
    private final FetcherCallback mFetcherCallback;
    private boolean mAwaiting;
    private List<Long> mTasks;
    private int mRetried;
    private Handler mHandler;

    public interface FetcherCallback {
        void onFetchSuccess(UserRole role, List<Order> orders);

        void onFetchFailure(UserRole role, List<Long> tasks);
    }

    /**
     * The Handler is bound to the looper of the constructing thread, so retries run on that
     * thread.
     */
    OrderFetcher(UserRole userRole, SessionProvider sessionProvider,
                 FetcherCallback fetcherCallback) {
        mUserRole = userRole;
        mSessionProvider = sessionProvider;
        mFetcherCallback = fetcherCallback;
        mHandler = new Handler();
        mRetried = 0;
        setupApi();
    }

    /**
     * Throws if a previous batch has not yet ended in success or failure; the retry count is reset
     * for each new batch.
     */
    public synchronized void fetch(List<Long> orderIds) {
        if (mAwaiting == true) {
            throw new IllegalStateException("Fetcher still wokring on last command");
        }
        mAwaiting = true;
        mTasks = orderIds;
        mRetried = 0;
        start();
    }

    /**
     * The ids are read from mTasks when the session arrives, so a retry resends the same batch.
     */
    private void start() {
        mSessionProvider.getSessionGranted(mUserRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                start(session.sessionId, mTasks);
            }
        });
    }

    /**
     * Retries three times, one second apart, so a batch gets four attempts in total before it is
     * reported as failed.
     */
    protected final void callerFailure() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRetried < 3) {
                    start();
                    mRetried ++;
                } else {
                    resultFailure();
                }
            }
        }, 1000);
    }

    /**
     * Reports the requested ids rather than any orders, so the receiver can clear their in-flight
     * state.
     */
    protected final void resultFailure() {
        mAwaiting = false;
        if (mFetcherCallback != null) {
            mFetcherCallback.onFetchFailure(mUserRole, mTasks);
        }
    }

    protected final void resultSuccess(List<Order> orders) {
        mAwaiting = false;
        if (mFetcherCallback != null) {
            mFetcherCallback.onFetchSuccess(mUserRole, orders);
        }
    }

    /**
     * Called from the constructor, before subclass constructors run.
     */
    abstract void setupApi();

    abstract void start(long sessionId, List<Long> orderIds);
}

/*
 * Adds result reporting to RequestBase. Subclasses call successCallback or failureCallback when
 * their request ends, and both post to the Handler's thread. That thread then notifies the public
 * CallerCallback first and the package-level SequentiallyCallback second, so a
 * RequestSequentiallyCaller can advance its queue.
 */
package hk.renronor.smv.androidlibrary.bg.api.request;

import android.os.Bundle;
import android.os.Handler;

public abstract class RequestCaller extends RequestBase {

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so callbacks run
     * on that thread; constructing on a thread without a looper throws.
     */
    protected Handler mHandler = new Handler();

    protected CallerCallback mCallerCallback;
    
    /**
     * Set only by RequestSequentiallyCaller.add; it is told after either outcome so the sequence
     * moves on.
     */
    protected SequentiallyCallback mSequentiallyCallerCallback;

    public RequestCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * @param callerCallback Callback for watch api return status
     */
    public void setCallerCallback(CallerCallback callerCallback) {
        mCallerCallback = callerCallback;
    }
    
    /**
     * @param callerCallback Callback for watch api return rdy
     */
    void setSequentiallyCallback(SequentiallyCallback callerCallback) {
        mSequentiallyCallerCallback = callerCallback;
    }

    public interface CallerCallback {
        public void onSuccess(RequestCaller caller);
        public void onFailure(RequestCaller caller, Exception e);
    }
    
    interface SequentiallyCallback { // for internal use
        public void onReturn(RequestCaller caller);
    }

    /**
     * Posting rather than calling directly means listeners run on the handler thread, even when
     * the request finished on a network thread.
     */
    protected void successCallback() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mCallerCallback != null) {
                    mCallerCallback.onSuccess(RequestCaller.this);
                }
                if (mSequentiallyCallerCallback != null) {
                    mSequentiallyCallerCallback.onReturn(RequestCaller.this);
                }                
            }
            
        });
    }
    
    /**
     * The sequential callback fires on failure too, so one failed request does not stall a queued
     * sequence.
     */
    protected void failureCallback(final Exception e) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mCallerCallback != null) {
                    // A null exception is replaced with a generic one, so onFailure never receives
                    // null.
                    mCallerCallback.onFailure(RequestCaller.this, e != null ? e : new Exception("Unknown exception"));
                }
                if (mSequentiallyCallerCallback != null) {
                    mSequentiallyCallerCallback.onReturn(RequestCaller.this);
                }                
            }

        });
    }

}

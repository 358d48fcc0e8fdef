/*
 * Runs queued requests one at a time. add registers this object as the caller's sequential
 * callback and stores a fetcher that starts the request. fetch begins the chain, and next runs the
 * first fetcher not yet marked done. When a caller reports back through onReturn, its entry is
 * marked and next starts the following one. A fetcher whose caller never reports back stops the
 * chain.
 */
package hk.renronor.smv.androidlibrary.bg.api.request;

import java.util.ArrayList;
import java.util.List;

public class RequestSequentiallyCaller implements RequestCaller.SequentiallyCallback {

    private List<CallerWrapper> mCallerWrappers = new ArrayList<CallerWrapper>();
    private boolean mFatching = false;

    @Override
    public void onReturn(RequestCaller caller) {
        // Only the first entry equal to the returning caller is marked, so the same caller added
        // twice needs two returns.
        for (int i = 0; i < mCallerWrappers.size(); i++) {
            if (mCallerWrappers.get(i).caller.equals(caller)) {
                mCallerWrappers.get(i).fetched = true;
                break;
            }
        }
        next();
    }
    
    public void add(RequestCaller caller, Runnable fetcher) {
        caller.setSequentiallyCallback(RequestSequentiallyCaller.this);
        CallerWrapper cw = new CallerWrapper();
        cw.caller = caller;
        cw.fetcher = fetcher;
        cw.fetched = false;
        mCallerWrappers.add(cw);
    }
    
    public void fetch() {
        // Stops a second fetch from starting a parallel chain while one is running.
        if (mFatching) {
            return;
        }
        
        mFatching = true;
        
        next();
    }
    
    private void next() {
        if (mCallerWrappers == null) {
            return;
        }
        
        if (mCallerWrappers.size() == 0) {
            mFatching = false;
            return;
        }
        
        // Entries stay marked once done, so calling fetch again after a full run starts nothing
        // new, and only entries added since then are run.
        for (int i = 0; i < mCallerWrappers.size(); i++) {
            if (!mCallerWrappers.get(i).fetched) {
                mCallerWrappers.get(i).fetcher.run();
                return;
            }
        }
        mFatching = false;
    }

    private static class CallerWrapper {
        public RequestCaller caller;
        public boolean fetched;
        public Runnable fetcher;
    }
}

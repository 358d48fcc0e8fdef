/*
 * Puts data that the app produced itself, rather than fetched over HTTP, into a Bundle under the
 * key of another BundleTagContainer. A reader of that container's responses then sees the injected
 * data as if it came from the request. Data is produced on a new thread, stored through
 * addResponseToBundle, and the outcome is posted back to the thread that constructed the injector.
 */
package hk.renronor.smv.androidlibrary.bg.api.request;

import android.os.Bundle;
import android.os.Handler;

import hk.renronor.smv.androidlibrary.ui.tagging.BundleTagContainer;

import java.util.List;

public abstract class RequestInjector extends RequestBase {

    private String mTag;
    private Handler mHandler;

    /**
     * The tag is copied once from the given container, so data lands under the same bundle key
     * that container uses.
     */
    public RequestInjector(Bundle bundle, BundleTagContainer bundleTagContainer) {
        super(bundle);

        mTag = bundleTagContainer.getTag();
        mHandler = new Handler();
    }

    public String getTag() {
        return mTag;
    }

    public interface Callback {
        public void onInjected();
        public void onFailure(Exception e);
    }

    public interface DataInterface {
        public String getData() throws Exception;
    }

    public interface BulkDataInterface {
        public List<String> getDatas() throws Exception;
    }

    /**
     * getData runs off the calling thread, so it may block. Any exception it throws, including one
     * from storing the value, reaches callback.onFailure on the handler thread.
     */
    public void injectAsync(final DataInterface dataInterface, final Callback callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    addResponseToBundle(dataInterface.getData());
                    callback(new Runnable() {
                        @Override
                        public void run() {
                            // A null callback is allowed; the data is still stored and the result
                            // is simply not reported.
                            if (callback != null) {
                                callback.onInjected();
                            }
                        }
                    });
                }catch(final Exception e) {
                    callback(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                        }
                    });                    
                }
            }
        };

        (new Thread(r)).start();
    }

    /**
     * Each string goes through addResponseToBundle in turn, so the subclass's addReplace decides
     * whether all of them or only the last one remain.
     */
    public void injectBulkAsync(final BulkDataInterface bulkDataInterface, final Callback callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {

                        // If getDatas or a later store throws, the items stored before it stay in
                        // the bundle and onFailure is still reported.
                        for (String data : bulkDataInterface.getDatas()){
                            addResponseToBundle(data);
                        }

                    callback(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onInjected();
                            }
                        }
                    });
                }catch(final Exception e) {
                    callback(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                        }
                    });
                }
            }
        };

        (new Thread(r)).start();
    }

    /**
     * Posts to the Handler created in the constructor, so both outcomes reach the caller on that
     * thread.
     */
    private void callback(Runnable r) {
        mHandler.post(r);
    }
}

/*
 * Hands stored response strings from a shared Bundle to caller-supplied extraction code on a new
 * background thread, then reports the outcome on the Handler's thread. The Bundle key is
 * BundleTag.formatTag applied to the container's tag and "responses", and it is read while holding
 * a lock on the Bundle. extractAsync passes only the newest entry, while extractBulkAsync passes
 * the whole list. Any exception from reading or from onExtract, including a missing key, ends in
 * Callback.onFailure; otherwise onExtracted follows. Both outcomes are posted through callback()
 * and never run on the worker thread.
 */
package hk.renronor.smv.androidlibrary.bg.api.response;

import android.os.Bundle;
import android.os.Handler;

import hk.renronor.smv.androidlibrary.bg.exceptions.local.BundleKeyNotFoundException;
import hk.renronor.smv.androidlibrary.ui.tagging.BundleTag;
import hk.renronor.smv.androidlibrary.ui.tagging.BundleTagContainer;

import java.util.ArrayList;
import java.util.List;

public class ResponseExtractor {
    protected String TAG = getClass().getName();

    protected Bundle mBundle;
    protected String mTag;
    protected Handler mHandler;

    public ResponseExtractor(Bundle bundle, BundleTagContainer container) {
        mBundle = bundle;
        mTag = container.getTag();
        // The no-argument Handler binds to the constructing thread's Looper, so construction must
        // happen on a thread that has one, and every callback later runs on that thread.
        mHandler = new Handler();
    }

    public interface DataInerface {
        public void onExtract(String response) throws Exception;
    }

    public interface Callback {
        public void onExtracted();

        public void onFailure(Exception e);
    }

    public final void extractAsync(final DataInerface dataInerface, final Callback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // If no response is stored, getLastResponse throws before onExtract is called,
                    // and the failure path runs instead.
                    dataInerface.onExtract(getLastResponse());

                    callback(new Runnable() {

                        @Override
                        public void run() {
                            callback.onExtracted();
                        }

                    });
                } catch (final Exception e) {
                    callback(new Runnable() {

                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }

                    });
                }
            }
        };
        // Each call starts its own thread, so two concurrent calls run their extraction code in
        // parallel.
        new Thread(runnable).start();
    }


    public interface BulkDataInerface {
        public void onExtract(List<String> responses) throws Exception;
    }

    public final void extractBulkAsync(final BulkDataInerface bulkDataInerface, final Callback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    bulkDataInerface.onExtract(getAllResponse());

                    callback(new Runnable() {

                        @Override
                        public void run() {
                            callback.onExtracted();
                        }

                    });
                } catch (final Exception e) {
                    callback(new Runnable() {

                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }

                    });
                }
            }
        };
        new Thread(runnable).start();
    }


    private List<String> getAllResponse() throws BundleKeyNotFoundException {
        ArrayList<String> arrs;
        // Read under the lock that writers hold: the shared Bundle is written from worker threads.
        synchronized (mBundle) {
            arrs = mBundle.getStringArrayList(BundleTag.formatTag(mTag, "responses"));
        }
        // An empty list passes this check and reaches onExtract unchanged; only a missing key
        // throws here.
        if (arrs == null) {
            throw new BundleKeyNotFoundException();
        } else {
            return arrs;
        }
    }

    private String getLastResponse() throws BundleKeyNotFoundException {
        ArrayList<String> arrs;
        // Read under the lock that writers hold: the shared Bundle is written from worker threads.
        synchronized (mBundle) {
            arrs = mBundle.getStringArrayList(BundleTag.formatTag(mTag, "responses"));
        }
        // Unlike the bulk read, an empty list also throws. For a stored list of three entries,
        // size() - 1 is 2 and the third entry is returned.
        if (arrs == null || arrs.size() <= 0) {
            throw new BundleKeyNotFoundException();
        } else {
            return arrs.get(arrs.size() - 1); // We always use the latest response.
        }
    }

    private void callback(Runnable runnable) {
        mHandler.post(runnable);

    }

}

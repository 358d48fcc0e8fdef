package hk.renronor.smv.androidlibrary.bg.api.response;

import android.os.Bundle;
import android.os.Handler;

import hk.renronor.smv.androidlibrary.bg.exceptions.local.BundleKeyNotFoundException;
import hk.renronor.smv.androidlibrary.ui.tagging.BundleTag;
import hk.renronor.smv.androidlibrary.ui.tagging.BundleTagContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for parsers that read responses stored in a Bundle under "responses" formatted with this
 * parser's tag.
 */
public abstract class ResponseParser implements BundleTagContainer {
    protected String TAG = getClass().getName();

    protected boolean mBackgroundParse, mBackgroundCallback;
    protected Bundle mBundle;
    protected String mTag;
    protected Handler mHandler;

    protected boolean mAll;

    /**
     * ResponseParser Constructor.
     *
     * @param bundle The bundle.
     */
    public ResponseParser(Bundle bundle) {
        mBundle = bundle;
        // Calls the overridable getTag from the constructor, so subclasses must return a constant
        // that needs no subclass fields.
        mTag = getTag();
        // Binds to the constructing thread's looper; non-background callbacks are delivered there.
        mHandler = new Handler();

        mBackgroundParse = true;
        // Defaults: parse off the caller thread, deliver results through the Handler.
        mBackgroundCallback = false;
    }

    /**
     * Set parsing and callback mode.
     *
     * @param backgroundParse  The parse mode flag.
     * @param backgroundResult If <code><b>true</b></code> callback code runs directly on the parsing thread, otherwise it is posted to the {@link Handler}.
     */
    public void setMode(boolean backgroundParse, boolean backgroundResult) {
        mBackgroundParse = backgroundParse;
        mBackgroundCallback = backgroundResult;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Parse all responses from the server.<br/>
     * This method is non-blocking.
     */
    public final void parseAll() {
        // mAll must be set before parse because getResponses reads it on the parsing thread.
        mAll = true;
        parse();
    }

    /**
     * Parse last response from the server.<br/>
     * This method is non-blocking.
     */
    public final void parseLast() {
        mAll = false;
        parse();
    }

    /**
     * Check if response exist.
     *
     * @return <code><b>true</b></code> if response(s) exist.
     */
    public boolean exist() {
        try {
            // Never null when it returns, so this is true whenever a non-empty list is stored.
            return getLastResponse() != null;
        } catch (BundleKeyNotFoundException e) {
            return false;
        }
    }

    /**
     * Clear all stored responses.
     */
    public final void clear() {
        // Storing null makes later reads throw BundleKeyNotFoundException, so exist() then returns
        // false.
        mBundle.putStringArrayList(BundleTag.formatTag(mTag, "responses"), null);
    }

    /**
     * Run parsing on a new {@link Thread}.
     *
     * @param runnable The {@link Runnable} to run parsing code.
     */
    protected final void run(Runnable runnable) {
        run(runnable, Thread.NORM_PRIORITY);
    }

    protected final void run(Runnable runnable, int priority) {
        Thread thread = new Thread(runnable);
        thread.setPriority(priority);
        thread.start();
    }

    abstract protected void parse();

    protected String getResponse() throws BundleKeyNotFoundException {
        return getLastResponse();
    }

    protected List<String> getResponses() throws BundleKeyNotFoundException {
        // In last-only mode the list always has exactly one element.
        return mAll ? getAllResponse() : Collections.singletonList(getLastResponse());
    }

    protected void callback(Runnable runnable) {
        // In background mode the callback runs on the parsing thread, so it must not touch UI.
        if (mBackgroundCallback) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private List<String> getAllResponse() throws BundleKeyNotFoundException {
        ArrayList<String> arrs;
        // Read under the lock that writers hold: the shared Bundle is written from worker threads.
        synchronized (mBundle) {
            arrs = mBundle.getStringArrayList(BundleTag.formatTag(mTag, "responses"));
        }
        // An empty list is returned rather than thrown, unlike getLastResponse.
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
        // Absent and empty lists are both treated as missing.
        if (arrs == null || arrs.size() <= 0) {
            throw new BundleKeyNotFoundException();
        } else {
            // We always use the latest response.
            return arrs.get(arrs.size() - 1);
        }
    }
}

/*
 * Collects JSON response strings in a shared Bundle, under a key made from the subclass's tag plus
 * "responses". Each subclass's addReplace decides whether a new response replaces the stored list
 * or is appended to it.
 */
package hk.renronor.smv.androidlibrary.bg.api.request;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.ui.tagging.BundleTag;
import hk.renronor.smv.androidlibrary.ui.tagging.BundleTagContainer;

import java.util.ArrayList;

public abstract class RequestBase implements BundleTagContainer {

    protected String TAG = getClass().getName();

    protected Bundle mBundle;

    protected abstract boolean addReplace();

    public RequestBase(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    protected void addResponseToBundle(String json) {
        // Locks on the bundle so that concurrent read-modify-write cycles, such as several
        // injector threads, cannot drop each other's entries.
        synchronized (getBundle()) {
            String tag = BundleTag.formatTag(getTag(), "responses");

            ArrayList<String> list = getBundle().getStringArrayList(tag);

            // With replacement on, a stored ["a"] followed by "b" leaves ["b"]; with it off, the
            // result is ["a","b"].
            if (list == null||addReplace()) {
                list = new ArrayList<String>();
            }
            list.add(json);

            getBundle().putStringArrayList(tag, list);
        }
    }
}

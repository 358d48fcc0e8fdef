/*
 * Extends ResponseParser with a total that subclasses set and callers read, and requires
 * subclasses to report a count and to clear their state from a given Bundle.
 */
package hk.renronor.smv.androidlibrary.bg.api.response;

import android.os.Bundle;

public abstract class ResponsePaginationParser extends ResponseParser {
    /**
     * ResponseParser Constructor.
     *
     * @param bundle The bundle.
     */
    public ResponsePaginationParser(Bundle bundle) {
        super(bundle);
    }

    private int mTotal;

    public int getTotal() {
        return mTotal;
    }

    protected void setTotal(int total) {
        mTotal = total;
    }

    abstract public int getCount();

    abstract public void clear(Bundle bundle);
}

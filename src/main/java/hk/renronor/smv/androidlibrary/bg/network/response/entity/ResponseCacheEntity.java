/*
 * Holds a cached response body and the time it was saved, as returned by IResponseCache.getCache.
 * ResponseEntityHelper reads its data as the response text; both fields stay 0 and null until set.
 */
package hk.renronor.smv.androidlibrary.bg.network.response.entity;

public class ResponseCacheEntity implements ResponseEntity {

    private long mCacheTime;
    private String mCacheData;

    public ResponseCacheEntity() {
    }

    public long getCacheTime() {
        return mCacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.mCacheTime = cacheTime;
    }

    public String getCacheData() {
        return mCacheData;
    }

    public void setCacheData(String cacheData) {
        this.mCacheData = cacheData;
    }

}

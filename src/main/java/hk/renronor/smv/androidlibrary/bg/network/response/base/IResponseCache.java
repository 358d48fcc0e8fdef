package hk.renronor.smv.androidlibrary.bg.network.response.base;

import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseCacheEntity;

/**
 * Cache of response bodies stored as strings keyed by a cache ID, with the time each entry was
 * saved.
 */
public interface IResponseCache {

    /**
     * Save response to cache.
     *
     * @param cacheTime Cache save time.
     * @param cacheID Cache ID.
     * @param cacheData Cache data.
     */
    public void cacheQuery(final long cacheTime, final String cacheID, final String cacheData);

    /**
     * Get cached response from cache.
     *
     * @param cacheID Cache ID.
     * @return Cached response.
     */
    public ResponseCacheEntity getCache(final String cacheID);

    /**
     * Clean cached with the specific cache ID.
     *
     * @param cacheID Cache ID.
     */
    public void cleanCache(final String cacheID);

    /**
     * Clean all cached response.
     */
    public void cleanAllCache();

}

package hk.renronor.smv.androidlibrary.bg.network.response;

import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseEntity;

/**
 * Two-phase callback: run does the parsing and returns whether processing goes on, and runUi
 * reports the outcome on the UI thread.
 */
public interface ResponseParser {

    /**
     * Parse response and process response entity.
     *
     * @param response Response entity to parse. (Can load data from network or from cache)
     * @return If the return value is true, parser will continue run in normal procedure. If the return value is false, parser not continue run.
     */
    public boolean run(ResponseEntity response);

    /**
     * Parse and process response entity with UI thread.
     *
     * @param success Parse response with success or not.
     * @param fromCache Load response from cache or not.
     * @param connectionError Have connection error or not when loading response. (Network response or server API response).
     */
    public void runUi(boolean success, boolean fromCache, boolean connectionError);

}

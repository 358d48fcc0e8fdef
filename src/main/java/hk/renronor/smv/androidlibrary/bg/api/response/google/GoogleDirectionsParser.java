/*
 * Maps the last stored response onto a GoogleDirectionsDTO off the calling thread and reports
 * through an optional Callback. Calling parseAll or parseLast on the base class reaches parse(),
 * which starts a new thread running Parser. Parser reads getResponse(), which returns the final
 * list entry regardless of which entry point was used, and deserializes it with the shared Jackson
 * mapper. It then routes onSuccess or onFailure through the base callback(), which either runs
 * immediately on the worker or posts to the Handler depending on setMode.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.google;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GoogleDirectionsDTO;

public class GoogleDirectionsParser extends ResponseParser {

    /**
     * ResponseParser Constructor.
     *
     * @param bundle The bundle.
     */
    public GoogleDirectionsParser(Bundle bundle) {
        super(bundle);
    }

    public interface Callback extends ResponseParserCallback {
        /**
         * Called when parsing was a success.<br />
         *
         * @param googleDirectionsDTO The parsed directions.
         */
        public void onSuccess(GoogleDirectionsDTO googleDirectionsDTO);
    }

    /**
     * Looked up when the result is delivered rather than when parsing begins; a null value means
     * the outcome goes nowhere.
     */
    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void parse() {
        run(new Parser());
    }

    private class Parser implements Runnable {
        private GoogleDirectionsDTO mGoogleDirectionsDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());

                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGoogleDirectionsDTO);
                        }
                    }
                });
            } catch (final Exception e) {
                // Catches the BundleKeyNotFoundException thrown when no response is stored, as
                // well as Jackson failures, and turns both into onFailure.
                mException = e;

                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null)
                            mCallback.onFailure(mException);
                    }
                });
            }
        }

        private void parseJSON(String json) throws Exception {
            mGoogleDirectionsDTO = DefaultObjectMapper.get().readValue(json, GoogleDirectionsDTO.class);
        }
    }

    @Override
    public String getTag() {
        // The base constructor reads this tag to form its Bundle key, which is why it returns a
        // fixed value that needs no subclass state.
        return "API_GOOGLE_DIRECTIONS";
    }
}

/*
 * Parses the last stored response into a GooglePlaceDetailsDTO on a worker thread and reports
 * through an optional Callback. parseAll and parseLast in the base class both invoke parse(),
 * which starts a new thread running Parser. Parser obtains getResponse(), which returns the final
 * entry of the stored list whichever entry point was used, and maps it with the shared Jackson
 * mapper. The success or failure runnable then goes to the base callback(), which runs it inline
 * or posts it to the Handler depending on setMode.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.google;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GooglePlaceDetailsDTO;

public class GooglePlaceDetailsParser extends ResponseParser {

    /**
     * ResponseParser Constructor.
     *
     * @param bundle The bundle.
     */
    public GooglePlaceDetailsParser(Bundle bundle) {
        super(bundle);
    }

    public interface Callback extends ResponseParserCallback {
        /**
         * Called when parsing was a success.<br />
         *
         * @param googlePlaceDetailsDTO The parsed place details.
         */
        public void onSuccess(GooglePlaceDetailsDTO googlePlaceDetailsDTO);
    }

    /**
     * Checked for null at delivery time in each result runnable, so an unset callback causes the
     * outcome to be ignored.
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
        private GooglePlaceDetailsDTO mGooglePlaceDetailsDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());

                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGooglePlaceDetailsDTO);
                        }
                    }
                });
            } catch (final Exception e) {
                // Catches the exception thrown for a missing or empty response list as well as any
                // Jackson mapping failure, and routes both to onFailure.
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
            mGooglePlaceDetailsDTO = DefaultObjectMapper.get().readValue(json, GooglePlaceDetailsDTO.class);
        }
    }

    @Override
    public String getTag() {
        // This constant prefixes the Bundle key used for reading responses; it is called from the
        // base constructor before subclass fields are initialized.
        return "API_GOOGLE_PLACE_DETAILS";
    }
}

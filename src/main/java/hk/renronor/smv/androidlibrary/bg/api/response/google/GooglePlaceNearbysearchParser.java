/*
 * Maps a nearby-search place response into a GooglePlaceNearbysearchDTO and reports it to one
 * Callback. parse() gives a new Parser to the inherited run. The Parser reads getResponse() and
 * maps it with the shared Jackson mapper. It then hands the inherited callback a Runnable that
 * calls onSuccess, or onFailure if any exception was thrown along the way.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.google;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GooglePlaceNearbysearchDTO;

public class GooglePlaceNearbysearchParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GooglePlaceNearbysearchDTO googlePlaceNearbysearchDTO);
    }

    /**
     * Checked when the delivery Runnable executes, not when parsing starts, so the callback set at
     * that moment is the one used; if it is null, the result is silently dropped.
     */
    private Callback mCallback;

    public GooglePlaceNearbysearchParser(Bundle bundle) {
        super(bundle);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void parse() {
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_GOOGLE_PLACE_NEARBYSEARCH";
    }

    private class Parser implements Runnable {

        private GooglePlaceNearbysearchDTO mGooglePlaceNearbysearchDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGooglePlaceNearbysearchDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Kept in a field so the anonymous Runnable can pass it on. The broad catch also
                // sends anything thrown by the success callback() call to onFailure.
                mException = e;
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onFailure(mException);
                        }
                    }
                });
            }
        }

        private void parseJSON(String json) throws Exception {
            mGooglePlaceNearbysearchDTO = DefaultObjectMapper.get().readValue(json, GooglePlaceNearbysearchDTO.class);
        }
    }
}

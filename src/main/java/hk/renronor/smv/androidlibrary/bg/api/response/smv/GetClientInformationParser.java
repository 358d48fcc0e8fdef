/*
 * Turns the client-information response into a GetClientInformationDTO for one Callback. parse()
 * has the inherited run execute a new Parser. The Parser maps getResponse() via the shared Jackson
 * mapper and then gives the inherited callback a Runnable that calls onSuccess with the DTO, or
 * onFailure with the caught exception.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientInformationDTO;

public class GetClientInformationParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetClientInformationDTO getClientInformationDTO);
    }

    private Callback mCallback;

    public GetClientInformationParser(Bundle bundle) {
        super(bundle);
    }

    /**
     * Only one Callback is kept; a later call replaces the earlier one, and passing null stops
     * delivery of results that have not yet run.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void parse() {
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_SMV_GETCLIENTINFORMATION";
    }

    private class Parser implements Runnable {

        /**
         * Filled in by parseJSON and handed unchanged to onSuccess; the Runnable reads it through
         * the Parser instance instead of copying it.
         */
        private GetClientInformationDTO mGetClientInformationDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetClientInformationDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Any Exception, from a null or malformed body to an error in callback() itself,
                // becomes an onFailure call, provided a Callback is set at delivery time.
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
            mGetClientInformationDTO = DefaultObjectMapper.get().readValue(json, GetClientInformationDTO.class);
        }
    }
}

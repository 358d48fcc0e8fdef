/*
 * Turns a put-driver-profile response body into a PutDriverProfileDTO and reports the outcome to a
 * listener. parse hands a Parser to the base class's run. The Parser reads getResponse and
 * deserializes it with the shared Jackson mapper. It then passes either the DTO to onSuccess or
 * the caught exception to onFailure, both through callback.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PutDriverProfileDTO;

public class PutDriverProfileParser extends ResponseParser {

    /**
     * May stay null; each delivery checks it, so a parse with no listener still runs and its
     * result is dropped.
     */
    private Callback mCallback;

    public PutDriverProfileParser(Bundle bundle) {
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
        return "API_SMV_PUTDRIVERPROFILE";
    }

    private class Parser implements Runnable {

        /**
         * Set by parseJSON before callback is reached; the success runnable reads it when it runs.
         */
        private PutDriverProfileDTO mPutDriverProfileDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mPutDriverProfileDTO);
                        }
                    }
                });
            } catch (Exception ex) {
                mException = ex;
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

        /**
         * Any Jackson error, such as malformed JSON or a shape that does not fit the DTO, escapes
         * to run's catch and becomes onFailure.
         */
        private void parseJSON(String s) throws Exception {
            mPutDriverProfileDTO = DefaultObjectMapper.get().readValue(s, PutDriverProfileDTO.class);
        }
    }

    public interface Callback extends ResponseParserCallback {
        void onSuccess(PutDriverProfileDTO putDriverProfileDTO);
    }
}

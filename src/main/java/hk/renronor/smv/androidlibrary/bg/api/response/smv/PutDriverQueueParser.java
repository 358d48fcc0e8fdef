/*
 * Checks a put-driver-queue response for a success flag and reports the outcome to a listener.
 * parse hands a Parser to the base class's run. The Parser deserializes getResponse into a
 * BooleanResultDTO, then calls onSuccess through callback, or onFailure with the caught exception.
 * A body that parses but reports success as false becomes a NegativeBooleanResult, so listeners
 * see it as a failure, the same as malformed JSON.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class PutDriverQueueParser extends ResponseParser {

    private Callback mCallback;

    public PutDriverQueueParser(Bundle bundle) {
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
        return "API_SMV_PUTDRIVERQUEUE";
    }

    private class Parser implements Runnable {

        /**
         * Holds the caught exception so the failure runnable, which runs later through callback,
         * can pass it to onFailure.
         */
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess();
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

        private void parseJSON(String s) throws Exception {
            BooleanResultDTO vo = DefaultObjectMapper.get().readValue(s, BooleanResultDTO.class);
            // Only the flag is checked and no data is kept; throwing here routes a false answer to
            // onFailure instead of onSuccess.
            if (vo.success == false) {
                throw new NegativeBooleanResult();
            }
        }
    }

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }
}

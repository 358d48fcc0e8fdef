/*
 * Validates the answer to a put-driver-service request and tells a listener whether it succeeded.
 * parse gives a Parser to the base class's run. The Parser reads the response as a
 * BooleanResultDTO and hands onSuccess or onFailure to callback for delivery. Both a body that
 * cannot be read and one whose success flag is false end in onFailure, the latter as a
 * NegativeBooleanResult.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class PutDriverServiceParser extends ResponseParser {

    /**
     * Optional; a null listener makes both delivery runnables do nothing, though parsing still
     * happens.
     */
    private Callback mCallback;

    public PutDriverServiceParser(Bundle bundle) {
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
        return "API_SMV_PUTDRIVERSERVICE";
    }

    private class Parser implements Runnable {

        /**
         * Kept on the Parser so the failure runnable built after the catch can reach the exception
         * when callback runs it.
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
            // Raising here is what turns a well-formed but negative answer into a failure;
            // onSuccess carries no data, so nothing else is read.
            if (vo.success == false) {
                throw new NegativeBooleanResult();
            }
        }
    }

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }
}

/*
 * Interprets a put-driver-session response as a yes-or-no result and reports it to a listener.
 * parse passes a Parser to the base class's run. That Parser reads getResponse into a
 * BooleanResultDTO, then schedules onSuccess, or onFailure with the exception, through callback. A
 * false success flag is thrown as NegativeBooleanResult, so it arrives at onFailure like any parse
 * error.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class PutDriverSessionParser extends ResponseParser {

    /**
     * Can be left null; both delivery runnables skip the call in that case and the outcome is
     * lost.
     */
    private Callback mCallback;

    public PutDriverSessionParser(Bundle bundle) {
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
        return "API_SMV_PUTDRIVERSESSION";
    }

    private class Parser implements Runnable {

        /**
         * Stores the exception from the catch so the failure runnable can pass it to onFailure
         * when callback runs it later.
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
            // Throwing sends a negative answer down the same onFailure path as a parse error;
            // success has no payload to keep.
            if (vo.success == false) {
                throw new NegativeBooleanResult();
            }
        }
    }

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }
}

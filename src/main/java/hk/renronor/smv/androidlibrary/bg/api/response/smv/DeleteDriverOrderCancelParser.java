/*
 * Validates the response to the delete-driver-order-cancel request and gives a single Callback
 * either an argument-less success or the exception. parse() runs a new Parser through the
 * inherited run. The Parser maps getResponse() to BooleanResultDTO, then passes a Runnable to the
 * inherited callback that picks onSuccess or onFailure.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class DeleteDriverOrderCancelParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }

    private Callback mCallback;

    public DeleteDriverOrderCancelParser(Bundle bundle) {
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
        return "API_SMV_DELETEDRIVERORDERCANCEL";
    }

    private class Parser implements Runnable {

        /**
         * Set only in the catch block and read later by the failure Runnable. Each parse() builds
         * its own Parser, so an error from an earlier run is never reported again.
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
            } catch (Exception e) {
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
            // A false success is not a mapping error, so NegativeBooleanResult is thrown to send
            // it down the same onFailure path; Jackson exceptions reach that path directly.
            if (!DefaultObjectMapper.get().readValue(json, BooleanResultDTO.class).success) {
                throw new NegativeBooleanResult();
            }
        }
    }
}

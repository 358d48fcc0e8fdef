/*
 * Checks a client order-cancel confirmation response and reports plain success or failure to one
 * Callback. parse() runs a Parser through the inherited run(). The Parser maps getResponse() into
 * a BooleanResultDTO and treats a false success flag as an error by throwing
 * NegativeBooleanResult. The shared catch therefore sends both server refusals and parse errors to
 * onFailure, and only a true flag reaches the argument-less onSuccess.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class PostClientOrderCancelConfirmParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }

    /**
     * Consulted inside each delivery Runnable when it runs. A null value drops the outcome.
     */
    private Callback mCallback;

    public PostClientOrderCancelConfirmParser(Bundle arguments) {
        super(arguments);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override protected void parse() {
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTCLIENTORDERCANCELCONFIRM";
    }

    private class Parser implements Runnable {
        private Exception mException;

        @Override public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess();
                        }
                    }
                });
            } catch (Exception e) {
                // Receives NegativeBooleanResult from parseJSON as well as mapping and response
                // errors, so onFailure cannot tell a refusal from a broken body except by the
                // exception type.
                mException = e;
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onFailure(mException);
                        }
                    }
                });
            }
        }

        private void parseJSON(String json) throws Exception {
            BooleanResultDTO booleanResultDTO = DefaultObjectMapper.get().readValue(json, BooleanResultDTO.class);
            // For example, a body whose success field maps to false throws here, which skips the
            // success delivery and reaches onFailure.
            if (!booleanResultDTO.success) {
                throw new NegativeBooleanResult();
            }
        }
    }
}

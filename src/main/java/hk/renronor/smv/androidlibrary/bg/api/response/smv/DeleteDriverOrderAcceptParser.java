/*
 * Checks the boolean result of the delete-driver-order-accept call and reports plain success or
 * failure to one Callback. parse() passes a new Parser to the inherited run. The Parser reads
 * getResponse(), maps it to BooleanResultDTO and hands the inherited callback a Runnable for
 * onSuccess or onFailure.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class DeleteDriverOrderAcceptParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        /**
         * Takes no argument because the only data read from the response is the success flag,
         * which has already been checked by the time this runs.
         */
        void onSuccess();
    }

    private Callback mCallback;

    public DeleteDriverOrderAcceptParser(Bundle bundle) {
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
        return "API_SMV_DELETEDRIVERORDERACCEPT";
    }

    private class Parser implements Runnable {

        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        // mCallback is read when this Runnable runs, not when it is created; a
                        // null callback means the outcome is discarded without notice.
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
            // A well-formed response whose success flag is false becomes NegativeBooleanResult, so
            // the caller sees it through onFailure just as it would see malformed JSON.
            if (!DefaultObjectMapper.get().readValue(json, BooleanResultDTO.class).success) {
                throw new NegativeBooleanResult();
            }
        }
    }
}

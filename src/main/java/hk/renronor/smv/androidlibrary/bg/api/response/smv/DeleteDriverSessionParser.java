/*
 * Interprets the reply to the delete-driver-session call as a yes/no result for one Callback.
 * parse() gives the inherited run a new Parser. That Parser maps getResponse() into
 * BooleanResultDTO, turns a false success into an exception, and passes a Runnable to the
 * inherited callback that invokes onSuccess or onFailure.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class DeleteDriverSessionParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }

    /**
     * May be replaced at any time; delivery uses whatever value is here when the posted Runnable
     * executes, and does nothing when it is null.
     */
    private Callback mCallback;

    public DeleteDriverSessionParser(Bundle bundle) {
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
        return "API_SMV_DELETEDRIVERSESSION";
    }

    private class Parser implements Runnable {

        /**
         * Holds the caught exception so that the anonymous failure Runnable, which cannot see the
         * catch variable later, can hand it to onFailure.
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
            // Both ways of failing end in onFailure: an unreadable body makes readValue throw, and
            // a readable body with success set to false throws NegativeBooleanResult here.
            if (!DefaultObjectMapper.get().readValue(json, BooleanResultDTO.class).success) {
                throw new NegativeBooleanResult();
            }
        }
    }
}

/*
 * Confirms that the delete-driver-queue request succeeded, using the success flag in the response,
 * and tells one Callback the outcome. parse() hands a new Parser to the inherited run. The Parser
 * maps getResponse() to BooleanResultDTO and wraps the matching Callback method in a Runnable for
 * the inherited callback.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class DeleteDriverQueueParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }

    private Callback mCallback;

    public DeleteDriverQueueParser(Bundle bundle) {
        super(bundle);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void parse() {
        // A fresh Parser per call keeps the exception field of one parse apart from the next.
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_SMV_DELETEDRIVERQUEUE";
    }

    private class Parser implements Runnable {

        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                // Reached only after parseJSON returns normally, so onSuccess always means the
                // server reported success as true.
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
            // The DTO is thrown away once its success flag is read; a false flag is raised as
            // NegativeBooleanResult so that it arrives at onFailure.
            if (!DefaultObjectMapper.get().readValue(json, BooleanResultDTO.class).success) {
                throw new NegativeBooleanResult();
            }
        }
    }
}

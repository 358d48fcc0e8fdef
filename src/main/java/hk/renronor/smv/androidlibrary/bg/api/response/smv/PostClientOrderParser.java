/*
 * Maps a client-order response body into a PostClientOrderDTO and reports it to one Callback.
 * parse() hands a new Parser to the inherited run(). The Parser reads getResponse(), deserializes
 * it with DefaultObjectMapper, and gives the inherited callback() a Runnable that calls onSuccess
 * with the DTO, or onFailure with whatever Exception was raised.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientOrderDTO;

public class PostClientOrderParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(PostClientOrderDTO postClientOrderDTO);
    }

    /**
     * The delivery Runnables check this field for null at run time, so an unset callback means the
     * parsed order or error is discarded.
     */
    private Callback mCallback;

    public PostClientOrderParser(Bundle arguments) {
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
        return "API_SMV_POSTCLIENTORDER";
    }

    private class Parser implements Runnable {
        private PostClientOrderDTO mPostClientOrderDTO;
        private Exception mException;

        @Override public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mPostClientOrderDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Both a failed getResponse() and a failed mapping end here and go to onFailure.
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
            // The field is assigned before the success Runnable is built, and that Runnable reads
            // it when it runs.
            mPostClientOrderDTO = DefaultObjectMapper.get().readValue(json, PostClientOrderDTO.class);
        }
    }
}

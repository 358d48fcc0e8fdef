/*
 * Maps an authentication response body into a PostAuthDTO and reports it to a single Callback.
 * parse() runs a fresh Parser through the inherited run(). The Parser fetches the body with
 * getResponse(), deserializes it, and passes either the DTO to onSuccess or the caught Exception
 * to onFailure, each wrapped in a Runnable handed to the inherited callback().
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAuthDTO;

public class PostAuthParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(PostAuthDTO postAuthDTO);
    }

    /**
     * Checked for null only inside the delivery Runnables, so a parser with no callback still
     * parses but reports to nobody.
     */
    private Callback mCallback;

    public PostAuthParser(Bundle arguments) {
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
        return "API_SMV_POSTAUTH";
    }

    private class Parser implements Runnable {
        private PostAuthDTO mPostAuthDTO;
        private Exception mException;

        @Override public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mPostAuthDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure, whether from getResponse() or from the mapper, ends up here and is
                // routed to onFailure.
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
            // If readValue throws, for example on a body that is not valid JSON, mPostAuthDTO
            // stays unset and the success delivery is never built.
            mPostAuthDTO = DefaultObjectMapper.get().readValue(json, PostAuthDTO.class);
        }
    }
}

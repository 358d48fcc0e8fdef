/*
 * Deserializes a client-session response into a PostClientSessionDTO and passes the outcome to a
 * single Callback. parse() runs a fresh Parser via the inherited run(). The Parser fetches the
 * body with getResponse(), maps it through DefaultObjectMapper, and hands the inherited callback()
 * a Runnable that calls onSuccess with the DTO. If any Exception occurs, it hands over one that
 * calls onFailure with that exception.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientSessionDTO;

public class PostClientSessionParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(PostClientSessionDTO postClientSessionDTO);
    }

    /**
     * Read when each delivery Runnable executes rather than at parse time. A null value silently
     * drops the result.
     */
    private Callback mCallback;

    public PostClientSessionParser(Bundle arguments) {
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
        return "API_SMV_POSTCLIENTSESSION";
    }

    private class Parser implements Runnable {
        private PostClientSessionDTO mPostClientSessionDTO;
        private Exception mException;

        @Override public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mPostClientSessionDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Kept on the Parser so the failure Runnable can forward it. It catches errors
                // from both getResponse() and the mapper.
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
            // A readValue failure leaves the DTO unset and diverts control to the catch in run().
            mPostClientSessionDTO = DefaultObjectMapper.get().readValue(json, PostClientSessionDTO.class);
        }
    }
}

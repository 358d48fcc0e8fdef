/*
 * Maps the JSON text from getResponse() onto a GetQueueDirectionListDTO and delivers it, or the
 * exception that stopped it, to the registered Callback. Work starts in parse(), which gives an
 * inner Parser to the inherited run(...). The Parser stores its outcome in its own fields and
 * wraps each Callback call in a Runnable passed to the inherited callback(...).
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetQueueDirectionListDTO;

/**
 * Maps the queue direction list response.
 */
public class GetQueueDirectionListParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        /**
         * Only the success method is declared here; onFailure(Exception) comes from
         * ResponseParserCallback.
         */
        void onSuccess(GetQueueDirectionListDTO getQueueDirectionListDTO);
    }

    private Callback mCallback;

    public GetQueueDirectionListParser(Bundle bundle) {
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
        return "API_SMV_GETQUEUEDIRECTIONLIST";
    }

    private class Parser implements Runnable {

        private GetQueueDirectionListDTO mGetQueueDirectionListDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetQueueDirectionListDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // The exception is kept in a field so the anonymous Runnable can pass it on. The
                // success callback(...) call also sits inside the try, so an exception thrown by
                // it leads here too.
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
            mGetQueueDirectionListDTO = DefaultObjectMapper.get().readValue(json, GetQueueDirectionListDTO.class);
        }
    }
}

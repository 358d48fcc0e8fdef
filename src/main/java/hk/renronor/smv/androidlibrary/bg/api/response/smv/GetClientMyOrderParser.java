/*
 * Reads the client's my-order response into the shared GetCommonMyOrderDTO and reports it to a
 * single Callback. parse() gives the inherited run a new Parser. The Parser maps getResponse()
 * with the common Jackson mapper, then wraps onSuccess with the DTO, or onFailure with the
 * exception, in a Runnable for the inherited callback.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.GetCommonMyOrderDTO;

public class GetClientMyOrderParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        /**
         * Receives GetCommonMyOrderDTO from the common package rather than a client-only type, so
         * a change to that DTO affects every parser that uses it.
         */
        void onSuccess(GetCommonMyOrderDTO getCommonMyOrderDTO);
    }

    private Callback mCallback;

    public GetClientMyOrderParser(Bundle bundle) {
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
        return "API_SMV_GETCLIENTMYORDER";
    }

    private class Parser implements Runnable {

        /**
         * Assigned only when readValue returns, then read by the success Runnable; a Parser whose
         * mapping fails never passes this value on.
         */
        private GetCommonMyOrderDTO mGetCommonMyOrderDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetCommonMyOrderDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Stored so that the failure Runnable, which may run after run() has returned, can
                // still reach the exception through this Parser.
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
            mGetCommonMyOrderDTO = DefaultObjectMapper.get().readValue(json, GetCommonMyOrderDTO.class);
        }
    }
}

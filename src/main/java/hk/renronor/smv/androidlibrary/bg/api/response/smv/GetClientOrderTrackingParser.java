/*
 * Converts the client order-tracking response into a GetClientOrderTrackingDTO and delivers it to
 * one Callback. parse() runs a new Parser through the inherited run. The Parser maps getResponse()
 * with the shared Jackson mapper, then gives the inherited callback a Runnable that calls
 * onSuccess with the DTO, or onFailure when reading or mapping throws.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientOrderTrackingDTO;

public class GetClientOrderTrackingParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetClientOrderTrackingDTO getClientOrderTrackingDTO);
    }

    private Callback mCallback;

    public GetClientOrderTrackingParser(Bundle bundle) {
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
        return "API_SMV_GETCLIENTORDERTRACKING";
    }

    private class Parser implements Runnable {

        /**
         * Set by parseJSON on the same Parser whose success Runnable later reads it, which is why
         * it is a field and not a local variable.
         */
        private GetClientOrderTrackingDTO mGetClientOrderTrackingDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetClientOrderTrackingDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Covers JSON errors from readValue as well as anything thrown by getResponse();
                // either way the Callback receives the same Exception object.
                mException = e;
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            // Calls onFailure, the method inherited from ResponseParserCallback,
                            // only if a Callback is registered when this Runnable executes.
                            mCallback.onFailure(mException);
                        }
                    }
                });
            }
        }

        private void parseJSON(String json) throws Exception {
            mGetClientOrderTrackingDTO = DefaultObjectMapper.get().readValue(json, GetClientOrderTrackingDTO.class);
        }
    }
}

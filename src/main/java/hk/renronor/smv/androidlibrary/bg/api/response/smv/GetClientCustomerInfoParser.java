/*
 * Parses the client customer-info response into a GetClientCustomerInfoDTO and delivers it to one
 * registered Callback. parse() sends a new Parser to the inherited run. The Parser maps
 * getResponse() with the shared Jackson mapper, then gives the inherited callback a Runnable that
 * calls onSuccess with the DTO, or onFailure with any exception raised.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientCustomerInfoDTO;

public class GetClientCustomerInfoParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetClientCustomerInfoDTO getClientCustomerInfoDTO);
    }

    private Callback mCallback;

    public GetClientCustomerInfoParser(Bundle bundle) {
        super(bundle);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void parse() {
        // Each call creates a separate Parser, so the DTO and error fields are never shared
        // between two parses.
        run(new Parser());

    }

    @Override
    public String getTag() {
        return "API_SMV_GETCLIENTCUSTOMERINFO";
    }

    private class Parser implements Runnable {

        /**
         * Written by parseJSON before the success Runnable is created and read when that Runnable
         * runs; it stays null if mapping throws, but then only onFailure is scheduled.
         */
        private GetClientCustomerInfoDTO mGetClientCustomerInfoDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetClientCustomerInfoDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // The catch also covers exceptions from getResponse() and from scheduling the
                // success Runnable, so all of them are reported through onFailure.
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
            mGetClientCustomerInfoDTO = DefaultObjectMapper.get().readValue(json, GetClientCustomerInfoDTO.class);
        }
    }
}

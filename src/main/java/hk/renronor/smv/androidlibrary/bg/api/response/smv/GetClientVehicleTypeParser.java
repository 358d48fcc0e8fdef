/*
 * Reads the client vehicle-type response into a GetClientVehicleTypeDTO and reports it to one
 * registered Callback. parse() gives a new Parser to the inherited run. The Parser maps
 * getResponse() with the shared Jackson mapper and hands the inherited callback a Runnable that
 * calls onSuccess with the DTO, or onFailure with any exception caught.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientVehicleTypeDTO;

public class GetClientVehicleTypeParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetClientVehicleTypeDTO getClientVehicleTypeDTO);
    }

    private Callback mCallback;

    public GetClientVehicleTypeParser(Bundle bundle) {
        super(bundle);
    }

    /**
     * Must be set before the Runnable runs for the result to be seen; with no Callback, both
     * success and failure are dropped.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void parse() {
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_SMV_GETCLIENTVEHICLETYPE";
    }

    private class Parser implements Runnable {

        /**
         * Written by parseJSON, then read by the success Runnable; left null when readValue
         * throws, in which case only the failure path is taken.
         */
        private GetClientVehicleTypeDTO mGetClientVehicleTypeDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetClientVehicleTypeDTO);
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
            // The whole response body must map to GetClientVehicleTypeDTO; any Jackson error
            // escapes to run(), where it is turned into an onFailure call.
            mGetClientVehicleTypeDTO = DefaultObjectMapper.get().readValue(json, GetClientVehicleTypeDTO.class);
        }
    }
}

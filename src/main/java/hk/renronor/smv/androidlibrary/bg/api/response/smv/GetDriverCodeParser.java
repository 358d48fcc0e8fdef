/*
 * Deserializes a driver code response body into a GetDriverCodeDTO and reports success or failure
 * to a registered Callback. parse() starts a new Parser through the inherited run(...). The Parser
 * maps getResponse() with the shared object mapper and then queues one of two small Runnables
 * through the inherited callback(...). Each Runnable checks the callback field before calling it.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverCodeDTO;

/**
 * Maps the driver code response.
 */
public class GetDriverCodeParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetDriverCodeDTO getDriverCodeDTO);
    }

    private Callback mCallback;

    public GetDriverCodeParser(Bundle bundle) {
        super(bundle);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * A fresh Parser per call keeps the DTO and exception of one parse separate from those of any
     * other parse.
     */
    @Override
    protected void parse() {
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_SMV_GETDRIVERCODE";
    }

    private class Parser implements Runnable {

        private GetDriverCodeDTO mGetDriverCodeDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetDriverCodeDTO);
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
            // readValue throws when the text cannot be mapped to the DTO, which sends run into its
            // catch and on to onFailure instead of onSuccess.
            mGetDriverCodeDTO = DefaultObjectMapper.get().readValue(json, GetDriverCodeDTO.class);
        }
    }
}

/*
 * Maps a driver order accept response to a GetDriverOrderAcceptDTO and reports the result to a
 * registered Callback. parse() hands a new Parser to the inherited run(...). The Parser reads
 * getResponse(), deserializes it with the shared object mapper, and passes a Runnable for
 * onSuccess or onFailure to the inherited callback(...). Both Runnables read the callback field
 * only when they execute.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverOrderAcceptDTO;

/**
 * Maps the driver order accept response.
 */
public class GetDriverOrderAcceptParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetDriverOrderAcceptDTO getDriverOrderAcceptDTO);
    }

    private Callback mCallback;

    public GetDriverOrderAcceptParser(Bundle bundle) {
        super(bundle);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Builds a new Parser each time, so two parses never share the DTO or exception fields.
     */
    @Override
    protected void parse() {
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_SMV_GETDRIVERORDERACCEPT";
    }

    private class Parser implements Runnable {

        private GetDriverOrderAcceptDTO mGetDriverOrderAcceptDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                // If getResponse() or the mapping throws, the success Runnable is never built and
                // control moves to the catch.
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetDriverOrderAcceptDTO);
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
            mGetDriverOrderAcceptDTO = DefaultObjectMapper.get().readValue(json, GetDriverOrderAcceptDTO.class);
        }
    }
}

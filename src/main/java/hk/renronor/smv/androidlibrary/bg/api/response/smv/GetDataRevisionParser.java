/*
 * Turns the JSON body of a data revision response into a GetDataRevisionDTO and reports the
 * outcome to one Callback. parse() hands a fresh Parser to the inherited run(...). That Parser
 * reads getResponse(), maps it with the shared object mapper, and queues either onSuccess or
 * onFailure through the inherited callback(...). The callback field is read only when the queued
 * notice runs.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDataRevisionDTO;

/**
 * Maps the data revision response.
 */
public class GetDataRevisionParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetDataRevisionDTO getDataRevisionDTO);
    }

    /**
     * May stay null; then both queued notices skip the call, and the parsed DTO or caught
     * exception is dropped without any report.
     */
    private Callback mCallback;

    public GetDataRevisionParser(Bundle bundle) {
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
        return "API_SMV_GETDATAREVISION";
    }

    private class Parser implements Runnable {

        private GetDataRevisionDTO mGetDataRevisionDTO;
        private Exception mException;

        @Override
        public void run() {
            // Only the mapping and the scheduling sit inside the try, so a parse error never
            // reaches onSuccess and goes to onFailure instead.
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetDataRevisionDTO);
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
            mGetDataRevisionDTO = DefaultObjectMapper.get().readValue(json, GetDataRevisionDTO.class);
        }
    }
}

/*
 * Converts the JSON from getResponse() into a GetRoadListDTO through DefaultObjectMapper and hands
 * the outcome to a Callback. parse() sends an inner Parser to the inherited run(...). If mapping
 * succeeds, the Parser passes a Runnable calling onSuccess to the inherited callback(...); if it
 * catches an exception, it passes one calling onFailure instead.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;

/**
 * Maps the road list response.
 */
public class GetRoadListParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetRoadListDTO getRoadListDTO);
    }

    private Callback mCallback;

    public GetRoadListParser(Bundle bundle) {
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
        return "API_SMV_GETROADLIST";
    }

    private class Parser implements Runnable {

        /**
         * Written by parseJSON before the success Runnable is created, so that Runnable reads the
         * mapped value.
         */
        private GetRoadListDTO mGetRoadListDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetRoadListDTO);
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
            // The shared mapper ignores key case and skips unknown keys, so failures here come
            // from input such as malformed JSON or values that do not fit the DTO's fields.
            mGetRoadListDTO = DefaultObjectMapper.get().readValue(json, GetRoadListDTO.class);
        }
    }
}

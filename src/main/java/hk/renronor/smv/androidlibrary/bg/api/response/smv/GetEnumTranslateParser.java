/*
 * Deserialises the body returned by getResponse() into a GetEnumTranslateDTO with the shared
 * DefaultObjectMapper and reports the result to a Callback set through setCallback. parse() passes
 * an inner Parser Runnable to the inherited run(...). The Parser maps the JSON, then hands a
 * success or failure Runnable to the inherited callback(...), and that Runnable invokes the
 * matching Callback method.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetEnumTranslateDTO;

/**
 * Maps the enum translation response.
 */
public class GetEnumTranslateParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetEnumTranslateDTO getEnumTranslateDTO);
    }

    /**
     * Read only when a delivery Runnable executes, so the callback present at that moment is the
     * one used; if it is null the result is dropped.
     */
    private Callback mCallback;

    public GetEnumTranslateParser(Bundle bundle) {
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
        return "API_SMV_GETENUMTRANSLATE";
    }

    private class Parser implements Runnable {

        private GetEnumTranslateDTO mGetEnumTranslateDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                // Any exception from reading or mapping is caught below and becomes onFailure
                // instead of propagating.
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetEnumTranslateDTO);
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
            mGetEnumTranslateDTO = DefaultObjectMapper.get().readValue(json, GetEnumTranslateDTO.class);
        }
    }
}

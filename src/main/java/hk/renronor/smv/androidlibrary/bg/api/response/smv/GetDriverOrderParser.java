/*
 * Reads a driver order response into the common GetOrderDTO and reports it to a registered
 * Callback. parse() gives a new Parser to the inherited run(...). The Parser maps getResponse()
 * with the shared object mapper, keeps the DTO or the caught exception in its fields, and queues a
 * matching Runnable through the inherited callback(...). That Runnable calls onSuccess or
 * onFailure.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.GetOrderDTO;

/**
 * Maps a driver order response, into the shared GetOrderDTO type.
 */
public class GetDriverOrderParser extends ResponseParser {

    /**
     * Success passes the common GetOrderDTO. The failure side is onFailure, inherited from
     * ResponseParserCallback, and it is given the caught exception.
     */
    public interface Callback extends ResponseParserCallback {
        void onSuccess(GetOrderDTO getOrderDTO);
    }

    private Callback mCallback;

    public GetDriverOrderParser(Bundle bundle) {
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
        return "API_SMV_GETDRIVERORDER";
    }

    private class Parser implements Runnable {

        private GetOrderDTO mGetOrderDTO;
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mGetOrderDTO);
                        }
                    }
                });
            } catch (Exception e) {
                mException = e;
                callback(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback at delivery time means the exception is dropped without
                        // any other report.
                        if (mCallback != null) {
                            mCallback.onFailure(mException);
                        }
                    }
                });
            }
        }

        private void parseJSON(String json) throws Exception {
            mGetOrderDTO = DefaultObjectMapper.get().readValue(json, GetOrderDTO.class);
        }
    }
}

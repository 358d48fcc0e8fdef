/*
 * Reads the answer to a put-mobile-device request as a boolean result and passes the outcome to a
 * listener. parse hands a Parser to the base class's run. The Parser deserializes getResponse into
 * a BooleanResultDTO and posts onSuccess, or onFailure with the exception, through callback. When
 * success is false, a NegativeBooleanResult is thrown, so the listener sees a failure exactly as
 * it would for unreadable JSON.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class PutMobileDeviceParser extends ResponseParser {

    /**
     * Null is allowed; the runnables check it before calling, so an unset listener just means no
     * notification.
     */
    private Callback mCallback;

    public PutMobileDeviceParser(Bundle bundle) {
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
        return "API_SMV_PUTMOBILEDEVICE";
    }

    private class Parser implements Runnable {

        /**
         * The caught exception is saved here for the failure runnable, which reads it when
         * callback runs it.
         */
        private Exception mException;

        @Override
        public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess();
                        }
                    }
                });
            } catch (Exception ex) {
                mException = ex;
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

        private void parseJSON(String s) throws Exception {
            BooleanResultDTO vo = DefaultObjectMapper.get().readValue(s, BooleanResultDTO.class);
            // The flag is all that is checked; throwing lets onFailure cover a negative answer,
            // and onSuccess carries no data.
            if (vo.success == false) {
                throw new NegativeBooleanResult();
            }
        }
    }

    public interface Callback extends ResponseParserCallback {
        void onSuccess();
    }
}

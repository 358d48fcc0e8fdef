/*
 * Converts a price-enquiry response body into a PostClientEnquiryPriceDTO and delivers the result
 * to one Callback. parse() creates a Parser and passes it to the inherited run(). The Parser reads
 * getResponse() and deserializes it through DefaultObjectMapper. It then submits to the inherited
 * callback() a Runnable that reports the DTO to onSuccess, or the caught Exception to onFailure.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryPriceDTO;

public class PostClientEnquiryPriceParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(PostClientEnquiryPriceDTO postClientEnquiryPriceDTO);
    }

    /**
     * The delivery Runnables look this field up when they execute. Leaving it null suppresses both
     * success and failure reports.
     */
    private Callback mCallback;

    public PostClientEnquiryPriceParser(Bundle arguments) {
        super(arguments);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override protected void parse() {
        run(new Parser());
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTCLIENTENQUIRYPRICE";
    }

    private class Parser implements Runnable {
        private PostClientEnquiryPriceDTO mPostClientEnquiryPriceDTO;
        private Exception mException;

        @Override public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mPostClientEnquiryPriceDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Stored on the Parser for the failure Runnable. Errors from getResponse() and
                // from mapping both land here.
                mException = e;
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onFailure(mException);
                        }
                    }
                });
            }
        }

        private void parseJSON(String json) throws Exception {
            // A thrown mapping error skips the assignment and moves control to run()'s catch
            // block.
            mPostClientEnquiryPriceDTO = DefaultObjectMapper.get().readValue(json, PostClientEnquiryPriceDTO.class);
        }
    }
}

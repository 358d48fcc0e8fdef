/*
 * Turns a raw response body into a PostAssociationTrafficSpeedingReportDTO and reports the outcome
 * to one registered Callback. parse() hands a new Parser to the inherited run(). The Parser reads
 * getResponse(), maps it with the shared DefaultObjectMapper, and wraps the delivery in a Runnable
 * given to the inherited callback(). A parsed DTO goes to onSuccess. Any Exception raised while
 * reading or mapping goes to onFailure instead, so each Parser run hands only one of the two
 * deliveries to callback().
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAssociationTrafficSpeedingReportDTO;

public class PostAssociationTrafficSpeedingReportParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(PostAssociationTrafficSpeedingReportDTO postAssociationTrafficSpeedingReportDTO);
    }

    /**
     * The delivery Runnables read this field when they run, not when parsing starts, so a callback
     * set or cleared before delivery decides who is told. When it is null, the outcome is silently
     * dropped.
     */
    private Callback mCallback;

    public PostAssociationTrafficSpeedingReportParser(Bundle arguments) {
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
        return "API_SMV_POSTASSOCATIONTRAFFICSPEEDINGREPORT";
    }

    private class Parser implements Runnable {
        /**
         * parseJSON assigns this field before the success Runnable is built, and that Runnable
         * reads it later.
         */
        private PostAssociationTrafficSpeedingReportDTO mPostAssociationTrafficSpeedingReportDTO;
        private Exception mException;

        @Override public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mPostAssociationTrafficSpeedingReportDTO);
                        }
                    }
                });
            } catch (Exception e) {
                // Kept on the Parser so the failure Runnable can pass it on. This catch also
                // covers exceptions from getResponse(), not only from JSON mapping.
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
            mPostAssociationTrafficSpeedingReportDTO = DefaultObjectMapper.get().readValue(json, PostAssociationTrafficSpeedingReportDTO.class);
        }
    }
}

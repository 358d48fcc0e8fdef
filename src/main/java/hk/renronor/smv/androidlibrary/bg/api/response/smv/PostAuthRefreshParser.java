/*
 * Parses a token-refresh response into a PostAuthRefreshDTO and reports one of three outcomes to a
 * Callback. parse() runs a new Parser via the inherited run(). The Parser reads getResponse() and
 * maps it with DefaultObjectMapper. It then hands the inherited callback() a Runnable that calls
 * onSuccess with the DTO, onWrongRefreshToken if an IncorrectRefreshTokenException was thrown, or
 * onFailure for any other Exception.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.IncorrectRefreshTokenException;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAuthRefreshDTO;

public class PostAuthRefreshParser extends ResponseParser {

    public interface Callback extends ResponseParserCallback {
        void onSuccess(PostAuthRefreshDTO postAuthRefreshDTO);
        /**
         * Receives only IncorrectRefreshTokenException, kept apart from onFailure so callers can
         * treat a rejected refresh token differently from other errors.
         */
        void onWrongRefreshToken(Exception exception);
    }

    /**
     * Read when each delivery Runnable runs. A null value means the outcome is discarded.
     */
    private Callback mCallback;

    public PostAuthRefreshParser(Bundle arguments) {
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
        return "API_SMV_POSTAUTHREFRESH";
    }

    private class Parser implements Runnable {
        private PostAuthRefreshDTO mPostAuthRefreshDTO;
        private Exception mException;

        @Override public void run() {
            try {
                parseJSON(getResponse());
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onSuccess(mPostAuthRefreshDTO);
                        }
                    }
                });

            } catch (IncorrectRefreshTokenException e) {
                // This catch must stay before the general Exception catch. Java rejects an
                // unreachable subclass catch, and without it this case would fall into onFailure.
                mException = e;
                callback(new Runnable() {
                    @Override public void run() {
                        if (mCallback != null) {
                            mCallback.onWrongRefreshToken(mException);
                        }
                    }
                });
            } catch (Exception e) {
                // Covers every other failure, including a malformed body, and sends it to
                // onFailure.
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
            // Assigned only when readValue returns normally. The success Runnable is created after
            // this call, so it never sees an unset DTO on the success path.
            mPostAuthRefreshDTO = DefaultObjectMapper.get().readValue(json, PostAuthRefreshDTO.class);
        }
    }
}

/*
 * Reads the reply to a driver session post into a PostDriverSessionDTO and delivers it, or the
 * error, to a registered Callback. parse gives a new Parser to the inherited run, so each parse
 * has its own DTO and exception fields. The Parser wraps its outcome in a Runnable and hands it to
 * the inherited callback helper.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverSessionDTO;

public class PostDriverSessionParser extends ResponseParser {

  private Callback mCallback;

  public PostDriverSessionParser(Bundle savedInstanceState) {
    super(savedInstanceState);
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
    return "API_SMV_POSTDRIVERSESSION";
  }

  public static interface Callback extends ResponseParserCallback {
    public void onSuccess(PostDriverSessionDTO postDriverSessionDTO);

  }

  private class Parser implements Runnable {

    private PostDriverSessionDTO mPostDriverSessionDTO;
    /**
     * Kept in a field so the failure Runnable can read it after the catch block has run.
     */
    private Exception mException;

    @Override
    public void run() {
      try {
        getTicketJSON(getResponse());
        callback(new Runnable() {
          @Override
          public void run() {
            // The null check happens when the Runnable executes, so a callback set before delivery
            // still receives the result.
            if (mCallback != null) {
              mCallback.onSuccess(mPostDriverSessionDTO);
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

    private void getTicketJSON(String response) throws Exception {
      mPostDriverSessionDTO = DefaultObjectMapper.get().readValue(response, PostDriverSessionDTO.class);
    }
  }
}

/*
 * Parses the response to a driver code put into a PutDriverCodeDTO and reports it to a Callback.
 * parse starts a new Parser via the inherited run. The Parser maps getResponse's text with the
 * shared object mapper and submits a success or failure Runnable to the inherited callback helper,
 * and that Runnable checks mCallback for null.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PutDriverCodeDTO;

public class PutDriverCodeParser extends ResponseParser {

  private Callback mCallback;

  public PutDriverCodeParser(Bundle savedInstanceState) {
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
    return "API_SMV_PUTDRIVERCODE";
  }

  public static interface Callback extends ResponseParserCallback {
    /**
     * Receives the mapped DTO, while failures arrive through the onFailure inherited from
     * ResponseParserCallback.
     */
    public void onSuccess(PutDriverCodeDTO putDriverCodeDTO);
  }

  private class Parser implements Runnable {

    /**
     * Null until mapping succeeds, and only the success Runnable reads it.
     */
    private PutDriverCodeDTO mPutDriverCodeDTO;
    private Exception mException;

    @Override
    public void run() {
      try {
        getTicketJSON(getResponse());
        callback(new Runnable() {
          @Override
          public void run() {
            if (mCallback != null) {
              mCallback.onSuccess(mPutDriverCodeDTO);
            }
          }
        });
      } catch (Exception e) {
        // Catches every Exception, so parse errors and errors from getResponse are reported the
        // same way.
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
      mPutDriverCodeDTO = DefaultObjectMapper.get().readValue(response, PutDriverCodeDTO.class);
    }
  }
}

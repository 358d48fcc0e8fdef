/*
 * Checks the success flag in the reply to a driver order activity put and notifies a Callback. A
 * fresh Parser goes to the inherited run. It maps the response to a BooleanResultDTO, turns a
 * false flag into NegativeBooleanResult, and queues onSuccess or onFailure through the inherited
 * callback helper.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.exceptions.local.NegativeBooleanResult;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.BooleanResultDTO;

public class PutDriverOrderActivityParser extends ResponseParser {

  private Callback mCallback;

  public PutDriverOrderActivityParser(Bundle savedInstanceState) {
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
    return "API_SMV_PUTDRIVERORDERACTIVITY";
  }

  public static interface Callback extends ResponseParserCallback {
    /**
     * Carries no data, because the response is reduced to a single flag.
     */
    public void onSuccess();
  }

  private class Parser implements Runnable {

    private Exception mException;

    @Override
    public void run() {
      try {
        // If this throws, the success Runnable is never built and the catch queues onFailure
        // instead.
        getTicketJSON(getResponse());
        callback(new Runnable() {
          @Override
          public void run() {
            if (mCallback != null) {
              mCallback.onSuccess();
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
      BooleanResultDTO booleanResult = DefaultObjectMapper.get().readValue(response, BooleanResultDTO.class);
      // Reading success on a null result would throw NullPointerException, which also ends in
      // onFailure.
      if(!booleanResult.success) {
        throw new NegativeBooleanResult();
      }
    }
  }
}

/*
 * Converts the reply to a driver accepting an order into a PutDriverOrderAcceptDTO and delivers it
 * to a Callback. parse hands a newly built Parser to the inherited run, so the DTO and exception
 * fields never carry over between parses. The Parser sends its result out as a Runnable through
 * the inherited callback helper.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PutDriverOrderAcceptDTO;

public class PutDriverOrderAcceptParser extends ResponseParser {

  private Callback mCallback;

  public PutDriverOrderAcceptParser(Bundle savedInstanceState) {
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
    // Constant for this class and different from every other tag in these parsers.
    return "API_SMV_PUTDRIVERORDERACCEPT";
  }

  public static interface Callback extends ResponseParserCallback {
    public void onSuccess(PutDriverOrderAcceptDTO putDriverOrderAcceptDTO);
  }

  private class Parser implements Runnable {

    /**
     * Filled in by getTicketJSON and left null when mapping throws, in which case it is never
     * delivered.
     */
    private PutDriverOrderAcceptDTO mPutDriverOrderAcceptDTO;
    private Exception mException;

    @Override
    public void run() {
      try {
        getTicketJSON(getResponse());
        callback(new Runnable() {
          @Override
          public void run() {
            // Checked when the Runnable runs, not when it was created.
            if (mCallback != null) {
              mCallback.onSuccess(mPutDriverOrderAcceptDTO);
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
      mPutDriverOrderAcceptDTO = DefaultObjectMapper.get().readValue(response, PutDriverOrderAcceptDTO.class);
    }
  }
}

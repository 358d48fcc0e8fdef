/*
 * Maps the response to a driver registration call onto a PostDriverRegistrationDTO and reports the
 * outcome through a Callback. parse hands a fresh Parser to the inherited run. The Parser reads
 * getResponse, maps the text, and passes a success or failure Runnable to the inherited callback
 * helper. That Runnable reads mCallback only when it executes.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverRegistrationDTO;

public class PostDriverRegistrationParser extends ResponseParser {

  /**
   * May stay null, and then every result is dropped without notice.
   */
  private Callback mCallback;

  public PostDriverRegistrationParser(Bundle savedInstanceState) {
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
    return "API_SMV_POSTDRIVERREGISTRATION";
  }

  public static interface Callback extends ResponseParserCallback {
    public void onSuccess(PostDriverRegistrationDTO postDriverRegistrationDTO);
  }

  private class Parser implements Runnable {

    private PostDriverRegistrationDTO mPostDriverRegistrationDTO;
    private Exception mException;

    @Override
    public void run() {
      try {
        // An exception from getResponse or from mapping skips onSuccess and reaches the catch
        // below.
        getTicketJSON(getResponse());
        callback(new Runnable() {
          @Override
          public void run() {
            if (mCallback != null) {
              mCallback.onSuccess(mPostDriverRegistrationDTO);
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
      // If the mapper returns null, for example for a JSON null body, onSuccess receives null.
      mPostDriverRegistrationDTO = DefaultObjectMapper.get().readValue(response, PostDriverRegistrationDTO.class);
    }
  }
}

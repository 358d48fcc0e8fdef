/*
 * Deserializes the answer to a mobile device post into a PostMobileDeviceDTO and hands it, or
 * whatever failed, to a Callback. Each parse creates its own Parser and gives it to the inherited
 * run. The Parser queues onSuccess through the inherited callback helper or, on any exception,
 * onFailure.
 */
package hk.renronor.smv.androidlibrary.bg.api.response.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParserCallback;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostMobileDeviceDTO;

public class PostMobileDeviceParser extends ResponseParser {

  private Callback mCallback;

  public PostMobileDeviceParser(Bundle savedInstanceState) {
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
    // Fixed for this class and different from the tags of the other parsers here.
    return "API_SMV_POSTMOBILEDEVICE";
  }

  public static interface Callback extends ResponseParserCallback {
    public void onSuccess(PostMobileDeviceDTO postMobileDeviceDTO);
  }

  private class Parser implements Runnable {

    /**
     * Written by getTicketJSON before the success Runnable is queued, so that Runnable sees the
     * mapped object.
     */
    private PostMobileDeviceDTO mPostMobileDeviceDTO;
    private Exception mException;

    @Override
    public void run() {
      try {
        getTicketJSON(getResponse());
        callback(new Runnable() {
          @Override
          public void run() {
            // A missing callback means the result is discarded and no error is raised.
            if (mCallback != null) {
              mCallback.onSuccess(mPostMobileDeviceDTO);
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
      mPostMobileDeviceDTO = DefaultObjectMapper.get().readValue(response, PostMobileDeviceDTO.class);
    }
  }
}

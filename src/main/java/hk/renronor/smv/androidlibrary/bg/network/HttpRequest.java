/*
 * Runs a single HTTP call on its own background thread and hands back the outcome in one of three
 * ways fixed by the constructor: not at all, through a Listener, or through a ResponseParser that
 * can first serve a cached copy and then the fresh response. Callers set headers, interceptors,
 * timeouts and stream mode, then call one get, post, put or delete variant, which builds the
 * OkHttp Request and calls start(). start() creates a Handler on the calling thread and launches
 * mFetcher. mFetcher takes a client from HttpClient, executes the call, fills
 * mResponseNetworkEntity, writes the cache and posts callbacks through that Handler.
 */
package hk.renronor.smv.androidlibrary.bg.network;

import android.os.Handler;

import hk.renronor.smv.androidlibrary.bg.network.encodingbuilder.ContentTypeFormEncodingBuilder;
import hk.renronor.smv.androidlibrary.bg.network.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.network.response.base.IResponseCache;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseCacheEntity;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;

public class HttpRequest {
  /**
   * Marks a timeout as not set; the fetcher uses custom timeouts only when both differ from it,
   * and otherwise uses the shared default client.
   */
  private static final int TIMEOUT_DEFAULT = -1;

  /**
   * Delivery modes: RETURN_NOTHING runs the call without callbacks, RETURN_LISTENER reports to
   * mListener, and RETURN_PARSER feeds mParser and mParseListener.
   */
  private static final int RETURN_NOTHING  = 100;
  private static final int RETURN_LISTENER = 101;
  private static final int RETURN_PARSER   = 102;

  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  private int mReturnType = RETURN_NOTHING;
  /**
   * When true, Listener callbacks run directly on the fetcher thread instead of being posted to
   * mInternalHandler.
   */
  private boolean mBackgroundReturn = false;
  /**
   * When true, the body is kept as an InputStream instead of being read into a string, and the
   * response is not cached.
   */
  private boolean mReturnFileStream = false;
  private Request mRequest;
  private List<NameValuePair>     mHeaders               = new ArrayList<>();
  private List<Interceptor>       mInterceptors          = new ArrayList<>();
  private Listener                mListener              = null;
  private ResponseParser mParser = null;
  private ParseListener           mParseListener         = null;
  private ResponseNetworkEntity   mResponseNetworkEntity = null;
  private IResponseCache          mResponseCache         = null;
  /**
   * Request tag built by generateTag for the current call.
   */
  private String                  mIdentify;
  /**
   * Cache key for mResponseCache and part of the tag; it stays null unless the cache constructor
   * is used.
   */
  private String                  mHashKey               = null;
  /**
   * Created in start() on the thread that issued the call; parser and parse-listener callbacks,
   * and listener callbacks by default, are posted to it.
   */
  private Handler                 mInternalHandler;
  private int                     mConnectionTimeout = TIMEOUT_DEFAULT;
  private int                     mSocketTimeout     = TIMEOUT_DEFAULT;
  /**
   * Read once the network phase ends; when true, no parser or listener results follow, though a
   * cache result or an exception callback may already have been posted.
   */
  private boolean                 mCancelled         = false;

  /**
   * Runs the call with no result delivery.
   */
  public HttpRequest() {
    mReturnType = RETURN_NOTHING;
  }

  public HttpRequest(final Listener listener, final boolean backgroundReturn) {
    mReturnType = RETURN_LISTENER;
    mBackgroundReturn = backgroundReturn;
    mListener = listener;
  }

  /**
   * A null parseListener is allowed; its callbacks are then skipped.
   */
  public HttpRequest(final ResponseParser parser, final ParseListener parseListener) {
    if (parser == null) {
      throw new NullPointerException("ParsingRunnable cannot be null");
    }

    mReturnType = RETURN_PARSER;
    mParser = parser;
    mParseListener = parseListener;
  }

  /**
   * A null responseCache is allowed and turns off both the cache read and the cache write; hashKey
   * is still required.
   */
  public HttpRequest(final ResponseParser parser, final ParseListener parseListener, final IResponseCache responseCache, final String hashKey) {
    if (hashKey == null) {
      throw new NullPointerException("Hashkey cannot be null");
    }

    if (parser == null) {
      throw new NullPointerException("ParsingRunnable cannot be null");
    }

    mReturnType = RETURN_PARSER;
    mParser = parser;
    mParseListener = parseListener;
    mResponseCache = responseCache;
    mHashKey = hashKey;
  }

  /**
   * Replaces the list by reference; with a null list, the HTTP methods add no headers.
   */
  public void setHeaders(final List<NameValuePair> headers) {
    mHeaders = headers;
  }

  public void addHeader(final NameValuePair nameValuePair) {
    mHeaders.add(nameValuePair);
  }

  /**
   * Walks backwards so that removing an entry does not shift entries still to be checked; every
   * header whose name equals the argument exactly is removed.
   */
  public void removeHeader(final String name) {
    for (int i = mHeaders.size() - 1; i >= 0; i--) {
      if (mHeaders.get(i).getName().equals(name)) {
        mHeaders.remove(i);
      }
    }
  }

  /**
   * Added to a client derived for this request only, after the global HttpClient interceptors.
   */
  public void addInterceptor(final Interceptor interceptor) {
    mInterceptors.add(interceptor);
  }

  public void setReturnFileStream(final boolean flag) {
    // Parser mode reads the body as a string for parsing and caching, so it cannot be combined
    // with a stream.
    if (mReturnType == RETURN_PARSER) {
      throw new UnsupportedOperationException("ResponseParser not support file stream return");
    }

    mReturnFileStream = flag;
  }

  /**
   * Seconds; read by the fetcher thread, so set them before calling an HTTP method. They apply
   * only when both differ from -1.
   */
  public void setTimeout(final int connectTimeout, final int socketTimeout) {
    mConnectionTimeout = connectTimeout;
    mSocketTimeout = socketTimeout;
  }

  public boolean isCancelled() {
    return mCancelled;
  }

  /*********************************************************************************
   * HTTP METHOD
   *********************************************************************************/

  public void get(final String url) {
    // Each HTTP method sets the tag, builds mRequest fully and only then calls start(), because
    // the fetcher thread reads mRequest.
    mIdentify = generateTag(url);

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.get();

    // Headers are added in list order; addHeader appends, so duplicate names produce repeated
    // headers.
    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  public void post(final String url, final List<NameValuePair> formData) {
    post(url, formData, null);
  }

  public void post(final String url, final List<NameValuePair> formData, final String formContentType) {
    mIdentify = generateTag(url);

    final RequestBody formBody;
    // Without a content type, a standard FormBody is used; otherwise
    // ContentTypeFormEncodingBuilder builds the same fields under the given content type.
    if (formContentType == null) {
      final FormBody.Builder formBodyBuilder = new FormBody.Builder();

      if (formData != null && formData.size() > 0) {
        for (final NameValuePair nameValuePair : formData) {
          formBodyBuilder.add(nameValuePair.getName(), nameValuePair.getValue());
        }
      } else {
        // A null or empty list still gets one pair with an empty name and value, so the body is
        // never built from zero fields.
        formBodyBuilder.add("", "");
      }

      formBody = formBodyBuilder.build();
    } else {
      final ContentTypeFormEncodingBuilder formBodyBuilder = new ContentTypeFormEncodingBuilder();

      if (formData != null && formData.size() > 0) {
        for (final NameValuePair nameValuePair : formData) {
          formBodyBuilder.add(nameValuePair.getName(), nameValuePair.getValue());
        }
      } else {
        formBodyBuilder.add("", "");
      }

      formBodyBuilder.contentType(formContentType);
      formBody = formBodyBuilder.build();
    }

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.post(formBody);

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  public void post(final String url, final String fileName, final String filePath, final String fileContentType) {
    mIdentify = generateTag(url);

    // One multipart form part whose field name and file name are both fileName, with the file at
    // filePath as its body under the parsed fileContentType.
    final RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                                               .addPart(Headers.of("Content-Disposition", "form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\""), RequestBody.create(MediaType.parse(fileContentType), new File(filePath)))
                                                               .build();

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.post(requestBody);

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  public void post(final String url, final String json) {
    mIdentify = generateTag(url);

    // The string is sent as is, under the UTF-8 JSON media type.
    final RequestBody body = RequestBody.create(JSON, json);

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.post(body);

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  public void put(final String url, final List<NameValuePair> formData) {
    put(url, formData, null);
  }

  /**
   * Same body rules as the form post, sent with PUT.
   */
  public void put(final String url, final List<NameValuePair> formData, final String formContentType) {
    mIdentify = generateTag(url);

    final RequestBody formBody;
    if (formContentType == null) {
      final FormBody.Builder formBodyBuilder = new FormBody.Builder();

      if (formData != null && formData.size() > 0) {
        for (final NameValuePair nameValuePair : formData) {
          formBodyBuilder.add(nameValuePair.getName(), nameValuePair.getValue());
        }
      } else {
        formBodyBuilder.add("", "");
      }

      formBody = formBodyBuilder.build();
    } else {
      final ContentTypeFormEncodingBuilder formBodyBuilder = new ContentTypeFormEncodingBuilder();

      if (formData != null && formData.size() > 0) {
        for (final NameValuePair nameValuePair : formData) {
          formBodyBuilder.add(nameValuePair.getName(), nameValuePair.getValue());
        }
      } else {
        formBodyBuilder.add("", "");
      }

      formBodyBuilder.contentType(formContentType);
      formBody = formBodyBuilder.build();
    }

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.put(formBody);

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  /**
   * Same multipart layout as the file post, sent with PUT.
   */
  public void put(final String url, final String fileName, final String filePath, final String fileContentType) {
    mIdentify = generateTag(url);

    final RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                                               .addPart(Headers.of("Content-Disposition", "form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\""), RequestBody.create(MediaType.parse(fileContentType), new File(filePath)))
                                                               .build();

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.put(requestBody);

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  /**
   * DELETE with no body.
   */
  public void delete(final String url) {
    mIdentify = generateTag(url);

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.delete();

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  public void delete(final String url, final List<NameValuePair> formData) {
    delete(url, formData, null);
  }

  /**
   * Same form body rules as post, sent as the body of a DELETE.
   */
  public void delete(final String url, final List<NameValuePair> formData, final String formContentType) {
    mIdentify = generateTag(url);

    final RequestBody formBody;
    if (formContentType == null) {
      final FormBody.Builder formBodyBuilder = new FormBody.Builder();

      if (formData != null && formData.size() > 0) {
        for (final NameValuePair nameValuePair : formData) {
          formBodyBuilder.add(nameValuePair.getName(), nameValuePair.getValue());
        }
      } else {
        formBodyBuilder.add("", "");
      }

      formBody = formBodyBuilder.build();
    } else {
      final ContentTypeFormEncodingBuilder formBodyBuilder = new ContentTypeFormEncodingBuilder();

      if (formData != null && formData.size() > 0) {
        for (final NameValuePair nameValuePair : formData) {
          formBodyBuilder.add(nameValuePair.getName(), nameValuePair.getValue());
        }
      } else {
        formBodyBuilder.add("", "");
      }

      formBodyBuilder.contentType(formContentType);
      formBody = formBodyBuilder.build();
    }

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.delete(formBody);

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  /**
   * Same multipart layout as the file post, sent with DELETE.
   */
  public void delete(final String url, final String fileName, final String filePath, final String fileContentType) {
    mIdentify = generateTag(url);

    final RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                                               .addPart(Headers.of("Content-Disposition", "form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\""), RequestBody.create(MediaType.parse(fileContentType), new File(filePath)))
                                                               .build();

    final Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.tag(mIdentify);
    builder.delete(requestBody);

    if (mHeaders != null && mHeaders.size() > 0) {
      for (final NameValuePair nameValuePair : mHeaders) {
        builder.addHeader(nameValuePair.getName(), nameValuePair.getValue());
      }
    }

    mRequest = builder.build();

    start();
  }

  /*********************************************************************************
   * WORKER THREAD
   *********************************************************************************/
  private void start() {
    // A new entity is created for each call, so a reused object never reports an earlier call's
    // response. Handler() binds to the caller's Looper, so start() must run on a thread that has
    // one.
    mResponseNetworkEntity = new ResponseNetworkEntity();
    mInternalHandler = new Handler();

    final Thread fetcherThread = new Thread(mFetcher);
    // The call runs synchronously on this thread at lowest priority; each start() creates a new
    // thread.
    fetcherThread.setPriority(Thread.MIN_PRIORITY);
    fetcherThread.start();
  }

  private String generateTag(final String url) {
    return String.format(Locale.getDefault(), "%d%s%s", System.currentTimeMillis(), mHashKey, url);
  }

  /**
   * Carries either a parse result or an exception to mParseListener on the handler thread; the
   * mode set by the constructor decides which callback runs.
   */
  private class ParseListenerResponse implements Runnable {
    private static final int MODE_RESULT = 1;
    private static final int MODE_EXCEPTION = 2;

    private int mMode;
    private boolean mResult;
    private Exception mException;

    public ParseListenerResponse(final boolean result) {
      mMode = MODE_RESULT;
      mResult = result;
    }

    public ParseListenerResponse(final Exception exception) {
      mMode = MODE_EXCEPTION;
      mException = exception;
    }

    @Override
    public void run() {
      if (mParseListener != null) {
        if (mMode == MODE_RESULT) {
          if (mResult) {
            mParseListener.onParseSuccess();
          } else {
            mParseListener.onParseFail();
          }
        } else if (mMode == MODE_EXCEPTION) {
          mParseListener.onException(mException, mResponseNetworkEntity);
        }
      }
    }

  }

  /**
   * Chooses onSuccess or onException from the network result; the entity passed is the shared
   * mResponseNetworkEntity.
   */
  private class ListenerResponse implements Runnable {
    private boolean mSuccess;

    public ListenerResponse(final boolean success) {
      mSuccess = success;
    }

    @Override
    public void run() {
      if (mListener != null && mResponseNetworkEntity != null) {
        if (mSuccess) {
          mListener.onSuccess(mResponseNetworkEntity);
        } else {
          mListener.onException(mResponseNetworkEntity);
        }
      }
    }
  }

  /**
   * Hands mParser three flags: whether parsing succeeded, whether the data came from cache, and
   * whether it replaces data delivered earlier from cache.
   */
  private class ParserUiReturn implements Runnable {
    private boolean mSuccess;
    private boolean mFromCache;
    private boolean mUpdate;

    public ParserUiReturn(final boolean success, final boolean fromCache, final boolean update) {
      mSuccess = success;
      mFromCache = fromCache;
      mUpdate = update;
    }

    @Override
    public void run() {
      if (mParser != null) {
        mParser.runUi(mSuccess, mFromCache, mUpdate);
      }
    }
  }

  /**
   * Order of work: parse and deliver any cache entry, run the network call, store and cache the
   * response, then deliver according to mReturnType. Parser runs happen on this background thread;
   * only the UI-side callbacks are posted.
   */
  private Runnable mFetcher = new Runnable() {
    @Override
    public void run() {
      boolean networkResult = false;
      boolean cacheAvailable = false;

      ResponseCacheEntity responseCacheEntity = null;
      if (mReturnType == RETURN_PARSER && mResponseCache != null) {
        responseCacheEntity = mResponseCache.getCache(mHashKey);
        if (responseCacheEntity != null) {
          // A cache entry that parses is delivered at once as (success, fromCache, not update);
          // one that fails to parse is deleted from the cache.
          if (mParser.run(responseCacheEntity)) {
            cacheAvailable = true;
            mInternalHandler.post(new ParserUiReturn(true, true, false));
            mInternalHandler.post(new ParseListenerResponse(true));
          } else {
            mResponseCache.cleanCache(mHashKey);
          }
        }
      }

      try {
        /**************************************************************
         *
         * Network Connection
         *
         **************************************************************/
        OkHttpClient client;
        // Custom timeouts are used only when both were set; otherwise the shared default client is
        // used.
        if (mConnectionTimeout != TIMEOUT_DEFAULT && mSocketTimeout != TIMEOUT_DEFAULT) {
          client = HttpClient.get(mConnectionTimeout, mSocketTimeout);
        } else { // Default setting
          client = HttpClient.get();
        }

        // The shared client's interceptor list is immutable, so per-request interceptors go on a derived client
        if (mInterceptors != null && mInterceptors.size() > 0) {
          final OkHttpClient.Builder clientBuilder = client.newBuilder();
          for (final Interceptor interceptor : mInterceptors) {
            clientBuilder.addInterceptor(interceptor);
          }
          client = clientBuilder.build();
        }

        // Blocking call; an IOException here lands in the catch below.
        final Response response = client.newCall(mRequest).execute();

        final int statusCode = response.code();
        final Headers headers = response.headers();

        // Stored before the status check, so failure callbacks still see the status code, headers
        // and body.
        mResponseNetworkEntity.setResponse(response);
        mResponseNetworkEntity.setHttpStatusCode(statusCode);
        mResponseNetworkEntity.setHeaders(headers);

        if (mReturnFileStream) {
          final InputStream stream = response.body().byteStream();
          mResponseNetworkEntity.setStream(stream);
        } else {
          // Reads the whole body, which the parser, the cache write and the cache comparison all
          // need as a string.
          final String responseBody = response.body().string();
          mResponseNetworkEntity.setString(responseBody);
        }

        if (!response.isSuccessful()) {
          // A non-2xx status becomes an exception whose message is the code, e.g. "404", which
          // sends the call down the failure path.
          throw new HttpException(String.valueOf(statusCode));
        }

        // Only successful string responses are cached, stamped with the current time under
        // mHashKey.
        if (!mReturnFileStream && mResponseCache != null) {
          final Long timestamp = System.currentTimeMillis();
          final String cacheData = mResponseNetworkEntity.getString();
          mResponseCache.cacheQuery(timestamp, mHashKey, cacheData);
        }

        networkResult = true;
      } catch (final Exception e) {
        // The exception ParseListenerResponse is posted in every mode, but it acts only when a
        // parse listener exists, which happens only in parser mode.
        mResponseNetworkEntity.setException(e);

        mInternalHandler.post(new ParseListenerResponse(e));

        networkResult = false;
      }

      // Cancellation suppresses the outcome delivery below.
      if (mCancelled) {
        return;
      }

      if (mReturnType == RETURN_PARSER) {
        /**************************************************************
         *
         * Return Handling
         *
         **************************************************************/
        // [ Cache ][ Network ][ Different ] => Network Cache only
        // [ Cache ][ Network ] same => Do Nothing
        // [ Cache ][!Network ] => Cache only
        // [!Cache ][ Network ] => Network Cache only
        if (cacheAvailable) {
          // With a cache result already delivered, a successful network response is parsed and
          // delivered only if its body differs from the cached text. Equal text posts nothing
          // more, and a failed network call posts nothing more here.
          if (networkResult) { // compare to cache
            final String networkData = mResponseNetworkEntity.getString();
            if (networkData != null && !networkData.equals(responseCacheEntity.getCacheData())) { // update
              final boolean parseResult = mParser.run(mResponseNetworkEntity);
              // Delivered as an update: not from cache, replacing the earlier cache result.
              mInternalHandler.post(new ParserUiReturn(parseResult, false, true));
              mInternalHandler.post(new ParseListenerResponse(parseResult));
            }
          }
        } else {
          if (networkResult) {
            // With no usable cache, a successful response is parsed and delivered as fresh, not as
            // an update.
            final boolean parseResult = mParser.run(mResponseNetworkEntity);
            mInternalHandler.post(new ParserUiReturn(parseResult, false, false));
            mInternalHandler.post(new ParseListenerResponse(parseResult));
          } else { // network fail
            // Reached only when a cache entry was read but its first parse returned false and the
            // entry was deleted; it is parsed again and delivered as from cache.
            if (mResponseCache != null && responseCacheEntity != null) {
              final boolean parseResult = mParser.run(responseCacheEntity);
              mInternalHandler.post(new ParserUiReturn(parseResult, true, false));
              mInternalHandler.post(new ParseListenerResponse(parseResult));
            }
          }
        }
      } else if (mReturnType == RETURN_LISTENER) {
        // Background return calls the listener on this fetcher thread; otherwise the listener runs
        // on the handler's thread.
        if (mBackgroundReturn) {
          new ListenerResponse(networkResult).run();
        } else {
          mInternalHandler.post(new ListenerResponse(networkResult));
        }
      }
    }
  };

  /**
   * Receives the filled entity; onException follows any failure, including a non-2xx status, with
   * the exception stored in the entity.
   */
  public interface Listener {
    void onSuccess(ResponseNetworkEntity entity);

    void onException(ResponseNetworkEntity entity);
  }

  /**
   * onParseSuccess or onParseFail follows each delivered parse result, from cache or network, so
   * one call can trigger them twice; onException follows a failed network call.
   */
  public interface ParseListener {
    void onParseSuccess();
    void onParseFail();
    void onException(Exception e, ResponseNetworkEntity entity);
  }
}

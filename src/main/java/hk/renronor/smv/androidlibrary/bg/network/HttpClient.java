/*
 * Supplies shared OkHttp clients, one per connect/read timeout pair, all built the same way: an
 * optional cookie jar over a process-wide CookieManager, debug-only TLS settings, direct
 * connections in release builds, one shared Dispatcher and the globally registered interceptors.
 * get() returns a cached client. createCookieManager and registerInterceptor empty that cache, so
 * clients built afterwards pick up the new cookie store or interceptor list, while clients already
 * handed out keep their old settings. The three nested interceptors set Content-Type, User-Agent
 * or an app-version header on every request passing through them.
 */
package hk.renronor.smv.androidlibrary.bg.network;

import android.content.Context;

import hk.renronor.smv.androidlibrary.main.BaseApplication;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.Proxy;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpClient {

  /**
   * Seconds, used by get() with no arguments, whose cache key is therefore "10,30".
   */
  private static final int CONNECTION_TIMEOUT = 10;
  private static final int READ_TIMEOUT       = 30;

  /**
   * Added, in registration order, to every client built after they are registered.
   */
  private static final List<Interceptor> sInterceptors = new ArrayList<>();
  /**
   * Keyed by "connectTimeout,readTimeout"; the map is also the lock for every read and clear of
   * the cache.
   */
  private static final HashMap<String, OkHttpClient> sClient = new HashMap<>();
  private static Dispatcher sDispatcher;
  private static CookieManager sCookieManager;

  /**
   * Cookies from every server are accepted and persisted through HttpCookies, and the manager also
   * becomes the JVM-wide default CookieHandler; clients obtained before this call keep the jar
   * they were built with.
   */
  public static void createCookieManager(final Context context) {
    sCookieManager = new CookieManager(new HttpCookies(context), CookiePolicy.ACCEPT_ALL);

    CookieHandler.setDefault(sCookieManager);

    synchronized (sClient) {
      sClient.clear();
    }
  }

  public static void registerInterceptor(final Interceptor interceptor) {
    synchronized (sInterceptors) {
      sInterceptors.add(interceptor);
    }

    synchronized (sClient) {
      sClient.clear();
    }
  }

  public static OkHttpClient get() {
    return get(CONNECTION_TIMEOUT, READ_TIMEOUT);
  }

  /**
   * Builds and stores the client on first use of a timeout pair inside the lock, so concurrent
   * callers get the same instance; e.g. get(5, 60) builds once under key "5,60", and later calls
   * return that object.
   */
  public static OkHttpClient get(final int connectionTimeout, final int readTimeout) {
    synchronized (sClient) {
      final String key = String.format(Locale.getDefault(), "%d,%d", connectionTimeout, readTimeout);

      if (!sClient.containsKey(key)) {
        sClient.put(key, getBuilder(connectionTimeout, readTimeout).build());
      }

      return sClient.get(key);
    }
  }

  public static OkHttpClient.Builder getBuilder(final int connectionTimeout, final int readTimeout) {
    final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                                                                   .readTimeout(readTimeout, TimeUnit.SECONDS);

    // Without a prior createCookieManager call, the client keeps no cookies.
    if (sCookieManager != null) {
      builder.cookieJar(new JavaNetCookieJar(sCookieManager));
    }

    // Debug builds accept any certificate and host name
    if (BaseApplication.isDebug()) {
      final X509TrustManager xtmTrustAll = new X509TrustManager() {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
          // Do nothing
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
          // Do nothing
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      };

      SSLSocketFactory ssf = null;
      try {
        // If the context cannot be created or initialised, ssf stays null and the default socket
        // factory and host name verifier remain.
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{xtmTrustAll}, new SecureRandom());
        ssf = sslContext.getSocketFactory();
      } catch (final Exception e) {
        e.printStackTrace();
      }

      final HostnameVerifier hnvHostnameVerifierAll = new HostnameVerifier() {
        @Override
        public boolean verify(final String hostname, final SSLSession session) {
          return true;
        }
      };

      if (ssf != null) {
        builder.sslSocketFactory(ssf, xtmTrustAll);
        builder.hostnameVerifier(hnvHostnameVerifierAll);
      }
    }

    // Release builds ignore any system proxy and connect directly.
    if (BaseApplication.isRelease()) {
      builder.proxy(Proxy.NO_PROXY);
    }

    // Sharing one dispatcher makes its request limits apply to all cached and derived clients
    // together.
    builder.dispatcher(getDispatcher());

    for (final Interceptor interceptor : sInterceptors) {
      builder.addInterceptor(interceptor);
    }

    return builder;
  }

  /**
   * Created once, under the class lock; at most 64 calls run at once and 32 per host, and the rest
   * wait in its queue.
   */
  private static synchronized Dispatcher getDispatcher() {
    if (sDispatcher == null) {
      sDispatcher = new Dispatcher();
      sDispatcher.setMaxRequests(64);
      sDispatcher.setMaxRequestsPerHost(32);
    }

    return sDispatcher;
  }

  public static class ContentTypeInterceptor implements Interceptor {
    private final String mContentType;

    public ContentTypeInterceptor(final String contentType) {
      mContentType = contentType;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
      // Removing first leaves exactly one Content-Type header, carrying this value.
      return chain.proceed(chain.request().newBuilder().removeHeader("Content-Type").addHeader("Content-Type", mContentType)
                                  .build());
    }
  }

  public static class UserAgentInterceptor implements Interceptor {
    private final String mUserAgent;

    public UserAgentInterceptor(final String userAgent) {
      mUserAgent = userAgent;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
      // Same replace pattern, for User-Agent.
      return chain.proceed(chain.request().newBuilder().removeHeader("User-Agent").addHeader("User-Agent", mUserAgent)
                                  .build());
    }
  }

  public static class AppVersionInterceptor implements Interceptor {
    private final String mAppVersion;

    public AppVersionInterceptor(final String appVersion) {
      mAppVersion = appVersion;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
      // Added without removing, so a header of this name already on the request is kept alongside
      // it.
      return chain.proceed(chain.request().newBuilder().addHeader("X-SMV-APPVERSION", mAppVersion).build());
    }
  }
}

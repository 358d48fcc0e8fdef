package backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import hk.renronor.smv.androidlibrary.bg.api.CachingHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.config.GetConfigCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.github.GistsCommentsCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.config.GetConfigParser;
import hk.renronor.smv.androidlibrary.bg.api.response.github.GistsCommentsParser;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.github.GetGistsCommentsDTO;
import hk.renronor.smv.androidlibrary.main.BaseApplication;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The notices from the outside host as the app meets them: through its own caller, parser and
 * cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class OrderingTest {

    /**
     * The gist id handed to the caller; the test builds the same comments URL from it to reach the
     * cache entry.
     */
    private static final String NOTICE = "c0ffee00000000000000000000000001";
    private BackendServer server;
    /**
     * The only channel from callbacks to the test: callbacks set it, and await() empties it so
     * each call starts with no stale answer.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        GetConfigCaller caller = new GetConfigCaller(new Bundle());
        // A failed config fetch yields an exception, which the erased cast in call() lets through
        // until the argument conversion here fails.
        ServerConfiguration.setServerConfigDTO(call(caller, new GetConfigParser(caller.getBundle()), () -> caller.fetch(server.configUrl())));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Fetches with the caller, parses with the parser, and answers what its callback got. */
    @SuppressWarnings("unchecked")
    private <T> T call(RequestCaller caller, ResponseParser parser, Runnable fetch) {
        // A successful fetch goes on to parseLast(); a failed one stores its exception directly,
        // so the parser never runs.
        caller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override public void onSuccess(RequestCaller c) { parser.parseLast(); }
            @Override public void onFailure(RequestCaller c, Exception e) { result.set(e); }
        });
        try {
            // Each parser declares its own nested Callback type, so it is found by name; a parser
            // without one, or without setCallback, fails the test.
            Class<?> type = Class.forName(parser.getClass().getName() + "$Callback");
            parser.getClass().getMethod("setCallback", type).invoke(parser, Proxy.newProxyInstance(type.getClassLoader(),
                    new Class<?>[]{type}, (proxy, method, args) -> {
                        // Every callback method is answered alike: its first argument, a result
                        // object or an exception, is stored, or TRUE for a method with no
                        // arguments.
                        result.set(args == null ? Boolean.TRUE : args[0]);
                        return null;
                    }));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The fetch runs only after both callbacks are in place, so no answer can arrive unheard.
        fetch.run();
        return (T) await();
    }

    private Object await() {
        // After 10 seconds without an answer the loop ends and await() returns null instead of
        // failing.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Callbacks are posted to the main looper, which only runs when idled here; yield
            // gives the network threads a turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result.getAndSet(null);
    }

    @Test
    public void noticesComeFromTheCacheAfterA304() {
        Assume.assumeNotNull("the run maps api.github.com here", System.getProperty("jdk.net.hosts.file"));
        GistsCommentsCaller caller = new GistsCommentsCaller(new Bundle());
        GetGistsCommentsDTO notices = call(caller, new GistsCommentsParser(caller.getBundle()), () -> caller.fetch(NOTICE));
        assertEquals(2, notices.comments.size());

        // A 304 answers with the cached body: mark it to see it come back.
        String url = "https://api.github.com/gists/" + NOTICE + "/comments";
        CachingHelper cache = CachingHelper.getInstance();
        // Keeping the stored tag and changing only the body makes the later result show where it
        // came from.
        cache.cache(url, null, cache.getTag(url, null), "[{\"created_at\":\"2025-01-01T00:00:00Z\",\"body\":\"cached\"}]");
        GetGistsCommentsDTO again = call(caller, new GistsCommentsParser(caller.getBundle()), () -> caller.fetch(NOTICE));
        assertEquals("cached", again.comments.get(0).body);
    }
}

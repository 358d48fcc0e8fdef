/*
 * Runs the driver registration caller against a local HTTP server and compares the raw query it
 * receives with one rebuilt by hand. That rebuilt query uses an HMAC-SHA256 signature computed
 * here from the key string resource. Two smaller tests pin SignatureCalculator to parameter names
 * and order, and pin UrlUtil's encoding and its joining onto an existing query. The server
 * configuration is static, so the caller only finds the local server after setServerConfigDTO has
 * run.
 */
package hk.renronor.smv.androidlibrary.bg.security.smv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import hk.renronor.smv.androidlibrary.R;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverRegistrationCaller;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;
import hk.renronor.smv.androidlibrary.main.BaseApplication;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The signed GET of driver registration, as a server sees it: endpoint from the configuration,
 * query built by UrlUtil, signature over AppId only with the shared key of index 11.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class SignedRequestTest {

    @Test
    public void registrationRequestCarriesVerifiableSignature() throws Exception {
        // Capacity one is enough for the single request. The queue carries the raw query from the
        // server's handler thread to the test thread.
        BlockingQueue<String> queries = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system choose a free loopback port; the base URL below reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/driver/registration", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ServerConfigDTO config = new ServerConfigDTO();
            config.common = new ServerConfigDTO.Common();
            config.common.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            config.common.driverRegistration = "/driver/registration";
            // The caller builds its URL from this static configuration: base URL plus the
            // registration path.
            ServerConfiguration.setServerConfigDTO(config);

            // The argument 7 is expected to become AppId=7, the only signed parameter.
            new GetDriverRegistrationCaller(new Bundle()).fetch(7);
            // The poll returns null after 10 seconds if no request arrived, which the next
            // assertion turns into a failure.
            String query = queries.poll(10, TimeUnit.SECONDS);
            assertNotNull(query);

            String key = RuntimeEnvironment.getApplication().getString(R.string._smv_signature_key_11);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // The signature is recomputed independently as lower-case hex, two digits per byte.
            // SHA-256 gives 32 bytes, so the hex is 64 characters.
            for (byte b : mac.doFinal("AppId=7".getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            // Exact equality also pins the order AppId, KeyIndex, Signature and rules out any
            // extra parameter.
            assertEquals("AppId=7&KeyIndex=11&Signature=" + hex, query);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void signatureCoversNamesAndOrder() {
        List<NameValuePair> ab = Arrays.asList(new BasicNameValuePair("A", "1"), new BasicNameValuePair("B", "2"));
        List<NameValuePair> ba = Arrays.asList(new BasicNameValuePair("B", "2"), new BasicNameValuePair("A", "1"));
        List<NameValuePair> renamed = Arrays.asList(new BasicNameValuePair("A", "1"), new BasicNameValuePair("C", "2"));
        String signature = SignatureCalculator.generateSingture(ab);
        // The same list must always give the same 64-character value. Swapping the pairs or
        // renaming one must change it.
        assertEquals(64, signature.length());
        assertEquals(signature, SignatureCalculator.generateSingture(ab));
        assertNotEquals(signature, SignatureCalculator.generateSingture(ba));
        assertNotEquals(signature, SignatureCalculator.generateSingture(renamed));
    }

    @Test
    public void urlEncodesPairsInOrderAndExtendsAnExistingQuery() {
        List<NameValuePair> pairs = Arrays.asList(new BasicNameValuePair("OrderIds", "1,2"),
                new BasicNameValuePair("q", "a b&c"), new BasicNameValuePair("empty", null));
        // Values are form-encoded: the comma becomes %2C, the space becomes + and & becomes %26. A
        // null value becomes an empty value.
        assertEquals("http://h/p?OrderIds=1%2C2&q=a+b%26c&empty=", UrlUtil.argumentsToUrl("http://h/p", pairs));
        // When the URL already has a query, the pairs are appended after & instead of starting a
        // new ?.
        assertEquals("http://h/p?x=1&OrderIds=1%2C2&q=a+b%26c&empty=", UrlUtil.argumentsToUrl("http://h/p?x=1", pairs));
    }
}

/*
 * Tests the activation client against an HTTPS server on the loopback address. The server records
 * each request's method, path and headers, and answers with whatever status and body the test last
 * set. Each client and its credentials get their settings from the inner Config. Config points the
 * client at this server's random port and gives it a socket factory built from the same SSL
 * context the server uses, so the handshake succeeds against the test's own certificate. A test
 * sets status or body before a call, then asserts on the returned error code, the parsed serials
 * or the recorded headers.
 */
package com.torvibex.component.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torvibex.component.activation.model.ActivatedSerial;
import com.torvibex.component.activation.model.ActivationResult;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.activation.model.Platform.PlatformType;
import com.torvibex.component.activation.model.PurchaseRecord;
import com.torvibex.component.network.ErrorCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The activation client against an HTTPS server of the test's own on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationClientTest {
    /**
     * The default reply holds two serials: A on platform IOS with product 7, and B on ANDROID with
     * product 8 and no endDate key. Filtering for Android must therefore keep only B.
     */
    private static final String SERIALS = "{\"activatedCustomerSerialCodes\":["
            + "{\"id\":\"A\",\"endDate\":null,\"products\":[{\"hasPicture\":false,\"id\":7}],"
            + "\"platforms\":[{\"id\":2,\"code\":\"IOS\"}]},"
            + "{\"id\":\"B\",\"products\":[{\"hasPicture\":true,\"id\":8}],"
            + "\"platforms\":[{\"id\":3,\"code\":\"ANDROID\"}]}]}";

    private HttpsServer server;
    private SSLContext ssl;
    /**
     * The handler adds one entry per request, in arrival order. Tests read this list right after
     * the client call returns, so they rely on the request having been handled by then.
     */
    private final List<String> methods = new ArrayList<>();
    /**
     * One map per request, in the same order as methods.
     */
    private final List<Map<String, String>> headers = new ArrayList<>();
    /**
     * The handler reads status and body on every request, so changing them between calls changes
     * only the next replies.
     */
    private int status = 200;
    private String body = SERIALS;

    @Before
    public void startServer() throws Exception {
        // One PKCS12 store from the test resources serves both as the server's key and as the
        // client's trust.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/loopback-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same store as the key, so the client accepts the server's own
        // certificate.
        tmf.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, and Config reads it back from the server's
        // address.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // Only the path is kept, so entries read like "GET /device" whatever query the client
            // adds.
            methods.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            Map<String, String> got = new HashMap<>();
            // Header names are lowercased and only their first value is kept, so tests can look up
            // keys such as "productid" however the client cased them.
            exchange.getRequestHeaders().forEach((k, v) -> got.put(k.toLowerCase(), v.get(0)));
            headers.add(got);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, so the next test's server starts on a fresh
        // port.
        server.stop(0);
    }

    @Test
    public void activateKeepsTheAndroidSerials() {
        // With a plain login (no email), one activation call should give OK and the parsed
        // serials.
        ActivationResult result = client(false).activate(login("anna", "secret", false));

        assertEquals(ErrorCode.OK, result.getStatus());
        // Activating makes exactly one GET, to the path Config gives as the device path.
        assertEquals("[GET /device]", methods.toString());
        // Asking for ANDROID or ANY keeps only serial B, because A lists only IOS.
        List<ActivatedSerial> android = ActivationClient.filterByPlatform(result.getSerials(),
                PlatformType.ANDROID, PlatformType.ANY);
        assertEquals(1, android.size());
        assertEquals("B", android.get(0).getSerialId());
        assertEquals(Integer.valueOf(8), android.get(0).getProducts().get(0).getProductId());
    }

    @Test
    public void refusalBodiesMapToTheirErrorCodes() {
        // With 401, the body picks the code: WRONG_PASSWORD (the trailing newline is tolerated)
        // gives the password code, and any other body gives the generic 401.
        status = 401;
        body = "WRONG_PASSWORD\n";
        assertEquals(ErrorCode.HTTP_CODE_401_UNAUTHORIZED_PASSWORD,
                client(false).activate(login("anna", "bad", false)).getStatus());
        body = "something else";
        assertEquals(ErrorCode.HTTP_CODE_401_UNAUTHORIZED,
                client(false).activate(login("anna", "bad", false)).getStatus());
        // With 403, the body MAX_DEVICE_LIMIT_EXCEEDED gives the device-limit code, here through
        // delete.
        status = 403;
        body = "MAX_DEVICE_LIMIT_EXCEEDED";
        assertEquals(ErrorCode.HTTP_CODE_403_FORBIDDEN_DEVICE_LIMIT,
                client(false).delete(login("anna", "secret", false)));
        // The body still reads MAX_DEVICE_LIMIT_EXCEEDED, yet 404 gives the generic 400 to 600
        // code, so that body text counts only with 403.
        status = 404;
        assertEquals(ErrorCode.HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER,
                client(false).delete(login("anna", "secret", false)));
        // a refused reply keeps the server's message
        assertEquals("Not Found", client(false).activate(login("anna", "secret", false)).getResponse().getMessage());
        // 204 is neither 200 nor in the 400 to 600 range, so it falls to the unhandled-other code.
        status = 204;
        body = "";
        assertEquals(ErrorCode.HTTP_CODE_all_UNHANDLED_OTHER,
                client(false).delete(login("anna", "secret", false)));
    }

    @Test
    public void aPurchaseIsPostedWithItsStoreFields() {
        // The test expects sku.one, tok, 1234 and 0 to reach the server under their own header
        // keys.
        PurchaseRecord purchase = new PurchaseRecord("order-1", "sku.one", "tok", "pkg", 1234L, 0, 8);
        assertEquals(ErrorCode.OK, client(false).activatePurchase(login("anna", "secret", false), purchase));

        // A purchase goes out as one POST to Config's post path, with no GET before it.
        assertEquals("[POST /iap]", methods.toString());
        Map<String, String> sent = headers.get(0);
        assertEquals("sku.one tok 1234 0", sent.get("productid") + " " + sent.get("purchasetoken") + " "
                + sent.get("purchasetime") + " " + sent.get("purchasestate"));
    }

    @Test
    public void emailLoginSendsTheSaltedHashUnderItsOwnKeys() throws Exception {
        // Email login also turns hashing on, because Config ties both to the same flag.
        Credentials credentials = login("anna@example.org", "secret", true);
        client(true).activate(credentials);

        Map<String, String> sent = headers.get(0);
        assertEquals("anna@example.org", sent.get("loginoremail"));
        assertNull(sent.get("login"));
        String hash = sent.get("pwd-hash");
        // The sent hash is 128 characters long and equals the one the credentials keep, and the
        // plain password appears nowhere in it.
        assertEquals(128, hash.length());
        assertEquals(hash, credentials.getPassHash());
        assertTrue(!hash.contains("secret"));
    }

    @Test
    public void invalidCredentialsSendNothing() {
        // An empty login, no saved credentials (Config's map starts empty) and an empty password
        // are each refused before sending; the empty method list proves no request left.
        assertEquals(ErrorCode.PRE_SEND_INVALID_USER_DATA, client(false).activate(login("", "secret", false)).getStatus());
        assertEquals(ErrorCode.PRE_SEND_INVALID_USER_DATA, client(false).activateSaved().getStatus());
        assertEquals(ErrorCode.PRE_SEND_INVALID_USER_DATA, client(false).delete(login("anna", "", false)));
        assertTrue(methods.isEmpty());
    }

    /**
     * Checked exceptions from building credentials become AssertionError, so a failure there fails
     * the test at once.
     */
    private Credentials login(String login, String password, boolean emailLogin) {
        try {
            return Credentials.createEncrypted(new Config(emailLogin), login, password);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each call makes a new client with its own empty Config, so nothing saved carries over
     * between calls.
     */
    private ActivationClient client(boolean emailLogin) {
        return new ActivationClient(new Config(emailLogin));
    }

    /**
     * The settings DeviceConfig gives the app, pointed at this test's server.
     */
    private class Config implements ClientConfig {
        /**
         * Drives both isEmailLogin and isPasswordHashingEnabled.
         */
        private final boolean emailLogin;
        /**
         * getString and putString go to this map, which starts empty for every Config.
         */
        private final Map<String, String> values = new HashMap<>();

        Config(boolean emailLogin) {
            this.emailLogin = emailLogin;
        }

        public String getLang() { return "en"; }
        public String getString(String key) { return values.get(key); }
        public void putString(String key, String value) { values.put(key, value); }
        public String getDeviceId() { return "dev-1"; }
        public String getPlatformId() { return String.valueOf(PlatformType.ANDROID.number); }
        public String getApplicationId() { return "app"; }
        /**
         * The port is read at call time, from the server started in startServer.
         */
        public String getServerUrl() { return "https://localhost:" + server.getAddress().getPort() + "/"; }
        public String getDeviceUrl() { return getServerUrl() + "device"; }
        public String getGetPath() { return "device"; }
        public String getPostPath() { return "iap"; }
        public String getDeletePath() { return "device"; }
        public String getServiceName() { return "iap"; }
        public String getPartnerId() { return "partner"; }
        public boolean isEmailLogin() { return emailLogin; }
        public boolean isPasswordHashingEnabled() { return emailLogin; }
        public String getPasswordSalt() { return "salt"; }
        public int getConnectTimeout() { return 5000; }
        public int getReadTimeout() { return 5000; }
        /**
         * Uses the same context as the server, whose trust managers accept its certificate.
         */
        public SSLSocketFactory getSslSocketFactory() { return ssl.getSocketFactory(); }
        public boolean isDebug() { return true; }
    }
}

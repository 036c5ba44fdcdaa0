// Stand-in for the account (IVS) activation server (not obtainable here): a loopback HTTPS server that refuses every account and records each request.
package com.torvibex.component.activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActivationServer {

    /** What the server was sent: method, path and headers (names in lower case). */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;

        Request(String method, String path, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.headers = headers;
        }
    }

    private final HttpsServer server;
    private final KeyStore keys;
    private final String alias;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    /**
     * @param pkcs12 a key store with the server's key and a certificate for "localhost"
     */
    public ActivationServer(InputStream pkcs12, String password) throws Exception {
        keys = KeyStore.getInstance("PKCS12");
        keys.load(pkcs12, password.toCharArray());
        alias = keys.aliases().nextElement();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                    headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
                }
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers));
                // No account is known here: every login, purchase and release is refused.
                byte[] body = "WRONG_LOGIN".getBytes("UTF-8");
                exchange.sendResponseHeaders(401, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    /**
     * Starts the server and points the app at it (system properties ivs.server.url and
     * ivs.server.cert, which Branding reads).
     */
    public void start() throws Exception {
        server.start();
        File cert = File.createTempFile("ivs-server", ".cer");
        cert.deleteOnExit();
        FileOutputStream out = new FileOutputStream(cert);
        out.write(keys.getCertificate(alias).getEncoded());
        out.close();
        System.setProperty("ivs.server.url", "https://localhost:" + server.getAddress().getPort());
        System.setProperty("ivs.server.cert", cert.getPath());
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("ivs.server.url");
        System.clearProperty("ivs.server.cert");
    }
}

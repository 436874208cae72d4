package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the servers the app talks to: the speech recognition server (speech.example), the
 * semantic server (semantic.example) and the game's update server (sdk.example, over TLS only). The
 * app reaches it through the JVM's proxy settings (http.proxyHost/http.proxyPort, and for https
 * https.proxyHost/https.proxyPort, whose CONNECT tunnels lead to the TLS server), so requests arrive
 * with the Host header, by which it tells the servers apart. The TLS key and certificate (for
 * sdk.example) are in the PKCS12 file named by stub.keystore (default target/stub-tls.p12, made by
 * the build with keytool; password "stubpass").
 * Run: java stubserver.StubServer PORT
 */
public class StubServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private final HttpServer server;
    private final HttpsServer tls;
    private final ServerSocket tunnel;
    private final SSLContext context;

    public StubServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        Map<String, HttpHandler> hosts = new HashMap<>();
        hosts.put("speech.example", new AsrStub());
        hosts.put("semantic.example", new SemStub());
        server.createContext("/", byHost(hosts));
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            throw new IOException("stub TLS key store", e);
        }
        tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.createContext("/", byHost(Map.of("sdk.example", new UpdateStub())));
        tunnel = new ServerSocket(0, 0, loopback);
    }

    private static HttpHandler byHost(final Map<String, HttpHandler> hosts) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                HttpHandler handler = host == null ? null : hosts.get(host.replaceFirst(":\\d+$", ""));
                if (handler == null) {
                    send(exchange, 404, "text/plain", "unknown host".getBytes());
                } else {
                    handler.handle(exchange);
                }
            }
        };
    }

    /**
     * Starts the server and points the JVM's HTTP and HTTPS proxies at it; HTTPS connections trust
     * its certificate.
     */
    public StubServer start() {
        run();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return this;
    }

    private void run() {
        server.start();
        tls.start();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    new Thread(() -> connect(client)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "StubServer-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    /** Answers a CONNECT and joins the client to the TLS server until either side closes. */
    private void connect(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the request's head ends with an empty line
            for (int seen = 0, b; seen < 4 && (b = in.read()) >= 0; ) {
                seen = b == "\r\n\r\n".charAt(seen) ? seen + 1 : b == '\r' ? 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> copy(s, c));
            back.start();
            copy(c, s);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the tunnel ends with either side
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
            // closed
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // closed
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The pairs of a query or form (a=1&b=2), URL-decoded. */
    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                map.put(pair.substring(0, eq), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        stub.run();
        System.out.println("stub server on 127.0.0.1:" + stub.getPort() + ", https tunnel on 127.0.0.1:"
                + stub.tunnel.getLocalPort());
    }
}

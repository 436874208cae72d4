package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to: the speech recognition server (speech.example), the
 * semantic server (semantic.example) and the game's update server (sdk.example). The app reaches
 * it through the JVM's proxy settings (http.proxyHost/http.proxyPort), so requests arrive with
 * the full URL and the Host header, by which it tells the servers apart.
 * Run: java stubserver.StubServer PORT
 */
public class StubServer {
    private final HttpServer server;
    private final Map<String, HttpHandler> hosts = new HashMap<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        hosts.put("speech.example", new AsrStub());
        hosts.put("semantic.example", new SemStub());
        hosts.put("sdk.example", new UpdateStub());
        server.createContext("/", new HttpHandler() {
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
        });
    }

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public StubServer start() {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The pairs of a query or form (a=1&b=2), URL-decoded when decode is set. */
    static Map<String, String> params(String raw, boolean decode) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        stub.server.start();
        System.out.println("stub server on 127.0.0.1:" + stub.getPort());
    }
}

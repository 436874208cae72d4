package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the online speech recognition server (POST http://speech.example/asr?...&session=S
 * &packet=N&last=0|1, body 16-bit little-endian PCM at 16 kHz). It recognises nothing: per
 * session it keeps count of the audio received so far and answers every packet with what it has
 * heard, e.g. {"status":0,"amount":1,"message":"ok","content":["heard 1.2 s of audio, level 63 dB"]}
 * (level: 20*log10(mean |sample| + 1), as the engine measures volume). last=1 ends the session.
 */
class AsrStub implements HttpHandler {
    // session -> {samples, sum of |sample|}
    private final Map<String, long[]> sessions = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
        String session = query.get("session");
        if (!"POST".equals(exchange.getRequestMethod()) || session == null) {
            StubServer.send(exchange, 400, "text/plain", "POST with a session expected".getBytes());
            return;
        }
        ByteBuffer pcm = ByteBuffer.wrap(exchange.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        long samples;
        long sum;
        synchronized (sessions) {
            long[] heard = sessions.computeIfAbsent(session, k -> new long[2]);
            while (pcm.remaining() >= 2) {
                heard[0]++;
                heard[1] += Math.abs(pcm.getShort());
            }
            samples = heard[0];
            sum = heard[1];
            if ("1".equals(query.get("last"))) {
                sessions.remove(session);
            }
        }
        long level = Math.round(20 * Math.log10((samples == 0 ? 0 : sum / samples) + 1));
        String text = String.format(Locale.US, "heard %.1f s of audio, level %d dB", samples / 16000.0, level);
        String json = "{\"status\":0,\"amount\":1,\"message\":\"ok\",\"content\":[\"" + text + "\"]}";
        StubServer.send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}

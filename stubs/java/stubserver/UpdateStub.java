package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.u8.sdk.utils.EncryptUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the game's update server (https://sdk.example). GET /sdk-server/user/getGameVersion?channelID=…&sign=…
 * answers the current game version and where its APK is, when sign is EncryptUtils.md5("channelID=" + channelID + app key);
 * else {"state":0}. It serves the APK's bytes at that place. The version, the APK and the app key are its
 * settings (system properties stub.update.version, stub.update.apk, stub.update.appkey, or set by a test).
 */
public class UpdateStub implements HttpHandler {
    public static volatile int version = Integer.getInteger("stub.update.version", 11);
    public static volatile byte[] apk = System.getProperty("stub.update.apk", "game apk").getBytes(StandardCharsets.UTF_8);
    public static volatile String appKey = System.getProperty("stub.update.appkey", "dwdzj-app-key");

    private static final String APK_PATH = "/sdk-server/download/game.apk";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(APK_PATH)) {
            StubServer.send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else if (path.equals("/sdk-server/user/getGameVersion")) {
            Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
            String channelID = query.get("channelID");
            String answer = "{\"state\":0}";
            if (channelID != null && EncryptUtils.md5("channelID=" + channelID + appKey).equals(query.get("sign"))) {
                answer = "{\"state\":1,\"data\":{\"version\":" + version
                        + ",\"packetPath\":\"https://sdk.example" + APK_PATH + "\"}}";
            }
            StubServer.send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}

/*
 * Stand-in for the two servers the app talks to, which can't be had here: the update server and the
 * user's webhook receiver, on this machine's loopback.
 *   GET  /update.json  the description of the version it is told (versionName, versionCode, apkUrl,
 *                      releaseNotes), as UpdateChecker reads it
 *   GET  /app.apk      the file it is given
 *   POST any path      a webhook: printed, kept in received(), answered 200
 * Run: java stubs/UpdateAndWebhookServer.java [port 8787] [versionCode 31] [versionName 2.2.0] [apk file]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateAndWebhookServer {

    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        int versionCode = args.length > 1 ? Integer.parseInt(args[1]) : 31;
        String versionName = args.length > 2 ? args[2] : "2.2.0";
        Path apk = args.length > 3 ? Path.of(args[3]) : null;
        start(port, versionCode, versionName, apk);
        System.out.println("Listening on http://localhost:" + port + " (version " + versionName + ", code " + versionCode + ")");
    }

    public static HttpServer start(int port, int versionCode, String versionName, Path apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                RECEIVED.add(json);
                System.out.println("Webhook " + path + " : " + json);
                body = "ok".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/update.json")) {
                String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/app.apk";
                body = ("{\"versionName\":\"" + versionName + "\",\"versionCode\":" + versionCode
                        + ",\"apkUrl\":\"" + apkUrl + "\",\"releaseNotes\":\"Version " + versionName + " du serveur de test\"}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/app.apk") && apk != null) {
                body = Files.readAllBytes(apk);
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The webhook bodies received so far, oldest first. */
    public static List<String> received() {
        return RECEIVED;
    }
}

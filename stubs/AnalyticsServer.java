/*
 * Stub: a small stand-in for the analytics service, which cannot be had here, and for a media
 * origin behind a CDN. It is not the real service.
 *
 *   java stubs/AnalyticsServer.java [port] [--ping S] [--beat S] [--expiry S] [--node NAME] [--media DIR]
 *
 * It listens on this machine (loopback) and
 * - answers /data with fastdata: q.h the host:port it was reached at, q.c a new code for each
 *   call, q.pt the ping seconds, q.i.bt and q.i.exp the beat and expiry seconds;
 * - answers every /infinity/... request with 200 and prints it: the service and its decoded params;
 * - serves the files under the media folder (stubs/media) at /media/..., answers /redirect/... with
 *   a 302 to the same path under /media/, and adds to media responses the diagnostic header of the
 *   Level3 CDN that the library knows (X-WR-DIAG: Host:NODE Type:TCP_MISS or TCP_HIT), from a
 *   per-path cache: the first request for a path is a miss, later ones are hits.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsServer {
    private final AtomicInteger codes = new AtomicInteger();
    private final Set<String> cached = ConcurrentHashMap.newKeySet();
    private String ping = "5";
    private String beat = "30";
    private String expiry = "300";
    private String node = "stub-edge-1";
    private Path media = Path.of("stubs", "media");

    public static void main(String[] args) throws IOException {
        AnalyticsServer stub = new AnalyticsServer();
        int port = 8080;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--ping" -> stub.ping = args[++i];
                case "--beat" -> stub.beat = args[++i];
                case "--expiry" -> stub.expiry = args[++i];
                case "--node" -> stub.node = args[++i];
                case "--media" -> stub.media = Path.of(args[++i]);
                default -> port = Integer.parseInt(args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data", stub::data);
        server.createContext("/infinity/", stub::infinity);
        server.createContext("/media/", stub::media);
        server.createContext("/redirect/", exchange -> {
            String path = exchange.getRequestURI().getRawPath().substring("/redirect".length());
            exchange.getResponseHeaders().add("Location", "/media" + path);
            respond(exchange, 302, "text/plain", new byte[0]);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Analytics stub listening on " + server.getAddress());
    }

    private void data(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String code = "STUB" + codes.incrementAndGet() + "x" + Long.toHexString(System.currentTimeMillis());
        String json = String.format("{\"q\":{\"h\":\"%s\",\"c\":\"%s\",\"pt\":\"%s\",\"i\":{\"bt\":\"%s\",\"exp\":\"%s\"}}}",
                host, code, ping, beat, expiry);
        System.out.println("/data " + params(exchange) + " -> " + code);
        respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void infinity(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestURI().getPath() + " " + params(exchange));
        respond(exchange, 200, "text/plain", new byte[0]);
    }

    private void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = media.resolve(path.substring("/media/".length())).normalize();
        if (!file.startsWith(media) || !Files.isRegularFile(file)) {
            respond(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = cached.add(path) ? "TCP_MISS" : "TCP_HIT";
        exchange.getResponseHeaders().add("X-WR-DIAG", "Host:" + node + " Type:" + type);
        System.out.println("media " + exchange.getRequestMethod() + " " + path + " " + type);
        String name = file.getFileName().toString();
        String contentType = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".mpd") ? "application/dash+xml" : "application/octet-stream";
        respond(exchange, 200, contentType, Files.readAllBytes(file));
    }

    private static String params(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        StringJoiner joiner = new StringJoiner(" ");
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                joiner.add(URLDecoder.decode(parts[0], StandardCharsets.UTF_8) + "="
                        + (parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : ""));
            }
        }
        return joiner.toString();
    }

    private static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}

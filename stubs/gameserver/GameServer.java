// Stand-in for the game's server: the geo verdict, handshake and feedback upload paths, on loopback only.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * start() binds one HttpServer to the loopback address and routes every path through handle;
 * calling it again while running does nothing, and a BindException leaves the server field null,
 * so a later start can try again. handle answers 404 for any other path, 405 for non-POST requests
 * and 400 for bodies that are not JSON, and closes the exchange in every case. Valid requests get
 * a geo verdict, a fresh random session token with expiresIn 3600, or a summary of the multipart
 * upload. stop() shuts the server down and clears the field, so start() can bind again.
 */
public class GameServer {
    /** The port GameConfig.json's PHP_URL names. */
    public static final int DEFAULT_PORT = 18080;

    private static HttpServer server;

    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext("/", GameServer::handle);
            created.start();
            server = created;
        } catch (BindException e) {
            // The port is already served, e.g. by this class loaded in another Robolectric sandbox of the same JVM.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean known = path.equals("/mm/geo_verify.php") || path.equals("/mm/handshake.php") || path.equals("/mm/feedback.php");
            if (!known) {
                send(exchange, 404, "text/plain", "Not found: " + path);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only");
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (path.equals("/mm/geo_verify.php")) {
                    geoVerify(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (path.equals("/mm/handshake.php")) {
                    handshake(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else {
                    feedback(exchange, body);
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", "Bad JSON: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** Non-compliant when any risk flag is set or the position is exactly 0,0; the score sums the weights, capped at 100. */
    private static void geoVerify(HttpExchange exchange, JSONObject in) throws IOException, JSONException {
        List<String> reasons = new ArrayList<>();
        int risk = 0;
        if (in.optBoolean("isMockLocation")) { reasons.add("Mock location"); risk += 40; }
        if (in.optBoolean("isJailBroken")) { reasons.add("Rooted device"); risk += 30; }
        if (in.optBoolean("isVPNActive")) { reasons.add("VPN active"); risk += 20; }
        if (in.optBoolean("isScreenCaptured")) { reasons.add("Screen captured"); risk += 20; }
        if (in.optDouble("lat", 0) == 0 && in.optDouble("lon", 0) == 0) { reasons.add("No location"); risk += 50; }
        JSONObject out = new JSONObject();
        out.put("compliant", reasons.isEmpty());
        out.put("risk_score", Math.min(risk, 100));
        out.put("reason", reasons.isEmpty() ? "OK" : String.join(", ", reasons));
        send(exchange, 200, "application/json", out.toString());
    }

    private static void handshake(HttpExchange exchange, JSONObject in) throws IOException, JSONException {
        if (in.optString("clientId").trim().isEmpty()) {
            send(exchange, 400, "application/json", "{\"error\":\"clientId required\"}");
            return;
        }
        JSONObject out = new JSONObject();
        out.put("sessionToken", UUID.randomUUID().toString());
        out.put("expiresIn", 3600);
        send(exchange, 200, "application/json", out.toString());
    }

    /** Lists the text fields (with values) and the files (with name and byte size) of a multipart/form-data body. */
    private static void feedback(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = (type == null) ? null : param(type, "boundary");
        if (boundary == null || !type.startsWith("multipart/form-data")) {
            send(exchange, 400, "text/plain", "Expected multipart/form-data with a boundary");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so offsets and lengths below are byte counts.
        String data = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        JSONObject fields = new JSONObject();
        JSONObject files = new JSONObject();
        int pos = data.indexOf(delimiter);
        while (pos >= 0 && !data.startsWith("--", pos + delimiter.length())) {
            int start = data.indexOf("\r\n", pos) + 2;
            int end = data.indexOf("\r\n" + delimiter, start);
            int split = data.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) break;
            String headers = data.substring(start, split);
            String content = data.substring(split + 4, end);
            String name = param(headers, "name");
            String filename = param(headers, "filename");
            if (name != null && filename != null) {
                JSONObject file = new JSONObject();
                file.put("filename", utf8(filename));
                file.put("size", content.length());
                files.put(utf8(name), file);
            } else if (name != null) {
                fields.put(utf8(name), utf8(content));
            }
            pos = end + 2;
        }
        JSONObject out = new JSONObject();
        out.put("fields", fields);
        out.put("files", files);
        send(exchange, 200, "application/json", out.toString());
    }

    /** Value of key=value or key="value" in a header; the leading separator keeps "name" from matching "filename". */
    private static String param(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE).matcher(header);
        if (!m.find()) return null;
        return (m.group(1) != null) ? m.group(1) : m.group(2);
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

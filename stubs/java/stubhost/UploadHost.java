/*
 * Stand-in for the upload services (Imgur, a Discord webhook, a custom host), not their code: a
 * local HTTP server that stores each multipart upload, serves it back at GET /files/<name>, and
 * answers in the JSON shape each service's client reads:
 *   POST /3/image            → {"data":{"link":...},"success":true}   (403 without "Authorization: Client-ID")
 *   POST /api/webhooks/...   → {"attachments":[{"url":...}]}
 *   POST anything else       → {"files":[{"url":...}]}
 * Usage: UploadHost [port (default 8089)] [folder (default a temp dir)].
 */
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadHost {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private UploadHost() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("uploads").toFile();
        HttpServer server = start(port, dir);
        System.out.println("Upload host at http://127.0.0.1:" + server.getAddress().getPort() + "/ storing in " + dir);
    }

    /** Starts the host on the loopback address (port 0 picks a free one: read getAddress().getPort()). */
    public static HttpServer start(int port, File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
            File file = new File(dir, new File(path.substring("/files/".length())).getName());
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "no such file");
                return;
            }
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST a multipart upload");
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        boolean imgur = path.equals("/3/image");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (imgur && (auth == null || !auth.startsWith("Client-ID "))) {
            send(exchange, 403, "application/json",
                    "{\"data\":{\"error\":\"Authentication required\"},\"success\":false,\"status\":403}");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        Map.Entry<String, byte[]> upload = boundary.find() ? firstFile(body, boundary.group(1)) : null;
        if (upload == null) {
            send(exchange, 400, "text/plain", "expected a multipart/form-data body with a file");
            return;
        }

        // A random prefix keeps same-named uploads apart; the rest keeps URL-safe characters only.
        String name = UUID.randomUUID().toString().substring(0, 8) + "-"
                + upload.getKey().replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(dir, name).toPath(), upload.getValue());
        // The link uses the address the client called; an odd Host header falls back to loopback.
        // Either way the URL needs no JSON escaping, so the replies are plain strings (no gson
        // needed to run the host).
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.:\\[\\]-]+")) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        String url = "http://" + host + "/files/" + name;
        String reply;
        if (imgur) {
            reply = "{\"data\":{\"link\":\"" + url + "\"},\"success\":true,\"status\":200}";
        } else if (path.startsWith("/api/webhooks/")) {
            reply = "{\"attachments\":[{\"url\":\"" + url + "\"}]}";
        } else {
            reply = "{\"files\":[{\"url\":\"" + url + "\"}]}";
        }
        send(exchange, 200, "application/json", reply);
    }

    /** The first part of a multipart body that has a file name: that name and its bytes, or null. */
    static Map.Entry<String, byte[]> firstFile(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // "--" right after a delimiter closes the body.
            if (start + 2 > body.length || body[start] == '-') return null;
            int headers = indexOf(body, headEnd, start);
            if (headers < 0) return null;
            int end = indexOf(body, nextDelimiter, headers + headEnd.length);
            if (end < 0) return null;
            Matcher name = FILENAME.matcher(new String(body, start, headers - start, StandardCharsets.UTF_8));
            if (name.find()) return Map.entry(name.group(1), Arrays.copyOfRange(body, headers + headEnd.length, end));
            at = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the two servers that MainActivity's background update talks to and that can't be had here:
 * the platform site (PLATFORM_BASE_URL) and the repository tree listing (GITHUB_TREE_API).
 * JDK only. It serves the files of one folder over HTTP on this machine, query string ignored, with an ETag
 * and a Last-Modified (304 when they still hold, 404 for a missing file), and answers
 * GET /repos/<owner>/<repo>/git/trees/<branch> with every file under the folder and its git blob sha-1,
 * computed from the files at each request.
 */
package ru.mirinex.mathapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlatformSiteStub {

    /** Each request's path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Path folder;
    private final HttpServer server;

    /** Starts serving {@code folder} on {@code port} of the loopback address (0: a free port). */
    public PlatformSiteStub(int port, File folder) throws IOException {
        this.folder = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.matches("/repos/[^/]+/[^/]+/git/trees/[^/]+")) {
                send(exchange, 200, tree().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                send(exchange, 404, null);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String etag = "\"" + blobSha(body) + "\"";
            long modified = Files.getLastModifiedTime(file).toMillis() / 1000;
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.ofEpochSecond(modified).atZone(ZoneOffset.UTC)));
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            boolean current = ifNoneMatch != null ? ifNoneMatch.equals(etag)
                    : ifModifiedSince != null && modified <= ZonedDateTime.parse(ifModifiedSince,
                            DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
            send(exchange, current ? 304 : 200, current ? null : body);
        } catch (Exception e) {
            send(exchange, 500, null);
        }
    }

    /** The listing as the tree API gives it: {"tree":[{"path":…,"type":"blob","sha":…}, …]}. */
    private String tree() throws Exception {
        List<String> entries = new ArrayList<>();
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String relative = folder.relativize(file).toString().replace(File.separatorChar, '/');
                entries.add("{\"path\":\"" + relative.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"type\":\"blob\",\"sha\":\"" + blobSha(Files.readAllBytes(file)) + "\"}");
            }
        }
        return "{\"tree\":[" + String.join(",", entries) + "]}";
    }

    /** Git's blob id: sha-1 of "blob <length>\0" followed by the content. */
    private static String blobSha(byte[] content) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(("blob " + content.length + "\0").getBytes(StandardCharsets.US_ASCII));
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1.digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}

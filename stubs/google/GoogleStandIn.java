package google;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tls.SelfSigned;

/**
 * Stand-in for Google's servers that the app reads: the Play store page of the update check
 * (a "Current Version" for a version it is given) and the Drive REST v3 calls of the Drive client
 * (list, download, create, resumable upload), with the files kept in a folder.
 * HTTPS on 127.0.0.1:443; the JVM of the app maps play.google.com and www.googleapis.com to
 * 127.0.0.1 (-Djdk.net.hosts.file) and trusts tls.SelfSigned.
 * Start: GoogleStandIn folder version.
 */
public class GoogleStandIn {
    public static volatile String storeVersion = "1.0";
    /** The store page's layout, "%s" standing for the version. */
    public static final String STORE_PAGE = "<html><body><div class=\"info\"><div>Current Version</div><span><div><span>%s</span></div></span></div></body></html>";
    public static volatile String storePage = STORE_PAGE;

    public static HttpsServer start(Path folder, int port) throws Exception {
        Files.createDirectories(folder);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SelfSigned.serverContext()));
        server.createContext("/store/apps/details", exchange -> send(exchange, 200, "text/html", String.format(storePage, storeVersion)));
        server.createContext("/drive/v3/files", exchange -> drive(folder, exchange));
        server.createContext("/upload/drive/v3/files", exchange -> drive(folder, exchange));
        server.start();
        return server;
    }

    static void drive(Path folder, HttpExchange exchange) throws IOException {
        // Any text after "Bearer " is accepted here, whereas Google's Drive API checks the token
        // and answers 401 to one it does not recognize.
        if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
            send(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        if (!exchange.getRequestMethod().equals("GET")) {
            byte[] body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes() : exchange.getRequestBody().readAllBytes();
            String metadata = new String(body, StandardCharsets.UTF_8);
            byte[] content = new byte[0];
            Matcher session = Pattern.compile("upload_id=(\\w+)").matcher(query);
            if (session.find()) {
                metadata = new String(Files.readAllBytes(folder.resolve(session.group(1) + ".pending")), StandardCharsets.UTF_8);
                content = body;
            } else if (query.contains("uploadType=resumable")) {
                String id = UUID.randomUUID().toString().replace("-", "");
                Files.write(folder.resolve(id + ".pending"), body);
                exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                send(exchange, 200, "application/json", "");
                return;
            }
            JsonObject meta = JsonParser.parseString(metadata).getAsJsonObject();
            String id = UUID.randomUUID().toString().replace("-", "");
            String parent = meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
            String mime = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
            Files.write(folder.resolve(id + ".meta"), (meta.get("name").getAsString() + "\t" + mime + "\t" + parent).getBytes(StandardCharsets.UTF_8));
            Files.write(folder.resolve(id), content);
            send(exchange, 200, "application/json", "{\"id\":\"" + id + "\"}");
        } else if (path.length() > "/drive/v3/files/".length()) {
            Path file = folder.resolve(path.substring("/drive/v3/files/".length()).replaceAll("[^0-9a-zA-Z]", ""));
            if (Files.exists(file)) send(exchange, 200, "application/octet-stream", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            else send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
        } else {
            String q = "";
            for (String pair : query.split("&")) if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), "UTF-8");
            JsonArray files = new JsonArray();
            try (var metas = Files.list(folder)) {
                for (Path meta : (Iterable<Path>) metas.filter(p -> p.toString().endsWith(".meta")).sorted()::iterator) {
                    String[] m = new String(Files.readAllBytes(meta), StandardCharsets.UTF_8).split("\t");
                    // Only the name, mimeType and in-parents terms of q are read, each as one
                    // exact match, and other terms are ignored, whereas Drive evaluates the whole
                    // query. Each listed file has only id and name, whereas Drive by default also
                    // gives kind and mimeType.
                    if (!matches(q, "name = '([^']*)'", m[0]) || !matches(q, "mimeType = '([^']*)'", m[1]) || !matches(q, "'([^']*)' in parents", m[2])) continue;
                    JsonObject file = new JsonObject();
                    file.addProperty("id", meta.getFileName().toString().replace(".meta", ""));
                    file.addProperty("name", m[0]);
                    files.add(file);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("files", files);
            send(exchange, 200, "application/json", answer.toString());
        }
    }

    /** A condition of the query on one field: true when the query has none or the value equals it. */
    static boolean matches(String q, String condition, String value) {
        Matcher m = Pattern.compile(condition).matcher(q);
        return !m.find() || m.group(1).equals(value);
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        storeVersion = args.length > 1 ? args[1] : storeVersion;
        start(Paths.get(args[0]), 443);
        System.out.println("Google stand-in on https://127.0.0.1:443, Drive files in " + args[0]);
    }
}

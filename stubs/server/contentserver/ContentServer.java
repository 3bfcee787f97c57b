/*
 * Stand-in for the app's content server: the host behind the setup URL (FeedService.getSetupUrl,
 * set by the system property thechurchapp.setup.url) and the URLs its feeds name. It serves the
 * files under a data folder (stubs/data) and keeps what the app sends.
 *
 * GET/HEAD of a path: what was last written to that path, else the data file at that path (tried as
 * given, then with .json, .xml, .rss, .html added), else 404. POST/PUT/PATCH: the body is kept for the
 * path; the answer is the data file at the path when there is one (a feed asked for by POST, such as
 * the session feed), else the body sent. DELETE: the path answers 404 from then on. The query is
 * not part of the path. Files are served as they are, but in text feeds (.json, .xml, .rss, .html)
 * {{base}} becomes this server's https://127.0.0.1:PORT. A POST with a body to a folder of the data
 * (a collection, such as /v3/notes) creates an item: the JSON object sent is kept under a new path in
 * that folder with its "sapid" and "updateUrl" added, and the answer is {"item": that object}.
 * It speaks HTTPS with the self-signed certificate for 127.0.0.1 in KEY_STORE; the JVM that runs the
 * app trusts it through javax.net.ssl.trustStore (pom.xml).
 * A data file with a "<file>.auth" rule beside it is served only to its bearer token, else 401.
 * Every request is logged (requests()), under the method named by an X-HTTP-Method-Override header if any.
 */
package contentserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    public static final String BASE = "{{base}}";
    private static final String[] EXTENSIONS = {"", ".json", ".xml", ".rss", ".html"};
    /** The server's key and certificate (PKCS12), also the trust store of the app's JVM. */
    public static final String KEY_STORE = "stubs/server/contentserver.p12";
    public static final String KEY_STORE_PASSWORD = "contentserver";

    /** One request as it came in. */
    public static class Request {
        public final String method, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final File dataDir;
    /** Path to [content type, body] last written; a DELETE leaves null. */
    private final Map<String, String[]> written = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    public ContentServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1 at the port (0: any free one) and returns the port it is bound to. */
    public int start(int port) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server = https;
        server.createContext("/", this::handle);
        server.start();
        int bound = server.getAddress().getPort();
        base = "https://127.0.0.1:" + bound;
        return bound;
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = KEY_STORE_PASSWORD.toCharArray();
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return base;
    }

    /** The value for thechurchapp.setup.url: this server's setup path, {{app_key}} left for the app. */
    public String setupUrl() {
        return base + "/v3/setup/{{app_key}}";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // a client whose HTTP stack lacks a method (the JVM's has no PATCH) names it in X-HTTP-Method-Override
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (requests) {
            requests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(),
                    new HashMap<>(exchange.getRequestHeaders()), body));
        }
        String type = null;
        byte[] out = null;
        Map<String, String> refusal = refusal(path, exchange.getRequestHeaders().getFirst("Authorization"));
        if (refusal != null) {
            for (Map.Entry<String, String> e : refusal.entrySet()) {
                exchange.getResponseHeaders().add(e.getKey(), e.getValue());
            }
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        synchronized (written) {
            if (method.equals("DELETE")) {
                written.put(path, null);
                out = new byte[0];
            } else if (method.equals("GET") || method.equals("HEAD")) {
                if (written.containsKey(path)) {
                    String[] kept = written.get(path);
                    if (kept != null) {
                        type = kept[0];
                        out = kept[1].getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    File file = find(path);
                    if (file != null) {
                        type = typeOf(file);
                        out = read(file);
                    }
                }
            } else {
                String sentType = exchange.getRequestHeaders().getFirst("Content-Type");
                String sent = new String(body, StandardCharsets.UTF_8);
                if (method.equals("POST") && body.length > 0 && new File(dataDir, path).isDirectory()) {
                    // a create: the item under a new path of the collection, answered as {"item": ..}
                    String sapid = "item-" + (requests.size());
                    JsonObject item = JsonParser.parseString(sent).getAsJsonObject();
                    item.addProperty("sapid", sapid);
                    item.addProperty("updateUrl", base + path + "/" + sapid);
                    written.put(path + "/" + sapid, new String[]{"application/json; charset=utf-8", item.toString()});
                    JsonObject answer = new JsonObject();
                    answer.add("item", item);
                    sent = answer.toString();
                    body = sent.getBytes(StandardCharsets.UTF_8);
                }
                if (body.length > 0) {
                    written.put(path, new String[]{sentType, sent});
                }
                File file = find(path);
                type = file != null ? typeOf(file) : sentType;
                out = file != null ? read(file) : body;
            }
        }
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        if (out == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (method.equals("HEAD") || out.length == 0) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    /**
     * A data file with a "<file>.auth" JSON beside it ({"token": .., other keys: headers of the
     * refusal}) is served only to "Authorization: Bearer <token>"; otherwise the answer is 401 with
     * those headers (e.g. sap_auth_provider_id, sap_login_provider_ids). Null: not refused.
     */
    private Map<String, String> refusal(String path, String authorization) throws IOException {
        File file = find(path);
        File rule = file != null ? new File(file.getPath() + ".auth") : null;
        if (rule == null || !rule.isFile()) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(read(rule), StandardCharsets.UTF_8));
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String token = fields.remove("token");
        return ("Bearer " + token).equals(authorization) ? null : fields;
    }

    private File find(String path) {
        for (String extension : EXTENSIONS) {
            File file = new File(dataDir, path + extension);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private byte[] read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (!typeOf(file).endsWith("charset=utf-8")) {
            return bytes;
        }
        return new String(bytes, StandardCharsets.UTF_8).replace(BASE, base).getBytes(StandardCharsets.UTF_8);
    }

    private static String typeOf(File file) {
        String name = file.getName();
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".rss")) return "application/rss+xml; charset=utf-8";
        if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    /** Runs the server alone: [port [data folder]], by default any free port and stubs/data. */
    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args.length > 1 ? args[1] : "stubs/data"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Content server at " + server.base() + "; setup URL: -Dthechurchapp.setup.url=" + server.setupUrl());
    }
}

// Stand-in for the vendor's update server, on the JDK's HttpServer, loopback only.
//   GET  /api/plugin-version/<plugin>  -> {"latest_version": "...", "download_url": "...", "changes": "..."}
//        from the releases file (YAML: <plugin>: {latest_version, download_url, changes}; a field left
//        out there is left out of the answer), 404 if unknown
//   POST /api/webhook/register          -> records plugin_name, webhook_url and api_key and answers 200
//        with them, or 400 without an api_key
// Start: UpdateServer <port> <releases file>   (port 0 takes a free one; the bound port is printed)
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class UpdateServer {
    private static final String VERSION_PATH = "/api/plugin-version/";

    private UpdateServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), System.out);
    }

    public static HttpServer start(int port, File releases, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(VERSION_PATH, exchange -> {
            String plugin = exchange.getRequestURI().getPath().substring(VERSION_PATH.length());
            Object release = load(Files.readString(releases.toPath())).get(plugin);
            out.println("[update server] GET " + plugin + (release instanceof Map ? " -> 200" : " -> 404"));
            if (release instanceof Map) {
                Map<?, ?> fields = (Map<?, ?>) release;
                answer(exchange, 200, json("latest_version", fields.get("latest_version"),
                        "download_url", fields.get("download_url"), "changes", fields.get("changes")));
            } else {
                answer(exchange, 404, json("error", "unknown plugin " + plugin));
            }
        });
        server.createContext("/api/webhook/register", exchange -> {
            Map<?, ?> body = load(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object key = body.get("api_key");
            if (!"POST".equals(exchange.getRequestMethod()) || key == null || key.toString().isEmpty()) {
                out.println("[update server] webhook registration refused");
                answer(exchange, 400, json("error", "api_key required"));
                return;
            }
            out.println("[update server] webhook registered: " + body.get("plugin_name") + " " + body.get("webhook_url") + " key " + key);
            answer(exchange, 200, json("plugin_name", body.get("plugin_name"), "webhook_url", body.get("webhook_url"), "api_key", key));
        });
        server.start();
        out.println("[update server] listening on " + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        return server;
    }

    private static Map<?, ?> load(String yamlOrJson) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(yamlOrJson);
        return data instanceof Map ? (Map<?, ?>) data : Map.of();
    }

    private static String json(Object... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                String value = keysAndValues[i + 1].toString().replace("\\", "\\\\").replace("\"", "\\\"");
                json.append(json.length() > 1 ? ", " : "").append('"').append(keysAndValues[i]).append("\": \"").append(value).append('"');
            }
        }
        return json.append('}').toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}

/*
 * Stand-in for the learning server, which can't be had here: the JDK's HTTP server on loopback, on a port
 * chosen at start. It reads its users from a JSON file, {"<token>": {"deactivated": false, "lists":
 * {"<list path>": [activities]}}}, and answers a list path with that list of the user whose token comes in the
 * sumtauth-header (401 for an unknown token, 403 for a deactivated user, 404 for a list the user lacks).
 * Any other path is a file of the JSON file's folder, such as an image that an activity's mediaPath names.
 */
package learningserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LearningServer implements AutoCloseable {
    private final HttpServer server;
    private final Path folder;
    private final JsonObject users;
    /** The lang-code header of the last list request. */
    public volatile String langCode;

    public LearningServer(Path usersFile) throws IOException {
        folder = usersFile.getParent();
        users = JsonParser.parseString(Files.readString(usersFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Path file = folder.resolve(path).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
            return;
        }
        langCode = exchange.getRequestHeaders().getFirst("lang-code");
        String token = exchange.getRequestHeaders().getFirst("sumtauth-header");
        JsonObject user = token == null ? null : users.getAsJsonObject(token);
        if (user == null) {
            send(exchange, 401, null);
        } else if (user.has("deactivated") && user.get("deactivated").getAsBoolean()) {
            send(exchange, 403, null);
        } else if (!user.getAsJsonObject("lists").has(path)) {
            send(exchange, 404, null);
        } else {
            send(exchange, 200, user.getAsJsonObject("lists").get(path).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (body != null) os.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

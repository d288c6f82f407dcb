/*
 * Stand-in for the app's web API (the real server can't be had here): serves the URL directory
 * and every path of RestService from the data files of a folder, on localhost.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {

    private static final Pattern USER_DATA = Pattern.compile("infopersonnelles/(\\d+)\\.json"
            + "|commandes/elements/(\\d+)/page/(\\d+)/timestamp/(\\d+)\\.json");
    private static final String FILES = "(connexion-obligatoire|accueil|infoflash|menu)\\.json";

    private final Map<String, String> userNames = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final File dataDir;
    private final String base;

    private record Answer(int status, String type, byte[] body) {
        Answer(int status, String json) {
            this(status, "application/json; charset=utf-8", json.getBytes(UTF_8));
        }
    }

    private ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port, File dataDir) throws IOException {
        return new ApiServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        var port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        var dir = new File(args.length > 1 ? args[1] : "stubs/data");
        System.out.println("API stand-in on " + start(port, dir).base + "/ serving " + dir);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Answer answer;
            try {
                answer = route(ex, ex.getRequestURI().getPath(), "GET".equals(ex.getRequestMethod()));
            } catch (RuntimeException e) {
                answer = error(500, "Server error");
            }
            ex.getResponseHeaders().set("Content-Type", answer.type());
            ex.sendResponseHeaders(answer.status(), answer.body().length);
            ex.getResponseBody().write(answer.body());
        }
    }

    private Answer route(HttpExchange ex, String path, boolean get) throws IOException {
        var anonymous = path.startsWith("/api/anonymous/");
        var name = path.replaceFirst("^/(api/anonymous|api|tickets)/", "");
        var ticket = new File(dataDir, "tickets/" + name);
        var userData = USER_DATA.matcher(name);
        if (get && path.equals("/dns.json")) {
            return file("dns.json");
        } else if (get && path.startsWith("/tickets/") && !name.contains("..") && !name.contains("/")
                && ticket.isFile()) {
            return new Answer(200, "application/pdf", Files.readAllBytes(ticket.toPath()));
        } else if (path.equals("/api/login_check") && "POST".equals(ex.getRequestMethod())) {
            return login(ex);
        } else if (!get || !path.startsWith("/api/") || !(name.matches(FILES) || userData.matches())) {
            return error(404, "Not found");
        } else if (name.matches(FILES) && (anonymous || name.startsWith("connexion"))) {
            return file(name);
        }
        var header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        var userName = anonymous || !header.startsWith("Bearer ") ? null : userNames.get(header.substring(7).trim());
        var user = userName == null ? null : findUser(userName);
        if (user == null) {
            return error(401, "Invalid token");
        } else if (name.matches(FILES)) {
            return file(name);
        } else if (userData.group(1) == null) {
            return orders(user, Integer.parseInt(userData.group(2)),
                    Integer.parseInt(userData.group(3)), Long.parseLong(userData.group(4)));
        }
        var profile = user.getAsJsonObject("profile");
        return new Answer(200, profile.get("updated").getAsLong() > Long.parseLong(userData.group(1))
                ? "[" + profile + "]" : "[]");
    }

    private Answer login(HttpExchange ex) throws IOException {
        try {
            var body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            var credentials = new JsonParser().parse(body).getAsJsonObject();
            var name = credentials.get("username").getAsString();
            var user = findUser(name);
            if (user != null && user.get("password").getAsString().equals(credentials.get("password").getAsString())) {
                var token = UUID.randomUUID().toString();
                userNames.put(token, name);
                return new Answer(200, "{\"token\":\"" + token + "\"}");
            }
        } catch (RuntimeException malformed) {
        }
        return error(401, "Invalid credentials");
    }

    private JsonObject findUser(String name) throws IOException {
        for (var user : new JsonParser().parse(read("users.json")).getAsJsonArray()) {
            if (user.getAsJsonObject().get("username").getAsString().equals(name)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private Answer orders(JsonObject user, int elements, int page, long timestamp) {
        if (elements < 1 || page < 1) {
            return error(404, "Not found");
        }
        var list = new ArrayList<JsonObject>();
        user.getAsJsonArray("orders").forEach(order -> list.add(order.getAsJsonObject()));
        list.removeIf(order -> order.get("date").getAsLong() <= timestamp);
        list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        var pageOrders = new JsonArray();
        for (int i = (page - 1) * elements; i < Math.min(list.size(), page * elements); i++) {
            pageOrders.add(list.get(i));
        }
        return new Answer(200, "{\"orders\":" + pageOrders + ",\"page\":" + page
                + ",\"pages\":" + (list.size() + elements - 1) / elements + "}");
    }

    private Answer file(String name) throws IOException {
        return new File(dataDir, name).isFile() ? new Answer(200, read(name)) : error(404, "Not found");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), UTF_8).replace("{base}", base);
    }

    private static Answer error(int code, String message) {
        return new Answer(code, "{\"code\":" + code + ",\"message\":\"" + message + "\"}");
    }
}

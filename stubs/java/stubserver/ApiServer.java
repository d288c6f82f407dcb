/*
 * Stand-in for the app's web API (the real server can't be had here): serves the URL directory
 * and every path of RestService from the data files of a folder, on localhost.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small HTTP server answering the app's API calls from JSON files read at each request. */
public class ApiServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern INFO = Pattern.compile("infopersonnelles/(\\d+)\\.json");
    private static final Pattern ORDERS =
            Pattern.compile("commandes/elements/(\\d+)/page/(\\d+)/timestamp/(\\d+)\\.json");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String base;
    /** Tokens handed out by login_check, mapped to the user name. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on localhost at the given port, serving the files of dataDir. */
    public static ApiServer start(int port, File dataDir) throws IOException {
        ApiServer api = new ApiServer(port, dataDir);
        api.server.start();
        return api;
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port (default 8089)] [data folder (default stubs/data)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        ApiServer api = start(port, dir);
        System.out.println("API stand-in on " + api.base + "/ serving " + dir);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException e) {
            send(ex, 500, error(500, "Server error"));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean get = "GET".equals(ex.getRequestMethod());
        if (get && path.equals("/dns.json")) {
            sendFile(ex, "dns.json");
        } else if (get && path.startsWith("/tickets/")) {
            sendTicket(ex, path.substring("/tickets/".length()));
        } else if (path.startsWith("/api/anonymous/")) {
            anonymous(ex, path.substring("/api/anonymous/".length()), get);
        } else if (path.startsWith("/api/")) {
            mainApi(ex, path.substring("/api/".length()), get);
        } else {
            notFound(ex);
        }
    }

    /** Anonymous API: public files only, user data refused. */
    private void anonymous(HttpExchange ex, String path, boolean get) throws IOException {
        if (get && isPublicFile(path)) {
            sendFile(ex, path);
        } else if (get && (INFO.matcher(path).matches() || ORDERS.matcher(path).matches())) {
            send(ex, 401, error(401, "Invalid token"));
        } else {
            notFound(ex);
        }
    }

    /** Main API: login, then files and user data behind a Bearer token. */
    private void mainApi(HttpExchange ex, String path, boolean get) throws IOException {
        if (path.equals("login_check") && "POST".equals(ex.getRequestMethod())) {
            login(ex);
            return;
        }
        if (get && path.equals("connexion-obligatoire.json")) {
            sendFile(ex, path);
            return;
        }
        Matcher info = INFO.matcher(path);
        Matcher orders = ORDERS.matcher(path);
        if (!get || !(isPublicFile(path) || info.matches() || orders.matches())) {
            notFound(ex);
            return;
        }
        JsonObject user = authorizedUser(ex);
        if (user == null) {
            send(ex, 401, error(401, "Invalid token"));
        } else if (info.matches()) {
            JsonArray answer = new JsonArray();
            JsonObject profile = user.getAsJsonObject("profile");
            if (profile.get("updated").getAsLong() > Long.parseLong(info.group(1))) {
                answer.add(profile);
            }
            send(ex, 200, answer.toString());
        } else if (orders.matches()) {
            sendOrders(ex, user, Integer.parseInt(orders.group(1)),
                    Integer.parseInt(orders.group(2)), Long.parseLong(orders.group(3)));
        } else {
            sendFile(ex, path);
        }
    }

    /** Files served by both APIs (behind a token on the main one, but connexion-obligatoire). */
    private static boolean isPublicFile(String path) {
        return path.equals("connexion-obligatoire.json") || path.equals("accueil.json")
                || path.equals("infoflash.json") || path.equals("menu.json");
    }

    private void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = null;
        try {
            JsonObject credentials = new JsonParser().parse(body).getAsJsonObject();
            JsonObject user = findUser(credentials.get("username").getAsString());
            if (user != null && user.get("password").getAsString()
                    .equals(credentials.get("password").getAsString())) {
                name = user.get("username").getAsString();
            }
        } catch (RuntimeException e) {
            name = null; // malformed body or missing field
        }
        if (name == null) {
            send(ex, 401, error(401, "Invalid credentials"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        send(ex, 200, answer.toString());
    }

    /** The user of the request's Bearer token, or null. */
    private JsonObject authorizedUser(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String name = tokens.get(header.substring("Bearer ".length()).trim());
        return name == null ? null : findUser(name);
    }

    private JsonObject findUser(String name) throws IOException {
        for (JsonElement e : new JsonParser().parse(read("users.json")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("username").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's orders newer than timestamp, newest first, as one page. */
    private void sendOrders(HttpExchange ex, JsonObject user, int elements, int page, long timestamp)
            throws IOException {
        if (elements < 1 || page < 1) {
            notFound(ex);
            return;
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : user.getAsJsonArray("orders")) {
            if (e.getAsJsonObject().get("date").getAsLong() > timestamp) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        JsonArray pageOrders = new JsonArray();
        for (int i = (page - 1) * elements; i < Math.min(list.size(), page * elements); i++) {
            pageOrders.add(list.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("orders", pageOrders);
        answer.addProperty("page", page);
        answer.addProperty("pages", (list.size() + elements - 1) / elements);
        send(ex, 200, answer.toString());
    }

    private void sendTicket(HttpExchange ex, String name) throws IOException {
        File file = new File(new File(dataDir, "tickets"), name);
        if (name.isEmpty() || name.contains("..") || name.contains("/") || !file.isFile()) {
            notFound(ex);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        if (!new File(dataDir, name).isFile()) {
            notFound(ex);
        } else {
            send(ex, 200, read(name));
        }
    }

    /** A data file's text, with {base} replaced by this server's address. */
    private String read(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
        return new String(bytes, StandardCharsets.UTF_8).replace("{base}", base);
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, error(404, "Not found"));
    }

    private static String error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o.toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", JSON);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the inspector API server, JDK only: it knows only the sessions given to it, validates
// them, issues a fresh sync token on each good validation and takes event batches for those tokens.
// Run: java stubs/server/InspectorServer.java PORT SESSION_ID:TOKEN:EXPIRY ...   (tests start it in-process)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InspectorServer {
    private final HttpServer server;

    private final String baseUrl;

    /** Session id to {token, expiry}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    /** Issued sync token to session id. */
    public final Map<String, String> issued = new ConcurrentHashMap<>();

    /** Issued sync token to the time its session expires. */
    private final Map<String, Long> expiresAt = new ConcurrentHashMap<>();

    /** The bodies of the batches kept so far. */
    public final List<String> batches = new CopyOnWriteArrayList<>();

    public InspectorServer(int port, String... specs) throws IOException {
        for (String spec : specs) {
            String[] parts = spec.split(":", 3);
            sessions.put(parts[0], new String[] {parts[1], parts[2]});
        }
        baseUrl = "http://localhost:" + port;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/validate", this::validate);
        server.createContext("/events", this::events);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new InspectorServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("inspector API stand-in on http://localhost:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a fresh sync token for a known session. */
    public String issue(String sessionId) {
        String token = UUID.randomUUID().toString();
        issued.put(token, sessionId);
        expiresAt.put(token, System.currentTimeMillis() + millis(sessions.get(sessionId)[1]));
        return token;
    }

    private void validate(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        String id = field(body, "session_id");
        String[] session = id == null ? null : sessions.get(id);
        boolean valid = session != null && session[0].equals(field(body, "token"));
        System.out.println("validate " + id + (valid ? " ok" : " refused"));
        if (!valid) {
            answer(exchange, 401, "{\"message\":\"Invalid session\"}");
            return;
        }
        answer(exchange, 200, "{\"data\":{\"token_to_sync\":\"" + issue(id) + "\",\"base_url\":\"" + baseUrl
                + "\",\"expiry\":\"" + session[1] + "\"}}");
    }

    private void events(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        String session = issued.get(token);
        if (session == null) {
            answer(exchange, 401, "{\"message\":\"Invalid token\"}");
            return;
        }
        System.out.println("events " + session + " " + count(body));
        if (System.currentTimeMillis() > expiresAt.get(token)) {
            answer(exchange, 200, "{\"data\":\"stop\"}");
            return;
        }
        batches.add(body);
        answer(exchange, 200, "{\"data\":\"ok\"}");
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A string value of the request's JSON object, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Sums the "<n>h", "<n>m" and "<n>s" parts of an expiry; a day when there are none. */
    private static long millis(String expiry) {
        Matcher matcher = Pattern.compile("(\\d+)\\s*([hms])").matcher(expiry);
        long total = 0;
        while (matcher.find()) {
            long unit = matcher.group(2).equals("h") ? 3600000 : matcher.group(2).equals("m") ? 60000 : 1000;
            total += Long.parseLong(matcher.group(1)) * unit;
        }
        return total > 0 ? total : 86400000;
    }

    /** Counts the objects in a JSON array: those that open at depth one, outside strings. */
    private static int count(String json) {
        int depth = 0;
        int objects = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{' || ch == '[') {
                if (ch == '{' && depth == 1) {
                    objects++;
                }
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
            }
        }
        return objects;
    }
}

// Replacement for the tracking web service (and a plain stand-in for the sign-in service),
// used because the real ones cannot be reached here. It keeps in memory what it is sent.
// Run with plain JDK 17: java stubs/ReplacementServer.java PORT  (binds 127.0.0.1 only; 0 picks a free port)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public class ReplacementServer {
    static final String[] FIELDS = {"token", "activity_title", "tags", "status", "activity_type", "version"};
    static final String NUM = "-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?";
    static final String OBJ = "\\{[^{}]*\\}";
    static final Pattern DATA = Pattern.compile("\\s*\\{\\s*\"loc\"\\s*:\\s*\\[(.*)\\]\\s*\\}\\s*", Pattern.DOTALL);
    static final Pattern LIST = Pattern.compile("\\s*(?:" + OBJ + "(?:\\s*,\\s*" + OBJ + ")*)?\\s*");
    static final Pattern ONE_OBJ = Pattern.compile("\\{([^{}]*)\\}");
    static final Pattern PAIR = Pattern.compile("\\s*\"(\\w+)\"\\s*:\\s*(" + NUM + ")\\s*");

    static class Activity {
        final int id;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<double[]> points = new ArrayList<>();
        String state = "running";
        Activity(int id) { this.id = id; }
    }

    static final Map<Integer, Activity> activities = new ConcurrentHashMap<>();
    static final AtomicInteger nextActivityId = new AtomicInteger(1);
    static final AtomicInteger nextTokenId = new AtomicInteger(1);

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ReplacementServer::handle);
        server.start();
        System.out.println("ReplacementServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        System.out.println(method + " " + path);
        try {
            if (method.equals("GET") && path.startsWith("/explore/activity/")) {
                explore(ex, path.substring("/explore/activity/".length()));
                return;
            }
            if (!method.equals("POST")) {
                json(ex, 404, "{\"error\": \"not found\"}");
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (path) {
                case "/api2/getTime" -> json(ex, 200, "{\"time\": " + System.currentTimeMillis() / 1000 + "}");
                case "/api2/startActivity" -> startActivity(ex, form);
                case "/api2/updateActivity" -> changeActivity(ex, form, false);
                case "/api2/stopActivity" -> changeActivity(ex, form, true);
                case "/oauth/login" -> login(ex, form);
                default -> json(ex, 404, "{\"error\": \"not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    static void startActivity(HttpExchange ex, Map<String, String> form) throws IOException {
        List<double[]> points = parseData(form.get("data"));
        if (points == null) {
            json(ex, 400, "{\"error\": \"bad data\"}");
            return;
        }
        Activity a = new Activity(nextActivityId.getAndIncrement());
        for (String f : FIELDS) {
            a.fields.put(f, form.getOrDefault(f, ""));
        }
        a.points.addAll(points);
        activities.put(a.id, a);
        json(ex, 200, "{\"activity_id\": " + a.id + "}");
    }

    // updateActivity appends points; stopActivity marks the activity stopped.
    static void changeActivity(HttpExchange ex, Map<String, String> form, boolean stop) throws IOException {
        Activity a = find(form.get("activity_id"));
        List<double[]> points = stop ? List.of() : parseData(form.get("data"));
        if (a == null) {
            json(ex, 404, "{\"error\": \"unknown activity\"}");
        } else if (points == null) {
            json(ex, 400, "{\"error\": \"bad data\"}");
        } else {
            synchronized (a) {
                a.points.addAll(points);
                if (stop) {
                    a.state = "stopped";
                }
            }
            json(ex, 200, "{\"activity_id\": " + a.id + "}");
        }
    }

    static void explore(HttpExchange ex, String idText) throws IOException {
        Activity a = find(idText);
        if (a == null) {
            send(ex, 404, "text/plain", "unknown activity\n");
            return;
        }
        StringBuilder page = new StringBuilder("activity_id: " + a.id + "\n");
        synchronized (a) {
            for (Map.Entry<String, String> e : a.fields.entrySet()) {
                page.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
            }
            page.append("state: ").append(a.state).append("\n");
            for (double[] p : a.points) {
                page.append("point: ").append(p[0]).append(" ").append(p[1]).append(" ")
                        .append(p[2]).append(" ").append((long) p[3]).append("\n");
            }
        }
        send(ex, 200, "text/plain", page.toString());
    }

    /**
     * Any non-empty screen_name and password get a new token here, with no account or password
     * checked, unlike a real sign-in service.
     */
    static void login(HttpExchange ex, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("screen_name", "");
        String password = form.getOrDefault("password", "");
        if (name.isEmpty() || password.isEmpty()) {
            json(ex, 401, "{\"error\": \"refused\"}");
            return;
        }
        String token = "token-" + nextTokenId.getAndIncrement() + "-" + name;
        json(ex, 200, "{\"token\": \"" + token.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    static Activity find(String idText) {
        try {
            return activities.get(Integer.parseInt(idText.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Reads {"loc":[{"lat":..,"lon":..,"ele":..,"timestamp":..}, ...]}; returns null if not that shape.
    static List<double[]> parseData(String data) {
        Matcher whole = DATA.matcher(data == null ? "" : data);
        if (!whole.matches() || !LIST.matcher(whole.group(1)).matches()) {
            return null;
        }
        List<double[]> points = new ArrayList<>();
        Matcher obj = ONE_OBJ.matcher(whole.group(1));
        while (obj.find()) {
            Map<String, Double> values = new HashMap<>();
            for (String part : obj.group(1).split(",")) {
                Matcher pair = PAIR.matcher(part);
                if (!pair.matches()) {
                    return null;
                }
                values.put(pair.group(1), Double.parseDouble(pair.group(2)));
            }
            if (!values.containsKey("lat") || !values.containsKey("lon")) {
                return null;
            }
            points.add(new double[] {values.get("lat"), values.get("lon"),
                    values.getOrDefault("ele", 0.0), values.getOrDefault("timestamp", 0.0)});
        }
        return points;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String part : body.split("&")) {
            String[] kv = part.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for a monitored application instance (the platform's own server cannot be had here).
// It answers the calls BCT makes: POST /login.json, GET /startTime, GET /logout, GET /info/short,
// and serves the files of its root folder as pages, only with a live JSESSIONID cookie.
// Start: java stubs/java/standin/MonitoredInstance.java PORT ROOT LOGIN PASSWORD
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MonitoredInstance {
    private final long startTime = System.currentTimeMillis();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final File root;
    private final String login;
    private final String password;
    private HttpServer server;

    public MonitoredInstance(File root, String login, String password) {
        this.root = root;
        this.login = login;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        new MonitoredInstance(new File(args[1]), args[2], args[3]).start(Integer.parseInt(args[0]));
        System.out.println("Instance stand-in on port " + args[0] + ", root " + args[1]);
    }

    public MonitoredInstance start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/login.json")) {
            if (login.equals(query.get("username")) && password.equals(query.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                send(exchange, 200, "application/json", "{\"resType\":0,\"resMsg\":\"OK\",\"resData\":{\"sessionid\":\"" + session + "\"}}");
            } else {
                send(exchange, 200, "application/json", "{\"resType\":1,\"resMsg\":\"Wrong login or password\"}");
            }
        } else if (path.equals("/startTime")) {
            send(exchange, 200, "text/plain", String.valueOf(startTime));
        } else if (path.equals("/logout")) {
            sessions.remove(session(exchange));
            send(exchange, 200, "text/plain", "bye");
        } else if (path.equals("/info/short")) {
            send(exchange, 200, "application/json", info());
        } else if (!sessions.contains(session(exchange))) {
            send(exchange, 401, "text/plain", "Login required");
        } else {
            File file = new File(root, path.equals("/") ? "index.html" : path.substring(1)).getCanonicalFile();
            if (!file.toPath().startsWith(root.getCanonicalFile().toPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found");
            } else {
                send(exchange, 200, "text/html", Files.readString(file.toPath()));
            }
        }
    }

    /**
     * Jars in the root folder: a name holding a version ("foo-lib-2.5.1.jar") is a library, any
     * other ("core.jar") a module with its file time as build date.
     */
    private String info() {
        StringBuilder modules = new StringBuilder();
        StringBuilder libraries = new StringBuilder();
        File[] jars = root.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            String name = jar.getName();
            if (name.matches(".*\\d.*")) {
                libraries.append(libraries.length() > 0 ? "," : "").append('"').append(name).append('"');
            } else {
                String id = name.substring(0, name.length() - 4);
                modules.append(modules.length() > 0 ? "," : "").append("{\"id\":\"").append(id)
                        .append("\",\"name\":\"").append(id).append("\",\"buildDate\":").append(jar.lastModified()).append('}');
            }
        }
        return "{\"modules\":[" + modules + "],\"libraries\":[" + libraries + "]}";
    }

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals("JSESSIONID") && pair.length == 2) {
                return pair[1];
            }
        }
        return "";
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}

// Replacement for the app's API server, which can't be had here. A small HTTPS server (the JDK's
// com.sun.net.httpserver) that serves just the calls the app makes, on the users in stubs/users.tsv:
//   GET  /4gapp/v1081/API/checkuserlogin.php?user=U&pwd=P  the user whose user name or e-mail (either
//        case) and password match, as {"trackeruser":[{row, username, userid, email, name, prename}]}
//   POST /4gapp/v1081/scripts/updatepassword.php (userid, oldpwd, pwd)  only when oldpwd is the user's
//   POST /4gapp/v1081/scripts/updatetrackername.php (userid, imei, tname)  only the user's own tracker
//   POST /4gapp/v1081/API/updateToken.php (token, appid, user, updatetime, os)  stores the push token
// Anything else is refused. It listens on 127.0.0.1:443; stubs/hosts points the app's host names
// there and stubs/server.jks holds the certificate they show (also the trust store of the app's JVM).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    public static class User {
        public String username, userid, email, name, prename, password;
        public final Map<String, String> trackers = new LinkedHashMap<>();
    }

    private static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "stubs"));

    private final List<User> users = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private HttpsServer server;

    public ApiServer() throws IOException {
        for (String line : Files.readAllLines(STUBS.resolve("users.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            User u = new User();
            u.username = f[0]; u.userid = f[1]; u.email = f[2]; u.name = f[3]; u.prename = f[4]; u.password = f[5];
            for (String t : f[6].split(",")) {
                if (t.isEmpty()) continue;
                int eq = t.indexOf('=');
                u.trackers.put(eq < 0 ? t : t.substring(0, eq), eq < 0 ? "" : t.substring(eq + 1));
            }
            users.add(u);
        }
    }

    public ApiServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(STUBS.resolve("server.jks").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public User user(String username) {
        for (User u : users) if (u.username.equals(username)) return u;
        return null;
    }

    public String token(String userid, String appid) {
        return tokens.get(userid + "|" + appid);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (method.equals("GET") && path.equals("/4gapp/v1081/API/checkuserlogin.php")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                StringBuilder json = new StringBuilder("{\"trackeruser\":[");
                int row = 0;
                for (User u : users) {
                    String login = q.getOrDefault("user", "");
                    boolean named = login.equalsIgnoreCase(u.username) || login.equalsIgnoreCase(u.email);
                    if (named && u.password.equals(q.get("pwd"))) {
                        if (row > 0) json.append(',');
                        json.append("{\"row\":").append(++row)
                                .append(",\"username\":").append(quote(u.username))
                                .append(",\"userid\":").append(quote(u.userid))
                                .append(",\"email\":").append(quote(u.email))
                                .append(",\"name\":").append(quote(u.name))
                                .append(",\"prename\":").append(quote(u.prename)).append('}');
                    }
                }
                reply(ex, 200, json.append("]}").toString());
                return;
            }
            if (method.equals("POST")) {
                Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                User u = null;
                for (User candidate : users) if (candidate.userid.equals(p.get("userid"))) u = candidate;
                if (path.equals("/4gapp/v1081/scripts/updatepassword.php")) {
                    if (u == null || !u.password.equals(p.get("oldpwd")) || p.getOrDefault("pwd", "").isEmpty()) {
                        reply(ex, 403, "refused");
                        return;
                    }
                    u.password = p.get("pwd");
                    reply(ex, 200, "ok");
                    return;
                }
                if (path.equals("/4gapp/v1081/scripts/updatetrackername.php")) {
                    if (u == null || !u.trackers.containsKey(p.get("imei")) || !p.containsKey("tname")) {
                        reply(ex, 403, "refused");
                        return;
                    }
                    u.trackers.put(p.get("imei"), p.get("tname"));
                    reply(ex, 200, "ok");
                    return;
                }
                if (path.equals("/4gapp/v1081/API/updateToken.php")) {
                    if (p.getOrDefault("token", "").isEmpty() || p.getOrDefault("user", "").isEmpty()) {
                        reply(ex, 400, "refused");
                        return;
                    }
                    tokens.put(p.get("user") + "|" + p.get("appid"), p.get("token"));
                    reply(ex, 200, "ok");
                    return;
                }
            }
            reply(ex, 404, "not found");
        } catch (RuntimeException e) {
            reply(ex, 400, "bad request");
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

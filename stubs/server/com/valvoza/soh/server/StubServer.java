package com.valvoza.soh.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's REST server, which can't be had here. A JDK HttpsServer on localhost with
 * a self-signed certificate (localhost.p12 beside this file) and its data held in memory. It
 * answers the paths that SohService and the classes in service/ send; each area registers its
 * routes from its own class (Accounts, ...). Access tokens are issued at sign-in and checked on
 * each call that needs a user: a bad one gets 401, which BaseService reads as AUTHRETRY.
 */
public class StubServer {

    public static final String KEYSTORE = "/localhost.p12";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** A route's work: returns a JSONObject, a JSONArray, a String (sent as text/html) or null (empty 200). */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** Thrown by a handler to answer with another status. */
    public static class Status extends RuntimeException {
        public final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> pathParams = new HashMap<>();
        String bearer;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            return params.get(name);
        }

        public String get(String name, String fallback) {
            String v = params.get(name);
            return v == null ? fallback : v;
        }

        public int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (Exception ex) {
                return fallback;
            }
        }

        public String path(String name) {
            return pathParams.get(name);
        }

        /** The user of the access token sent, or 401. */
        public Accounts.User user() {
            Accounts.User u = userOrNull();
            if (u == null) throw new Status(401, "bad access token");
            return u;
        }

        public Accounts.User userOrNull() {
            String token = params.get("access_token");
            if (token == null || token.isEmpty()) token = bearer;
            return token == null ? null : accounts.byToken(token);
        }
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private HttpsServer http;

    public final Accounts accounts = new Accounts(this);
    public final Polls polls = new Polls(this);
    public final Comments comments = new Comments(this);
    public final Submissions submissions = new Submissions(this);
    public final Profiles profiles = new Profiles(this);
    public final People people = new People(this);
    public final Messages messages = new Messages(this);
    public final Nav nav = new Nav(this);

    public StubServer() {
        accounts.register();
        polls.register();
        comments.register();
        submissions.register();
        profiles.register();
        people.register();
        messages.register();
        nav.register();
    }

    /** Registers a handler for "METHOD /path/:param" (":name" segments match any one segment). */
    public void route(String method, String pattern, Handler handler) {
        routes.put(method + " " + pattern, handler);
    }

    public int start(int port) throws Exception {
        KeyStore ks = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    /** The address the server answers on, e.g. https://localhost:8443 (for URLs in replies). */
    public String baseUrl() {
        return "https://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The server's certificate and key (localhost.p12). */
    static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        return ks;
    }

    /** The rows of a data file beside these classes, each split as String.split(separator, limit); "#" lines and blank ones skipped. */
    static List<String[]> table(String file, String separator, int limit) throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StubServer.class.getResourceAsStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isBlank()) rows.add(line.split(separator, limit));
            }
        }
        return rows;
    }

    /** An SSLContext that trusts this server's certificate: the device's part, for the app's connections. */
    public static SSLContext clientContext() throws Exception {
        KeyStore ks = keyStore();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    private void serve(HttpExchange ex) {
        int code = 200;
        byte[] out = new byte[0];
        String type = "application/json";
        try {
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath());
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.bearer = auth.substring(7);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (ctype != null && ctype.startsWith("multipart/form-data")) {
                parseMultipart(body, ctype.substring(ctype.indexOf("boundary=") + 9), r);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
            Handler h = find(r);
            if (h == null) throw new Status(404, "no route " + r.method + " " + r.path);
            Object result;
            synchronized (this) {
                result = h.handle(r);
            }
            if (result instanceof String) {
                type = "text/html; charset=utf-8";
            }
            out = result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Status s) {
            code = s.code;
            out = s.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private Handler find(Request r) {
        String[] segs = r.path.split("/");
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String[] mp = e.getKey().split(" ", 2);
            if (!mp[0].equals(r.method) && !(mp[0].equals("ANY"))) continue;
            String[] ps = mp[1].split("/");
            if (ps.length != segs.length) continue;
            Map<String, String> found = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < ps.length && ok; i++) {
                if (ps[i].startsWith(":")) found.put(ps[i].substring(1), decode(segs[i]));
                else ok = ps[i].equals(segs[i]);
            }
            if (ok) {
                r.pathParams.putAll(found);
                return e.getValue();
            }
        }
        return null;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
    }

    /** Splits a multipart body into text params and file parts (kept by field name). */
    static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i + delim.length <= body.length; i++) {
            boolean m = true;
            for (int j = 0; j < delim.length && m; j++) m = body[i + j] == delim[j];
            if (m) {
                marks.add(i);
                i += delim.length - 1;
            }
        }
        for (int k = 0; k + 1 < marks.size(); k++) {
            int start = marks.get(k) + delim.length + 2;
            int end = marks.get(k + 1) - 2;
            if (end <= start) continue;
            String part = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            int ni = head.indexOf("name=\"") + 6;
            String name = head.substring(ni, head.indexOf('"', ni));
            byte[] content = new byte[end - start - headEnd - 4];
            System.arraycopy(body, start + headEnd + 4, content, 0, content.length);
            if (head.contains("filename=\"")) r.files.put(name, content);
            else r.params.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    static JSONObject json(Object... keyValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    static JSONArray array(List<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a;
    }

    /** Runs the server on its own: java ... StubServer [port] */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stub server on https://localhost:" + port);
    }
}

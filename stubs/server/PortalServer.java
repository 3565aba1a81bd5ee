// Stand-in for the campus web portal the app talks to: portal.example and its API hosts
// api.notices.example, notifications.example and api.example (the endpoints of ApiService, and the
// user photos under /media/ that Picasso loads). One in-memory state behind http on port 80 and
// https on port 443 of 127.0.0.1, loaded from portal-data.json; JDK only.
//
// Start from the project root: java stubs/server/PortalServer.java stubs/server

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

    // Password of portal.p12 (key and store); the app's JVM uses the same file as its trust store
    static final String STORE_PASSWORD = "portalpass";

    static final String CREATED_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String FETCH_FORMAT = "yyyy/MM/dd HH:mm:ss";

    static final SecureRandom random = new SecureRandom();

    static Path dir;
    static final Map<String, User> users = new LinkedHashMap<>();
    static final List<App> apps = new ArrayList<>();
    static final List<Notice> notices = new ArrayList<>();

    // Tokens handed out by GET login/, and session id -> user
    static final Set<String> csrfTokens = new HashSet<>();
    static final Map<String, User> sessions = new HashMap<>();

    // GET or POST for each path past login
    static final Map<String, String> endpoints = new LinkedHashMap<>();

    static {
        endpoints.put("/api/user/", "GET");
        endpoints.put("/notifications/subgroups/", "GET");
        endpoints.put("/notifications/app_categories/", "GET");
        endpoints.put("/notifications/subscriptions/", "GET");
        endpoints.put("/notifications/subscriptions/change/", "POST");
        endpoints.put("/notifications/fcm/register/", "POST");
        endpoints.put("/notifications/fcm/delete/", "POST");
        endpoints.put("/notifications/", "GET");
        endpoints.put("/notifications/read/", "GET");
        endpoints.put("/notifications/sync/", "GET");
        endpoints.put("/notifications/sync/clear/", "POST");
        endpoints.put("/notifications/delete/", "POST");
        endpoints.put("/notifications/mark_read/", "POST");
        endpoints.put("/notifications/starred/", "POST");
    }

    static class User {
        String enrolmentNumber, password, name, degree, branchCode, photo;
        long year;
        // app name -> app flag; app name -> subgroup name -> subgroup flag
        final Map<String, Boolean> appSubscribed = new LinkedHashMap<>();
        final Map<String, Map<String, Boolean>> subgroupSubscribed = new LinkedHashMap<>();
        final Set<String> tokens = new HashSet<>();
        final Set<Integer> read = new TreeSet<>(), starred = new TreeSet<>(), deleted = new TreeSet<>();
        // Changes not yet cleared by clearBuffer
        final Set<Integer> bufferRead = new LinkedHashSet<>(), bufferDeleted = new LinkedHashSet<>();
    }

    static class App {
        String name;
        final List<Category> categories = new ArrayList<>();

        boolean hasSubgroup(String subgroup) {
            for (Category category : categories) {
                if (category.subgroups.contains(subgroup)) return true;
            }
            return false;
        }
    }

    static class Category {
        String name;
        final List<String> subgroups = new ArrayList<>(), descriptions = new ArrayList<>();
    }

    static class Notice {
        int id;
        String app, subgroup, title, text, url, created, eventDatetime, eventPlace;
        Date createdDate;
    }

    // One answer: status, content type (null for none), body and extra headers
    static class Reply {
        int status;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    // What the handler reads from the exchange before taking the lock
    static class Request {
        String method, path, host;
        Map<String, List<String>> query, form;
        Map<String, String> cookies;
        String csrfHeader;
    }

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[0]);
        load(dir.resolve("portal-data.json"));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("portal.p12"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        ExecutorService executor = Executors.newCachedThreadPool();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", PortalServer::handle);
            server.setExecutor(executor);
            server.start();
        }
        System.out.println("PortalServer: http on 127.0.0.1:80, https on 127.0.0.1:443, "
                + users.size() + " users, " + apps.size() + " apps, " + notices.size() + " notices");
    }

    // ---- Data file ----

    @SuppressWarnings("unchecked")
    static void load(Path file) throws Exception {
        Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(file)).parse();
        for (Object o : (List<Object>) data.get("apps")) {
            Map<String, Object> a = (Map<String, Object>) o;
            App app = new App();
            app.name = (String) a.get("name");
            for (Object c : (List<Object>) a.get("categories")) {
                Map<String, Object> cm = (Map<String, Object>) c;
                Category category = new Category();
                category.name = (String) cm.get("category");
                for (Object s : (List<Object>) cm.get("subgroups")) {
                    Map<String, Object> sm = (Map<String, Object>) s;
                    category.subgroups.add((String) sm.get("name"));
                    category.descriptions.add((String) sm.get("description"));
                }
                app.categories.add(category);
            }
            apps.add(app);
        }
        for (Object o : (List<Object>) data.get("users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            User user = new User();
            user.enrolmentNumber = (String) u.get("enrolment_number");
            user.password = (String) u.get("password");
            user.name = (String) u.get("name");
            user.degree = (String) u.get("degree");
            user.year = (Long) u.get("year");
            user.branchCode = (String) u.get("branch_code");
            user.photo = (String) u.get("photo");
            // Everything is subscribed at first
            for (App app : apps) {
                user.appSubscribed.put(app.name, true);
                Map<String, Boolean> subgroups = new LinkedHashMap<>();
                for (Category category : app.categories) {
                    for (String subgroup : category.subgroups) subgroups.put(subgroup, true);
                }
                user.subgroupSubscribed.put(app.name, subgroups);
            }
            for (Object id : (List<Object>) u.get("read")) user.read.add(((Long) id).intValue());
            for (Object id : (List<Object>) u.get("starred")) user.starred.add(((Long) id).intValue());
            users.put(user.enrolmentNumber, user);
        }
        for (Object o : (List<Object>) data.get("notices")) {
            Map<String, Object> n = (Map<String, Object>) o;
            Notice notice = new Notice();
            notice.id = ((Long) n.get("id")).intValue();
            notice.app = (String) n.get("app");
            notice.subgroup = (String) n.get("subgroup");
            notice.title = (String) n.get("title");
            notice.text = (String) n.get("text");
            notice.url = (String) n.get("url");
            notice.created = (String) n.get("datetime_created");
            notice.createdDate = new SimpleDateFormat(CREATED_FORMAT).parse(notice.created);
            notice.eventDatetime = (String) n.get("event_datetime");
            notice.eventPlace = (String) n.get("event_place");
            notices.add(notice);
        }
    }

    // ---- HTTP plumbing ----

    static void handle(HttpExchange exchange) {
        int status = 500;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath();
            request.host = exchange.getRequestHeaders().getFirst("Host");
            request.query = decodeForm(exchange.getRequestURI().getRawQuery());
            request.cookies = parseCookies(exchange.getRequestHeaders().get("Cookie"));
            request.csrfHeader = exchange.getRequestHeaders().getFirst("X-CSRFToken");
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            request.form = decodeForm(new String(body, StandardCharsets.ISO_8859_1));

            Reply reply;
            synchronized (PortalServer.class) {
                reply = route(request);
            }
            status = reply.status;
            if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            if (reply.body == null || reply.body.length == 0) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
            System.out.println(request.method + " " + request.host + request.path + " -> " + status);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    // Name -> values of an urlencoded string (query or form body), in order
    static Map<String, List<String>> decodeForm(String raw) {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return fields;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    static String first(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null ? null : values.get(0);
    }

    static Map<String, String> parseCookies(List<String> headers) {
        Map<String, String> cookies = new HashMap<>();
        if (headers == null) return cookies;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(Object value) {
        return new Reply(200, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static String newToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(chars.charAt(random.nextInt(chars.length())));
        return token.toString();
    }

    // ---- Routes ----

    static Reply route(Request request) throws Exception {
        if (request.path.equals("/login/")) {
            if (request.method.equals("GET")) return getLogin();
            if (request.method.equals("POST")) return postLogin(request);
            return text(405, "Method not allowed");
        }
        if (request.path.startsWith("/media/")) {
            if (!request.method.equals("GET")) return text(405, "Method not allowed");
            return media(request.path.substring("/media/".length()));
        }
        String method = endpoints.get(request.path);
        if (method == null) return text(404, "Not found");
        if (!method.equals(request.method)) return text(405, "Method not allowed");

        User user = sessions.get(request.cookies.get("CHANNELI_SESSID"));
        if (user == null) return text(403, "Not logged in");
        if (method.equals("POST")) {
            String cookieToken = request.cookies.get("csrftoken");
            if (cookieToken == null || !cookieToken.equals(request.csrfHeader)) return text(403, "CSRF verification failed");
        }

        switch (request.path) {
            case "/api/user/": return getUser(user);
            case "/notifications/subgroups/":
            case "/notifications/app_categories/": return getAppCategories();
            case "/notifications/subscriptions/": return getSubscriptions(user);
            case "/notifications/subscriptions/change/": return changeSubscription(user, request.form);
            case "/notifications/fcm/register/": return registerToken(user, request.form);
            case "/notifications/fcm/delete/": return deleteToken(user, request.form);
            case "/notifications/": return getNotifications(user, request.query);
            case "/notifications/read/": return json(Map.of("notification_id", new ArrayList<>(user.read)));
            case "/notifications/sync/": return getSyncActions(user);
            case "/notifications/sync/clear/": return clearBuffer(user, request.form);
            case "/notifications/delete/": return addIds(request.form, user.deleted, user.bufferDeleted);
            case "/notifications/mark_read/": return addIds(request.form, user.read, user.bufferRead);
            default: return updateStarred(user, request.form);
        }
    }

    static Reply getLogin() {
        String token = newToken(32);
        csrfTokens.add(token);
        Reply reply = html(200, "<html><body><form method=\"post\" action=\"/login/\">"
                + "<input type=\"hidden\" name=\"csrfmiddlewaretoken\" value=\"" + token + "\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<input name=\"remember_me\" type=\"checkbox\"></form></body></html>");
        reply.headers.put("Set-Cookie", "csrftoken=" + token + "; Path=/");
        return reply;
    }

    static Reply postLogin(Request request) {
        String cookieToken = request.cookies.get("csrftoken");
        String formToken = first(request.form, "csrfmiddlewaretoken");
        if (cookieToken == null || !csrfTokens.contains(cookieToken) || !cookieToken.equals(formToken)) {
            return html(403, "<html><body>CSRF verification failed.</body></html>");
        }
        User user = users.get(first(request.form, "username"));
        String password = first(request.form, "password");
        if (user == null || !user.password.equals(password)) {
            return html(200, "<html><body>Invalid enrolment number or password.</body></html>");
        }
        String sessionId = newToken(40);
        sessions.put(sessionId, user);
        Reply reply = new Reply(302, null, null);
        reply.headers.put("Location", "/");
        reply.headers.put("Set-Cookie", "CHANNELI_SESSID=" + sessionId + "; Path=/");
        return reply;
    }

    // Only the users' photos are served, never other files of the folder
    static Reply media(String name) throws Exception {
        for (User user : users.values()) {
            if (user.photo.equals(name)) {
                return new Reply(200, "image/png", Files.readAllBytes(dir.resolve(name)));
            }
        }
        return text(404, "Not found");
    }

    static Reply getUser(User user) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("name", user.name);
        profile.put("degree", user.degree);
        profile.put("year", user.year);
        profile.put("branch_code", user.branchCode);
        profile.put("photo", user.photo);
        return json(profile);
    }

    static Reply getAppCategories() {
        List<Object> list = new ArrayList<>();
        for (App app : apps) {
            for (Category category : app.categories) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("app_name", app.name);
                item.put("category", category.name);
                item.put("subgroup_name", category.subgroups);
                item.put("subgroup_description", category.descriptions);
                list.add(item);
            }
        }
        return json(list);
    }

    static Reply getSubscriptions(User user) {
        List<Object> list = new ArrayList<>();
        for (App app : apps) {
            List<String> subscribed = new ArrayList<>();
            for (Map.Entry<String, Boolean> subgroup : user.subgroupSubscribed.get(app.name).entrySet()) {
                if (subgroup.getValue()) subscribed.add(subgroup.getKey());
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("app_name", app.name);
            item.put("app_subscription", user.appSubscribed.get(app.name));
            item.put("subgroups", subscribed);
            list.add(item);
        }
        return json(list);
    }

    static Reply changeSubscription(User user, Map<String, List<String>> form) {
        String appName = first(form, "app_name");
        String subgroup = first(form, "subgroup_name");
        App app = null;
        for (App a : apps) {
            if (a.name.equals(appName)) app = a;
        }
        if (app == null) return text(400, "Unknown app");
        boolean appFlag = Boolean.parseBoolean(first(form, "app_subscription"));
        if (subgroup == null) {
            user.appSubscribed.put(app.name, appFlag);
            return text(200, "success");
        }
        if (!app.hasSubgroup(subgroup)) return text(400, "Unknown subgroup");
        user.subgroupSubscribed.get(app.name).put(subgroup, Boolean.parseBoolean(first(form, "subgroup_subscription")));
        user.appSubscribed.put(app.name, appFlag);
        return text(200, "success");
    }

    static Reply registerToken(User user, Map<String, List<String>> form) {
        String token = first(form, "token");
        if (token == null) return text(400, "No token");
        return text(200, user.tokens.add(token) ? "success" : "Token_already_exist");
    }

    static Reply deleteToken(User user, Map<String, List<String>> form) {
        String token = first(form, "token");
        if (token != null) user.tokens.remove(token);
        return text(200, "success");
    }

    static Reply getNotifications(User user, Map<String, List<String>> query) {
        String lastFetch = first(query, "last_fetch_time");
        Date since = null;
        if (lastFetch != null) {
            try {
                since = new SimpleDateFormat(FETCH_FORMAT).parse(lastFetch);
            } catch (ParseException e) {
                return text(400, "Bad last_fetch_time");
            }
        }
        List<Notice> chosen = new ArrayList<>();
        for (Notice notice : notices) {
            if (!user.appSubscribed.get(notice.app)) continue;
            if (!user.subgroupSubscribed.get(notice.app).getOrDefault(notice.subgroup, false)) continue;
            if (since != null && !notice.createdDate.after(since)) continue;
            if (user.deleted.contains(notice.id)) continue;
            chosen.add(notice);
        }
        // Newest first
        chosen.sort((a, b) -> b.createdDate.compareTo(a.createdDate) != 0
                ? b.createdDate.compareTo(a.createdDate) : Integer.compare(b.id, a.id));
        List<Object> list = new ArrayList<>();
        for (Notice notice : chosen) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", notice.id);
            item.put("appName", notice.app);
            item.put("datetime_created", notice.created);
            item.put("notificationText", notice.text);
            item.put("title", notice.title);
            item.put("url", notice.url);
            item.put("starred", user.starred.contains(notice.id));
            item.put("read", user.read.contains(notice.id));
            item.put("subgroupname", notice.subgroup);
            item.put("eventDatetime", notice.eventDatetime);
            item.put("eventPlace", notice.eventPlace);
            list.add(item);
        }
        return json(list);
    }

    static Reply getSyncActions(User user) {
        Map<String, Object> actions = new LinkedHashMap<>();
        actions.put("deleted", new ArrayList<>(user.bufferDeleted));
        actions.put("read", new ArrayList<>(user.bufferRead));
        actions.put("starred", new ArrayList<>(user.starred));
        return json(actions);
    }

    static Reply clearBuffer(User user, Map<String, List<String>> form) {
        if (Boolean.parseBoolean(first(form, "clear"))) {
            user.bufferDeleted.clear();
            user.bufferRead.clear();
        }
        return text(200, "success");
    }

    // markRead and deleteNotifications: repeated notification_id fields
    static Reply addIds(Map<String, List<String>> form, Set<Integer> set, Set<Integer> buffer) {
        List<Integer> ids = new ArrayList<>();
        for (String value : form.getOrDefault("notification_id", List.of())) {
            try {
                ids.add(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                return text(400, "Bad notification_id");
            }
        }
        set.addAll(ids);
        buffer.addAll(ids);
        return text(200, "success");
    }

    @SuppressWarnings("unchecked")
    static Reply updateStarred(User user, Map<String, List<String>> form) {
        String data = first(form, "data");
        List<Object> updates;
        try {
            updates = (List<Object>) new Json(data).parse();
        } catch (RuntimeException e) {
            return text(400, "Bad data");
        }
        for (Object o : updates) {
            Map<String, Object> update = (Map<String, Object>) o;
            int id = ((Number) update.get("notification_id")).intValue();
            if (Boolean.TRUE.equals(update.get("star"))) {
                user.starred.add(id);
            } else {
                user.starred.remove(id);
            }
        }
        return text(200, "success");
    }

    // ---- Tiny JSON reader and writer: objects, arrays, strings, integers, booleans, null ----

    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            skip();
            if (i != s.length()) throw error();
            return value;
        }

        RuntimeException error() {
            return new IllegalArgumentException("Bad JSON at " + i);
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            skip();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    skip();
                    if (s.charAt(i) != '"') throw error();
                    String key = string();
                    skip();
                    if (s.charAt(i++) != ':') throw error();
                    map.put(key, value());
                    skip();
                    char next = s.charAt(i++);
                    if (next == '}') return map;
                    if (next != ',') throw error();
                }
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skip();
                    char next = s.charAt(i++);
                    if (next == ']') return list;
                    if (next != ',') throw error();
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return true;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return false;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            if (c == '-') i++;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            if (i == start || s.substring(start, i).equals("-")) throw error();
            return Long.parseLong(s.substring(start, i));
        }

        String string() {
            i++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: out.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c == '\n') out.append("\\n");
                    else if (c == '\r') out.append("\\r");
                    else if (c == '\t') out.append("\\t");
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else if (value instanceof Map) {
                out.append('{');
                boolean firstEntry = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!firstEntry) out.append(',');
                    firstEntry = false;
                    write(entry.getKey().toString(), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof Collection) {
                out.append('[');
                boolean firstItem = true;
                for (Object item : (Collection<?>) value) {
                    if (!firstItem) out.append(',');
                    firstItem = false;
                    write(item, out);
                }
                out.append(']');
            } else {
                out.append(value);
            }
        }
    }
}

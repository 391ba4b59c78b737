// Stand-in for the Centric 8 server, for tests and local runs of the app. NOT the real server:
// a small in-memory HTTP server (JDK only) answering the csi-requesthandler/RequestHandler
// operations the app sends, as read off the app's code (shared notes: server-protocol.md).
// Run: java -cp <classes> stubs.server.C8StandInServer <data-file> <port> [bind-address]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class C8StandInServer {
    static final String LICENSE_PATH = "/WebAccess/ios/C8MobilePermissions.plist";
    static final String HANDLER_PATH = "/csi-requesthandler/RequestHandler";
    static final String SSO_PATH = "/csi-requesthandler/sso/idp-redirect";
    /** The exact markers VolleyHttpClient.isSessionError looks for. */
    static final String SESSION_ERROR = "SRV_ERR_SiteAdmin_INVALID_SESSION";
    static final String SESSION_ERROR_ADMIN = "The client session has expired or is invalid";

    private record Session(String token, String userUrl, long[] lastUsed) {
    }

    private final Store store = new Store();
    private final KeycloakStandIn keycloak = new KeycloakStandIn(store, this::count);
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "c8-standin");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final Map<String, Params> lastParams = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile long sessionTimeoutMillis = 60L * 60 * 1000;
    private volatile boolean verbose;

    private C8StandInServer(Path dataFile, String bindAddress, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try {
            store.load(dataFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load data file " + dataFile + ": " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(bindAddress, port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    // ================================================================ public API (tests, main)

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static C8StandInServer start(Path dataFile, int port) throws IOException {
        return start(dataFile, "127.0.0.1", port);
    }

    public static C8StandInServer start(Path dataFile, String bindAddress, int port) throws IOException {
        return new C8StandInServer(dataFile, bindAddress, port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The server URL to give the app, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String getBaseUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Number of requests received with this Operation (e.g. "QueryByXML"); "License" counts licence-file fetches;
     * the Keycloak stand-in counts "openid-configuration", "auth", "token:authorization_code", "token:refresh_token" and "logout".
     */
    public int getRequestCount(String operation) {
        AtomicInteger c = counts.get(operation);
        return c == null ? 0 : c.get();
    }

    /** A parameter of the last request with this Operation (its last value), or null. */
    public String getLastParameter(String operation, String key) {
        Params p = lastParams.get(operation);
        return p == null ? null : p.get(key);
    }

    /** Value of a node attribute: a String, a List of String or a Map of String (copies), or null. Also "$Name", "$Type", "__Parent__". */
    public Object getAttribute(String nodeUrl, String attrId) {
        synchronized (store) {
            Store.N n = store.get(nodeUrl);
            if (n == null) {
                return null;
            }
            switch (attrId) {
                case "$Name": return n.name;
                case "$Type": return n.type;
                case "__Parent__": return n.parent;
                default:
            }
            Store.Attr a = n.attrs.get(attrId);
            return a == null ? null : a.copy().value;
        }
    }

    /** URLs of all nodes of a type, in store order. */
    public List<String> findNodes(String type) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            store.ofType(type).forEach(n -> out.add(n.url));
            return out;
        }
    }

    public boolean hasNode(String nodeUrl) {
        synchronized (store) {
            return store.get(nodeUrl) != null;
        }
    }

    /** Bytes served by GetDirect for an image id (the Thumbnail/SmallImage/Viewable value), or null. */
    public byte[] getBlob(String blobId) {
        synchronized (store) {
            Store.Blob b = store.blobs.get(blobId);
            return b == null ? null : b.bytes().clone();
        }
    }

    /** Makes every current session invalid, as if they had expired. */
    public void expireAllSessions() {
        sessions.clear();
    }

    public void setSessionTimeoutSeconds(long seconds) {
        sessionTimeoutMillis = seconds * 1000;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp <classes> stubs.server.C8StandInServer <data-file> <port> [bind-address]");
            System.exit(2);
        }
        C8StandInServer s = start(Path.of(args[0]), args.length > 2 ? args[2] : "127.0.0.1", Integer.parseInt(args[1]));
        s.setVerbose(true);
        System.out.println("Centric 8 stand-in server listening on " + s.getBaseUrl() + " (data: " + args[0] + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // ================================================================ HTTP

    private void handle(HttpExchange ex) throws IOException {
        long t0 = System.nanoTime();
        // Not getRawPath(): a server URL with a trailing "/" makes "//csi-requesthandler/...", which URI reads as an authority.
        String path = ex.getRequestURI().toString().split("\\?", 2)[0];
        String what = path;
        int code = 200;
        try {
            if (path.endsWith(LICENSE_PATH)) {
                // The licence is never served by the stand-in.
                count("License");
                code = 404;
                send(ex, 404, "text/plain; charset=UTF-8", "No licence file on the stand-in server".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(SSO_PATH)) {
                count("idp-redirect");
                sso(ex);
            } else if (path.contains(KeycloakStandIn.REALM)) {
                code = keycloak.handle(ex, path);
            } else if (path.endsWith(HANDLER_PATH)) {
                Params p = Params.parse(ex);
                what = p.get("Module") + "/" + p.get("Operation");
                code = requestHandler(ex, p);
            } else {
                code = 404;
                send(ex, 404, "text/plain; charset=UTF-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            code = -1;
            try {
                sendJson(ex, failed("Stand-in server exception: " + t));
            } catch (IOException ignored) {
                // client gone
            }
            if (verbose) {
                t.printStackTrace();
            }
        } finally {
            ex.close();
        }
        if (verbose) {
            System.out.printf("[c8-standin] %s %s -> %d (%d ms)%n", ex.getRequestMethod(), what, code, (System.nanoTime() - t0) / 1_000_000);
        }
    }

    private void count(String op) {
        counts.computeIfAbsent(op, k -> new AtomicInteger()).incrementAndGet();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendJson(HttpExchange ex, Map<String, Object> reply) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", "Successful");
        return m;
    }

    private static Map<String, Object> failed(String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", "Failed");
        m.put("Error", error);
        return m;
    }

    private static Map<String, Object> sessionError() {
        Map<String, Object> m = failed(SESSION_ERROR);
        m.put("ErrorAdmin", SESSION_ERROR_ADMIN);
        return m;
    }

    // ================================================================ RequestHandler dispatch

    /** Returns the HTTP status sent. */
    private int requestHandler(HttpExchange ex, Params p) throws IOException {
        String module = p.get("Module");
        String op = p.get("Operation");
        if (module == null || op == null) {
            sendJson(ex, failed("Missing Module/Operation"));
            return 200;
        }
        count(op);
        lastParams.put(op, p);
        String key = module + "/" + op;
        switch (key) {
            case "DataSource/SimpleLogin": sendJson(ex, simpleLogin(p)); return 200;
            case "DataSource/SimpleLogout":
                removeSession(p.get("SessionURL"));
                sendJson(ex, ok());
                return 200;
            case "DataSource/GetWebClientSession": sendJson(ex, webClientSession(ex, p)); return 200;
            case "DataSource/GetCurrentSession": sendJson(ex, currentSession(ex, p)); return 200;
            default:
        }
        Session s = session(p);
        boolean image = key.equals("Publisher/GetDirect") || key.equals("Publisher/GetFromNode");
        if (s == null) {
            if (image) {
                send(ex, 403, "application/json; charset=UTF-8", Json.write(sessionError()).getBytes(StandardCharsets.UTF_8));
                return 403;
            }
            sendJson(ex, sessionError());
            return 200;
        }
        if (image) {
            return image(ex, p, s, key.endsWith("GetFromNode"));
        }
        Map<String, Object> reply;
        synchronized (store) {
            switch (key) {
                case "SiteAdmin/GetLocalization": reply = localization(p); break;
                case "SiteAdmin/GetProductVersion":
                    reply = nodesReply(store.ofType("ProductVersion").subList(0, 1), List.of(), true);
                    break;
                case "Search/QueryByXML": reply = queryByXml(p, s); break;
                case "Search/QueryByURL": reply = queryByUrl(p, s); break;
                case "Search/ValuesByXML": reply = valuesByXml(p, s); break;
                case "Search/NamesByXML": reply = namesByXml(p, s); break;
                case "SiteAdmin/BuildBreadcrumb": reply = breadcrumb(p, s); break;
                case "NodeProcessor/CreateNodeURL": reply = createNodeUrl(p); break;
                case "NodeProcessor/Execute": reply = execute(p); break;
                case "SiteAdmin/MultiFilePublish":
                case "SiteAdmin/UploadImage": reply = upload(p, s, op.equals("MultiFilePublish")); break;
                default: reply = failed("Operation not supported by the stand-in server: " + key);
            }
        }
        sendJson(ex, reply);
        return 200;
    }

    // ================================================================ sessions and login

    private Session newSession(String userUrl) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        String token = "centric:S" + Base64.getUrlEncoder().withoutPadding().encodeToString(b).replace('-', 'a').replace('_', 'b');
        Session s = new Session(token, userUrl, new long[] {System.currentTimeMillis()});
        sessions.put(token, s);
        return s;
    }

    private Session lookup(String token) {
        if (token == null) {
            return null;
        }
        Session s = sessions.get(token);
        if (s == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - s.lastUsed()[0] > sessionTimeoutMillis) {
            sessions.remove(token);
            return null;
        }
        s.lastUsed()[0] = now;
        return s;
    }

    private void removeSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    /** SessionURL, or the SSO SecurityTokenURL, from the query or the body. */
    private Session session(Params p) {
        Session s = lookup(p.get("SessionURL"));
        return s != null ? s : lookup(p.get("SecurityTokenURL"));
    }

    private Map<String, Object> simpleLogin(Params p) {
        Store.Account a = store.account(p.get("LoginID", ""));
        if (a == null || !a.password().equals(p.get("Password"))) {
            return failed("Invalid user name or password");
        }
        return loginReply(newSession(a.userUrl()));
    }

    /** The reply SimpleLogin, GetWebClientSession and GetCurrentSession share (ReLogin.processLoginResponse). */
    private Map<String, Object> loginReply(Session s) {
        synchronized (store) {
            Store.N user = store.get(s.userUrl());
            Store.N details = store.get(user.scalar("Details"));
            String locale = details != null && details.scalar("Locale") != null && !details.scalar("Locale").isBlank()
                    ? details.scalar("Locale") : "en";
            List<String> roles = List.of();
            for (Store.Account a : store.accounts) {
                if (a.userUrl().equals(user.url)) {
                    roles = a.roles();
                }
            }
            Map<String, Object> rn = new LinkedHashMap<>();
            rn.put("$URL", s.token());
            rn.put("$Name", "Session");
            rn.put("$Type", "Session");
            rn.put("SecurityToken", s.token());
            rn.put("UserInfo", user.url);
            rn.put("UserLocale", locale);
            rn.put("UserMembership", roles);
            Map<String, Object> nodes = new LinkedHashMap<>();
            nodes.put("ResultNode", List.of(rn));
            nodes.put("Node", List.of(store.toJson(user, true)));
            Map<String, Object> m = ok();
            m.put("NODES", nodes);
            return m;
        }
    }

    /** SSO: the token comes from SecurityTokenURL (parameter or cookie) set by the idp-redirect page. */
    private Map<String, Object> webClientSession(HttpExchange ex, Params p) {
        String token = p.get("SecurityTokenURL");
        if (token == null) {
            token = cookie(ex, "SecurityTokenURL");
        }
        Session s = lookup(token);
        return s == null ? sessionError() : loginReply(s);
    }

    static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    /**
     * Keycloak: "Authorization: Bearer <token>" (header, or the app's form parameter). The stand-in does not verify
     * signatures: it reads preferred_username (or sub) from a JWT payload; a stand-in session token is accepted as well.
     */
    private Map<String, Object> currentSession(HttpExchange ex, Params p) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            auth = p.get("Authorization");
        }
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return sessionError();
        }
        String token = auth.substring(7).trim();
        Session s = lookup(token);
        if (s == null) {
            String[] parts = token.split("\\.");
            if (parts.length >= 2) {
                try {
                    String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                    String login = jsonString(payload, "preferred_username");
                    Store.Account a = store.account(login != null ? login : String.valueOf(jsonString(payload, "sub")));
                    if (a != null) {
                        s = newSession(a.userUrl());
                    }
                } catch (IllegalArgumentException ignored) {
                    // not a JWT
                }
            }
        }
        return s == null ? sessionError() : loginReply(s);
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** The page the app's SSO WebView opens: a sign-in form; success sets the SecurityTokenURL cookie. */
    private void sso(HttpExchange ex) throws IOException {
        String msg = "";
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Params p = Params.parse(ex);
            Store.Account a = store.account(p.get("LoginID", ""));
            if (a != null && a.password().equals(p.get("Password"))) {
                Session s = newSession(a.userUrl());
                ex.getResponseHeaders().add("Set-Cookie", "SecurityTokenURL=" + s.token() + "; Path=/");
                send(ex, 200, "text/html; charset=UTF-8",
                        "<html><body><p>Signed in to the stand-in server.</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            msg = "<p>Wrong user name or password.</p>";
        }
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h3>Centric 8 stand-in sign-in</h3>" + msg
                + "<form method=\"post\" action=\"" + SSO_PATH + "\">"
                + "<p>User <input name=\"LoginID\"></p><p>Password <input type=\"password\" name=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
        send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================ operations

    private Map<String, Object> localization(Params p) {
        String lang = p.get("LanguageCode", "");
        Map<String, Object> loc = store.localizations.get(lang);
        if (loc == null && lang.contains("_")) {
            loc = store.localizations.get(lang.substring(0, lang.indexOf('_')));
        }
        if (loc == null) {
            loc = store.localizations.getOrDefault("", store.localizations.isEmpty()
                    ? Map.of() : store.localizations.values().iterator().next());
        }
        Map<String, Object> m = ok();
        m.putAll(loc);
        return m;
    }

    private Map<String, Object> nodesReply(List<Store.N> result, List<Store.N> deps, boolean withAttrs) {
        List<Object> rn = new ArrayList<>();
        for (Store.N n : result) {
            rn.add(store.toJson(n, withAttrs));
        }
        List<Object> dn = new ArrayList<>();
        for (Store.N n : deps) {
            dn.add(store.toJson(n, true));
        }
        Map<String, Object> nodes = new LinkedHashMap<>();
        nodes.put("ResultNode", rn);
        nodes.put("Node", dn);
        Map<String, Object> m = ok();
        m.put("NODES", nodes);
        return m;
    }

    /** Dep.Path (every node met on the way) and Dep.Child.Level/Dep.Child.Attr (descendants) of the result nodes. */
    private List<Store.N> dependents(Params p, List<Store.N> result) {
        LinkedHashSet<Store.N> met = new LinkedHashSet<>();
        for (String dep : p.all("Dep.Path")) {
            for (String path : dep.split(";")) {
                if (path.isBlank()) {
                    continue;
                }
                String steps = path.contains(":") ? path : "Child:" + path.trim();
                for (Store.N n : result) {
                    store.walk(n, steps, met);
                }
            }
        }
        String attr = p.get("Dep.Child.Attr");
        int levels = parseInt(p.get("Dep.Child.Level"), 0);
        if (attr != null && levels > 0) {
            List<Store.N> level = result;
            for (int i = 0; i < levels && !level.isEmpty(); i++) {
                List<Store.N> next = new ArrayList<>();
                for (Store.N n : level) {
                    for (Store.N c : store.step(n, "Child:" + attr)) {
                        if (met.add(c)) {
                            next.add(c);
                        }
                    }
                }
                level = next;
            }
        }
        return new ArrayList<>(met);
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Map<String, Object> queryByXml(Params p, Session s) {
        QueryEval q;
        try {
            q = new QueryEval(store, p.get("Qry.XML"));
        } catch (Exception e) {
            return failed("Malformed Qry.XML: " + e.getMessage());
        }
        List<Store.N> candidates;
        List<String> limits = p.all("Qry.Limit.Path");
        if (limits.isEmpty()) {
            candidates = new ArrayList<>(store.nodes.values());
        } else {
            LinkedHashSet<Store.N> set = new LinkedHashSet<>();
            for (String l : limits) {
                set.addAll(store.limitPath(l, s.userUrl()));
            }
            candidates = new ArrayList<>(set);
        }
        List<Store.N> hits;
        try {
            hits = QueryEval.filter(q, candidates);
        } catch (IllegalArgumentException e) {
            return failed(e.getMessage());
        }
        int total = hits.size();
        int begin = Math.max(parseInt(p.get("Qry.Limit.Begin"), 1), 1);
        int end = parseInt(p.get("Qry.Limit.End"), Integer.MAX_VALUE);
        List<Store.N> page = begin > total || end < begin ? List.of() : hits.subList(begin - 1, Math.min(end, total));
        Map<String, Object> m = nodesReply(page, dependents(p, page), !"No".equalsIgnoreCase(p.get("Fmt.Attr.Inc")));
        m.put("TotalCount", total);
        m.put("HasMoreResults", end < total);
        return reorder(m);
    }

    /** The QueryByXML hits (Qry.Limit.Path candidates, or all nodes, filtered by Qry.XML) without paging. */
    private List<Store.N> hits(Params p, Session s) {
        QueryEval q;
        try {
            q = new QueryEval(store, p.get("Qry.XML"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed Qry.XML: " + e.getMessage(), e);
        }
        List<String> limits = p.all("Qry.Limit.Path");
        LinkedHashSet<Store.N> set = new LinkedHashSet<>(limits.isEmpty() ? store.nodes.values() : List.of());
        for (String l : limits) {
            set.addAll(store.limitPath(l, s.userUrl()));
        }
        return QueryEval.filter(q, new ArrayList<>(set));
    }

    /** ValuesByXML: the distinct values of Qry.Value.Attr over the hits (the image tags), as VALUES.Value[{Type, Value}]. */
    private Map<String, Object> valuesByXml(Params p, Session s) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Store.N n : hits(p, s)) {
            values.addAll(store.values(n, p.get("Qry.Value.Attr", "")));
        }
        List<Object> out = new ArrayList<>();
        for (String v : values) {
            out.add(Map.of("Type", "string", "Value", v));
        }
        Map<String, Object> m = ok();
        m.put("VALUES", Map.of("Value", out));
        return m;
    }

    /** NamesByXML: the hits' names and URLs as URLS.URL[{Name, $}] (lookups of the add-sample form). */
    private Map<String, Object> namesByXml(Params p, Session s) {
        List<Object> out = new ArrayList<>();
        for (Store.N n : hits(p, s)) {
            out.add(Map.of("Name", n.name, "$", n.url));
        }
        Map<String, Object> m = ok();
        m.put("URLS", Map.of("URL", out));
        return m;
    }

    /** BuildBreadcrumb: the URL's node, with the node its DepAttr names as a dependent. */
    private Map<String, Object> breadcrumb(Params p, Session s) {
        Store.N n = store.resolve(p.get("URL"), s.userUrl());
        if (n == null) {
            return failed("Node not found: " + p.get("URL"));
        }
        List<Store.N> deps = p.get("DepAttr") == null ? List.of() : store.step(n, "Child:" + p.get("DepAttr"));
        return nodesReply(List.of(n), deps, true);
    }

    private Map<String, Object> queryByUrl(Params p, Session s) {
        LinkedHashSet<Store.N> result = new LinkedHashSet<>();
        for (String url : p.all("Qry.URL")) {
            result.addAll(store.limitPath(url, s.userUrl()));
        }
        List<Store.N> list = new ArrayList<>(result);
        Map<String, Object> m = nodesReply(list, dependents(p, list), !"No".equalsIgnoreCase(p.get("Fmt.Attr.Inc")));
        m.put("TotalCount", list.size());
        m.put("HasMoreResults", false);
        return reorder(m);
    }

    /** Status, TotalCount, HasMoreResults, then NODES (cosmetic: reads like the notes' samples). */
    private static Map<String, Object> reorder(Map<String, Object> m) {
        Object nodes = m.remove("NODES");
        m.put("NODES", nodes);
        return m;
    }

    private Map<String, Object> createNodeUrl(Params p) {
        int count = Math.min(Math.max(parseInt(p.get("Count"), 1), 1), 1000);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            urls.add(store.newUrl());
        }
        Map<String, Object> m = ok();
        m.put("URLS", Map.of("URL", urls));
        return m;
    }

    private Map<String, Object> execute(Params p) {
        String xml = p.get("UpdatedNodes");
        if (xml == null || xml.isBlank()) {
            return failed("Missing UpdatedNodes");
        }
        try {
            ChangeBatch batch = new ChangeBatch(store);
            Map<String, Object> m = nodesReply(batch.run(xml), List.of(), true);
            m.put("URLS", Map.of("Deleted", batch.deleted)); // FragmentComments and FragmentDetailedImages read the deleted URLs
            return m;
        } catch (ChangeBatch.BatchException e) {
            return failed(e.getMessage());
        }
    }

    /**
     * MultiFilePublish (Uploads tab: URL = user preferences, NewNodeAttrId = UserImages, Prepend) and
     * UploadImage (file field "Image" into URL's Images map, MakeDefault). One Image node per file.
     */
    private Map<String, Object> upload(Params p, Session s, boolean multi) {
        String field = multi ? p.get("FormFileFieldName", "uploadedfiles[]") : "Image";
        List<Params.FilePart> files = new ArrayList<>();
        for (Params.FilePart f : p.files) {
            if (f.field().equals(field) || p.files.size() == 1) {
                files.add(f);
            }
        }
        if (files.isEmpty()) {
            return failed("No file uploaded");
        }
        Store.N target = store.resolve(p.get("URL"), s.userUrl());
        if (target == null) {
            return failed("Upload target not found: " + p.get("URL"));
        }
        String attrId = multi ? p.get("NewNodeAttrId", "UserImages") : "Images";
        boolean prepend = "true".equalsIgnoreCase(p.get("Prepend"));
        boolean makeDefault = "true".equalsIgnoreCase(p.get("MakeDefault"));
        Store.Attr a = target.attrs.get(attrId);
        if (a == null) { // Images: a map; a review page's Snapshot: one image; else a list (UserImages, DataSheetImages)
            a = "Images".equals(attrId) ? new Store.Attr("refmap", new LinkedHashMap<String, String>())
                    : "Snapshot".equals(attrId) ? new Store.Attr("ref", null) : new Store.Attr("refvector", new ArrayList<String>());
            target.attrs.put(attrId, a);
        }
        List<Store.N> created = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            Params.FilePart f = files.get(i);
            String name = f.fileName() == null || f.fileName().isBlank() ? "Image" : f.fileName();
            Store.N img = store.createImage(null, name, f.data(), f.contentType(), target.url);
            if (multi) {
                img.set("UploadedByUser", "ref", s.userUrl());
            }
            if (Store.isMap(a.type)) {
                Store.addToImageMap(a.map(), img.url, makeDefault && i == 0);
            } else if (!Store.isCollection(a.type)) {
                a.value = img.url;
            } else if (prepend) {
                a.list().add(i, img.url);
            } else {
                a.list().add(img.url);
            }
            created.add(img);
        }
        target.pt = Store.now();
        if (multi) { // newest first: the Uploads tab's 7.8 query has no OrderBy and lists in store order
            LinkedHashMap<String, Store.N> rest = new LinkedHashMap<>(store.nodes);
            store.nodes.clear();
            created.forEach(n -> store.nodes.put(n.url, n));
            store.nodes.putAll(rest);
        }
        return nodesReply(created, List.of(), true);
    }

    /** GetDirect: URL = an image id (or an Image node). GetFromNode: URL = node, Attribute = SmallImage|Viewable|Thumbnail. */
    private int image(HttpExchange ex, Params p, Session s, boolean fromNode) throws IOException {
        Store.Blob blob;
        synchronized (store) {
            String url = p.get("URL", "");
            blob = store.blobs.get(url);
            if (blob == null) {
                Store.N n = store.resolve(url, s.userUrl());
                String attr = fromNode ? p.get("Attribute", "SmallImage") : "SmallImage";
                if (n != null && n.scalar(attr) == null && n.attrs.containsKey("Images")) {
                    Map<String, String> images = n.attrs.get("Images").map();
                    n = store.get(images.containsKey("") ? images.get("") : images.values().stream().findFirst().orElse(null));
                }
                if (n != null) {
                    String id = n.scalar(attr) != null ? n.scalar(attr) : n.scalar("Viewable");
                    blob = id == null ? null : store.blobs.get(id);
                }
            }
        }
        if (blob == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "No such image".getBytes(StandardCharsets.UTF_8));
            return 404;
        }
        send(ex, 200, blob.contentType(), blob.bytes());
        return 200;
    }
}

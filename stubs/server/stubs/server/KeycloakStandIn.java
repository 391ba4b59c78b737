// Stand-in for a Keycloak sign-in server, for tests and local runs of the app. NOT Keycloak: the few
// OpenID Connect endpoints of a realm "centric8" that the app's AppAuth code calls (discovery, sign-in
// with the authorization code and PKCE, token and refresh, end session), served by the Centric 8 stand-in
// under /auth/realms/centric8 with the same accounts. Plain http, no ID tokens (see README).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class KeycloakStandIn {
    static final String REALM = "/auth/realms/centric8";
    private static final String OIDC = "/protocol/openid-connect";
    private static final String SESSION_COOKIE = "KEYCLOAK_SESSION";
    private static final long ACCESS_TOKEN_SECONDS = 300;

    private record Code(String sid, String clientId, String redirectUri, String challenge, String method) {
    }

    private record KcSession(String login, long authTime) {
    }

    private final Store store;
    private final Consumer<String> count;
    private final Map<String, KcSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> session id
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];

    KeycloakStandIn(Store store, Consumer<String> count) {
        this.store = store;
        this.count = count;
        random.nextBytes(key);
    }

    /** Answers a request under REALM; returns the HTTP status sent. */
    int handle(HttpExchange ex, String path) throws IOException {
        String sub = path.substring(path.indexOf(REALM) + REALM.length());
        String issuer = "http://" + ex.getRequestHeaders().getFirst("Host") + REALM;
        Params p = Params.parse(ex);
        switch (sub) {
            case "/.well-known/openid-configuration":
                count.accept("openid-configuration");
                return json(ex, 200, discovery(issuer));
            case OIDC + "/auth":
                count.accept("auth");
                return auth(ex, p);
            case OIDC + "/token":
                count.accept("token:" + p.get("grant_type"));
                return token(ex, p, issuer);
            case OIDC + "/logout":
                count.accept("logout");
                return logout(ex, p);
            default:
                return html(ex, 404, "Not found: " + path);
        }
    }

    private static Map<String, Object> discovery(String issuer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("issuer", issuer);
        m.put("authorization_endpoint", issuer + OIDC + "/auth");
        m.put("token_endpoint", issuer + OIDC + "/token");
        m.put("end_session_endpoint", issuer + OIDC + "/logout");
        m.put("jwks_uri", issuer + OIDC + "/certs");
        m.put("response_types_supported", List.of("code"));
        m.put("subject_types_supported", List.of("public"));
        m.put("id_token_signing_alg_values_supported", List.of("RS256"));
        m.put("grant_types_supported", List.of("authorization_code", "refresh_token"));
        m.put("code_challenge_methods_supported", List.of("plain", "S256"));
        return m;
    }

    /** GET: the sign-in form (the request's parameters ride along hidden). POST: on success, back to redirect_uri with a code. */
    private int auth(HttpExchange ex, Params p) throws IOException {
        String redirect = p.get("redirect_uri");
        // Any client_id and redirect_uri are accepted here, unlike Keycloak, which rejects a
        // client the realm does not know and a redirect URI not registered for that client.
        if (!"code".equals(p.get("response_type")) || redirect == null || p.get("client_id") == null) {
            return html(ex, 400, "Invalid authorization request");
        }
        String msg = "";
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Store.Account a = store.account(p.get("username", ""));
            if (a != null && a.password().equals(p.get("password"))) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, new KcSession(a.login(), System.currentTimeMillis() / 1000));
                String code = randomToken();
                // Codes stay valid until they are used, unlike Keycloak, whose authorization codes
                // expire after a short lifespan.
                codes.put(code, new Code(sid, p.get("client_id"), redirect, p.get("code_challenge"), p.get("code_challenge_method")));
                String state = p.get("state");
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=" + REALM);
                return redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                        + (state != null ? "&state=" + enc(state) : "") + "&session_state=" + sid);
            }
            msg = "<p>Invalid username or password.</p>";
        }
        // The form is shown on every GET, even when the browser already holds a session cookie,
        // where Keycloak would skip it and redirect with a code at once.
        StringBuilder form = new StringBuilder("<h3>Keycloak stand-in: sign in to centric8</h3>").append(msg)
                .append("<form method=\"post\" action=\"").append(REALM).append(OIDC).append("/auth\">");
        for (Map.Entry<String, List<String>> e : p.values.entrySet()) {
            if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
                form.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(p.get(e.getKey()))).append("\">");
            }
        }
        form.append("<p>Username <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>")
                .append("<p><button type=\"submit\">Sign in</button></p></form>");
        return html(ex, 200, form.toString());
    }

    /** grant_type authorization_code (checks client, redirect and PKCE) or refresh_token; either needs a live session. */
    private int token(HttpExchange ex, Params p, String issuer) throws IOException {
        String sid;
        if ("authorization_code".equals(p.get("grant_type"))) {
            Code c = codes.remove(p.get("code", ""));
            if (c == null || !c.clientId().equals(p.get("client_id")) || !c.redirectUri().equals(p.get("redirect_uri"))
                    || !pkce(c, p.get("code_verifier"))) {
                return error(ex, "invalid_grant", "Code not valid");
            }
            sid = c.sid();
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            // The refresh token is not checked against client_id and has no age limit, unlike
            // Keycloak, which rejects a token issued to another client or one past its idle time;
            // refresh_expires_in below is only reported.
            sid = refreshTokens.get(p.get("refresh_token", ""));
        } else {
            return error(ex, "unsupported_grant_type", "Unsupported grant_type");
        }
        KcSession s = sid == null ? null : sessions.get(sid);
        if (s == null) {
            return error(ex, "invalid_grant", "Session not active");
        }
        String refresh = randomToken();
        refreshTokens.put(refresh, sid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", accessToken(issuer, s, sid, p.get("client_id")));
        m.put("expires_in", ACCESS_TOKEN_SECONDS);
        m.put("refresh_expires_in", 1800);
        m.put("refresh_token", refresh);
        m.put("token_type", "Bearer");
        m.put("session_state", sid);
        m.put("scope", "openid email profile");
        return json(ex, 200, m);
    }

    private static boolean pkce(Code c, String verifier) {
        if (c.challenge() == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if (!"S256".equals(c.method())) {
            return c.challenge().equals(verifier);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return c.challenge().equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (Exception e) {
            return false;
        }
    }

    /** A JWT as Keycloak issues it (base64url, HS256 with a key of this run; nobody checks it). */
    private String accessToken(String issuer, KcSession s, String sid, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("exp", now + ACCESS_TOKEN_SECONDS);
        c.put("iat", now);
        c.put("auth_time", s.authTime());
        c.put("jti", UUID.randomUUID().toString());
        c.put("iss", issuer);
        c.put("sub", UUID.nameUUIDFromBytes(s.login().getBytes(StandardCharsets.UTF_8)).toString());
        c.put("typ", "Bearer");
        c.put("azp", clientId);
        c.put("session_state", sid);
        c.put("scope", "openid email profile");
        c.put("preferred_username", s.login());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Json.write(c).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return body + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the browser's session (its cookie): its refresh tokens stop working. Then back to post_logout_redirect_uri. */
    private int logout(HttpExchange ex, Params p) throws IOException {
        String sid = C8StandInServer.cookie(ex, SESSION_COOKIE);
        if (sid != null) {
            sessions.remove(sid);
            refreshTokens.values().removeIf(sid::equals);
        }
        String back = p.get("post_logout_redirect_uri");
        if (back == null) {
            return html(ex, 200, "<p>You are logged out.</p>");
        }
        String state = p.get("state");
        return redirect(ex, back + (state != null ? (back.contains("?") ? "&" : "?") + "state=" + enc(state) : ""));
    }

    private String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static int error(HttpExchange ex, String error, String description) throws IOException {
        return json(ex, 400, Map.<String, Object>of("error", error, "error_description", description));
    }

    private static int json(HttpExchange ex, int code, Map<String, Object> m) throws IOException {
        send(ex, code, "application/json", Json.write(m));
        return code;
    }

    private static int html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=UTF-8", "<html><body>" + body + "</body></html>");
        return code;
    }

    private static int redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        return 302;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
